/*
 * Shows live resource figures for the server process: OS, PID, start time, memory, thread count,
 * ETL pool use and per-period pool sizes. One static timer polls every 1.5 s. For each registered,
 * visible non-agent panel it fetches a DfcResStatus through dfcutil.getDfcIntf() on the timer
 * thread, then hands it to doShowData via GuiUtil.invokeLater. When the status carries agent data,
 * doShowData nests a second panel built with blAgent true. That panel is never polled and only
 * displays the data passed to it.
 */
package com.telrito.dfc.gui.ResourceMgr;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.resource.DfcResStatus;
import com.telrito.dfc.mgr.resource.SysResStatus;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Date;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

/** 运行时资源状态面板
 */
public class ResourceStatusPanel extends DFCBaseDockView{
	
	final int _labelWidth = 80 ;
	JProgressBar jMemUsage   = new JProgressBar() ;
	/**
	 * The twelve spaces give each field a preferred width before any data arrives.
	 */
	JTextField   jTxtTotalThread = new JTextField("            ") ;
	
	JTextField   jTxtOSInfo    = new JTextField("            ") ;
	JTextField   jTxtStartTime = new JTextField("            ") ;
	JTextField   jTxtPID       = new JTextField("            ") ;
	JProgressBar jETLPoolSize = new JProgressBar() ;
	Box jBoxPoolStatus = MBox.createVerticalBox() ;
	JPanel jStausPanel  = new JPanel() ;
	JPanel jAgentPanel  = new JPanel() ;
	/**
	 * Agent panels only display data passed in by their parent and are not registered for polling.
	 */
	public boolean _blAgentPanel = false ;
	
	
	public ResourceStatusPanel(){
		this(false);
	}
	
	public ResourceStatusPanel(boolean blAgent){
		_blAgentPanel = blAgent ;
		jbInit() ;
		// startTimer reads _blAgentPanel, so the flag must be set before this call.
		startTimer() ;
	}
	
	/**
	 * The timer is static and created only once. Its task refreshes every registered non-agent
	 * panel, and later panels register themselves with the running timer.
	 */
	static Timer timmer = null ;
	/**
	 * Weakly keyed, so a panel no longer referenced elsewhere drops out without explicit removal.
	 * The synchronized wrapper allows registration from any thread.
	 */
	private static final Set<ResourceStatusPanel> _panels = Collections.synchronizedSet(
			Collections.newSetFromMap(new WeakHashMap<ResourceStatusPanel,Boolean>())) ;
	protected synchronized void startTimer(){
		if( !_blAgentPanel )
			_panels.add(this) ;
		// Only the first call creates the timer. It runs the task at once and then every 1500 ms
		// at a fixed rate.
		if( timmer == null ){
			timmer = new Timer("Refresh Runtime Resource Monitor") ;
			timmer.scheduleAtFixedRate(new TimerTask(){
				@Override
				public void run() {
					ResourceStatusPanel[] panels ;
					// The snapshot is taken under the set's lock, because iterating a synchronized
					// set requires it. Refreshes then run without holding the lock while other
					// panels register.
					synchronized( _panels ){
						panels = _panels.toArray(new ResourceStatusPanel[0]) ;
					}
					for( ResourceStatusPanel p : panels ){
						try{
							// Hidden panels are skipped, so no status is fetched for them.
							if( p != null && !p._blAgentPanel && GuiUtil.isComponentVisible(p) ) 
								p.OnBtnRefreshSysInfo();
						}catch(Throwable err){
							err.printStackTrace(); //不要让计时器线程崩溃
						}
					}
				}
				
			},new Date(),1500) ;
		}
	}
	
	
	public void jbInit(){
		Box jBoxStatus = MBox.createVerticalBox() ;
		jBoxStatus.add(MBox.createHBar(22
				,new GuiUtil.RightLabel(dfcutil.getString("OS Info")+" : ",_labelWidth)
				,jTxtOSInfo
				,MBox.HStrut(10)
				));
		jBoxStatus.add(MBox.createHBar(22
				,new GuiUtil.RightLabel(dfcutil.getString("PID")+" : ",_labelWidth)
				,jTxtPID
				,new GuiUtil.RightLabel(dfcutil.getString("Start Time")+" : ")
				,jTxtStartTime
				,MBox.HStrut(10)
				));
		jBoxStatus.add(MBox.createHBar(22
				,new GuiUtil.RightLabel(dfcutil.getString("Physical Memory Usage")+" : " ,_labelWidth)
				,jMemUsage
				,MBox.HStrut(10)
				));
		jBoxStatus.add(MBox.createHBar(22
				,new GuiUtil.RightLabel(dfcutil.getString("Total Threads")+" : " ,_labelWidth)
				,jTxtTotalThread
				,MBox.HStrut(10)
				));
		
		jBoxStatus.add(MBox.VStrut(5)) ;
		jBoxStatus.add(MBox.createHBar(22
			,new GuiUtil.RightLabel(dfcutil.getString("ETL Pool Size")+" : " ,_labelWidth)
			,jETLPoolSize
			,MBox.HStrut(10)
			));
		
		jBoxStatus.add(MBox.VStrut(3)) ;
		jBoxStatus.add(jBoxPoolStatus) ;
		jBoxStatus.add(MBox.VStrut(5)) ;
		
		jStausPanel.setLayout(new GridLayout(1,1)) ;
		jStausPanel.add(jBoxStatus) ;

		
		jAgentPanel.setLayout(new GridLayout(1,1)) ;
		jAgentPanel.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Mate Agent"))) ;
		jAgentPanel.setVisible(false);
		
		// The agent panel starts hidden and sits beside the main status box. doShowData shows it
		// only when agent data exists.
		Box	hBox = MBox.createHBar(jStausPanel,jAgentPanel) ;
		Box mainBox = Box.createVerticalBox() ;
		mainBox.add(hBox) ;
		
		setLayout(new GridLayout(1,1)) ;
		add(mainBox) ;
	}
	
	public void OnBtnRefreshSysInfo()  {
		try {
			// The status call runs on the calling thread, which is the timer thread when polled.
			// Only the display work is handed to GuiUtil.invokeLater.
			DfcResStatus sysStat = dfcutil.getDfcIntf().getCurrentSysStatus() ;
			GuiUtil.invokeLater(this,"doShowData",sysStat) ;
		} catch (Throwable err) {
			err.printStackTrace(); //不要让计时器线程崩溃
		}
	}
	
	public void doShowData(DfcResStatus sysStat){
		showData(sysStat);
		if( sysStat.getAgentResStatus() != null ){
			jStausPanel.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Main Server"))) ;
			// A fresh agent panel replaces the previous one on each refresh. Building it also
			// calls startTimer, which creates the shared timer if none exists yet.
			ResourceStatusPanel agentStatus = new ResourceStatusPanel(true) ;
			agentStatus.showData(sysStat.getAgentResStatus()) ;
			jAgentPanel.removeAll(); 
			jAgentPanel.add(agentStatus) ;
			jAgentPanel.setVisible(true) ;
		}else{
			// Without agent data, the main box loses its title and the agent side is hidden again.
			jStausPanel.setBorder(null) ;
			jAgentPanel.setVisible(false) ;
		}
	}
	
	
	
	public void showData(DfcResStatus sysStat)  {
		try {
			SysResStatus sysInfo = sysStat.getSysResStatus() ;
			if( sysInfo != null ){
				//内存
				int iMemT = (int)(sysInfo.getTotalMemorySize()/1024) ;
				int iMemF = (int)(sysInfo.getFreePhysicalMemorySize()/1024) ;
				jMemUsage.setMaximum(iMemT);
				// The bar's maximum is the total and its value is the used amount, total minus
				// free.
				jMemUsage.setValue(iMemT-iMemF);
				jMemUsage.setStringPainted(true) ;
				jMemUsage.setString( (iMemT-iMemF)+" / "+iMemT+" (MB)");
				
				jTxtOSInfo.setText(sysInfo.getOsName()) ;
				jTxtPID.setText(sysInfo.getProcessID()) ;
				jTxtStartTime.setText(ToolUtilities.timeTick2String(sysInfo.getProcStartTime(),false)) ;
				jTxtTotalThread.setText(""+sysInfo.getTotalThread()) ;
			}
			
			jETLPoolSize.setStringPainted(true) ;
			// Both the text and the bar show current over maximum ETL pool size.
			jETLPoolSize.setString(sysStat.getEtlPoolSize() + " / " + sysStat.getEtlPoolMaxSize()) ;
			jETLPoolSize.setMaximum(sysStat.getEtlPoolMaxSize()) ;
			jETLPoolSize.setValue(sysStat.getEtlPoolSize()) ;
			
			Map<DCorePeriodic,Integer> allReal = sysStat.getMapDfcPoolCurrentSize() ;
			// With no period pools the box is hidden. Otherwise its rows are rebuilt from scratch
			// on every refresh.
			if( allReal.isEmpty() ){
				jBoxPoolStatus.setVisible(false) ;
			}else{
				jBoxPoolStatus.setVisible(true) ;
				jBoxPoolStatus.removeAll() ;
				for( Map.Entry<DCorePeriodic, Integer> entry : allReal.entrySet() ){
					DCorePeriodic prd  = entry.getKey() ;
					int iRealSize = entry.getValue() ;
					// The cast unboxes the maximum for the same period. A period absent from that
					// map throws here, and the outer catch then drops the rest of this refresh,
					// including updateUI.
					int iRefSize  = (Integer) sysStat.getMapDfcPoolMaxSize().get(prd) ;
					
					JProgressBar jprog = new JProgressBar() ;
					jprog.setStringPainted(true);
					jprog.setString(iRealSize + " / " + iRefSize );
					jprog.setMaximum( iRefSize );
					jprog.setValue(   iRealSize );
					jBoxPoolStatus.add(
							MBox.createHBar(22
							,new GuiUtil.RightLabel(dfcutil.getString(prd.getDesc())+" : " ,_labelWidth)
							,MBox.HStrut(3)
							,jprog
							,MBox.HStrut(10)
							)
					);
				}
				jBoxPoolStatus.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("DFC Pool Size"))) ;
			}
			
			// Re-applies the look-and-feel after rows were replaced, so new components match the
			// rest of the panel.
			updateUI() ;
		} catch (Throwable e) {
			//忽略刷新显示时的错误
		}
	}
}
