/*
 * Configuration entry for one MO class, keyed by package-qualified class name, holding maps of
 * controller and extension-panel settings plus listener class names. It also acts as a single GUI
 * MO listener: each before/after create/update hook loads the configured listener classes on first
 * use, then calls them in list order and stops at the first that returns false. Queries over the
 * controller map return null, not an empty list, when nothing matches.
 */
package com.telrito.dfc.gui.model.toolConf;

import com.telrito.dfc.gui.model.GuiMoListenerIntf;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.model.inf.ManagedData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MoConfItem implements GuiMoListenerIntf{

	private static final long serialVersionUID = -7524269637835028449L;

	String _className = "";
    String _package = null;
    /**
     * The key strings of both maps are set by callers; nothing here reads them.
     */
    Map<String,MoControllerConf> _mapCtrl = null;
    Map<String,MoExtPanelConf> _mapExtPanel = null;
    List<MoListenerConf> _lstListener = null;
    
    /**
     * Cache of listener instances built from _lstListener on the first hook call and reused
     * afterwards; a later setListListener does not rebuild it.
     */
    List<GuiMoListenerIntf> _lstListenerObj = null;

	public String getKey() {
		// A null or blank package yields the bare class name, otherwise package and class joined
		// by a dot.
		if(_package==null || _package.trim().equals("")){
			return _className;
		}else{
			return _package+"."+_className;
		}
	}
	public MoConfItem(String sClassName){
		setClassName(sClassName);
	}
	public String getPackage() {
		return _package;
	}

	public void setPackage(String _package) {
		this._package = _package;
	}

	public String getClassName() {
		return _className;
	}

	public void setClassName(String name) {
		this._className = name;
	}
	public Map<String, MoControllerConf> getMapCtrl() {
		return _mapCtrl;
	}
	public void setMapCtrl(Map<String, MoControllerConf> ctrl) {
		this._mapCtrl = ctrl;
	}
	public void setMapExtPanel(Map<String, MoExtPanelConf> extPanel) {
		this._mapExtPanel = extPanel;
	}
	public Map<String, MoExtPanelConf> getMapExtPanel() {
		return _mapExtPanel;
	}
	
	public List<MoListenerConf> getListListener(){
		return _lstListener;
	}
	public void setListListener(List<MoListenerConf> lsnrs) {
		this._lstListener = lsnrs;
	}
	public boolean hasListener(){
		return _lstListener!=null && !_lstListener.isEmpty();
	}
	
	/**
	 * 获取需要监听变化的控件配置
	 */
    public List<MoControllerConf> getMonitorTarget(){
        // Returns null both for a missing or empty map and when no controller has monitoring on;
        // the list is only allocated on the first match.
        if(_mapCtrl==null || _mapCtrl.isEmpty()){return null;}
        
        List<MoControllerConf> lstMoniCtrl = null;
        Iterator<MoControllerConf> it = _mapCtrl.values().iterator();
        while(it.hasNext()){
            MoControllerConf ctrlConf = it.next();
            if(ctrlConf.hasMonitorChange()){
                if(lstMoniCtrl==null){
                    lstMoniCtrl = new ArrayList<>();
                }
                lstMoniCtrl.add(ctrlConf);
            }
        }
        return lstMoniCtrl;
    }
    
    /**
     * 获取自定义扩展的控件配置
     */
    public List<MoControllerConf> getExtendCtrls(){
        // Same null-for-none rule as getMonitorTarget, filtering on isExtendCtrl instead.
        if(_mapCtrl==null || _mapCtrl.isEmpty()){return null;}
        
        List<MoControllerConf> lstExtCtrl = null;
        Iterator<MoControllerConf> it = _mapCtrl.values().iterator();
        while(it.hasNext()){
            MoControllerConf ctrlConf = it.next();
            if(ctrlConf.isExtendCtrl()){
                if(lstExtCtrl==null){
                    lstExtCtrl = new ArrayList<>();
                }
                lstExtCtrl.add(ctrlConf);
            }
        }
        return lstExtCtrl;
    }
    
    private List<GuiMoListenerIntf> getLsnrs(){
		// With no configured listeners this returns null, which every hook treats as approval.
		if(!hasListener()){return null;}
		
		if(_lstListenerObj==null){
			_lstListenerObj = new ArrayList<>();
			Iterator<MoListenerConf> it = _lstListener.iterator();
			while(it.hasNext()){
				MoListenerConf sLsrnClass = it.next();
				try {
					// Each class is loaded with this class's own class loader and built by
					// newInstance, so it needs an accessible no-argument constructor; a class that
					// fails is reported on standard error and skipped, and if all fail the cached
					// list is empty.
					GuiMoListenerIntf lsrn = (GuiMoListenerIntf)getClass().getClassLoader().loadClass(sLsrnClass.getListernerClass())
								.newInstance();
					_lstListenerObj.add(lsrn);
				} catch (Exception exp) {
					System.err.println("Can't load GUI MO Listerner : "+sLsrnClass);
					exp.printStackTrace();
				}
			}
		}
		return _lstListenerObj;
	}
	
	@Override
	public boolean afterCreate(MoAttributePanel attrPanel, ManagedData data) throws Exception {
		List<GuiMoListenerIntf> lsnrs = getLsnrs();
		if(lsnrs==null || lsnrs.isEmpty()){return true;}
		
		Iterator<GuiMoListenerIntf> it = lsnrs.iterator();
		while(it.hasNext()){
			GuiMoListenerIntf lsnr = it.next();
			// The first listener returning false ends the chain with false; an exception from a
			// listener propagates and also skips the rest. The other three hooks follow the same
			// pattern.
			if(!lsnr.afterCreate(attrPanel, data)){
				return false;
			}
		}
		return true;
			
	}
	
	@Override
	public boolean afterUpdate(MoAttributePanel attrPanel, ManagedData data) throws Exception {
		List<GuiMoListenerIntf> lsnrs = getLsnrs();
		if(lsnrs==null || lsnrs.isEmpty()){return true;}
		
		Iterator<GuiMoListenerIntf> it = lsnrs.iterator();
		while(it.hasNext()){
			GuiMoListenerIntf lsnr = it.next();
			if(!lsnr.afterUpdate(attrPanel, data)){
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean beforeCreate(MoAttributePanel attrPanel, ManagedData data) throws Exception {
		List<GuiMoListenerIntf> lsnrs = getLsnrs();
		if(lsnrs==null || lsnrs.isEmpty()){return true;}
		
		Iterator<GuiMoListenerIntf> it = lsnrs.iterator();
		while(it.hasNext()){
			GuiMoListenerIntf lsnr = it.next();
			if(!lsnr.beforeCreate(attrPanel, data)){
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean beforeUpdate(MoAttributePanel attrPanel, ManagedData data) throws Exception {
		List<GuiMoListenerIntf> lsnrs = getLsnrs();
		if(lsnrs==null || lsnrs.isEmpty()){return true;}
		
		Iterator<GuiMoListenerIntf> it = lsnrs.iterator();
		while(it.hasNext()){
			GuiMoListenerIntf lsnr = it.next();
			if(!lsnr.beforeUpdate(attrPanel, data)){
				return false;
			}
		}
		return true;
	}

    
    
    
    
    
    
}
