/*
 * Shows, read-only, the text of the AMS task chosen elsewhere. initGuiEventLsnr subscribes to
 * SELECT_AMS_TASK, and each such event calls showAmsTask with the event's first parameter.
 */
package com.telrito.dfc.gui.psm;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.mda.AmsTask;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**AMS任务内容显示图层<br>
<code>
 {@link AllGuiEvents#SELECT_AMS_TASK}<br>
</code>
*/
public class AmsTaskContentPanel extends DFCBaseDockView implements ActionListener, GuiEventIniter{

	private static final long serialVersionUID = -7386103323642781717L;

	AmsTask _amsTask = null;
	
	JTextArea jTxt_TaskContent = new JTextArea(); 
	
	public AmsTaskContentPanel() {
		this.jbInit();
	}

	public void jbInit(){
		jTxt_TaskContent.setEditable(false);
		this.setLayout(new GridLayout(1,1));
		this.add(new JScrollPane(jTxt_TaskContent));
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
	}

	@Override
	public void initGuiEventLsnr() {
		// Listeners already bound to this panel are dropped first, so calling this again does not
		// register a duplicate.
		dfcutil.removeAllListenerOfComponent(this);
		dfcutil.addListener(AllGuiEvents.SELECT_AMS_TASK, new GuiEventListener() {
			public boolean handleEvent(GuiEvent evt) {
				final AmsTask selTask = (AmsTask) evt.getParam(0);
				showAmsTask(selTask);				
				return false;
			}
			@Override
			public Component getBindComponent() {
				return AmsTaskContentPanel.this;
			}
		});
	}

	public void showAmsTask(AmsTask amsTask) {
		_amsTask = amsTask;
		// The text is cleared first, so a null task leaves the area empty.
		jTxt_TaskContent.setText("");
		if(_amsTask != null){
			jTxt_TaskContent.setText(_amsTask.toString());
		}
		
	}

}
