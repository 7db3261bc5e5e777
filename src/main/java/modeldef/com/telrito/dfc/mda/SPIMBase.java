/*
 * Defines a PIM model-object type whose attribute table adds a flow-definition attribute seeded
 * with a default job-flow XML, plus helpers that mark and detect such models through a user
 * property. The default XML is built once when the class loads, so it already exists before any
 * instance asks for attribute types. Attribute types are then copied from the parent's table and
 * extended a single time under the inherited lock_.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.spark.TSparkJob;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SPIMBase extends PIMBase {

    public static final String IS_SPIM_TYPE_FLAG = "IS_SPIM_TYPE_FLAG";

    /**
     * Holds the combined flow XML for one empty job flow named MainJob, and serves as the default
     * value of AllPeriodicFlowDef.
     */
    public static String DEFAULT_INIT_JOB = null;
    static {
        try {
            TSparkJob mainJob = TSparkJob.createEmpty_JobFlow("", "MainJob");

            Map<String, String> map = new TreeMap<String, String>();
            map.put(mainJob.getName(), ToolUtilities.xmlElement2String(mainJob.saveXML()));
            DEFAULT_INIT_JOB = PIMBase.combineFlowXml(map);
        } catch (Throwable exp) {
            exp.printStackTrace();
            // A failure is rethrown unchecked, so class initialisation fails instead of leaving
            // the default null.
            ToolUtilities.throwRuntimeException(exp);
        }
    }

    public SPIMBase() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(SPIMBase.class));
    }

    public SPIMBase(String ClassName) throws McValidationException {
        super(ClassName);
    }

    public static void setSPimFlag(Model model) {
        model.setUserProperty(IS_SPIM_TYPE_FLAG, true);
    }

    public static boolean isSPIM(Model model) {
        // Models on which setSPimFlag was never called fall back to false.
        return ToolUtilities.getBoolean(model.getUserProperty(IS_SPIM_TYPE_FLAG), false);
    }

    private static HashMap<String, AttributeType> nameTypesMap = null;

    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {
            if (nameTypesMap == null) {
                // Cloning leaves the parent's cached table unchanged while this class adds its two
                // extra attributes to its own copy.
                nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
                try {
                    nameTypesMap.put("AllPeriodicFlowDef", new AttributeType("AllPeriodicFlowDef", DEFAULT_INIT_JOB,
                            "String", String.class, (String) null, (String) null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put("pimType", new AttributeType("pimType", "1", "Integer", Integer.class, null, null, true,
                            1, AttributeType.s_ATYPE_READ_WRITE));
                } catch (McValidationException e) {
                    e.printStackTrace();
                    System.exit(2);
                }
            }
            return nameTypesMap;
        }
    }

}
