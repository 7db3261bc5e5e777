/*
 * Holds one search hit for a managed object. The constructor takes the GUID, RDN and class name
 * from the object. Callers then fill in the model name and label, a numeric type, a read-only flag
 * and a subject display string through setters. getModelNameText joins the name and label into one
 * display string.
 */
package com.telrito.dfc.SubjectView;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;

import java.io.Serializable;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class GuidSearchResult implements Serializable {
    public String _guid;

    public String _moRdn;
    public String _moClassName;
    public String _modelName;
    public String _modelLabel;


    /**
     * The type stays 0 until setType is called, and the read-only flag starts as true.
     */
    public int _type = 0;
    public boolean _isReadOnly = true;
    public String _svSubject;

    public GuidSearchResult() {

    }

    public GuidSearchResult(ManagedData mo) {
        _guid = PIMBase.getGUID(mo);
        _moRdn = mo.getRDN();
        _moClassName = mo.getClassName();
        _type = 0;
    }

    public void setType(int type) {
        _type = type;
    }

    public void setReadOnly(boolean readOnly) {
        _isReadOnly = readOnly;
    }

    public void setSvSubject(SVSubject subject) {
        // Builds text of the form name(X : user), where X is the resource string that SrvRes
        // returns for "User"; subject must be non-null.
        _svSubject = subject.getName() + "(" + SrvRes.getString("User") + " : " + subject.getUser() + ")";
    }

    public String getModelLabel() {
        return _modelLabel;
    }

    public void setModelLabel(String modelLabel) {
        this._modelLabel = modelLabel;
    }

    public String getModelName() {
        return _modelName;
    }

    public void setModelName(String modelName) {
        this._modelName = modelName;
    }

    public String getModelNameText() {
        // Returns only the name when the label is empty or equal to it. Otherwise it returns both,
        // so name "Sales" with label "Sales Area" gives "Sales(Sales Area)".
        if (ToolUtilities.isStringEmpty(getModelLabel()) || ToolUtilities.isStringEqual(getModelName(), getModelLabel())) {
            return getModelName();
        } else {
            return getModelName() + "(" + getModelLabel() + ")";
        }
    }
}
