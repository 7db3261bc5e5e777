/*
 * Wraps a JbcDateTimeChooser that fills the panel through a one-cell grid. showValue accepts a
 * Date or anything whose text parses as epoch milliseconds, and getValue returns the chooser's
 * Date.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;

import java.awt.GridLayout;
import java.util.Date;

import javax.swing.JComponent;

import jbc.beans.JbcDateTimeChooser;

/**
 * 日期时间组件
 */
public class UC_DateTime  extends UC_BasePanel
{
	public UC_DateTime() 
	{
		jCtrl.setTitleTabDate(dfcutil.getString("Date"));
		jCtrl.setTitleTabTime(dfcutil.getString("Time"));
		this.setLayout(new GridLayout(1,1));
		this.add(jCtrl);
		// Empty hook, called as the constructor's last step.
		initData();
	}
	protected void initData(){
		
	}
	public JComponent getComponent()
	{
		return this;
	}

	public void setModifyEnable(boolean blEditable) {
		jCtrl.setEnabled(blEditable);
	}

	JbcDateTimeChooser jCtrl=new JbcDateTimeChooser();

	/**
	 * 显示的值，现在考虑到多种设计, 
	 * 可能为 java.lang.String
	 * 也可能为 java.lang.Long
	 * 可能为 java.util.Date
	 */
	public void showValue(Object value)
	{
		try{
			long	lCal=0;
			if(value!=null&&value instanceof Date){
				jCtrl.setDate((Date)value);
			}else{
				// A non-Date value is parsed from its text: Long 0 gives "0" and the epoch start.
				// Null becomes "null", fails to parse and falls back to the current time.
				lCal=Long.parseLong(""+value);
				Date date=new Date();
				date.setTime(lCal);
				jCtrl.setDate(date);
			}
		}catch(Throwable exp){
			Date date=new Date();
			date.setTime(System.currentTimeMillis());
			jCtrl.setDate(date);
		}
	}


	public boolean isEqual(KeyValuePair item, Object value) {
		try {
			// Matches on an equal key, otherwise compares string forms with null taken as "". Any
			// exception gives false.
			if (item.getKey().equals(value)) {
				return true;
			} else {
				String sValue = value == null ? "" : value + "";
				return ToolUtilities.compareString(item.getKey() + "", sValue) == 0;
			}
		} catch (Throwable e) {

		}
		return false;
	}

	public Object getValue() {
		return jCtrl.getDate();
	}
	public void startEdit()
	{
		jCtrl.showPopup();
	}
}
