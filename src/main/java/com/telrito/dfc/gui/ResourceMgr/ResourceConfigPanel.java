/*
 * Lets the user edit the server-agent proportion with a slider scaled by ten, so slider positions
 * 0 to 15 mean ratios 0.0 to 1.5. jbInit builds the layout and loads the current ratio from
 * dfcutil.getDfcIntf(), and getProportionFrmGui reads it back from the slider. showEditDialog
 * shows the panel in a dialog and checks the per-period totals from getDataFrmGui after each
 * confirmation. It then writes the ratio back, reopening the dialog when the user declines the
 * warning or the write fails.
 */
package com.telrito.dfc.gui.ResourceMgr;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.project.gui.common.GuiUtil;
import com.project.gui.component.JMySlider;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ResourceConfigPanel extends JPanel{
	
	Map<DCorePeriodic,JMySlider>  _mapCtrl = new TreeMap<DCorePeriodic,JMySlider>() ;
	JMySlider jSlid_ServerAgentProportion  = new JMySlider() ;
	
	public ResourceConfigPanel() {
		try {
			jbInit() ;
		} catch (Exception exp) {
			// Errors during setup are shown to the user and then rethrown unchecked, so a
			// half-built panel is not returned.
			DetailErrorMsg.showError(exp) ;
			throw new RuntimeException(exp) ;
		}
	}

	public void jbInit() throws Exception {
		// Empties the period-to-slider map before the layout is rebuilt.
		_mapCtrl.clear() ;
		Box mainBox = MBox.createVerticalBox() ;
		
		Box poolBox = MBox.createVerticalBox() ;
		poolBox.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Parallel Config"))) ;
		mainBox.add(poolBox) ;
		mainBox.add(MBox.VStrut(10)) ;
		
		int labelSize = 130 ;
		
		jSlid_ServerAgentProportion.getSlider().setMinimum(0) ;
		jSlid_ServerAgentProportion.getSlider().setMaximum(15) ;
		jSlid_ServerAgentProportion.setToolTipText(ToolUtilities.textToHtml(dfcutil.getString("SA_Proportion_Tooltip"))) ; 
		poolBox.add(MBox.VStrut(5)) ;
		poolBox.add(MBox.createHBar(22, 
				  new GuiUtil.RightLabel(dfcutil.getString("Server Agent Proportion")+" : ",labelSize)
				,jSlid_ServerAgentProportion
				,new JLabel(" : 10")
				,MBox.HStrut(10)
				
				));
		

		
		
		this.setLayout(new GridLayout(1,1)) ;
		this.add(mainBox) ;
		
		OnSlidValueChange() ;
		
		// Reading the stored ratio may throw, and the constructor reports and rethrows that error.
		showProportion();
	}
	
	public void showProportion() throws Exception{
		float ratio = dfcutil.getDfcIntf().getServerAgentProportion() ;
		// Truncates to the slider's integer scale: a ratio of 0.75 becomes position 7, which reads
		// back as 0.7.
		jSlid_ServerAgentProportion.getSlider().setValue( (int)(ratio*10) );
	}
	
	public float getProportionFrmGui(){
		return jSlid_ServerAgentProportion.getSlider().getValue()/10f ;
	}
	
	public void OnSlidValueChange(){
	
	}
	
	
	/**
	 * Copies each slider's current value under its period. The TreeMap keeps DCorePeriodic keys in
	 * their natural ordering.
	 */
	public Map<DCorePeriodic,Integer> getDataFrmGui(){
		Map<DCorePeriodic,Integer> mapRet = new TreeMap<DCorePeriodic,Integer>() ;
		for(Map.Entry<DCorePeriodic,JMySlider> entry : _mapCtrl.entrySet() ){
			int iValue = entry.getValue().getSlider().getValue() ;
			mapRet.put(entry.getKey(),iValue) ;
		}
		return mapRet ;
	}
	
	public static void showEditDialog(Component parent){
		ResourceConfigPanel panel = new ResourceConfigPanel() ;
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel,parent,dfcutil.getInstance(),false) ;
		dlg.setTitle(dfcutil.getString("ACT_CMD_SETTING_RESOURCE_CONFIG")) ;
		dlg.pack() ;
		// Loops for as long as the dialog is confirmed. The same panel is reused, so the user's
		// edits remain each time it reopens.
		while(dlg.showModel()){
			Map<DCorePeriodic,Integer> mapValue = panel.getDataFrmGui() ;
			int iTotal = 0 ;
			for(Integer value : mapValue.values()){
				iTotal += value ;
			}
			// A total above 150 needs explicit confirmation. Any answer other than YES (0) shows
			// the dialog again without saving.
			if( iTotal > 150 ){
				int iOpt = JOptionPane.showConfirmDialog(parent
						,dfcutil.getString("warning_too_much_thread_limit")
						,dfcutil.getString("Warning")
						,JOptionPane.YES_NO_OPTION
						,JOptionPane.WARNING_MESSAGE) ;
				if( iOpt != 0 ) continue ;
			}
			float ratio = panel.getProportionFrmGui() ;
			// The loop ends only after a successful write. On failure the error is shown and the
			// dialog reappears.
			try {
				dfcutil.getDfcIntf().setServerAgentProportion(ratio);
				break ;
			} catch (Exception exp) {
				DetailErrorMsg.showError(parent,exp) ;
			}
		}
	}
}
