/*
 * Names a handler class and an ordered list of parameters for it. The list stays null until a
 * constructor, setParams or addParam supplies one, and hasParams and getFirstParam treat null and
 * empty the same way.
 */
package com.telrito.dfc.mgr.dataFlow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FlowHandlerConf implements Serializable {

    private static final long serialVersionUID = -7673444299602230568L;

    String sHandlerClass = "";
    List<HandlerParam> lstParams ;

    protected FlowHandlerConf() {
    }

    @Override
    public Object clone() {
        // Builds a new list and clones each parameter into it, so the copy shares no list. By
        // contrast, the two-argument constructor and setParams keep the list the caller passes.
        FlowHandlerConf no = new FlowHandlerConf( this.sHandlerClass ) ;
        if( lstParams != null ){
            for( HandlerParam p : lstParams ) 
                no.addParam(p.clone()) ;
        }
        return no;
    }

    public FlowHandlerConf( String sClassName ) {
        sHandlerClass = sClassName;
    }
    
    
    public FlowHandlerConf( String sClassName , List<HandlerParam> lstParams ) {
        sHandlerClass = sClassName;
        this.lstParams = lstParams ;
    }
    
    public String getHandlerClass() {
        return sHandlerClass;
    }

    public void setHandlerClass( String handlerClass ) {
        sHandlerClass = handlerClass;
    }

    //--- parameter ---------------------

    public boolean hasParams(){
    	return lstParams != null && !lstParams.isEmpty() ;
    }
    
    public HandlerParam getFirstParam(){
        if( hasParams() )
            return lstParams.get(0) ;
        return null ;
    }
    
    public List<HandlerParam> getParams() {
        return lstParams;
    }
    public void setParams(List<HandlerParam> lstParams) {
        this.lstParams = lstParams;
    }
    
    public void addParam( HandlerParam param ){
        // Creates the list on first use.
        if( lstParams == null )
            lstParams = new ArrayList<HandlerParam>() ;
        lstParams.add(param) ;
    }
    

    @Override
    public String toString() {
        // Returns the handler class name.
        return sHandlerClass;
    }


}
