/*
 * Edits one PSM managed object through a Swing panel with a tree on the left and a card-layout
 * editor area on the right. The tree holds fixed category nodes, plus one node per model attribute
 * and per job flow, and every node's key doubles as the card name of its editor. showPsm rebinds
 * the listeners, rebuilds the GUI and the tree, then activates a node. Activating goes through
 * _invokeAction and createActionComponent, which reuse an existing card or create and register one
 * on first use. getDataMoFromGui merges the data of whichever cards were opened into a copy of the
 * object, and savePSM sends that copy to the server. Edits mark the panel modified through a GUI
 * event keyed by the object's RDN, which is ignored while the _isShowingData flag is set.
 */
package com.telrito.dfc.gui.PsmFlow;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyObject;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvJavad;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.component.CmpStreamMapEditor;
import com.telrito.dfc.gui.component.SqlCmpMapEditor;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.javaDev.JavaEditorEx;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.etlEditor.ETLEditorIntf;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_Java;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_JavaEnvDB;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_LJava;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_LJavaEnvDB;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_LJavaSQL;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.dfc.gui.model.PSMEditorHandler;
import com.telrito.dfc.gui.psm.entity.EntityEditorIntf;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfig;
import com.telrito.dfc.mgr.SourceKeyUtil;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CStreamMap;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.component.T_FBom;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.dfc.spark.TSparkJob;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.ModelExt;
import com.mxgraph.swing.util.mxSwingConstants;
import com.mxgraph.swing.util.mxGraphTransferable;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxRectangle;
import com.project.gui.MvelEditor.ide.JCodeIDEPanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.component.MyCardLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import modeldef.com.telrito.dfc.mda.CPIMBase;
import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * PSM编辑面板
 * 
 * 定义了编辑PSM的左侧树和右侧面板
 */
public class NewPsmEditorPanel extends JPanel
{
	/**
	 * Prefix put in front of a job name to form its tree key and card name, so job keys stay apart
	 * from attribute RDNs and fixed labels that don't start with it.
	 */
	public static final String JobNodeKey_Prefix="PSM_JOB_NODE_PREFIX_";
	/**
	 * Tree node for one job flow. Its key is the prefixed job name, and type holds the job class
	 * name, which decides both the icon and the editor class used in _showJob.
	 */
	public static class JobNode extends FuncTreeNode
	{
		public String type = TJob_Flow.getClassName();
		public JobNode(String jobName)
		{
			super(JobName2TreeKey(jobName));	
	    }
		
		/**
		 * Used when jobs are loaded from the stored flows and when a Spark job is created, so the
		 * stored type survives the tree round trip.
		 */
		public JobNode(String jobName,String type)
		{
			this(jobName);
			this.type = type; 
		}
		
		public boolean isSparkJob()
		{
			return TSparkJob.isSparkJob(type);
		}
		
		public String getJobName()
		{
			return JobTreeKey2Name(getKey());
		}
		
		@Override
		public String toString()
	    {
			return getJobName();
		}	    
	}
	
	public static String JobName2TreeKey(String sJobName)
	{
		return JobNodeKey_Prefix+sJobName;
	}
	
	/**
	 * Inverse of JobName2TreeKey: "PSM_JOB_NODE_PREFIX_Main" gives "Main". A key without the
	 * prefix gives "" rather than null, so name comparisons against it simply fail to match.
	 */
	public static String JobTreeKey2Name(String sJobTreeKey)
	{
		if(sJobTreeKey.startsWith(JobNodeKey_Prefix))
		{
			return sJobTreeKey.substring(JobNodeKey_Prefix.length());
		}
		else
		{
			return "";
		}
	}

	/**
	 * Base of every node in the tree. The key is both the user object and the card name in
	 * jRightPanel, and findNodeByMoId and findPanelByKey look nodes and panels up by it.
	 */
	public static class FuncTreeNode extends DefaultMutableTreeNode implements KeyObject
	{
		String _key;
		public FuncTreeNode(String key)
	    {
			super(key);
			_key = key;
	    }	
		
		@Override //KeyObject
		public String getKey()
		{
			return _key;
		}
		
		@Override
		public String toString()
	    {
			// The display text is the key run through dfcutil.getString, so fixed category keys
			// are shown localized; JobNode overrides this to show the bare job name.
			return dfcutil.getString(getKey());
		}	    
	}
	
	/** 节点关联的管理对象属性 */
	public static class AttributeNode extends FuncTreeNode
	{
		/**
		 * The attribute this node edits; its RDN is the node key, so the card for the attribute is
		 * registered under the RDN.
		 */
		public Attribute _attr;
		public AttributeNode(Attribute actionAttr)
	    {
			super(actionAttr.getRDN());
			_attr = actionAttr;
	    }

		public Attribute getAttribute()
		{
			return _attr;
	    }
		
		@Override
		public String toString()
	    {
			// A required attribute gets a trailing " *". When hasDifferentLabel is true, the raw
			// name is added in parentheses, e.g. label "Price", name "price", required gives
			// "Price (price) *".
			String s = _attr.getCanBeEmpty()?"":" *";
			if(_attr.hasDifferentLabel())
			{
				return _attr.getNameText()+" ("+_attr.getName()+")"+s;
			}
			else
			{
				return _attr.getNameText()+s;
			}
	    }
	}
	
	/** 节点对应的处理动作 */
	public static class ActionNode extends AttributeNode
	{
		/**
		 * ActionNode, FBomNode, EntityNode and JavaNode add no members; the subclass alone decides
		 * the icon in renderTree, the folder chosen in initTreeData and the editor built in
		 * createActionComponent.
		 */
		public ActionNode(Attribute actionAttr)
	    {
			super(actionAttr);	
	    }
	}
	
	/** 业务规则节点 */
	public static class FBomNode extends AttributeNode
	{
		public FBomNode(Attribute attr)
		{
			super(attr);
	  }
	}
	
	/** 节点对应到实体类 */
	public static class EntityNode extends AttributeNode
	{
		public EntityNode(Attribute entityAttr)
	    {
			super(entityAttr);	
	    }
	}
	
	/** 节点对应到实体Java代码 */
	public static class JavaNode extends AttributeNode
	{
		public JavaNode(Attribute entityAttr)
	    {
			super(entityAttr);	
	    }
	}
	
	public JTree jFuncTree;
	public Box   jRightBox;
	public JPanel jRightPanel;
	public JLabel jLabRightTitle;
	public MyCardLayout jLayoutCard;
	public JSplitPane jSplite_Main;
	/**
	 * Fixed category nodes. renderTree and createActionComponent match them with equals, which
	 * DefaultMutableTreeNode does not override, so only these very instances match. Their keys
	 * also serve as card names.
	 */
	public final FuncTreeNode NODE_root = new FuncTreeNode("root");
	public final FuncTreeNode NODE_NormalFactor = new FuncTreeNode("Normal Factor");
	public final FuncTreeNode NODE_FBomRoot = new FuncTreeNode("F.BOM");
	public final FuncTreeNode NODE_Action = new FuncTreeNode("Action Factor");	
	public final FuncTreeNode NODE_Job = new FuncTreeNode("Job Define");
	public final FuncTreeNode NODE_Entity = new FuncTreeNode("Entity Define");
	public final FuncTreeNode NODE_Java = new FuncTreeNode("Java Code");
	public final FuncTreeNode NODE_CmpMapping=new FuncTreeNode(dfcutil.getString("Component Mapping")); 
	public final FuncTreeNode NODE_SqlCmpMapping=new FuncTreeNode(dfcutil.getString("SQL Component Mapping")); 
	
	public NewPsmEditorPanel()
	{
	}
	
	/**
	 * Adjusts icon, border and text after the default renderer has painted the row. The fixed
	 * folders are tested first, then the node subclasses. Any error is printed and swallowed, so
	 * one bad attribute cannot stop the tree from painting.
	 */
	public void renderTree(DefaultTreeCellRenderer renderer, JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		try
		{
			if(value==null)
			{
				return;
			}
			if(value.equals(NODE_Action))
			{
				renderer.setIcon( GuiResource.getIcon("dfc/folder_action.png"));
				renderer.setBorder( BorderFactory.createEmptyBorder(1,2,0,0));
			}
			
			else if(value.equals(NODE_FBomRoot))
			{
				renderer.setIcon( GuiResource.getIcon("dfc/fbom_folder.png"));
				renderer.setBorder( BorderFactory.createEmptyBorder(2,2,1,0));
			}
			else if(value.equals(NODE_NormalFactor))
			{
				renderer.setIcon( GuiResource.getIcon("dfc/property_16.png"));
				renderer.setBorder( BorderFactory.createEmptyBorder(2,2,1,0));
			}
			else if(value.equals(NODE_Job))
			{
				renderer.setIcon( GuiResource.getIcon("dfc/folder_job.png"));
				renderer.setBorder( BorderFactory.createEmptyBorder(1,2,0,0));
			}
			else if(value.equals(NODE_Java))
			{
				renderer.setIcon( GuiResource.getIcon("dev/java_folder.png"));
				renderer.setBorder( BorderFactory.createEmptyBorder(1,2,0,0));
			}	
			else if(value.equals(NODE_Entity))
			{
				renderer.setIcon( GuiResource.getIcon("dfc/folder_entity.png"));
				renderer.setBorder( BorderFactory.createEmptyBorder(1,2,0,0));
			}
			
			else if(value.equals(NODE_CmpMapping))
			{
				renderer.setIcon( GuiResource.getIcon("dfp/fieldMapping.png"));
				renderer.setBorder( BorderFactory.createEmptyBorder(1,2,0,0));
			}
			
			else if(value.equals(NODE_SqlCmpMapping))
			{
				renderer.setIcon( GuiResource.getIcon("dfp/sql.png"));
				renderer.setBorder( BorderFactory.createEmptyBorder(2,2,2,0));
			}
			
			else if(value instanceof ActionNode)
			{
				ActionNode action = (ActionNode)value;
				renderer.setIcon( GuiResource.getIcon("dfc/action_16.png"));
				
				String s = action._attr.getCanBeEmpty()?"":" *";
				String sLabel = action._attr.getNameText()+s;
				if(action._attr.hasDifferentLabel())
				{
					// Two-line HTML label: the label text with the required marker on top, and the
					// raw attribute name in small gray text below.
					sLabel = "<html>"+action._attr.getNameText()+s+"<br><font size=2 color=gray>"+action._attr.getName()+"</font></html>";
				}
				renderer.setText(sLabel);
			}
			else if(value instanceof JobNode)
			{
				if(((JobNode)value).isSparkJob())
				{
					renderer.setIcon(GuiResource.getIcon("dfc/stream_flow.png"));
				}
				else
				{
					renderer.setIcon( GuiResource.getIcon("dfc/job_16.png"));
				}
			}
			else if(value instanceof FBomNode)
			{
				renderer.setIcon( GuiResource.getIcon("dfc/fbom.png"));
			}
			else if(value instanceof EntityNode)
			{
				// The attribute's customer extension decides between the database-entity icon and
				// the file-entity icon.
				if(PIMBase.isDBEntity(((EntityNode)value)._attr.getCustomerExtension()))
				{
					renderer.setIcon( GuiResource.getIcon("dfc/db_entity_16.png"));
				}
				else
				{
					renderer.setIcon( GuiResource.getIcon("dfc/file_entity_16.png"));
				}
				EntityNode entity = (EntityNode)value;
				
				String s = entity._attr.getCanBeEmpty()?"":" *";
				String sLabel = entity._attr.getNameText()+s;
				if(entity._attr.hasDifferentLabel())
				{
					sLabel = "<html>"+entity._attr.getNameText()+s+"<br><font size=2 color=gray>"+entity._attr.getName()+"</font></html>";
				}
				renderer.setText(sLabel);
			}
			else if(value instanceof JavaNode)
			{
				JavaNode node = (JavaNode)value;
				String s = node._attr.getCanBeEmpty()?"":" *";
				// Java nodes are titled by attribute name plus ".java". The required marker
				// appears only in the two-line HTML form, where the second line shows the label.
				String sLabel = node._attr.getName()+".java";
				if(node._attr.hasDifferentLabel())
				{
					sLabel = "<html>"+node._attr.getName()+".java"+s+"<br><font size=2 color=gray>"+node._attr.getLable()+"</font></html>";
				}
				renderer.setText(sLabel);
				renderer.setIcon( GuiResource.getIcon("dev/java.png"));
			}
		}
		catch(Throwable err)
		{
			err.printStackTrace();
		}
	}
	
	/**
	 * The renderer returns itself for every row; the super call first resets the shared
	 * component's text and icon for the current value, and then renderTree overrides them.
	 */
	class TreeRnderer extends DefaultTreeCellRenderer
	{
		public TreeRnderer()
		{
			super();
		}
        
        @Override
        public DefaultTreeCellRenderer getTreeCellRendererComponent( JTree tree, Object value, boolean sel,	boolean expanded, boolean  leaf, int row, boolean hasFocus)
        {
        	super.getTreeCellRendererComponent(tree, value, sel,expanded, leaf, row,hasFocus);
        	
        	renderTree(this, tree, value, sel,expanded, leaf, row,hasFocus);
        	return this;
        }
    }
	
	public JSplitPane jbInit() throws Exception
	{
		// Called on every showPsm, so the previous tree, all previously created editor cards and
		// their unsaved state are discarded.
		this.removeAll();
		jFuncTree = new JTree(NODE_root);
		// The root is hidden, so the category nodes appear as the top level.
		jFuncTree.setRootVisible(false);
		
		jFuncTree.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A double left click opens the editor of the selected node; a right click opens a
				// context menu for the selected node.
				if (e.getButton()==MouseEvent.BUTTON1 && e.getClickCount()>=2)
				{
					OnDBClickTree();
				}
				else if (e.getButton()==MouseEvent.BUTTON3)
				{
					OnRightClickTree(e);
				}
			}			
		});
		jFuncTree.setCellRenderer(new TreeRnderer());
		initDragger();
		
		jLabRightTitle = new JLabel();
		jLabRightTitle.setForeground(new Color(100,100,100));
		JPanel jpanelTitle = new JPanel();
		jpanelTitle.setLayout(new GridLayout(1,1));
		jpanelTitle.add(MBox.createHBar(22, new Component[]
				{
				MBox.HGlue(), jLabRightTitle, MBox.HGlue(), }));
		jpanelTitle.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
		jpanelTitle.setOpaque(true);
		jpanelTitle.setBackground(new Color(180, 200, 220));
		
		jRightPanel = new JPanel();
		jLayoutCard = new MyCardLayout();
		jRightPanel.setLayout(jLayoutCard);
		// The title bar sits above the card panel; _invokeAction fills the title with the
		// activated node's text.
		jRightBox  = MBox.createVBar(Integer.MAX_VALUE, new Component[]{	jpanelTitle,jRightPanel    });

		jSplite_Main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(jFuncTree), jRightBox);
		jSplite_Main.setDividerLocation(170);
		jSplite_Main.setMinimumSize(new Dimension(10, 10));
		this.setLayout(new GridLayout(1, 1));
		this.add(jSplite_Main);
		
		return jSplite_Main;
	}
	
	/**
	 * Builds the categories in this order: Normal Factor, then component mapping or SQL mapping
	 * (component checked first, never both), Java, F.BOM and Action, then attribute nodes, then
	 * Job, and Entity last. Attributes that match none of the predicates get no node. jbInit and
	 * setOrignalMo must already have run.
	 */
	public void initTreeData() throws java.rmi.RemoteException, com.telrito.model.exception.McValidationException, McException, Exception
	{
		GuiUtil.insertTreeNode(jFuncTree, NODE_root, NODE_NormalFactor);
		
		//根据MO类型,选择显示组件的关联
		if(PIMBase.isComponentPIM(getOrignalMo()))
		{
			GuiUtil.insertTreeNode(jFuncTree, NODE_root, NODE_CmpMapping);	
		}
		
		else if(PIMBase.isSqlComponent(getOrignalMo()))
		{
			GuiUtil.insertTreeNode(jFuncTree, NODE_root, NODE_SqlCmpMapping);	
		}
		
		GuiUtil.insertTreeNode(jFuncTree, NODE_root, NODE_Java);
		GuiUtil.insertTreeNode(jFuncTree, NODE_root, NODE_FBomRoot);
		GuiUtil.insertTreeNode(jFuncTree, NODE_root, NODE_Action);
		List<Attribute> allAttr = getMoAttributeDef();
		for (int i = 0; i < allAttr.size(); i++)
		{
			Attribute attr = allAttr.get(i);
			// Attributes without an ID are numbered by their list position, e.g. the third
			// attribute with ID -1 becomes 2. This writes into the Attribute objects returned by
			// getMoAttributeDef.
			if(attr.getID()<0)
			{
				attr.setID(i);
			}
			// The else-if chain makes the action test win when an attribute would match several
			// categories.
			if(PIMBase.isActionOrVeirfy(attr.getCustomerExtension())||PIMBase.isDynamicType(attr.getCustomerExtension()))
			{
				ActionNode newNode = new ActionNode(attr);
				GuiUtil.insertTreeNode(jFuncTree, NODE_Action, newNode);
			}
			else if(PIMBase.isEntity(attr.getCustomerExtension()))
			{
				// Entity nodes are collected under NODE_Entity before that folder is in the tree;
				// the folder is attached further down, and only when it has children.
				EntityNode newNode = new EntityNode(attr);
				GuiUtil.insertTreeNode(jFuncTree, NODE_Entity, newNode);
			}
			else if(PIMBase.isJavaCode(attr.getCustomerExtension()))
			{
				JavaNode newNode = new JavaNode(attr);
				GuiUtil.insertTreeNode(jFuncTree, NODE_Java, newNode);
			}
			
			else if(PIMBase.isFBom(attr.getCustomerExtension()))
			{
				FBomNode newNode = new FBomNode(attr);
				GuiUtil.insertTreeNode(jFuncTree, NODE_FBomRoot, newNode);
			}
		}

		GuiUtil.insertTreeNode(jFuncTree, NODE_root, NODE_Job);
		// Job names are mapped to their job types, parsed from the flow string stored on the
		// object.
		Map<String,String> allJobs = PIMBase.getAllFlowTypes(PIMBase.getAllFlowString(this.getOrignalMo()));
		// A component PIM that has no stored jobs is shown with the jobs parsed from
		// CPIMBase.DEFAULT_INIT_JOB instead.
		if(ToolUtilities.isObjectEmpty(allJobs)&&CPIMBase.isComponentPIM(this.getOrignalMo()))   //组件需要根据默认初始化Job
		{
			allJobs=PIMBase.getAllFlowTypes(CPIMBase.DEFAULT_INIT_JOB);
		}
		if(allJobs!=null)
		{
			for (String jobName :allJobs.keySet())
			{	
				String type = allJobs.get(jobName);
				GuiUtil.insertTreeNode(jFuncTree, NODE_Job, new JobNode(jobName,type));
			}
		}
		
		if(NODE_Entity.getChildCount()>0)
		{
			GuiUtil.insertTreeNode(jFuncTree, NODE_root, NODE_Entity);
		}
		GuiUtil.expandTree(jFuncTree, NODE_root, -1);
	}
	
	/**
	 * Runs showPsm under a wait dialog, which looks the method up by the string "showPsm", so
	 * renaming showPsm breaks this call. The GUID is appended in quotes when present.
	 */
	public void showPSMLater(MDBase psm,String sFuncKey,GuiRestorer guiRestorer) throws Exception
	{
		String sGuid = PIMBase.getGUID(psm);
		sGuid = ToolUtilities.isStringEmpty(sGuid)?"":" : \""+sGuid+"\"";
		JWaitDialog.showWaitDialog(dfcutil.getString("Loaing PSM data")+sGuid, this, this,"showPsm" ,new Object[]{psm,sFuncKey,guiRestorer});
	}
	
	protected ModelExt _modelExt = null;
	public ModelExt getModelExt()
	{
		return _modelExt;
	}

	public void setModelExt(ModelExt _modelExt)
	{
		this._modelExt = _modelExt;
	}

	/**
	 * Uses the attribute list of the ModelExt when one is set, otherwise fetches the list from the
	 * server by the object's model RDN; newMoAttributPanel applies the same rule.
	 */
	public List<Attribute> getMoAttributeDef()throws Exception
	{
		if(this.getModelExt()!=null)
		{
			return getModelExt().getLstAttr();
		}
		return dfcutil.getDfcIntf().getModelAttrList(getOrignalMo().getModelRDN());
	}
	
	public void showPsm(MDBase psm,String sFuncKey,GuiRestorer guiRestorer) throws Exception
	{
		// The listener is removed before setOrignalMo, because removal is keyed by the old
		// object's RDN; initGuiListener then registers under the new RDN.
		clearGuiListener();
		
		setOrignalMo(psm);
		
		jbInit();
		
		initGuiListener();
		
		// initTreeData needs the jFuncTree that jbInit just created.
		initTreeData();
		FuncTreeNode node = findNodeByMoId(null, sFuncKey);
		// An unknown key falls back to Normal Factor, and the restorer is dropped because its
		// state belongs to the missing node.
		if(node==null)
		{
			sFuncKey = NODE_NormalFactor.getKey();
			guiRestorer = null;
		}
		_activateTreeNode(sFuncKey, guiRestorer);
		
		// Cleared after the first card is built, so a freshly opened object reads as unmodified.
		setModified(false);
		
		GuiUtil.updateUILater(this);
	}
	
	/**
	 * Collects the data with entity verification on the calling thread, then runs doSavePSM by
	 * method name under a wait dialog and returns the object the server sent back.
	 */
	public ManagedData savePSM()throws Exception
	{
		ManagedData newMo = getDataMoFromGui(true);
		return (ManagedData)JWaitDialog.showWaitDialog(dfcutil.getString("Saving PSM data")+" : \""+PIMBase.getGUID(newMo)+"\"", this, this,"doSavePSM" , new Object[]{newMo});
	}
	
	public ManagedData doSavePSM(ManagedData newMo)throws Exception
	{
		// The target folder is read before the create or update, because newMo is replaced by the
		// server's result.
		String dstFolder = PIMBase.getUserProp_FolderRdn(newMo);
		// An ID of zero or less marks a new object. The create notification also carries the RDN
		// the object had before creation.
		if(newMo.getID()<=0)
		{
			String orgRDN = newMo.getRDN();
			newMo= (ManagedData)dfcutil.getDfcIntf().createPSM(newMo);
			
			//不使用同步调用函数
			dfcutil.fireAsyncGuiEvent(AllGuiEvents.PSM_CREATE_NOTIFICATION, newMo,orgRDN);
		}
		else
		{
			newMo= (ManagedData)dfcutil.getDfcIntf().updatePSM(newMo);
			dfcutil.fireAsyncGuiEvent(AllGuiEvents.PSM_MODIFY_NOTIFICATION, newMo);
		}
		
		//移动MO到目标目录
		if(!ToolUtilities.isStringEmpty(dstFolder))
		{
			// The folder reload event is synchronous and the expand-and-select event asynchronous,
			// so the folder is refreshed before the select is handled.
			dfcutil.getDfcIntf().moveMo2Folder(newMo.getRDN(), dstFolder, false);
			
			dfcutil.fireSyncGuiEvent(AllGuiEvents.SV_HOME_RELOAD_NODE, dstFolder,true);
			dfcutil.fireAsyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_NODE,newMo.getRDN(), true);
		}
		return newMo;
	}
	
	/**
	 * 判断对象是刚创建还是存在
	 */
	public boolean isCreateMo()
	{
		// A missing object also counts as new.
		return this.getOrignalMo() == null || this.getOrignalMo().getID() <= 0;
	}
	
	protected MDBase _psm;
	public MDBase getOrignalMo()
	{
		return _psm;
	}
	
	public void setOrignalMo(MDBase psm)
	{
		_psm = psm;
	}

	/**
	 * When the normal-factor card was never opened, a clone of the original becomes the base, so
	 * unopened attributes keep their stored values.
	 */
	public ManagedData getNormalFactorFrmGui()throws Exception
	{
		MoAttributePanel attrPanel =(MoAttributePanel) jLayoutCard.getCompontByName(jRightPanel, NODE_NormalFactor.getKey());
		if(attrPanel==null )
		{
			return (ManagedData)getOrignalMo().clone();
		}
		else
		{
			return attrPanel.getDataFrmUI_Total();
		}
	}
	
	/**
	 * Only action cards that were opened contribute; keys are attribute names, values the action
	 * XML. Unopened actions keep their value from the base object.
	 */
	public Map<String,String> getActionFactorFrmGui()throws Exception
	{
		Map<String,String> mapReturn = new TreeMap<String, String>();
		Component[] cmps = jRightPanel.getComponents();
		for (Component cmp : cmps)
		{
			if(cmp instanceof PsmActionPanel)
			{
				PsmActionPanel actPanel = (PsmActionPanel)cmp;
				String xml = actPanel.getActionFromGui();
				mapReturn.put(actPanel._attr.getName(), xml);
			}
		}
		return mapReturn;
	}
	
	/**
	 * Maps each opened F.BOM attribute to the RDN of its selected bom, or to null when none is
	 * selected.
	 */
	public Map<String,String> getFBomFrmGui()throws Exception
	{
		Map<String,String> mapReturn = new TreeMap<String, String>();
		Component[] cmps = jRightPanel.getComponents();
		for (Component cmp : cmps)
		{
			if(cmp instanceof FBomConfPanel)
			{
				FBomConfPanel panel = (FBomConfPanel)cmp;
				FBom bom =panel.getSelectedBomFrmGui();
				mapReturn.put(panel._attr.getName(),bom==null?null: bom.getRDN());
			}
		}
		return mapReturn;
	}
	
	/**
	 * Writes each opened F.BOM card's parameter map into mo under that card's attribute name.
	 */
	public void getFBomParaMapFrmGui(ManagedData mo)throws Exception
	{
		Component[] cmps = jRightPanel.getComponents();
		for (Component cmp : cmps)
		{
			if(cmp instanceof FBomConfPanel)
			{
				FBomConfPanel panel = (FBomConfPanel)cmp;
				Map<String, String> paraMap=panel.getParaMapFrmGui();
				PIMBase.putFBomParaMap(mo,panel._attr.getName(),paraMap);
			}
		}
	}
	
	public Map<String,String> getJavaCodeFrmGui()throws Exception
	{
		Map<String,String> mapReturn = new TreeMap<String, String>();
		Component[] cmps = jRightPanel.getComponents();
		for (Component cmp : cmps)
		{
			if(cmp instanceof PsmJavaPanel)
			{
				PsmJavaPanel javaPanel = (PsmJavaPanel)cmp;
				String sCode = javaPanel.getCode(); 
				mapReturn.put(javaPanel._attr.getName(), sCode);
			}
		}
		
		
		return mapReturn;
	}

	
	/**
	 * Starts from the stored start conditions and drops jobs that no longer have a tree node. Each
	 * opened job card then replaces its condition, or removes it when the card's condition is
	 * empty. Example: stored {A,B}, tree {A,C} with C opened and set gives {A,C}.
	 */
	public Map<String, String> getStartConditionFrmGui()throws Exception
	{
		Map<String, String> mapReturn = PIMBase.getAllStartCondStringMap(PIMBase.getAllStartConditionString(getOrignalMo()));
		
		Set<String> setDelete = new TreeSet<String>();
		for (String jobName :mapReturn.keySet())
		{
			boolean blFound = false;
			int iCnt = NODE_Job.getChildCount();
			for(int i=0;i<iCnt;i++)
			{
				// The cast relies on NODE_Job holding only JobNode children.
				JobNode jobNode = (JobNode)NODE_Job.getChildAt(i);
				String jobNameTree = JobTreeKey2Name(jobNode.getKey());
				if(jobName.equals(jobNameTree))
				{
					blFound = true;
					break;
				}
			}
			if(!blFound)
			{
				setDelete.add(jobName);
			}
		}
		for (String delJob :setDelete)
		{
			mapReturn.remove(delJob);
		}
		
		int iCnt = NODE_Job.getChildCount();
		for(int i=0;i<iCnt;i++)
		{
			JobNode jobNode = (JobNode)NODE_Job.getChildAt(i);
			PsmJobPanelOrg jobPanel = (PsmJobPanelOrg)jLayoutCard.getCompontByName(jRightPanel, jobNode.getKey());
			if(jobPanel!=null)
			{
				String xml = jobPanel.getStartConditionFromGui();
				if(ToolUtilities.isStringEmpty(xml))
				{
					mapReturn.remove(jobNode.getJobName());
				}
				else
				{
					mapReturn.put(jobNode.getJobName(), xml);
				}
			}
		}
		return mapReturn;
	}
	
	/**
	 * Same merge as the start conditions: stored flows minus jobs deleted from the tree, then
	 * opened job cards overwrite theirs, so stored {A,B} with tree {A,C} gives A as stored plus C
	 * from its card.
	 */
	public Map<String,TJob> getJobsFrmGui()throws Exception
	{
		Map<String,TJob> mapReturn = new TreeMap<String, TJob>();
		Map mapOld =PIMBase.getAllJobFlows (getOrignalMo());
		mapReturn.putAll(mapOld);
		
		Set<String> setDelete = new TreeSet<String>();
		for (String jobName :mapReturn.keySet())
		{
			boolean blFound = false;
			int iCnt = NODE_Job.getChildCount();
			for(int i=0;i<iCnt;i++)
			{
				JobNode jobNode = (JobNode)NODE_Job.getChildAt(i);
				String jobNameTree = JobTreeKey2Name(jobNode.getKey());
				if(jobName.equals(jobNameTree))
				{
					blFound = true;
					break;
				}
			}
			if(!blFound)
			{
				setDelete.add(jobName);
			}
		}
		for (String delJob :setDelete)
		{
			mapReturn.remove(delJob);
		}
		
		int iCnt = NODE_Job.getChildCount();
		for(int i=0;i<iCnt;i++)
		{
			JobNode jobNode = (JobNode)NODE_Job.getChildAt(i);
			PsmJobPanelOrg jobPanel = (PsmJobPanelOrg)jLayoutCard.getCompontByName(jRightPanel, jobNode.getKey());
			if(jobPanel!=null)
			{
				TJob job=jobPanel.getJobFromGui();
				mapReturn.put(jobNode.getJobName(), job);
			}
		}
		return mapReturn;
	}

	/**
	 * Only opened entity editors contribute; validate is passed on to each editor's getDataFrmGui.
	 */
	public Map<String,Object> getEntityFrmGui(boolean validate)throws Exception
	{
		Map<String,Object> mapRet = new TreeMap<String, Object>();
		int iCnt = NODE_Entity.getChildCount();
		for(int i=0;i<iCnt;i++)
		{
			EntityNode entNode = (EntityNode)NODE_Entity.getChildAt(i);
			EntityEditorIntf editorPanel = (EntityEditorIntf)jLayoutCard.getCompontByName(this.jRightPanel, entNode.getKey());
			if(editorPanel!=null)
			{
				mapRet.put(entNode._attr.getName(), editorPanel.getDataFrmGui(validate));
			}
		}

		return mapRet;
	}
	
	/**
	 * The four mapping getters return null when the component-mapping card was never opened,
	 * including for objects whose tree has no such node.
	 */
	public List<CStreamData> getCmpOutputFrmGui()throws McValidationException
	{
		CmpStreamMapEditor edtor =(CmpStreamMapEditor)findPanelByKey(NODE_CmpMapping.getKey());
		if(edtor==null)
			return null;
		return edtor.getOutputFrmGui();
	}
	
	public List<CStreamData> getCmpInternalFrmGui()throws McValidationException
	{
		CmpStreamMapEditor edtor =(CmpStreamMapEditor)findPanelByKey(NODE_CmpMapping.getKey());
		if(edtor==null)
			return null;
		return edtor.getInternalFrmGui();
	}
	
	public CStreamMap getCmpOutputMapFrmGui()throws McValidationException
	{
		CmpStreamMapEditor edtor =(CmpStreamMapEditor)findPanelByKey(NODE_CmpMapping.getKey());
		if(edtor==null)
			return null;
		return edtor.getOutputSMap();
	}
	
	public CStreamMap getCmpInputMapFrmGui()throws McValidationException
	{
		CmpStreamMapEditor edtor =(CmpStreamMapEditor)findPanelByKey(NODE_CmpMapping.getKey());
		if(edtor==null)
			return null;
		return edtor.getInputSMap();
	}
	
	
	/**
	 * Set false by disableEdit; panels created later read this flag to open read-only.
	 */
	boolean _isEditable  =true;
	public void disableEdit()
	{
		GuiUtil.disableAllComponents(this);	
		_isEditable = false;
	}
	
	public boolean isEditable()
	{
		return _isEditable;
	}
	
	/** 根据当前窗口,获取修改后的PSM对象 */
	public ManagedData getDataMoFromGui()throws Exception
	{
		return getDataMoFromGui(false);
	}
	
	/** 根据当前窗口,获取修改后的PSM对象 
	 * 
	 * @param verifyEntity 是否验证实体关联
	 * */
	public ManagedData getDataMoFromGui(boolean verifyEntity)throws Exception
	{
		ManagedData newMo = this.getNormalFactorFrmGui();
		Map<String, String> mapJava = this.getJavaCodeFrmGui();
		if(mapJava!=null)
		{
			for (java.util.Map.Entry<String, String> entry :mapJava.entrySet())
			{
				String attName = entry.getKey();
				String attValue = entry.getValue();
				newMo.setAttribute(attName, attValue);
			}
		}
		
		Map<String, String> mapAction = this.getActionFactorFrmGui();
		if(mapAction!=null)
		{
			for (java.util.Map.Entry<String, String> entry :mapAction.entrySet())
			{
				String attName = entry.getKey();
				String attValue = entry.getValue();
				newMo.setAttribute(attName, attValue);
			}
		}
		
		Map<String, String> mapFBom = this.getFBomFrmGui();
		if(mapAction!=null)
		{
			for (java.util.Map.Entry<String, String> entry :mapFBom.entrySet())
			{
				String attName = entry.getKey();
				String attValue = entry.getValue();
				newMo.setAttribute(attName, attValue);
			}
		}
		
		getFBomParaMapFrmGui(newMo);
			
		Map<String, TJob>  allJobs = this.getJobsFrmGui();
		// An empty job map clears the periodic flow definition; otherwise every job is merged into
		// the object.
		if(ToolUtilities.isMapEmpty(allJobs))
		{
			PIMBase.setAllPeriodicFlowDef(newMo, null);
		}
		else
		{
			PIMBase.combinJobIntoPSM(newMo, allJobs.values());
		}
		
		Map<String, String> allConds = this.getStartConditionFrmGui();
		// Start conditions are cleared when none remain, otherwise combined into one XML value.
		if(ToolUtilities.isMapEmpty(allConds))
		{
			PIMBase.setAllStartCondition(newMo, null);
		}
		else
		{
			PIMBase.setAllStartCondition(newMo, PIMBase.combineStartConditionXml(allConds));
		}
		
		Map<String,Object> allEnts = this.getEntityFrmGui(verifyEntity);
		if(allEnts != null)
		{
			for (java.util.Map.Entry<String, Object> entry :allEnts.entrySet())
			{
				String attName = entry.getKey();
				Object value = entry.getValue();
				newMo.setAttribute(attName, value);
			}
		}
		
		// Verification runs after every attribute is written, so it checks the final state.
		if(verifyEntity)
		{
			PIMBase.verifyEntity(newMo, dfcutil.getDfcIntf());
		}
		
		//获取组件的映射关系
		if(PIMBase.isComponentPIM(newMo))
		{
			CmpStreamMapEditor edtor =(CmpStreamMapEditor)findPanelByKey(NODE_CmpMapping.getKey());
			if(edtor!=null)
			{
				edtor.setDataFromGui(newMo);
			}
		}else if(PIMBase.isSqlComponent(newMo)){
			SqlCmpMapEditor edtor =(SqlCmpMapEditor)findPanelByKey(NODE_SqlCmpMapping.getKey());
			if(edtor!=null)
			{
				edtor.setDataFromGui(newMo,true,false);
			}
		}
		
		return newMo;
	}
	
	
	/** 获取当前选择的树节点 */
	public FuncTreeNode getSelectedNode()
	{
		try
		{
			// Returns null when nothing is selected, or when anything, including the cast, throws.
			return jFuncTree.getSelectionPath()==null?null:(FuncTreeNode)jFuncTree.getSelectionPath().getLastPathComponent();
		}
		catch(Throwable exp)
		{
			return null;
		}
	}
	
	
	/** 获取当前选择的树节点 */
	public List<FuncTreeNode> getSelectedNodes()
	{
		// Empty when nothing is selected.
		List<FuncTreeNode> selNodes = new ArrayList<FuncTreeNode>();
		TreePath[] paths = jFuncTree.getSelectionPaths();
		if(paths!=null)
		{
			for (TreePath path :paths)
			{
				selNodes.add((FuncTreeNode)path.getLastPathComponent());
			}
		}
		return selNodes;
	}
	
	public void OnRightClickTree(MouseEvent e)
	{
		FuncTreeNode selNode = getSelectedNode();
		if(selNode==null)return;
		JPopupMenu pop = new JPopupMenu();
		
		// The main job gets no menu at all. Other jobs get Delete, and the Job folder gets "New
		// PSM Job" and "New Spark Job"; every other node gets nothing.
		if(selNode instanceof JobNode)
		{
			//不允许删除主Job
			if(CPIMBase.isMainJob(((JobNode)selNode).getJobName()))
			{
				return;
			}
			GuiUtil.JUserMenuItem menu = new GuiUtil.JUserMenuItem(dfcutil.getString("Delete PSM Job"),GuiResource.getIcon("remove.png"));
			menu.setUserObject(selNode);
			menu.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					GuiUtil.JUserMenuItem menu = (GuiUtil.JUserMenuItem)e.getSource();
					JobNode jobNode = (JobNode)menu.getUserObject();
					// The main-job test is repeated when the menu item fires, so Delete never acts
					// on the main job.
					if(CPIMBase.isMainJob(jobNode.getJobName()))
					{
						return;
					}
					deleteJob(jobNode.getJobName());
				}
			});
			pop.add(menu);
			pop.show(jFuncTree, e.getX(), e.getY());
		}
		else if(selNode .equals(NODE_Job))
		{
			GuiUtil.JUserMenuItem menu = new GuiUtil.JUserMenuItem(dfcutil.getString("New PSM Job"),GuiResource.getIcon("add.gif"));
			menu.setUserObject(selNode);
			menu.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						createNewJob();
					}
					catch (Exception exp)
					{
						DetailErrorMsg.showError(NewPsmEditorPanel.this, exp);
					}
				}
			});
			pop.add(menu);
			
			GuiUtil.JUserMenuItem menuS = new GuiUtil.JUserMenuItem(dfcutil.getString("New Spark Job"),GuiResource.getIcon("add.gif"));
			menuS.setUserObject(selNode);
			menuS.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						createSparkJob();
					}
					catch (Exception exp)
					{
						DetailErrorMsg.showError(NewPsmEditorPanel.this, exp);
					}
				}
			});
			pop.add(menuS);
			pop.show(jFuncTree, e.getX(), e.getY());
		}
	}
	
	
	/** 删除Job流程 */
	public void deleteJob(String jobName)
	{
		//不允许删除主Job
		if(CPIMBase.isMainJob(jobName))
		{
			return;
		}
		// Only the tree node and its card are removed here. The job leaves the saved object at the
		// next getJobsFrmGui and getStartConditionFrmGui, which drop stored jobs that have no
		// node.
		String key = JobName2TreeKey(jobName);
		JobNode jobNode = (JobNode)findNodeByMoId(null, key);
		if(jobNode!=null)
		{
			GuiUtil.removeTreeNode(jFuncTree, jobNode);
		}
		Component panel = findPanelByKey(key);
		if(panel!=null)
		{
			jLayoutCard.removeLayoutComponent(panel);
		}	
		fireModified();
	}
	
	
	/** 新建任务*/
	public void createNewJob()throws Exception
	{
		// Empty input ends without any change.
		String sNewName = javax.swing.JOptionPane.showInputDialog(this, dfcutil.getString("Input new name")+" : ");
		if(ToolUtilities.isStringEmpty(sNewName))
		{
			return;
		}
		// Duplicates are detected by the prefixed key under NODE_Job, before PIMBase.verifyJobName
		// checks the name itself.
		if(null != findNodeByMoId(NODE_Job, JobName2TreeKey(sNewName)))
		{
			throw new Exception(dfcutil.getString("Name is duplicated"));
		}	
		PIMBase.verifyJobName(sNewName,true); //检查名称
		// The node gets the default job type and no card; the later activation lets _showJob
		// create and load the panel.
		JobNode newNode = new JobNode(sNewName);
		GuiUtil.insertTreeNode(jFuncTree, NODE_Job, newNode);
		fireModified();
		
		activateTreeNodeLater(newNode.getKey(), null);
	}
	
	/** 使用用户自定义的Spark Job */
	public void createSparkJob() throws Exception
	{
		// Takes the same name checks as createNewJob.
		String sNewName = javax.swing.JOptionPane.showInputDialog(this, dfcutil.getString("Input new name")+" : ");
		if(ToolUtilities.isStringEmpty(sNewName))
		{
			return;
		}
		if(null != findNodeByMoId(NODE_Job, JobName2TreeKey(sNewName)))
		{
			throw new Exception(dfcutil.getString("Name is duplicated"));
		}	
		PIMBase.verifyJobName(sNewName,true); //检查名
		
		// Unlike createNewJob, the Spark job panel is created at once and shown an empty flow,
		// then registered under the node key so _showJob reuses it.
		TSparkJob sparkJob=TSparkJob.createEmpty_JobFlow("", sNewName);
		
		JobNode newNode = new JobNode(sNewName,sparkJob.getTClassName());
		GuiUtil.insertTreeNode(jFuncTree, NODE_Job, newNode);
		
		PsmJobPanelOrg panel=newSparkJobPanel(newNode);
		
		try
		{
			// A failure to show the empty flow is printed, and the panel is still registered.
			panel.showJob(sparkJob);
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		
		if(!isEditable())
		{
			panel.setEditable(isEditable());
		}
		jRightPanel.add( panel, newNode.getKey());
		
		fireModified();
		activateTreeNodeLater(newNode.getKey(), null);
	}
	
	/**
	 * Errors from building the card are shown in a dialog rather than thrown.
	 */
	public void OnDBClickTree()
	{
		FuncTreeNode selNode = getSelectedNode();
		if(selNode==null){return;}
		try
		{
			_invokeAction(selNode,null);
		}
		catch(Throwable err)
		{
			DetailErrorMsg.showError(this, err);
		}			
	}

	public void activateTreeNodeLater(String key,GuiRestorer guiRestorer)
	{
		// Queued by the method name "_activateTreeNode", so that method must keep its name and
		// signature.
		GuiUtil.invokeLater(this, "_activateTreeNode", new Object[]{key,guiRestorer});
	}
	
	public void _activateTreeNode(String key,GuiRestorer guiRestorer)
	{
		// An unknown key does nothing; otherwise the node is selected and its card shown, with
		// errors reported in a dialog.
		FuncTreeNode treeNode = findNodeByMoId(null, key);
		if(treeNode!=null)
		{
			jFuncTree.setSelectionPath(new TreePath(treeNode.getPath()));
			
			try
			{
				_invokeAction(treeNode,guiRestorer);
			}
			catch (Exception exp)
			{
				DetailErrorMsg.showError(this, exp);
			}
		}			
	}
	
	public void updateRightPanel()
	{
		jRightBox.doLayout();
		GuiUtil.updateUILater(jRightPanel);
		GuiUtil.updateUILater(jRightBox);
	}
	
	/**
	 * Picks the card builder by fixed node or node class. Category folders have no card: they
	 * clear _currFunction and return null, so the title stays unchanged. Any other node gets the
	 * shared empty card.
	 */
	public Component createActionComponent(FuncTreeNode treeNode,GuiRestorer guiRestorer)throws Exception
	{
		Component newCmp = null;
		if(treeNode.equals(NODE_NormalFactor))
		{
			newCmp = _showNormalFactor();
		}
		else if(treeNode instanceof ActionNode)
		{
			newCmp = _showAction((ActionNode)treeNode);
		}
		else if(treeNode instanceof FBomNode)
		{
			newCmp = _showFBom((FBomNode)treeNode);
		}
		else if(treeNode instanceof JobNode)
		{
			newCmp = _showJob((JobNode)treeNode);
		}
		
		else if(treeNode instanceof EntityNode)
		{
			newCmp = (JComponent)_showEntity((EntityNode)treeNode);
		}
		else if(treeNode instanceof JavaNode)
		{
			newCmp = _showJava((JavaNode)treeNode);
		}
		
		else if(treeNode.equals(NODE_CmpMapping))
		{
			newCmp = _showCmpMap();
		}else if(treeNode.equals(NODE_SqlCmpMapping))
		{
			//SQL类型组件
			newCmp = _showSqlCmpMap();
		}
		
		else if(
				treeNode.equals(NODE_Action)
				|| treeNode.equals(NODE_Job)
				|| treeNode.equals(NODE_Entity)
				||treeNode.equals(NODE_Java)
				||treeNode.equals(NODE_FBomRoot)
				)
		{
			_currFunction = null;
		}
		else
		{
			 newCmp = showOtherPanel(treeNode);
		}
		return newCmp;
	}
	
	protected FuncTreeNode  _currFunction = null;
	public void _invokeAction(FuncTreeNode treeNode,GuiRestorer guiRestorer)throws Exception
	{
		_currFunction = null;
		Component newCmp = null;
		// While this flag is set, fireModified and _modifyLsnr ignore the change events that
		// building a panel may raise.
		this.setShowingData(true);
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try
		{
			_currFunction = treeNode;
			// _currFunction is set before building, so builders see the node being opened.
			newCmp =createActionComponent(treeNode, guiRestorer); 
			if(newCmp != null)
			{
				jLabRightTitle.setText(treeNode.toString()); 
				if (guiRestorer != null)
				{
					try
					{
						// Restorer errors are printed and ignored, so a stale restore state can't
						// block opening the card.
						guiRestorer.restoreGui(newCmp);
					}
					catch (Throwable err)
					{
						err.printStackTrace();
					}
				}	
				updateRightPanel();
			}
			// Re-attached after every activation, so components added by the new card also receive
			// Ctrl+S.
			resetKeyListener();
		}
		finally
		{
			// Cursor and flag are reset in finally, so a builder exception cannot leave
			// modification tracking turned off.
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			this.setShowingData(false);
		}
	}

	/**
	 * Ctrl+S presses are added to a LazyPool, whose handle callback calls OnKeyPressSave.
	 */
	KeyAdapter _Ctrl_S_lsnr =  new KeyAdapter()
	{
		LazyPool _lazyOnSave = new LazyPool(100)
		{
			@Override
			public void handle( List objects)
			{
				OnKeyPressSave();
			}
		};
		
		@Override
		public void keyPressed(KeyEvent e)
		{
			if(e.isControlDown()&&e.getKeyCode()==KeyEvent.VK_S)
			{
				_lazyOnSave.add("Ctrl +S");
			}
		}
	};
	
	public void resetKeyListener()
	{
		// Removing before adding keeps components that already had the listener from getting it
		// twice.
		GuiUtil.removeKeyAdapter(_Ctrl_S_lsnr,this, true);    
		GuiUtil.addKeyAdapterToComponent(_Ctrl_S_lsnr,this, true);
	}

	public String getCurrentFunction()
	{
		// "" when no card-backed node is current, e.g. after a category folder was activated.
		return _currFunction==null?"":_currFunction.getKey();
	}
	
	public Component getCurrentFunctionCmp()
	{
		if(ToolUtilities.isStringEmpty(getCurrentFunction()))
		{
			return null;
		}
		return jLayoutCard.getCompontByName(jRightPanel, getCurrentFunction());
	}
	
	public Component findPanelByKey(String key)
	{
		// Returns null when no card was ever registered under key.
		return jLayoutCard.getCompontByName(jRightPanel, key);
	}
	
	/**
	 * Searches only the direct children of the Action folder, matching by attribute name; null
	 * when none matches. The F.BOM and Java lookups work the same way.
	 */
	public ActionNode findActionNodeByName(String actionName)
	{
		int iSize = NODE_Action.getChildCount();
		for(int i=0; i<iSize;i++)
		{
			ActionNode node = (ActionNode)NODE_Action.getChildAt(i); 
			if(ToolUtilities.isStringEqual(node._attr.getName(), actionName))
			{
				return node;
			}
		}
		return null;
	}
	
	public FBomNode findFBomNodeByName(String attName)
	{
		int iSize = NODE_FBomRoot.getChildCount();
		for(int i=0; i<iSize;i++)
		{
			FBomNode node = (FBomNode)NODE_FBomRoot.getChildAt(i); 
			if(ToolUtilities.isStringEqual(node._attr.getName(), attName))
			{
				return node;
			}
		}
		return null;
	}
	
	public JavaNode findJavaNodeByName(String javaClass)
	{
		int iSize = NODE_Java.getChildCount();
		for(int i=0; i<iSize;i++)
		{
			JavaNode node = (JavaNode)NODE_Java.getChildAt(i); 
			if(ToolUtilities.isStringEqual(node._attr.getName(), javaClass))
			{
				return node;
			}
		}
		return null;
	}
	
	/** 获取打开的Java面板 */
	public List<PsmJavaPanel> getOpenedJavaPane()
	{
		// Lists the Java cards that exist, in tree order; nodes that were never opened are
		// skipped.
		List<PsmJavaPanel> allPanel = new ArrayList<PsmJavaPanel>();
		int iSize = NODE_Java.getChildCount();
		for(int i=0; i<iSize;i++)
		{
			JavaNode node = (JavaNode)NODE_Java.getChildAt(i); 
			PsmJavaPanel panel = (PsmJavaPanel)findPanelByKey(node.getKey());
			if(panel!=null)
			{
				allPanel.add(panel);
			}
		}
		return allPanel;
	}
	
	/** 获取打开的Action面板 */
	public List<PsmActionPanel> getOpenedActionPane()
	{
		List<PsmActionPanel> allPanel = new ArrayList<PsmActionPanel>();
		int iSize = NODE_Action.getChildCount();
		for(int i=0; i<iSize;i++)
		{
			ActionNode node = (ActionNode)NODE_Action.getChildAt(i); 
			PsmActionPanel panel = (PsmActionPanel)findPanelByKey(node.getKey());
			if(panel!=null)
			{
				allPanel.add(panel);
			}
		}
		return allPanel;
	}
	
	/**
	 * Depth-first pre-order search from root (NODE_root when null); returns the first node whose
	 * key equals key, or null.
	 */
	public FuncTreeNode findNodeByMoId(FuncTreeNode root,String key)
	{
		if(root==null)
		{
			root  = NODE_root;
		}
		if(root instanceof FuncTreeNode && ToolUtilities.compareString(root.getKey(), key)==0)
		{
			return root;
		}
		else
		{
			int iSize = root.getChildCount();
			for(int i=0; i<iSize; i++)
			{
				TreeNode node = root.getChildAt(i);
				if(node!=null && node instanceof FuncTreeNode)
				{
					FuncTreeNode moNode = findNodeByMoId((FuncTreeNode)node,key);
					if(moNode != null)
					{
						return moNode;
					}
				}
			}
		}
		return null;
	}
	

	public Component showOtherPanel(FuncTreeNode node)
	{
		// One empty card, created on first use and shared by every node without its own editor.
		final String EMPTY_PANEL = "_EMPTY_PANEL";
		Component cmp = findPanelByKey(EMPTY_PANEL);
		if(cmp == null)
		{
			cmp = new JPanel();
			jRightPanel.add(cmp, EMPTY_PANEL);
		}
		jLayoutCard.show(jRightPanel, EMPTY_PANEL);
		return cmp;
	}
	
	public boolean isAttrVisible(String attrName)
	{
		return PIMBase.isAttrVisible(attrName);
	}
	
	/**
	 * Anonymous subclass that takes attribute visibility from this panel, and takes attribute and
	 * model definitions from the ModelExt when one is set.
	 */
	public MoAttributePanel newMoAttributPanel()
	{
		return new MoAttributePanel()
		{
			@Override
			protected boolean isAttrVisible(String attrName)
			{
				return NewPsmEditorPanel.this.isAttrVisible(attrName);
			}
			
			@Override
			public List<Attribute> getMoAttributeDef()throws Exception
			{
				if(NewPsmEditorPanel.this.getModelExt()!=null)
				{
					return NewPsmEditorPanel.this.getModelExt().getLstAttr();
				}
				return super.getMoAttributeDef();
			}
			
			@Override
			public Model getModelByMO() throws java.rmi.RemoteException, com.telrito.model.exception.McException, Exception
			{
				if(NewPsmEditorPanel.this.getModelExt()!=null)
				{
					return NewPsmEditorPanel.this.getModelExt();
				}
				return super.getModelByMO();
			}
		};
	}
	
	/**
	 * Creates the normal-factor card without showing it, because the F.BOM, mapping, entity and
	 * Java editors are built on this one shared instance. It edits a clone, so the original
	 * changes only on save.
	 */
	public MoAttributePanel getNormalFactorPanel_Force()
	{
		MoAttributePanel cmpPanel=(MoAttributePanel) findPanelByKey(NODE_NormalFactor.getKey());
		if(cmpPanel==null)
		{
			cmpPanel = newMoAttributPanel();
			cmpPanel.showMo((ManagedData)getOrignalMo().clone(), true, true, true, false, isEditable());
			
			jRightPanel.add(cmpPanel, NODE_NormalFactor.getKey());
		}
		return cmpPanel;
	}
	
	public MoAttributePanel _showNormalFactor()
	{
		MoAttributePanel cmpPanel = getNormalFactorPanel_Force();
		jLayoutCard.show(jRightPanel, NODE_NormalFactor.getKey());
		return cmpPanel;
	}
	
	/**
	 * The original object must hold a value for the attribute, because toString is called on it.
	 */
	public PsmActionPanel _showAction(ActionNode selNode)
	{
		PsmActionPanel panel = (PsmActionPanel)findPanelByKey(selNode.getKey());
		if(panel==null)
		{
			panel = GuiPluginMgr.newInstance(PsmActionPanel.class,this);
			panel.showData(selNode._attr, this.getOrignalMo().getAttribute(selNode._attr.getName()).toString());
			
			// In read-only mode, the tool-type combo and the editor's modify switch are turned
			// off.
			if(!isEditable())
			{
				panel.jCmb_ToolType.setEnabled(isEditable());
				panel._editor.setModifyEnable(isEditable());
			}
			

			jRightPanel.add(panel,selNode.getKey());
		}
		jLayoutCard.show(jRightPanel, selNode.getKey());
		
		return panel;
	}
	
	public FBomConfPanel _showFBom(FBomNode selNode)
	{
		FBomConfPanel panel= (FBomConfPanel)findPanelByKey(selNode.getKey());
		if(panel==null)
		{
			panel=GuiPluginMgr.newInstance(FBomConfPanel.class,this.getNormalFactorPanel_Force());
			try
			{
				// Load errors are shown, but the card is still registered, so the node keeps
				// opening it.
				panel.showData(selNode._attr, this.getOrignalMo());
			}
			catch (Exception exp)
			{
				DetailErrorMsg.showError(exp);
			}
			if(!isEditable())
			{
			}
			
			
			jRightPanel.add(panel,selNode.getKey());
		}
		jLayoutCard.show(jRightPanel, selNode.getKey());
		
		return panel;
	}
	
	/**
	 * Factory whose change callback becomes fireModified; createSparkJob and _showJob both use it.
	 */
	public SparkJobPanel newSparkJobPanel(JobNode selNode)
	{
		return new SparkJobPanel(JobTreeKey2Name(selNode.getKey()),this)
		{
			@Override
			protected void OnModified()
			{
				fireModified();
			}
		}; 
	}
	
	public PsmJobPanelOrg newPsmJobPanel(JobNode selNode)
	{
		return new PsmJobPanelOrg(JobTreeKey2Name(selNode.getKey()),this)
		{
			@Override
			protected void OnModified()
			{
				fireModified();
			}
		}; 
	}
	
	public PsmJobPanelOrg _showJob(JobNode selNode)
	{
		PsmJobPanelOrg panel = (PsmJobPanelOrg) findPanelByKey(selNode.getKey());
		if(panel==null)
		{
			// The job node's type decides between a Spark job panel and a regular job panel.
			if(selNode.isSparkJob())
			{
				panel=newSparkJobPanel(selNode);
			}
			else
			{
				panel=newPsmJobPanel(selNode);
			}
			
			try
			{
				// No argument is passed here, unlike createSparkJob, so the panel loads its job
				// itself; failures are printed and the panel is still registered.
				panel.showJob();
			}
			catch (Exception exp)
			{
				exp.printStackTrace();
			}
			
			if(!isEditable())
			{
				panel.setEditable(isEditable());
			}
			jRightPanel.add( panel, selNode.getKey());
		}
		jLayoutCard.show(jRightPanel, selNode.getKey());
		return panel;
	}
	
	public CmpStreamMapEditor _showCmpMap()throws Exception
	{
		CmpStreamMapEditor panel = (CmpStreamMapEditor) findPanelByKey(NODE_CmpMapping.getKey());
		if(panel==null)
		{
			panel = new CmpStreamMapEditor(this.getNormalFactorPanel_Force());
			panel.showData(getOrignalMo());
			jRightPanel.add( panel, NODE_CmpMapping.getKey());
		}
		jLayoutCard.show(jRightPanel, NODE_CmpMapping.getKey());
		return panel;
	}
	
	
	public SqlCmpMapEditor _showSqlCmpMap()throws Exception
	{
		SqlCmpMapEditor panel = (SqlCmpMapEditor) findPanelByKey(NODE_SqlCmpMapping.getKey());
		if(panel==null)
		{
			// Anonymous editor: change notifications become fireModified, and both getOriginalMO
			// and getPsm return the current original object.
			panel = new SqlCmpMapEditor(){
				@Override
				public void fireChangedNotify() {
					NewPsmEditorPanel.this.fireModified();
				}

				@Override
				public ManagedData getOriginalMO() {
					return NewPsmEditorPanel.this.getOrignalMo();
				}

				@Override
				public ManagedData getPsm()
				{
					return getOriginalMO();
				}
			};
			panel.showData(getOrignalMo());
			jRightPanel.add( panel, NODE_SqlCmpMapping.getKey());
		}
		jLayoutCard.show(jRightPanel, NODE_SqlCmpMapping.getKey());
		return panel;
	}
	
	
	public EntityEditorIntf _showEntity(EntityNode selNode)throws Exception
	{
		// The handler is created on every call, even when the card already exists.
		PSMEditorHandler handler=GuiPluginMgr.newInstance(PSMEditorHandler.class);
		EntityEditorIntf panel = (EntityEditorIntf) findPanelByKey(selNode.getKey());
		if(panel==null)
		{
			// The attribute's customer extension picks the database-entity or the file-entity
			// editor, both built on the shared normal-factor card.
			if(PIMBase.isDBEntity(selNode._attr.getCustomerExtension()))
			{
				panel=handler.createDBEntityEditor(this.getNormalFactorPanel_Force());
			}
			else if(PIMBase.isFileEntity(selNode._attr.getCustomerExtension()))
			{
				panel= handler.createFileEntityEditor(this.getNormalFactorPanel_Force());
			}
			
			if(!isEditable())
			{
				panel.setEditable(false);
			}
			panel.showEntity(getOrignalMo(),getModelByMO(), selNode._attr);
			jRightPanel.add((Component)panel,selNode.getKey());  //目前只继承了component,所以这里强制转换
		}
		jLayoutCard.show(jRightPanel, selNode.getKey());
		return panel;
	}
	
	public PsmJavaPanel _showJava(JavaNode selNode)throws Exception
	{
		PsmJavaPanel panel = (PsmJavaPanel) findPanelByKey(selNode.getKey());
		if(panel==null)
		{
			panel = GuiPluginMgr.newInstance(PsmJavaPanel.class,this.getNormalFactorPanel_Force());
			panel.showData(selNode._attr, this.getOrignalMo().getAttribute(selNode._attr.getName()).toString());
			jRightPanel.add(panel,selNode.getKey());
		}
		jLayoutCard.show(jRightPanel, selNode.getKey());
		
		return panel;
	}
	
	/**
	 * 获取PSM的Model化定义文件
	 */
	public Model getModelByMO() throws RemoteException, McException, Exception
	{
		// Prefers the ModelExt, otherwise asks the server for the model of the original object.
		if(this.getModelExt()!=null)
		{
			return getModelExt();
		}
		return dfcutil.getDfcIntf().getModelByMO(this.getOrignalMo());
	}
	
	public void initDragger()
	{
		// Drops onto this panel accept any data flavor.
		setTransferHandler(new TransferHandler()
		{
			@Override
			public boolean canImport(JComponent comp, DataFlavor[] flavors)
			{
				//FIXME 数据过滤和分发	
				return true;
			}
		});
		DragGestureListener dragGestureListener = new DragGestureListener()
		{
			@Override
			public void dragGestureRecognized(DragGestureEvent e)   //FIXME 是否可以把ETL转移到独立的包里,算法只放到此处
			{
				try
				{
					OnBeginDrag(e);
				}
				catch(Exception exp)
				{
					DetailErrorMsg.showError(exp);
				}
			}
		};

		DragSource dragSource = new DragSource();
		// Drag gestures on the tree start copy drags that are handled by OnBeginDrag, with errors
		// shown in a dialog.
		dragSource.createDefaultDragGestureRecognizer(jFuncTree, DnDConstants.ACTION_COPY, dragGestureListener);		
	}

	/** 拖拽Java 核心逻辑处理 */
	public void OnBeginDrag(DragGestureEvent e)throws Exception
	{
		FuncTreeNode selNode = getSelectedNode();
		if(selNode==null){return;}
		
		DataProcessorIntf dpi = null;
		if(selNode instanceof ActionNode)  //是路由表达式
		{
			ActionNode action = (ActionNode)selNode;
			// Reads the action XML from the current GUI state, so the drag carries unsaved edits;
			// an action with no data processor throws.
			String xml = getDataMoFromGui().getAttribute(action._attr.getName()).toString(); 
			dpi =  RTConfig.loadETL(xml);
			if(dpi==null)
			{
				throw new Exception(dfcutil.getString("Action is empty, can not be added to job"));
			}
			dpi.setName(action._attr.getName());
			dpi.setDesc(action._attr.getLable());
		}
		else if(selNode instanceof FBomNode)  //是F.FBOM表达式
		{
			FBomNode fbomNode = (FBomNode)selNode;
			// An F.BOM becomes an empty T_FBom data processor carrying only the attribute's name
			// and label.
			dpi = new T_FBom();
			
			dpi.setName(fbomNode._attr.getName());
			dpi.setDesc(fbomNode._attr.getLable());
		}
		if(dpi==null)
		{
			return;
		}
		ETLCell cell = new ETLCell(dpi,null);
		List cells = new ArrayList<ETLCell>();
		cells.add(cell);
		
		mxRectangle bounds = new mxRectangle(new Rectangle2D.Double(0,0, 100,100));
		mxGraphTransferable t = new mxGraphTransferable(ToolUtilities.list2Array(cells), bounds);
		
		e.startDrag(null, mxSwingConstants.EMPTY_IMAGE, new Point(), t, null);
	}
	
	/**
	 * Receives the change events that fireModified sends under this object's RDN. Parameter 0 is
	 * the source component; only this panel or one of its descendants sets the modified flag, and
	 * events are ignored while data is being shown.
	 */
	protected GuiEventListener _modifyLsnr = new GuiEventListener()
	{
		public Component getBindComponent()
		{
			return NewPsmEditorPanel.this;
		}
		public boolean handleEvent(GuiEvent evt)
		{
			if(isShowingData())
			{
				return false;
			}
			Component cmp=(Component)evt.getParam(0); 
			if(cmp==null)
			{
			    return false;
			}
			if(cmp != NewPsmEditorPanel.this && !GuiUtil.isChildOfComponent(cmp, NewPsmEditorPanel.this))
			{
				return false;
			}
			NewPsmEditorPanel.this.setModified(true);
			return false;
		}
	};
	
	/**
	 * True while _invokeAction builds a card; change events are ignored during that time.
	 */
	protected boolean  _isShowingData = false;
	public boolean isShowingData()
	{
		return _isShowingData;
	}
	public void setShowingData(boolean isShowing)
	{
		_isShowingData = isShowing;
	}
	
	
	/**
	 * Set true by _modifyLsnr, and reset by showPsm or by callers of setModified.
	 */
	protected boolean _isModified=false;
	public void setModified(boolean modified)
	{
		_isModified =  modified;
	}
	public boolean isModified()
	{
		return _isModified;
	}
	
	/**
	 * Must run before the original object changes, since the listener is registered under that
	 * object's RDN.
	 */
	public void clearGuiListener()
	{
	  if(getOrignalMo()!=null)
		{
			dfcutil.removeListener(AllGuiEvents.CMB_PSM_EDITOR_MODIFY,getOrignalMo().getRDN(),_modifyLsnr);
		}
	}
	
	public void initGuiListener()
	{
		if(getOrignalMo()!=null)
		{
			dfcutil.addListener(AllGuiEvents.CMB_PSM_EDITOR_MODIFY,getOrignalMo().getRDN(),_modifyLsnr);
		}
		// These handlers are registered by method name, so the OnEvt methods must keep their
		// names.
		dfcutil.addListener(AllGuiEvents.SHOW_PSM_JAVA_RUN_LINE,this, "OnEvtShowJavaRunLine");
		dfcutil.addListener(AllGuiEvents.CLEAR_JAVA_RUN_LINE,this, "OnEvtClearRunLine");
		dfcutil.addListener(AllGuiEvents.CLEAR_ALL_JAVA_RUN_LINE,this, "OnEvtClearAllRunLine");
	}
	
	/**
	 * The only path that marks the panel modified: it sends an asynchronous event with the RDN and
	 * this panel, which comes back to _modifyLsnr. The showing-data flag is checked both here and
	 * again when the event is handled.
	 */
	public void fireModified()
	{
		if(isShowingData())
		{
			return;
		}
		ManagedData mo = getOrignalMo();
		if(mo == null)
		{
			return;
		}
		dfcutil.fireAsyncGuiEvent2(AllGuiEvents.CMB_PSM_EDITOR_MODIFY, mo.getRDN(), this);
	}
	
	/** 获取当前所有的SourceKey */
	public List<String> getAllConsoleKey()
	{
		List<String> lst = new ArrayList<String>();
		
		ManagedData psm = getOrignalMo();
		if(psm == null)
		{
			return lst;
		}
		for (java.util.Map.Entry<String, AttributeType> entry :psm.getAttributeNameTypes().entrySet())
		{
			String attName = entry.getKey();
			AttributeType attType  =entry.getValue();
			
			if(!PIMBase.isActionOrVeirfy(attType.getCustomerExtension()))
			{
				continue;
			}
			lst.add(SourceKeyUtil.createFullKey(psm, null, attName));
		}
		return lst;
	}
	
	/** 获得正在调试的动作 */
	public Map<String,JCodeIDEPanel> getDebugingAction()
	{
		Map<String,JCodeIDEPanel> dbging =new TreeMap<String,JCodeIDEPanel>();
		Component[] cmps = jRightPanel.getComponents();
		for (Component cmp : cmps)
		{
			JCodeIDEPanel codePanel=null;
			if(cmp instanceof PsmActionPanel)
			{
				PsmActionPanel actPanel = (PsmActionPanel)cmp;
				
				if(actPanel._editor instanceof com.telrito.dfc.gui.job.etlEditor.JETLEditor_LJava)
				{
					codePanel=((JETLEditor_LJava)actPanel._editor).jCodePanel; 
				}
				else if(actPanel._editor instanceof com.telrito.dfc.gui.job.etlEditor.JETLEditor_LJavaEnvDB)
				{
					codePanel=((JETLEditor_LJavaEnvDB)actPanel._editor).jCodePanel; 
				}
				else if(actPanel._editor instanceof com.telrito.dfc.gui.job.etlEditor.JETLEditor_LJavaSQL)
				{
					codePanel=((JETLEditor_LJavaSQL)actPanel._editor).jCodePanel; 
				}
				else
				{
					continue;
				}
				try
				{
					if(codePanel.isDebugRunning() || !codePanel.isStop())
					{
						dbging.put(actPanel._attr.getName(), codePanel);
					}
				}
				catch (java.rmi.RemoteException exp)
				{
					exp.printStackTrace();
				}
			}
		}
		return dbging;
	}
	
	public void OnKeyPressSave()
	{
		
	}
	
	public String getRdn()
	{
		return getOrignalMo()==null? null:getOrignalMo().getRDN();
	}
	
	/**
	 * Event parameters: 0 is the object RDN, 1 the debugger key, 2 the class name, 3 the line and
	 * 4 the frame ID; events for other objects are ignored.
	 */
	public void OnEvtShowJavaRunLine(GuiEvent evt)
	{
		if(!ToolUtilities.isStringEqual(getRdn(), evt.getString(0)))
		{
			return;
		}
		
		String dbgKey=evt.getString(1);  //Debugger key
		String className=evt.getString(2);  
		int line=evt.getInt(3);  
		int frmID=evt.getInt(4);
		
		try
		{
			showJavaRunLine(dbgKey,className,line,frmID);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}
	
	/**
	 * Looks for a Java node of that class first, then an action of that name whose editor is a
	 * Java editor; in both cases the card is opened and focus moved to the code.
	 */
	public void showJavaRunLine(String debugKey,String className,int line,int framID)throws Exception
	{
		JavaNode javaNode=findJavaNodeByName(className);
		if(javaNode!=null)
		{
			PsmJavaPanel panel = _showJava(javaNode);
			panel.jCodePane.showRunLine(debugKey,line,framID);
			GuiUtil.grabFocus(panel.jCodePane.jCodePanel, 200);
		}
		else
		{
			JavaEditorEx javaEditor = showActionJavaEditor(className);
			if(javaEditor != null)
			{
				javaEditor.showRunLine(debugKey, line, framID);
				GuiUtil.grabFocus(javaEditor.jCodePanel, 200);
			}
		}
	}
	
	/**
	 * Opens, creating if needed, the action card named className, and returns its Java editor or
	 * null.
	 */
	public JavaEditorEx showActionJavaEditor(String className)
	{
		ActionNode node = findActionNodeByName(className);
		if(node == null)
		{
			return null;
		}
		if(ToolUtilities.isStringEqual(node._attr.getName(), className))  //动作执行代码
		{
			PsmActionPanel panel =  _showAction(node);
			return getActionJavaEditor(panel);
		}
		return null;
	}
	
	/**
	 * Finds the code panel of a JETLEditor_Java, directly or wrapped in a JETLEditor_JavaEnvDB; it
	 * must be a JavaEditorEx, otherwise null is returned.
	 */
	public JavaEditorEx getActionJavaEditor(PsmActionPanel actPanel)
	{
		if(actPanel == null)
		{
			return null;
		}
		
		ETLEditorIntf editor = actPanel == null? null :actPanel.getEditor();
		if(editor!=null)
		{
			if(editor instanceof JETLEditor_Java)
			{
				if(((JETLEditor_Java)editor).javaIDE!=null&& ((JETLEditor_Java)editor).javaIDE.getCodePanel() instanceof JavaEditorEx)
				{
					return (JavaEditorEx)((JETLEditor_Java)editor).javaIDE.getCodePanel();
				}
			}
			else if(editor instanceof JETLEditor_JavaEnvDB)
			{
				JETLEditor_Java jEditor = ((JETLEditor_JavaEnvDB)editor).jBaseETLEditor;
				if(jEditor!=null&& jEditor.javaIDE!=null&&jEditor.javaIDE.getCodePanel() instanceof JavaEditorEx)
				{
					return (JavaEditorEx)jEditor.javaIDE.getCodePanel();
				}
			}
		}
		return null;
	}
	
	/**
	 * Uses the same lookup as showJavaRunLine but only selects the line, with no debugger state.
	 */
	public void showJavaLine(String className,int line)throws Exception
	{
		JavaNode javaNode=findJavaNodeByName(className);
		if(javaNode!=null)
		{
			PsmJavaPanel panel = _showJava(javaNode);
			panel.jCodePane.selectLine(line);
			GuiUtil.grabFocus(panel.jCodePane.jCodePanel, 200);
		}
		else
		{
			JavaEditorEx javaEditor = showActionJavaEditor(className);
			if(javaEditor != null)
			{
				javaEditor.selectLine(line);
				GuiUtil.grabFocus(javaEditor.jCodePanel, 200);
			}
		}
	}
	
	/**
	 * Clears the run line only in opened Java and action editors whose debug key equals parameter
	 * 0.
	 */
	public void OnEvtClearRunLine(GuiEvent evt)
	{
		String debugKey=evt.getString(0);
		
		List<PsmJavaPanel> allPanel = getOpenedJavaPane();
		for (PsmJavaPanel p :allPanel)
		{
			String currKey=p.jCodePane.getDebugKey();
			if(currKey==null || !ToolUtilities.isStringEqual(debugKey, currKey))
			{
				continue;
			}
			p.jCodePane.clearRunLine();
		}
		
		List<PsmActionPanel> allActPanel = getOpenedActionPane();
		for (PsmActionPanel p :allActPanel)
		{
			JavaEditorEx jEditor=getActionJavaEditor(p);
			if(jEditor==null)
			{
				continue;
			}
			String currKey=jEditor.getDebugKey();
			if(currKey==null || !ToolUtilities.isStringEqual(debugKey, currKey))
			{
				continue;
			}
			jEditor.clearRunLine();
		}
	}
	
	/**
	 * Clears every opened editor whose debug key belongs to the debugger named in parameter 0,
	 * comparing the debugger part obtained from LvJavad.getKeyOfDebugger.
	 */
	public void OnEvtClearAllRunLine(GuiEvent evt)
	{
		List<PsmJavaPanel> allPanel = getOpenedJavaPane();
		for (PsmJavaPanel p :allPanel)
		{
			String currKey=p.jCodePane.getDebugKey();
			if(currKey==null )
			{
				continue;
			}
			String currDebugger=LvJavad.getKeyOfDebugger(currKey);
			String debugger=evt.getString(0);
			if(ToolUtilities.isStringEqual(debugger, currDebugger))
			{
				p.jCodePane.clearRunLine();
			}
			
		}
		
		List<PsmActionPanel> allActPanel = getOpenedActionPane();
		for (PsmActionPanel p :allActPanel)
		{
			JavaEditorEx jEditor=getActionJavaEditor(p);
			if(jEditor==null)
			{
				continue;
			}
			String currKey=jEditor.getDebugKey();
			if(currKey==null )
			{
				continue;
			}
			String currDebugger=LvJavad.getKeyOfDebugger(currKey);
			String debugger=evt.getString(0);
			if(ToolUtilities.isStringEqual(debugger, currDebugger))
			{
				jEditor.clearRunLine();
			}
		}
	}
}
