/*
 * Holds the contents of a .uml diagram file: a list of models, cell positions by cell id, and
 * links between cells. save2File writes one Context element with model elements built by
 * BackupUtil, followed by POSITION and LINK elements. loadFromFile reads Meta, POSITION and LINK
 * children back into a new instance. Static helpers map attribute definitions to and from simple
 * editor type names. convert2Normal and merge2Normal build normal models from diagram models with
 * these helpers.
 */
package com.telrito.gui.model.tool;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.TriplePair;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.ModelExt;
import com.telrito.model.mgr.BackupUtil;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.mda.PIMBase;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class UMLPackage {
    public static final String XML_LINK = "LINK";
    public static final String XML_SRC = "src";
    public static final String XML_DST = "dst";
    public static final String XML_POSITION = "POSITION";
    public static final String XML_CELL = "cell";
    public static final String XML_X = "x";
    public static final String XML_Y = "y";
    public static final String ENCODING = "UTF-8";
    public static final String FILE_EXT = "uml";
    List<ModelExt> lstModels = new ArrayList<>();
    /**
     * Each link holds the source cell id (left), the destination cell id (mid) and an optional
     * point (right), which is null when absent.
     */
    List<TriplePair<String, String, Point>> lstLinks = new ArrayList<>();
    /**
     * cell id -> location
     */
    Map<String, Point> positionMap = new TreeMap<>();

    public List<ModelExt> getLstModels() {
        return lstModels;
    }

    public void setLstModels(List<ModelExt> lstModels) {
        this.lstModels = lstModels;
    }

    public List<TriplePair<String, String, Point>> getLstLinks() {
        return lstLinks;
    }

    public void setLstLinks(List<TriplePair<String, String, Point>> lstLinks) {
        this.lstLinks = lstLinks;
    }

    public Map<String, Point> getPositionMap() {
        return positionMap;
    }

    public void setPositionMap(Map<String, Point> positionMap) {
        this.positionMap = positionMap;
    }

    public void save2File(File file) throws IOException, McException {
        Element elmHead = DocumentHelper.createElement("Context");
        for (ModelExt model : getLstModels()) {
            elmHead.add(BackupUtil.ModelextToElment(model, ENCODING, false));
        }
        for (Map.Entry<String, Point> entry : getPositionMap().entrySet()) {
            Element elePos = elmHead.addElement(XML_POSITION);
            // Point.getX and getY return doubles, so values are written as, for example, "10.0";
            // loadFromFile parses them as double and casts to int.
            elePos.addAttribute(XML_Y, "" + entry.getValue().getY());
            elePos.addAttribute(XML_X, "" + entry.getValue().getX());
            elePos.addAttribute(XML_CELL, "" + entry.getKey());
        }
        for (TriplePair<String, String, Point> pair : lstLinks) {
            Element eleLink = elmHead.addElement(XML_LINK);
            eleLink.addAttribute(XML_SRC, pair.left);
            eleLink.addAttribute(XML_DST, pair.mid);
            // The point is optional; without it the LINK element carries only src and dst.
            if (pair.right != null) {
                eleLink.addAttribute(XML_X, "" + pair.right.getX());
                eleLink.addAttribute(XML_Y, "" + pair.right.getY());
            }
        }
        String xmlText = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        xmlText += "\n" + ToolUtilities.xmlDom4j2String(elmHead, ENCODING);
        ToolUtilities.saveFile(file.getAbsolutePath(), xmlText, ENCODING, false);
    }

    public static UMLPackage loadFromFile(File file) throws Exception {
        Element ele = ToolUtilities.xmlString2Dom4j(ToolUtilities.readFile(file.getAbsolutePath(), ENCODING));
        UMLPackage pkg = new UMLPackage();
        // Only direct children named Meta are read as models.
        List<Element> lstMeta = ele.elements("Meta");
        for (Element eleMeta : lstMeta) {
            ModelExt model = BackupUtil.ModelextFromElement(eleMeta, ENCODING, "");
            pkg.getLstModels().add(model);
        }
        List<Element> lstPos = ele.elements(XML_POSITION);
        for (Element elePos : lstPos) {
            String cell = elePos.attributeValue(XML_CELL);
            int x = (int) ToolUtilities.getDouble(elePos.attributeValue(XML_X));
            int y = (int) ToolUtilities.getDouble(elePos.attributeValue(XML_Y));
            pkg.getPositionMap().put(cell, new Point(x, y));
        }
        List<Element> lstLinks = ele.elements(XML_LINK);
        for (Element eleLink : lstLinks) {
            String src = eleLink.attributeValue(XML_SRC);
            String dst = eleLink.attributeValue(XML_DST);
            // A missing coordinate defaults to -1; a negative x or y (for example x=-5) gives a
            // null point, just as a missing one does.
            int x = (int) ToolUtilities.getDouble(eleLink.attributeValue(XML_X), -1);
            int y = (int) ToolUtilities.getDouble(eleLink.attributeValue(XML_Y), -1);
            Point pt = null;
            if (x >= 0 && y >= 0) {
                pt = new Point(x, y);
            }
            pkg.getLstLinks().add(new TriplePair<String, String, Point>(src, dst, pt));
        }
        return pkg;
    }

    public final static String EXT_TYPE_SHORT_STRING_256 = "ShortString";
    public final static String EXT_TYPE_NORMAL_STRING = "NormalString";
    public final static String EXT_TYPE_LONG_STRING = "LongString";
    /**
     * Simple type names shown by the editor; each one is handled by convert2SimpleType or
     * setSimpleType2Mo.
     */
    public final static String[] SIMPLE_TYPES = new String[] { EXT_TYPE_SHORT_STRING_256, EXT_TYPE_NORMAL_STRING, EXT_TYPE_LONG_STRING, "Long", "Double", "Boolean", "AttachObject", "SingleEnum", "MultiEnum", "etable", PIMBase.EXT_TYPE_FULL_BASIC_DB_ENTITY, "BasicFileEntity", "ds", "action" };

    public static String convert2SimpleType(Attribute attr) {
        // Static (non-extension) types are resolved from the enum flags, the base type and max.
        // Extension types are resolved from their customer-extension category. Anything unmatched
        // falls through to the raw type.
        String sExt = attr.getCustomerExtension();
        if (PIMBase.isStaticType(sExt)) {
            if (attr.isSingleEnum()) {
                return "SingleEnum";
            }
            if (attr.isMultiEnum()) {
                return "MultiEnum";
            }
            if (ToolUtilities.isStringEqual(attr.getType(), "Integer")) {
                return "Long";
            }
            if (ToolUtilities.isStringEqual(attr.getType(), "Float")) {
                return "Double";
            }
            if (ToolUtilities.isStringEqual(attr.getType(), "String")) {
                // A missing or unparsable max counts as Integer.MAX_VALUE. For example, max 256
                // gives ShortString, 300 gives NormalString, and 4000 or missing gives LongString.
                int max = ToolUtilities.getInteger(attr.getMax(), Integer.MAX_VALUE);
                if (max <= 256) {
                    return EXT_TYPE_SHORT_STRING_256;
                }
                if (max >= 4000) {
                    return EXT_TYPE_LONG_STRING;
                } else {
                    return EXT_TYPE_NORMAL_STRING;
                }
            }
        } else {
            if (PIMBase.isETable(sExt) || PIMBase.isTable(sExt)) {
                return "etable";
            }
            if (PIMBase.isActionOrVeirfy(sExt)) {
                return "action";
            }
            if (PIMBase.isDBEntity(sExt)) {
                return PIMBase.EXT_TYPE_FULL_BASIC_DB_ENTITY;
            }
            if (PIMBase.isFileEntity(sExt)) {
                return "BasicFileEntity";
            }
            if (PIMBase.isDS(sExt)) {
                return "ds";
            }
        }
        return attr.getType();
    }

    public static void setSimpleType2Mo(Attribute attr, String simpleType) throws McValidationException {
        // Clears the extension flag and value first, so only the extension branch below leaves
        // them set.
        attr.setCustomerExtension(false);
        attr.setCustomerExtension("");
        if (ToolUtilities.isStringEqual(simpleType, EXT_TYPE_SHORT_STRING_256)) {
            attr.setType("String");
            attr.setMax("256");
        } else if (ToolUtilities.isStringEqual(simpleType, EXT_TYPE_LONG_STRING)) {
            attr.setType("String");
            attr.setMax("");
        } else if (ToolUtilities.isStringEqual(simpleType, EXT_TYPE_NORMAL_STRING)) {
            attr.setType("String");
            // 3999 lies between the 256 and 4000 bounds, so convert2SimpleType maps this back to
            // NormalString.
            attr.setMax("3999");
        } else if (ToolUtilities.isStringEqual("SingleEnum", simpleType) || ToolUtilities.isStringEqual("MultiEnum", simpleType)) {
            attr.setType(simpleType);
            // Placeholder enum name; convert2Normal replaces it with "<attribute name>:Enum".
            attr.setEnum("EnumName");
            attr.setMin(null);
            attr.setMax(null);
            attr.setCanBeEmpty(true);
            attr.setDefaultValue(null);
        } else if (ToolUtilities.isStringEqual("action", simpleType) || ToolUtilities.isStringEqual(PIMBase.EXT_TYPE_FULL_BASIC_DB_ENTITY, simpleType) || ToolUtilities.isStringEqual("BasicFileEntity", simpleType) || ToolUtilities.isStringEqual("etable", simpleType) || ToolUtilities.isStringEqual("ds", simpleType)) {
            // Extension categories are stored as an optional String attribute, with the simple
            // type as the extension value.
            attr.setCustomerExtension(true);
            attr.setCustomerExtension(simpleType);
            attr.setType("String");
            attr.setCanBeEmpty(true);
        } else {
            // Other names, such as "Long", "Double" or "Boolean", become the attribute type
            // unchanged.
            attr.setType(simpleType);
        }
    }

    public static ModelExt convert2Normal(ModelExt smodel) throws McValidationException {
        // Attributes for which PIMBase.isAttrFixed holds are skipped. Each other attribute is
        // cloned, normalized through its simple type, and appended to the model's attribute list.
        ModelExt model = (ModelExt) smodel.clone();
        for (Attribute attr : smodel.getLstAttr()) {
            if (PIMBase.isAttrFixed(attr.getName())) {
                continue;
            }
            Attribute newAtt = (Attribute) attr.clone();
            String simpleType = convert2SimpleType(attr);
            setSimpleType2Mo(newAtt, simpleType);
            // For example, an enum attribute "status" gets the enum name "status:Enum".
            if (newAtt.isEnum()) {
                newAtt.setEnum(newAtt.getName() + ":Enum");
            }
            model.getLstAttr().add(newAtt);
        }
        return model;
    }

    /**
     * 根据原有模型的属性列表,按照合并编辑模型的属性,和名称
     * 
     * @param org
     * @param lstOrgAttr
     * @param smodel
     * @return
     * @throws McValidationException
     */
    public static ModelExt merge2Normal(Model org, List<Attribute> lstOrgAttr, ModelExt smodel) throws McValidationException {
        ModelExt newSModel = UMLPackage.convert2Normal(smodel);
        // Identity, storage and PDN come from the existing model, so the result replaces it
        // instead of creating a new one.
        newSModel.setID(org.getID());
        newSModel.setDBAccessTable(org.getDBAccessTable());
        newSModel.setPDN(org.getPDN());
        newSModel.setTableName(org.getTableName());
        newSModel.setAbstract(org.isAbstract());
        newSModel.setExternInfo(org.getExternInfo());
        newSModel.getLstAttr().clear();
        // This working list holds smodel's own attributes, not the converted ones; matched entries
        // are removed, and the leftovers are appended unchanged at the end.
        List<Attribute> lstNewAttrs = new ArrayList<>(smodel.getLstAttr());
        for (Attribute orgAttr : lstOrgAttr) {
            for (Attribute newAttr : lstNewAttrs
                ) {
                // A name match keeps the existing Attribute object, taking only the label and,
                // when the simple type differs, the new type. Existing attributes with no match
                // are dropped. For example, existing [a, b] and new [b, c] give [b (existing,
                // relabeled), c].
                if (ToolUtilities.isStringEqual(newAttr.getName(), orgAttr.getName())) {
                    orgAttr.setLable(newAttr.getLable());
                    String orgSimpleType = convert2SimpleType(orgAttr);
                    String newSimpleType = convert2SimpleType(newAttr);
                    if (!ToolUtilities.isStringEqual(orgSimpleType, newSimpleType)) {
                        setSimpleType2Mo(orgAttr, newSimpleType);
                    }
                    newSModel.getLstAttr().add(orgAttr);
                    lstNewAttrs.remove(newAttr);
                    // Breaking right after the remove stops iteration over the list that was just
                    // modified.
                    break;
                }
            }
        }
        newSModel.getLstAttr().addAll(lstNewAttrs);
        return newSModel;
    }


}
