/*
 * Holds an ordered list of directed links between stream keys and answers lookups over it. Each
 * link is a pair whose left key is the source and whose right key is the target, which may be
 * null. The add methods build pairs from names, and toJson and loadJson round-trip the list as an
 * array of one- or two-element arrays. Query methods scan the pairs in list order, matching on
 * GUID, stream, field or graph cell name, with nulls compared as empty strings. The recursive
 * queries walk backward through sources by cell name, or forward by GUID and stream, to gather
 * transitive results.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * The list keeps insertion order, and the first-match lookups below return whichever matching pair
 * was added earliest.
 */
public class CStreamMap extends ArrayList<Pair<CStreamKey, CStreamKey>> {
    /**
     * dst may be null; loadJson passes null here for a row that has only one element.
     */
    public void add(CStreamKey src, CStreamKey dst) {
        this.add(new Pair<CStreamKey, CStreamKey>(src, dst));
    }

    /**
     * Both keys get an empty GUID: the left key has type 2 and the right key has type 1, so
     * lookups of these links must pass a null or empty guid.
     */
    public void addOutput(String inStream, String inField, String outStream, String outField) {
        CStreamKey inKey = new CStreamKey("", inStream, inField, 2);
        CStreamKey outKey = new CStreamKey("", outStream, outField, 1);
        this.add(new Pair<CStreamKey, CStreamKey>(inKey, outKey));
    }

    /**
     * Takes the stream name and the global-table flag from the stream data and builds the pair
     * through the string overload.
     */
    public void addInput(String extGUID, CStreamData extStream, String extField, String inStream, String inField) {
        this.addInput(extGUID, extStream.getName(), extStream.isGlobalTable(), extField, inStream, inField);
    }

    /**
     * Only the external left key (type 3) carries the GUID and the global flag; the internal right
     * key has type 2 and an empty GUID.
     */
    public void addInput(String extGUID, String extStream, boolean isGlobal, String extField, String inStream, String inField) {
        CStreamKey extKey = new CStreamKey(extGUID, extStream, extField, 3, isGlobal);
        CStreamKey inKey = new CStreamKey("", inStream, inField, 2);

        this.add(new Pair<CStreamKey, CStreamKey>(extKey, inKey));
    }

    /**
     * A pair with a null right becomes a one-element array, otherwise a two-element one, for
     * example [[left],[right]].
     */
    public String toJson() {
        JSONArray arr = new JSONArray();
        for (Pair<CStreamKey, CStreamKey> pair : this) {
            JSONArray jPair = new JSONArray();
            jPair.add(pair.left.toJson());
            // Leaving the right out keeps the row at one element, so loadJson reads it back as a
            // null target.
            if (pair.right != null) {
                jPair.add(pair.right.toJson());
            }
            arr.add(jPair);
        }
        return arr.toString();
    }

    /**
     * Appends to the current contents without clearing them; null or empty text leaves the list
     * unchanged.
     */
    public void loadJson(String jsonText) {
        if (ToolUtilities.isStringEmpty(jsonText)) {
            return;
        }
        JSONArray arr = JSONArray.fromObject(jsonText);
        if (arr != null) {
            for (Object rowObj : arr) {
                JSONArray jPair = JSONArray.fromObject(rowObj);

                if (jPair != null) {
                    // Element 0 is always read as the source; a second element, if present,
                    // becomes the target.
                    JSONObject jsonObj = jPair.getJSONObject(0);
                    CStreamKey leftKey = CStreamKey.loadFromJson(jsonObj);
                    CStreamKey rightKey = null;
                    if (jPair.size() > 1) {
                        jsonObj = jPair.getJSONObject(1);
                        rightKey = CStreamKey.loadFromJson(jsonObj);
                    }

                    this.add(leftKey, rightKey);
                }
            }
        }
    }

    /**
     * Returns every left key whose right matches all three values; for example, getSource(null,
     * "s", "f") matches a right key with a null or empty GUID, stream "s" and field "f".
     */
    public List<CStreamKey> getSource(String guid, String stream, String field) {
        guid = ToolUtilities.getString(guid, "");
        stream = ToolUtilities.getString(stream, "");
        field = ToolUtilities.getString(field, "");
        List<CStreamKey> lst = new ArrayList();
        for (Pair<CStreamKey, CStreamKey> pair : this) {
            if ((pair.right != null)
                    && ToolUtilities.isStringEqual(ToolUtilities.getString(pair.right.getGUID(), ""), guid)
                    && ToolUtilities.isStringEqual(ToolUtilities.getString(pair.right.getStream(), ""), stream)
                    && ToolUtilities.isStringEqual(ToolUtilities.getString(pair.right.getField(), ""), field)) {
                if (pair.left != null) {
                    lst.add(pair.left);
                }
            }
        }

        return lst;
    }

    /**
     * Matches on the target's graph cell name instead of GUID, stream and field, and collects
     * sources at stream level.
     */
    public Set<CStreamKey> getSourceStream(String cellName) {
        cellName = ToolUtilities.getString(cellName, "");
        Set<CStreamKey> lst = new TreeSet();
        for (Pair<CStreamKey, CStreamKey> pair : this) {
            if ((pair.right != null)
                    && ToolUtilities.isStringEqual(ToolUtilities.getString(pair.right.getGraphCellName(), ""), cellName)) {
                if (pair.left != null) {
                    // The field is cleared on a clone rather than on the key held in the pair, so
                    // the stored link keeps its field.
                    CStreamKey srcKey = pair.left.clone();
                    srcKey.setField(null);
                    lst.add(srcKey);
                }
            }
        }

        return lst;
    }

    /**
     * Returns the stored left key itself, not a clone, so changes made by the caller reach the
     * map.
     */
    public CStreamKey getFirstSourceStream(String cellName) {
        cellName = ToolUtilities.getString(cellName, "");
        for (Pair<CStreamKey, CStreamKey> pair : this) {
            if ((pair.right != null)
                    && ToolUtilities.isStringEqual(ToolUtilities.getString(pair.right.getGraphCellName(), ""), cellName)) {
                if (pair.left != null) {
                    return pair.left;
                }
            }
        }

        return null;
    }

    /**
     * Mirrors getSource: it matches the left key on all three values and returns the right keys,
     * skipping links with no target.
     */
    public List<CStreamKey> getTarget(String guid, String stream, String field) {
        guid = ToolUtilities.getString(guid, "");
        stream = ToolUtilities.getString(stream, "");
        field = ToolUtilities.getString(field, "");
        List<CStreamKey> lst = new ArrayList();
        for (Pair<CStreamKey, CStreamKey> pair : this) {
            if (ToolUtilities.isStringEqual(ToolUtilities.getString(pair.left.getGUID(), ""), guid)
                    && ToolUtilities.isStringEqual(ToolUtilities.getString(pair.left.getStream(), ""), stream)
                    && ToolUtilities.isStringEqual(ToolUtilities.getString(pair.left.getField(), ""), field)) {
                if (pair.right != null) {
                    lst.add(pair.right);
                }
            }
        }

        return lst;
    }

    /**
     * Ignores the field and returns a clone of the first target found in list order.
     */
    public CStreamKey getFirstTargetStream(String guid, String stream) {
        guid = ToolUtilities.getString(guid, "");
        stream = ToolUtilities.getString(stream, "");

        for (Pair<CStreamKey, CStreamKey> pair : this) {
            if (ToolUtilities.isStringEqual(ToolUtilities.getString(pair.left.getGUID(), ""), guid)
                    && ToolUtilities.isStringEqual(ToolUtilities.getString(pair.left.getStream(), ""), stream)) {
                if (pair.right != null) {
                    return pair.right.clone();
                }
            }
        }

        return null;
    }

    /**
     * Collects the targets of every field link from this stream, with the field cleared on clones.
     */
    public Set<CStreamKey> getTargetStream(String guid, String stream) {
        guid = ToolUtilities.getString(guid, "");
        stream = ToolUtilities.getString(stream, "");
        Set<CStreamKey> lst = new TreeSet();
        for (Pair<CStreamKey, CStreamKey> pair : this) {
            if (ToolUtilities.isStringEqual(ToolUtilities.getString(pair.left.getGUID(), ""), guid)
                    && ToolUtilities.isStringEqual(ToolUtilities.getString(pair.left.getStream(), ""), stream)) {
                if (pair.right != null) {
                    CStreamKey dstKey = pair.right.clone();
                    dstKey.setField(null);
                    lst.add(dstKey);
                }
            }
        }

        return lst;
    }

    /**
     * A matching pair with a null target alone does not count; at least one match must have a
     * right key.
     */
    public boolean hasTarget(String guid, String stream) {
        guid = ToolUtilities.getString(guid, "");
        stream = ToolUtilities.getString(stream, "");
        for (Pair<CStreamKey, CStreamKey> pair : this) {
            if (ToolUtilities.isStringEqual(ToolUtilities.getString(pair.left.getGUID(), ""), guid)
                    && ToolUtilities.isStringEqual(ToolUtilities.getString(pair.left.getStream(), ""), stream)) {
                if (pair.right != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Combines the direct targets with, recursively, each target's own targets looked up by that
     * target's GUID and stream; with links A->B and B->C, asking for A gives {B, C}.
     */
    public Set<CStreamKey> getAllTargetStream(String guid, String stream) {
        Set<CStreamKey> setRet = new TreeSet<>();
        Set<CStreamKey> firstLayer = getTargetStream(guid, stream);
        if (firstLayer != null) {
            setRet.addAll(firstLayer);
            for (CStreamKey sub : firstLayer) {
                Set<CStreamKey> setSub = getAllTargetStream(sub.getGUID(), sub.getStream());
                if (setSub != null) {
                    setRet.addAll(setSub);
                }
            }
        }

        return setRet;
    }

    /**
     * Looks the key up by its stream name, type and GUID.
     */
    public CStreamKey findCStream(CStreamKey strKey) {
        return findCStream(strKey.getStream(), strKey.getType(), strKey.getGUID());
    }

    /**
     * Checks the left key and then the right key of each pair and returns the first that matches;
     * a null extGuid skips the GUID test, and unlike the lookups above, name and GUID are not
     * first turned into empty strings.
     */
    public CStreamKey findCStream(String name, int type, String extGuid) {
        for (Pair<CStreamKey, CStreamKey> pair : this) {
            if ((pair.left != null) && pair.left.getType() == type
                    && ToolUtilities.isStringEqual(pair.left.getStream(), name)
                    && (extGuid == null || ToolUtilities.isStringEqual(pair.left.getGUID(), extGuid))) {
                return pair.left;
            }
            if ((pair.right != null) && pair.right.getType() == type
                    && ToolUtilities.isStringEqual(pair.right.getStream(), name)
                    && (extGuid == null || ToolUtilities.isStringEqual(pair.right.getGUID(), extGuid))) {
                return pair.right;
            }
        }

        return null;
    }

    /**
     * Later pairs overwrite earlier ones that share a cell name, and within a pair the right key
     * overwrites the left.
     */
    public Map<String, CStreamKey> getNameMap() {
        Map<String, CStreamKey> map = new TreeMap();
        for (Pair<CStreamKey, CStreamKey> pair : this) {
            if (pair.left != null) {
                map.put(pair.left.getGraphCellName(), pair.left);
            }
            if (pair.right != null) {
                map.put(pair.right.getGraphCellName(), pair.right);
            }
        }

        return map;
    }

    /**
     * Keeps only the cells whose key is external and has a non-empty alias, mapping cell name to
     * alias.
     */
    public Map<String, String> getAliasMap() {
        Map<String, String> mapRet = new HashMap();
        Map<String, CStreamKey> mapCell = this.getNameMap();
        for (Map.Entry<String, CStreamKey> ent : mapCell.entrySet()) {
            if (ent.getValue().isExternal() && !ToolUtilities.isStringEmpty(ent.getValue().getExtAlias())) {
                mapRet.put(ent.getKey(), ent.getValue().getExtAlias());
            }
        }

        return mapRet;
    }

    /**
     * Depth-first search backward from the cell. It returns a global-table source as soon as one
     * appears in the set's iteration order; otherwise it searches upstream of each non-global
     * source in turn.
     */
    public CStreamKey getSourceGTable(String cellName) {
        Set<CStreamKey> lstSrc = getSourceStream(cellName);
        for (CStreamKey key : lstSrc) {
            if (key.isGlobalTable()) {
                return key;
            } else {
                CStreamKey srcKey = getSourceGTable(key.getGraphCellName());
                if (srcKey != null) {
                    return srcKey;
                }
            }
        }

        return null;
    }

    /**
     * Unlike getSourceGTable, it keeps searching upstream past global tables and gathers every one
     * it reaches.
     */
    public Set<CStreamKey> getAllSourceGTable(String cellName) {
        Set<CStreamKey> lstRet = new TreeSet<>();
        Set<CStreamKey> lstSrc = getSourceStream(cellName);
        for (CStreamKey key : lstSrc) {
            if (key.isGlobalTable()) {
                lstRet.add(key);
            }

            Set<CStreamKey> lstSub = getAllSourceGTable(key.getGraphCellName());
            if (!ToolUtilities.isObjectEmpty(lstSub)) {
                lstRet.addAll(lstSub);
            }
        }
        return lstRet;
    }

    /**
     * csDataMap is keyed by stream name; a type-2 source qualifies only if its stream data is
     * marked as refer-output.
     */
    public CStreamKey getSourceReferOutput(Map<String, CStreamData> csDataMap, String cellName) {
        Set<CStreamKey> lstSrc = getSourceStream(cellName);
        for (CStreamKey key : lstSrc) {
            if (key.getType() == 2) {
                CStreamData csData = csDataMap.get(key.getStream());
                if (csData != null && csData.isReferOutput()) {
                    return key;
                }
            }

            // The search continues upstream from every source, whether or not that source is type
            // 2.
            CStreamKey srcKey = getSourceReferOutput(csDataMap, key.getGraphCellName());
            if (srcKey != null) {
                return srcKey;
            }
        }

        return null;
    }

    /**
     * Gathers every qualifying type-2 source at any depth instead of stopping at the first.
     */
    public Set<CStreamKey> getAllSourceReferOutput(Map<String, CStreamData> csDataMap, String cellName) {
        Set<CStreamKey> lstRet = new TreeSet<>();
        Set<CStreamKey> lstSrc = getSourceStream(cellName);
        for (CStreamKey key : lstSrc) {
            if (key.getType() == 2) {
                CStreamData csData = csDataMap.get(key.getStream());
                if (csData != null && csData.isReferOutput()) {
                    lstRet.add(key);
                }
            }

            Set<CStreamKey> lstSub = getAllSourceReferOutput(csDataMap, key.getGraphCellName());
            if (!ToolUtilities.isObjectEmpty(lstSub)) {
                lstRet.addAll(lstSub);
            }
        }
        return lstRet;
    }

}
