/*
 * PIM model-object type that adds nothing to PIMBase; its no-argument constructor resolves its own
 * system class name and passes it up.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.mgr.MDUtil;

public class UpgradeAssistPIMBase extends PIMBase {

    private static final long serialVersionUID = -2641730552313281832L;

    public UpgradeAssistPIMBase() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(UpgradeAssistPIMBase.class));
    }

    public UpgradeAssistPIMBase(String ClassName) throws McValidationException {
        super(ClassName);
    }

}
