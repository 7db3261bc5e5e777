/*
 * Unchecked exception for invalid command input; ToolUtilities.arrayToLog flattens the variadic
 * parameters into one value that fills the second placeholder.
 */
package com.telrito.dfc.mgr.etl.Exception;

import com.telrito.common.Exception.ExtRuntimeException;
import com.telrito.common.util.ToolUtilities;

public class ParamException extends ExtRuntimeException {

    public ParamException(String sCommand, Object... params) {
        super("Input parameters are invalid. Command : @, Parameters : @",
                new Object[] { sCommand, ToolUtilities.arrayToLog(params) });
    }
}
