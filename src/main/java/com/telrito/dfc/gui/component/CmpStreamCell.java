/*
 * Wraps a CStreamData as a graph vertex whose label is derived from an optional extension GUID and
 * the stream name. The type code chooses its role: 1 output, 2 internal, 3 external.
 */
package com.telrito.dfc.gui.component;

import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CStreamKey;
import com.telrito.model.exception.McValidationException;
import com.mxgraph.model.mxGeometry;

@SuppressWarnings("rawtypes")
public class CmpStreamCell extends DefaultCell {
    
    // 缺省是输出类型
    protected int       type       = 1;
    public String      _extGuid        = null;   // 扩展实例GUID
    public String      _extAlias       = null;
    /**
     * Backing stream; the constructor reads its name, so a null stream fails at construction.
     */
    CStreamData _cmpStream      = null;
    
    public CmpStreamCell(CStreamData cmpStream) {
        this(cmpStream, null);
    }
    
    public CmpStreamCell(CStreamData cmpStream, String extGUID) {
        super(CStreamKey.getGraphCellName(extGUID, cmpStream.getName()));
        _extGuid = extGUID;
        _cmpStream = cmpStream;
        
        setVertex(true);
        // Every new cell starts at the origin with a fixed 320 by 230 size.
        setGeometry(new mxGeometry(0, 0, 320, 230));
    }
    
    
    /**
     * The stream is renamed first, so if setName throws the shown label keeps its old value.
     */
    public void setCellName(String name) throws McValidationException {
        _cmpStream.setName(name);
        this.setValue(CStreamKey.getGraphCellName(_extGuid, name));
    }
    
    
    @Override
    public String getKey() {
        // The key is the string form of the value, giving "null" when the value is null.
        return "" + this.getValue();
    }
    
    
    @Override
    public void initCellStyle(boolean blVertical) {
        
    }
    
    
    public int getType() {
        return type;
    }
    
    
    public void setType(int type) {
        this.type = type;
    }
    
    
    public String getExtGuid() {
        return _extGuid;
    }
    
    
    public void setExtGuid(String _extGuid) {
        this._extGuid = _extGuid;
    }
    
    
    public String getExtAlias() {
        return _extAlias;
    }
    
    
    public void setExtAlias(String _extAlias) {
        this._extAlias = _extAlias;
    }
    
    
    public boolean isInternal() {
        return type == 2;
    }
    
    
    public boolean isExternal() {
        return type == 3;
    }
    
    
    public boolean isOutput() {
        return type == 1;
    }
    
    public boolean isGlobalTable() {
    	// Delegates to the backing stream.
    	return	getStream().isGlobalTable();
    }
    
    
    public CStreamData getStream() {
        return _cmpStream;
    }
    
}
