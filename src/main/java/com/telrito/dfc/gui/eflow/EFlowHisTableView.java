/*
 * Shows the node data of one flow as it was at a past operation time, reusing the paging, filter
 * and table logic of EFlowTableView. _showData fills a combo with the flow's recorded operation
 * times before the inherited load runs. The selected time then drives each server query and the
 * dock and dialog title. Choosing another time in the combo triggers a refresh through
 * actionPerformed.
 */
package com.telrito.dfc.gui.eflow;

import com.telrito.client.util.MBox;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.model.inf.filter.NameValuePair;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JToolBar;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;

import org.mvel2.OpTime;

public class EFlowHisTableView extends EFlowTableView implements ActionListener
{
    public JComboBox jCmbOptime;
    
    public JToolBar createToolBar() {
        jCmbOptime=new JComboBox();  
   	    return MBox.createToolBar(22, new Component[] {jBtn_Refresh ,jCmbOptime,MBox.HSeperator(), jCmb_QueryCondition, jCmb_QueueFilter,jCmb_PIMFilter,jCmb_AgentFilter, MBox.HStrut(2), jTxt_Filter});
   }
    
    public void _showData(EFlowMo flowMo,int iCmbStatus,Collection<String> queueRdns)throws Exception {
    	// The listener is detached while the combo is refilled, so removeAllItems and addItem do
    	// not trigger a refresh during the load; the finally block reattaches it even when the
    	// query fails.
    	jCmbOptime.removeActionListener(this);
    	try {
    		jCmbOptime.removeAllItems();
        	// All operation times for the flow are requested as a single page, from 0 up to
        	// Integer.MAX_VALUE.
        	MultiPageResult<Long> rsOp=dfcutil.getDfcIntf().queryHistoryOptimes(flowMo.getRDN(),0,Integer.MAX_VALUE);
        	if(rsOp.hasData()) {
        		for(long l:(List<Long>)(List)rsOp.getListData()) {
        			// Each entry keeps the raw millisecond value as its key and the formatted time
        			// as its text; getSelectOptime casts the value it reads back to Long.
        			jCmbOptime.addItem(new KeyValuePair(Long.valueOf(l),ToolUtilities.time2String(l)));
        		}
        	}
    	}finally {
    		jCmbOptime.addActionListener(this);
    	}
    	super._showData(flowMo,iCmbStatus,queueRdns);
    }
    
    public long getSelectOptime() {
        Long op=(Long)GuiUtil.getComboValue(jCmbOptime);
        // With no history times, or nothing selected, the current time is used instead.
        if(op==null) return System.currentTimeMillis();
        return op.longValue();
    }
    
    /**
     * The title is refreshed after each page load, so it shows the operation time that the page
     * was queried with.
     */
    protected MultiPageResult<DCoreCacheNode> loadPage(int startPos,int iPageSize)throws Exception {
        MultiPageResult<DCoreCacheNode> rs=super.loadPage(startPos,iPageSize);
        this.updateTitle();
        return rs;
    }
    
    public long getOptime(){
        return this.getSelectOptime();
    }

    public long getAppOptime(){
        return this.getOptime();
    }


    public MultiPageResult<DCoreCacheNode> queryDataFromServer(int iCmbStatus,NameValuePair nvQuery,int startPos,int iPageSize)throws Exception {
        // Every page query uses the operation time selected at that moment and the trimmed filter
        // text.
        return dfcutil.getDfcIntf().queryEFlowHistoryNodeData(this._flowMo,this.getSelectOptime(),iCmbStatus, jTxt_Filter.getText().trim(), nvQuery,this.getAdvanceFilter(),this.getOrderBy(),startPos,iPageSize);
    }
    
    public void OnComboChange() {
    	this.OnBtnRefresh();
    }
    
    /**
     * Double-click on a table row is overridden to do nothing in the history view.
     */
    public void OnDBClickTable(){
    }
       
    public void updateTitle(){
        String timeS="";
        try{
            long optime=this.getOptime();
            // If formatting the time throws, timeS stays empty and the title is set without the
            // time suffix.
            timeS+="("+dfcutil.getString("OpTime")+"  "+new OpTime(optime).toDateTime(true)+")";

        }catch (Exception exp){
            exp.printStackTrace();
        }
        this.getDockKey().setName(dfcutil.getString("History Status")+" : " +this._flowMo.getNameText()+timeS);
        Component wnd = GuiUtil.getWindowForComponent(this);
        // When the view sits in a JDialog, that dialog's title is kept equal to the dock name.
        if(wnd instanceof JDialog) ((JDialog)wnd).setTitle(this.getDockName());
    }

	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource()==this.jCmbOptime)this.OnComboChange();
	}
}
