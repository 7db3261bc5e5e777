/*
 * Builds the single process-wide registry that maps managed-object classes to the change listeners
 * that react to them. getInstance lazily creates the one instance under the class lock, and the
 * private constructor does every registration through the inherited add, so the mapping is
 * complete by the time the first caller receives the set. Several classes share one listener
 * singleton, and a class can get more than one listener, as Model and SVDCoreRoot do. Some
 * registrations pass an explicit boolean third argument and others use the two-argument form; what
 * the flag does is decided by the inherited add.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.dfc.mgr.DCoreCache;
import com.telrito.dfc.mgr.EFlow.EFlowMgr;
import com.telrito.dfc.mgr.mda.PIMModelListener;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.event.listener.DefaultMDListenerSet;

import modeldef.com.telrito.dfc.DFlowPattern.Relation_Psm;
import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.Develop.DevRequirement;
import modeldef.com.telrito.dfc.EFlow.EFlowLinkMo;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCorePool;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvVariable;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVLink;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVModelTag;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVPSM;
import modeldef.com.telrito.dfc.System.IconMo;
import modeldef.com.telrito.dfc.System.SystemHookMo;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.FixFlowFolder;
import modeldef.com.telrito.dfc.datacore.FlowFolder;
import modeldef.com.telrito.dfc.datacore.ScheduleTaskMo;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;
import modeldef.com.telrito.dfc.datacore.StreamFlowFolder;
import modeldef.com.telrito.dfc.datacore.TmpFlowFolder;
import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.PSMRef;
import modeldef.com.telrito.dfc.physical.AgentMO;
import modeldef.com.telrito.dfc.physical.SshAgentMO;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;
import modeldef.com.telrito.ms.MsRegEntry;

public class DFCMoListenerSet extends DefaultMDListenerSet {
    private static DFCMoListenerSet instance=null;
    /**
     * Synchronized so that concurrent first callers cannot construct two sets and register every
     * listener twice.
     */
    public static synchronized DFCMoListenerSet getInstance() {
        if(instance==null) {
            instance=new DFCMoListenerSet();
        }
        return instance;
    }
    
    
    private DFCMoListenerSet() {
    	// Model gets two listeners: this PIM model listener and DfpPimListener further down, both
    	// registered with the flag true.
    	add(Model.class, new PIMModelListener(),true);
		add(AgentMO.class, new AgentMoListener(),true);
		add(SshAgentMO.class, new SshAgentMoListener(),true);
		// The EFlow listeners are nested types of EFlowMgr and are created fresh here, unlike the
		// getInstance singletons used further down.
		add(EFlowNodeMo.class, new EFlowMgr.EFlowNodeDeleteUpdateListener());
		add(EFlowLinkMo.class, new EFlowMgr.EFlowLinkDeleteListener());
		
		//DCoreCache
		add(DCorePool.class, new DCoreCache.CoreMoDeleteListener(),true);
		
		
		// DFlowPattern
		add(PIMBase.class, new DfpPsmListener(),true);
		add(PSMRef.class, new DfpPsmRefListener());
		add(Relation_Psm.class, new DfpPsmRelationListener());
		add(Model.class, new DfpPimListener(),true);
		
		// Core Job
		add(DCoreRoot.class, DFlowRootListener.getInstance(),false);
		add(ScheduledFlow.class, DFlowRootListener.getInstance(),false);
		add(ScheduleTaskMo.class, DFlowRootListener.getInstance(),false);

		// Subject View
		add(SVDCoreRoot.class, DFlowRootListener.getInstance(),false);
		// SVDCoreRoot is registered with both the root listener above and SvFlowListener.
		add(SVDCoreRoot.class, SvFlowListener.getInstance());
		add(SVPSM.class, new SvPsmListener(),true);
		add(SVDCorePool.class, SvPoolListener.getInstance() );
		add(SVLink.class, SvLinkListener.getInstance());
		add(SVModelTag.class, SvModelTagListener.getInstance());
		
		// Dev Backlog
		add(DevBacklog.class,DevBacklogMoListener.getInstance());
		add(DevRequirement.class,DevRequireMoListener.getInstance());
		add(SVEnvMo.class, SvEnvMoListener.getInstance());
		add(SVEnvVariable.class, SvEnvVarListener.getInstance());
		add(SVSubject.class, SvSubjectListener.getInstance());
		add(EnvMO.class, EnvMoListener.getInstance());
		add(EnvVariable.class, EnvVarListener.getInstance());
		
		// System Hook
		add(SystemHookMo.class, SystemHookMoListener.getInstance());
		
		// System Icon
		add(IconMo.class, IconMoListener.getInstance());

        // Flow Folder
        add(FlowFolder.class, FlowFolderListener.getInstance());
        // All four folder classes share the same FlowFolderListener instance.
        add(FixFlowFolder.class, FlowFolderListener.getInstance());
        add(TmpFlowFolder.class, FlowFolderListener.getInstance());
        add(StreamFlowFolder.class, FlowFolderListener.getInstance());

        // FBOM
        add(FBom.class, FBomMoListener.getInstance());

        add(MsRegEntry.class, MsEntryListener.getInstance());
    }
    
    
}
