/*
 * Holds the description of a row's structure: domain, package path, table name, an ordered
 * attribute list, a set of parent model paths and a set of excluded names that hide attributes
 * from the WithoutExclude lookups without removing them. The collection getters hand out fresh
 * copies. The static moi2Xml and xml2Moi methods convert between this object and XML written under
 * a meta root; the file and string readers both parse through createSafeReader and then build the
 * object from the root element.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.common.util.SrvRes;

import java.io.File;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 5030623871902723466L;

    public static final String META = "meta";

    public static final String DOMAIN = "domain";
    public static final String PACKAGE_PATH = "packagePath";
    public static final String TABLE_NAME = "tableName";
    public static final String MODEL = "model";
    public static final String NAME = "name";
    public static final String DISPLAY_NAME = "displayName";
    public static final String DESCRIPTION = "description";
    public static final String ATTRIBUTES = "attributes";
    public static final String ATTRIBUTE = "attribute";
    public static final String IS_NOT_NULL = "isNotNull";
    public static final String DEFAULT_VALUE = "defaultValue";
    public static final String DATA_TYPE = "dataType";
    public static final String ENUM = "enum";
    public static final String MIN = "min";
    public static final String MAX = "max";
    public static final String PARENT_MODEL_PATHES = "parentModelPathes";
    public static final String PATH = "path";

    public static final String TABLE_PREFIX = "T$$$";

    public static final String PP = "PP";


    private String domain;
    private String packagePath;
    /**
     * A HashSet, so duplicate paths collapse and getParentModelPathes returns them in no fixed
     * order.
     */
    private Collection<String> parentModelPathes = new HashSet<>();
    /**
     * Keeps insertion order and allows duplicates; name lookups return the first match.
     */
    private List<RowAttribute> attrs = new LinkedList<>();
    private String tableName;

    /**
     * Names hidden by the WithoutExclude methods; the matching attributes stay in attrs and still
     * appear in getAttributes and moi2Xml.
     */
    private Set<String> excludeAttrs = new HashSet<>();


    public RowMeta(String tableName, List<RowAttribute> attrs) {
        // Leaves domain and package path null and the parent path set empty.
        this(null, null, attrs, tableName, null);
    }

    public RowMeta(String domain, String packagePath, List<RowAttribute> attrs, String tableName, Collection<String> parentModelPathes) {
        this.domain = domain;
        this.packagePath = packagePath;
        addAttributes(attrs);
        // A null collection leaves the set empty; otherwise its elements are copied, so later
        // changes to the caller's collection are not seen here.
        if (parentModelPathes != null) {
            this.parentModelPathes.addAll(parentModelPathes);
        }
        this.tableName = tableName;
    }

    // --- 属性相关信息 ---
    public void addAttribute(RowAttribute attr) {
        // Null attributes are ignored rather than stored.
        if (attr != null) {
            attrs.add(attr);
        }
    }

    public void addAttributes(List<RowAttribute> attrs) {
        // A null list adds nothing; the parameter shadows the field, which is why this.attrs is
        // needed below.
        if (attrs == null) {
            attrs = new LinkedList<>();
        }
        this.attrs.addAll(attrs);
    }

    public void removeAttribute(RowAttribute attr) {
        // RowAttribute defines no equals, so this removes the first element that is the very same
        // object, if any.
        attrs.remove(attr);
    }

    public void clearAttributes() {
        attrs.clear();
    }

    public RowAttribute getAttribute(String attrName) {
        // Linear scan in insertion order; null when no attribute has that name.
        for (RowAttribute attr : attrs) {
            if (attr.getName().equals(attrName)) {
                return attr;
            }
        }
        return null;
    }

    public RowAttribute getAttributeWithoutExclude(String attrName) {
        // The exclusion check comes first, so an excluded name yields null even when the attribute
        // exists.
        if (excludeAttrs.contains(attrName)) {
            return null;
        }

        return getAttribute(attrName);
    }

    public List<RowAttribute> getAttributes() {

        // A new list on each call: callers may change it without touching attrs, though the
        // RowAttribute objects themselves are shared.
        List<RowAttribute> result = new LinkedList<>();
        result.addAll(attrs);
        return result;
    }

    public List<RowAttribute> getAttributesWithoutExclude() {

        List<RowAttribute> result = new LinkedList<>();
        Iterator<RowAttribute> iter = attrs.iterator();
        while (iter.hasNext()) {
            RowAttribute attr = iter.next();
            // Filters by name against excludeAttrs, keeping the original order.
            if (!excludeAttrs.contains(attr.getName())) {
                result.add(attr);
            }
        }
        return result;
    }

    public void clearExcludeAttrs() {
        excludeAttrs.clear();
    }

    public Collection<String> getExcludeAttrs() {
        Collection<String> result = new HashSet<>();
        result.addAll(excludeAttrs);
        return result;
    }

    public void addExcludeAttr(String attr) {
        if (attr != null) {
            excludeAttrs.add(attr);
        }
    }

    public void removeExcludeAttr(String attr) {
        excludeAttrs.remove(attr);
    }

    // --- 实体扩展相关 ---

    public String getPackagePath() {
        return packagePath;
    }

    public void setPackagePath(String packagePath) {
        this.packagePath = packagePath;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void addParentModelPath(String path) {
        parentModelPathes.add(path);
    }

    public void removeParentModelPath(String path) {
        parentModelPathes.remove(path);
    }

    public List<String> getParentModelPathes() {
        // Copies the set into a list whose order follows the HashSet and is not fixed.
        List<String> result = new LinkedList<>();
        result.addAll(parentModelPathes);
        return result;
    }

    /**
     * 将实体信息转换为XML字符串
     *
     * @param meta moi
     * @return xml
     */
    public static String moi2Xml(RowMeta meta, String encoding, boolean indent) throws Exception {
        XMLWriter writer = null;
        try {
            // Pretty print adds line breaks; indent=false only turns off indentation. The encoding
            // is only declared in the XML header, since output goes to a StringWriter as
            // characters.
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding(encoding);
            format.setIndent(indent);

            Document doc = DocumentFactory.getInstance().createDocument();
            Element metaEl = doc.addElement(META);
            // Domain, package path and table name are written only when non-null, so xml2Moi reads
            // them back as null.
            if (meta.getDomain() != null) {
                metaEl.addElement(DOMAIN).setText(meta.getDomain());
            }
            if (meta.getPackagePath() != null) {
                metaEl.addElement(PACKAGE_PATH).setText(meta.getPackagePath());
            }
            if (meta.getTableName() != null) {
                metaEl.addElement(TABLE_NAME).setText(meta.getTableName());
            }
            // model and attributes are always written, even for an empty attribute list, because
            // xml2Moi requires both.
            Element modelEl = metaEl.addElement(MODEL);
            Element attrsEl = modelEl.addElement(ATTRIBUTES);
            List<RowAttribute> attrs = meta.getAttributes();
            Iterator<RowAttribute> iter = attrs.iterator();
            while (iter.hasNext()) {
                RowAttribute attr = iter.next();
                Element attrEl = attrsEl.addElement(ATTRIBUTE);
                // Only the name child is written for each attribute.
                attrEl.addElement(NAME).setText(attr.getName());
            }
            List<String> pathes = meta.getParentModelPathes();
            // The parentModelPathes element is omitted when there are no paths; xml2Moi treats a
            // missing element as an empty set.
            if (!pathes.isEmpty()) {
                Element pathesEl = metaEl.addElement(PARENT_MODEL_PATHES);
                Iterator<String> pathIter = pathes.iterator();
                while (pathIter.hasNext()) {
                    pathesEl.addElement(PATH).setText(pathIter.next());
                }
            }

            StringWriter sw = new StringWriter();
            writer = new XMLWriter(sw, format);
            writer.write(doc);
            return sw.toString();
        } catch (Exception e) {
            // Any failure becomes a plain Exception whose message joins the SrvRes text with the
            // cause's message; the cause itself is not attached.
            throw new Exception(SrvRes.getString("meta.serialize.xml.fail") + e.getMessage());
        }
    }

    /**
     * 将实体信息转换为XML字符串
     *
     * @param meta moi
     * @return xml
     * @throws Exception
     */
    public static String moi2Xml(RowMeta meta) throws Exception {
        return moi2Xml(meta, "utf-8", true);
    }

    /**
     * 解析指定的文件为实体信息
     *
     * @param filename
     * @return moi
     * @throws Exception
     */
    public static RowMeta xml2MoiFromFile(String filename) throws Exception {
        Document doc = null;
        try {
            SAXReader reader = createSafeReader();
            // Reader setup and parse errors are wrapped with the literal message
            // meta.parse.xml.fail and the cause attached, unlike moi2Xml, which looks its message
            // up through SrvRes.
            doc = reader.read(new File(filename));
        } catch (Exception e) {
            throw new Exception("meta.parse.xml.fail", e);
        }
        // The root element's name is not checked; any root with the expected children parses.
        return xml2Moi(doc.getRootElement());
    }

    /**
     * 将XML字符串解析为实体信息
     *
     * @param xml xml字符串
     * @return moi
     * @throws Exception
     */
    public static RowMeta xml2Moi(String xml) throws Exception {
        Document doc = null;
        try {
            SAXReader reader = createSafeReader();
            doc = reader.read(new StringReader(xml));
        } catch (Exception e) {
            throw new Exception("meta.parse.xml.fail", e);
        }
        return xml2Moi(doc.getRootElement());
    }

    // 读取XML时不加载外部实体和外部DTD
    private static SAXReader createSafeReader() throws Exception {
        SAXReader reader = new SAXReader();
        // If the underlying SAX parser does not recognise one of these feature names (the last is
        // specific to Apache parsers), setFeature throws, and xml2Moi or xml2MoiFromFile report it
        // as a parse failure.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader;
    }

    /**
     * 将XML元素解析为实体信息
     *
     * @param el xml根元素
     * @return moi
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static RowMeta xml2Moi(Element el) throws Exception {
        try {
            // elementText gives null for a missing child, so these three fields may be null.
            String domain = el.elementText(DOMAIN);
            String packagePath = el.elementText(PACKAGE_PATH);
            String tableName = el.elementText(TABLE_NAME);

            // model and its attributes child are required: if either is missing a
            // NullPointerException follows, which the catch below turns into a parse failure.
            Element modelEl = el.element(MODEL);
            List<RowAttribute> attrs = new LinkedList<>();
            List<Element> attrEls = modelEl.element(ATTRIBUTES).elements(ATTRIBUTE);
            Iterator<Element> attrElIter = attrEls.iterator();
            while (attrElIter.hasNext()) {
                Element attrEl = attrElIter.next();
                // Name, default value, display name and description come from child elements,
                // while isNotNull, dataType, enum, min and max come from XML attributes of the
                // attribute element. Boolean.parseBoolean gives true only for "true" in any letter
                // case, so a missing isNotNull means false.
                attrs.add(new RowAttribute(
                        null,
                        attrEl.elementText(NAME),
                        null,
                        Boolean.parseBoolean(attrEl.attributeValue(IS_NOT_NULL)),
                        attrEl.attributeValue(DATA_TYPE),
                        attrEl.attributeValue(ENUM),
                        attrEl.attributeValue(MIN),
                        attrEl.attributeValue(MAX),
                        attrEl.elementText(DEFAULT_VALUE),
                        attrEl.elementText(DISPLAY_NAME),
                        attrEl.elementText(DESCRIPTION)));
            }

            Element parentModelPathesEl = el.element(PARENT_MODEL_PATHES);

            // A HashSet, so repeated path elements collapse into one entry; the constructor then
            // copies them into its own set.
            Collection<String> parentModelPathes = new HashSet<>();
            if (parentModelPathesEl != null) {
                List<Element> pathEls = parentModelPathesEl.elements(PATH);
                Iterator<Element> iter = pathEls.iterator();
                while (iter.hasNext()) {
                    parentModelPathes.add(iter.next().getText());
                }
            }

            return new RowMeta(
                    domain,
                    packagePath,
                    attrs,
                    tableName,
                    parentModelPathes);
        } catch (Exception e) {
            // Every error in building the object, including a missing required element, is
            // rethrown with the same message and the cause attached.
            throw new Exception("meta.parse.xml.fail", e);
        }
    }

}
