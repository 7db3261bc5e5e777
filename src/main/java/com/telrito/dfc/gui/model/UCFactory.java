/*
 * Picks the editor control class for a model attribute and creates it through
 * GuiPluginMgr.newInstance. createUC walks an ordered chain of tests. Customer-extension kinds
 * come first, then single and multiple enums, then the attribute names "env", "udfLib" and
 * "tmpltID", then the types Boolean, Date, ByteArray and AttachObject, and last the mirror-source
 * name check. The first match wins, and UC_Default is used for a null attribute or when nothing
 * matches.
 */
package com.telrito.dfc.gui.model;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.model.extend.UC_AttachObject;
import com.telrito.dfc.gui.model.extend.UC_ByteFile;
import com.telrito.dfc.gui.model.extend.UC_CmbBoolean;
import com.telrito.dfc.gui.model.extend.UC_CmbEnum;
import com.telrito.dfc.gui.model.extend.UC_CmbEnvDs;
import com.telrito.dfc.gui.model.extend.UC_CmbEnvVariable;
import com.telrito.dfc.gui.model.extend.UC_CmbUdfLib;
import com.telrito.dfc.gui.model.extend.UC_DBAndFileEntity;
import com.telrito.dfc.gui.model.extend.UC_DateTime;
import com.telrito.dfc.gui.model.extend.UC_DependPsm;
import com.telrito.dfc.gui.model.extend.UC_FBom;
import com.telrito.dfc.gui.model.extend.UC_FactorAction;
import com.telrito.dfc.gui.model.extend.UC_FactorJava;
import com.telrito.dfc.gui.model.extend.UC_GTable;
import com.telrito.dfc.gui.model.extend.UC_MirrorSource;
import com.telrito.dfc.gui.model.extend.UC_MultiEnum;
import com.telrito.dfc.gui.model.extend.UC_PIMETable;
import com.telrito.dfc.gui.model.extend.UC_PIMTable;
import com.telrito.dfc.gui.model.extend.UC_Server;
import com.telrito.dfc.gui.model.extend.UC_TemplateMO;
import com.telrito.dfc.gui.model.toolConf.MoBaseUserCtrl;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.model.Attribute;

import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.PsmMirror;

public class UCFactory {

    public static MoBaseUserCtrl createUserController(Object value, Attribute attr) {
        // The factory itself is obtained through GuiPluginMgr.newInstance, and createUC is then
        // called on that instance.
        UCFactory factory = GuiPluginMgr.newInstance(UCFactory.class);
        return factory.createUC(value, attr);
    }

    public MoBaseUserCtrl createUC(Object value, Attribute attr) {
        MoBaseUserCtrl usrCtrl = null;
        // A null attribute skips every test and gets UC_Default.
        if(attr!=null) {
            // Customer-extension attributes never reach the enum, name or type tests below; one
            // whose kind matches none of these checks falls through to UC_Default.
            if(attr.isCustomerExtension()) {
                // Action or verify kinds and dynamic kinds share UC_FactorAction.
                if(PIMBase.isActionOrVeirfy(attr.getCustomerExtension())  //加工行为。
                || PIMBase.isDynamicType(attr.getCustomerExtension())) {  //动态区分
                    usrCtrl = newUC(UC_FactorAction.class);
                }
                else if(PIMBase.isJavaCode(attr.getCustomerExtension())) {  //Java代码
                    usrCtrl = newUC(UC_FactorJava.class);
                }
                else if(PIMBase.isFBom(attr.getCustomerExtension())) {  //物料清单
                    usrCtrl = newUC(UC_FBom.class);
                }
                else if(PIMBase.isDependPsm(attr.getCustomerExtension())) { //引用的PIM。
                    usrCtrl = newUC(UC_DependPsm.class);
                }
                else if(PIMBase.isTable(attr.getCustomerExtension())) { //表格因子。
                    usrCtrl = newUC(UC_PIMTable.class);
                }
                else if(PIMBase.isETable(attr.getCustomerExtension())) { //组件因子模型对应的因子。
                    usrCtrl = newUC(UC_PIMETable.class);
                }
                else if(PIMBase.isGTable(attr.getCustomerExtension())) { //维护模型因子。
                    usrCtrl = newUC(UC_GTable.class);
                }
                else if(PIMBase.isDS(attr.getCustomerExtension())) { //数据源。
                    usrCtrl = newUC(UC_CmbEnvDs.class);
                }
                else if(PIMBase.isServer(attr.getCustomerExtension())) { //链接。
                    usrCtrl = newUC(UC_Server.class);
                }
                else if(PIMBase.isDBEntity(attr.getCustomerExtension())) { //数据库表。
                    // Database entities and file entities share one control class.
                    usrCtrl = newUC(UC_DBAndFileEntity.class);
                }
                else if(PIMBase.isFileEntity(attr.getCustomerExtension())) { //文件实体。
                    usrCtrl = newUC(UC_DBAndFileEntity.class);
                }
            }
            else if(attr.isSingleEnum()) {//单选动态枚举
                usrCtrl = newUC(UC_CmbEnum.class);
            }
            else if(attr.isMultiEnum()) {//多选动态枚举
                usrCtrl = newUC(UC_MultiEnum.class);
            }
            else if(ToolUtilities.isStringEqual(attr.getName(), "env")) {
                usrCtrl = newUC(UC_CmbEnvVariable.class);//环境模型专属的枚举项,针对非继承类接口
            }
            else if(ToolUtilities.isStringEqual(attr.getName(), "udfLib")) {
                usrCtrl = newUC(UC_CmbUdfLib.class);//环境模型专属的UDF库
            }
            else if(ToolUtilities.isStringEqual(attr.getName(), "tmpltID")){//模板对象ID
            	usrCtrl = newUC(UC_TemplateMO.class);
            }
            else if(attr.getType().equalsIgnoreCase("Boolean")) { //布尔型
                usrCtrl = newUC(UC_CmbBoolean.class);
            }
            else if(attr.getType().equalsIgnoreCase("Date")) { //日期型
                usrCtrl = newUC(UC_DateTime.class);
            }
            else if(attr.getType().equalsIgnoreCase("ByteArray")) { //数据型
            	usrCtrl = newUC(UC_ByteFile.class);
            }
            else if(attr.getType().equalsIgnoreCase("AttachObject")) { //附件列表。
            	usrCtrl = newUC(UC_AttachObject.class);
            }
            else if(PsmMirror.isMirrorSource(attr.getName())){ //当成内置属性。
            	usrCtrl = newUC(UC_MirrorSource.class);
            }
        }
        // This is the fallback for a null attribute, an unmatched customer extension or an
        // ordinary attribute.
        if(usrCtrl==null) {
            usrCtrl = newUC(UC_Default.class);
        }
        return usrCtrl;
    }

    
    public MoBaseUserCtrl newUC(Class ucClass){
        // The created instance is cast, so ucClass must yield a MoBaseUserCtrl or a
        // ClassCastException follows.
        return (MoBaseUserCtrl)GuiPluginMgr.newInstance(ucClass);
    }
    
}
