/*
 * Static helpers for the model tool: one writes a list of models into a single XML file under a
 * Context root, and one builds a bare Attribute from a name and type.
 */
package com.telrito.gui.model.tool;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.ModelExt;
import com.telrito.model.mgr.BackupUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SModelUtil {
    /**
     * 转化模型为xml文档,写入到文件中
     * 
     * @param fileName
     * @param models
     * @param encoding
     * @throws McException
     */
    public static void dumpModeExtToString(String fileName, List<ModelExt> models, String encoding) throws McException, UnsupportedEncodingException, IOException {
        // The header is kept as text, and the serialized Context element is appended after a
        // newline. Any failure, including the file write, is rethrown as McException with a
        // localized prefix plus the original message.
        String xmlText = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        try {
            Element elmHead = DocumentHelper.createElement("Context");
            for (ModelExt model : models) {
                elmHead.add(BackupUtil.ModelextToElment(model, encoding, false));
            }
            xmlText += "\n" + ToolUtilities.xmlDom4j2String(elmHead, encoding);
            ToolUtilities.saveFile(fileName, xmlText, encoding, false);
        } catch (Exception e) {
            throw new McException(SrvRes.getString("meta.serialize.xml.fail") + e.getMessage());
        }
    }
    
    
    /**
     * 新建属性
     * @param name
     * @param dtype
     * @return
     * @throws McValidationException
     */
    public static Attribute newAttribute(String name, String dtype) throws McValidationException {
        // Only name and type are set; every other attribute property keeps the default from the
        // Attribute constructor.
        Attribute attr = new Attribute();
        attr.setName(name);
        attr.setType(dtype);
        return attr;
    }
}
