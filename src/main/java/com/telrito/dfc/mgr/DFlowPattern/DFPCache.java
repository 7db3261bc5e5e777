/*
 * Holds a directed graph as a map of node keys by RDN plus a list of links that name their ends by
 * RDN, and answers layer, neighbour and ordering questions about it. Node methods lock on the map,
 * removeLinksOfNode on the link list and the visit-time accessors on the cache itself. The
 * node-returning lookups resolve RDNs through getNode, adding null for an RDN with no node.
 */
package com.telrito.dfc.mgr.DFlowPattern;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DFPCache implements Serializable {
    private static final long serialVersionUID = 8393670479980879513L;
    /**
     * Starts as the creation time in milliseconds and changes only through setVisitTime.
     */
    volatile long visitTime = System.currentTimeMillis();

    /**
     * Keyed by each node's RDN; as a TreeMap it makes getFirst, getLast and getAlone return RDNs
     * in sorted order.
     */
    protected Map<String, MOKey> mapNodes = new TreeMap<>();
    List<DfpLink> lstLinks = new ArrayList<>();

    /**
     * Shallow copy: own map and list, shared key and link objects, and a visit time of its own
     * creation.
     */
    public DFPCache clone() {
        DFPCache newC = new DFPCache();
        newC.mapNodes.putAll(mapNodes);
        newC.lstLinks.addAll(lstLinks);
        return newC;
    }

    public Map<String, MOKey> getNodeMap() {
        // Hands out the live map, not a copy; the lock covers only reading the field.
        synchronized (mapNodes) {
            return mapNodes;
        }
    }

    public void setNodeMap(Map<String, MOKey> mapNodes) {
        synchronized (this.mapNodes) {
            this.mapNodes = mapNodes;
        }
    }

    public MOKey findNode(String name) {
        synchronized (mapNodes) {
            // Matches by display name with a linear scan, unlike getNode's RDN lookup; first match
            // in RDN order, or null.
            for (MOKey mo : mapNodes.values()) {
                if (ToolUtilities.isStringEqual(mo.getName(), name)) return mo;
            }
            return null;
        }
    }

    public Collection<MOKey> getAllNodes() {
        synchronized (mapNodes) {
            return mapNodes.values();
        }
    }

    public List<MOKey> createAllNodesList() {
        return new ArrayList<>(getAllNodes());
    }

    public MOKey getNode(String rdn) {
        synchronized (mapNodes) {
            return mapNodes.get(rdn);
        }
    }

    public void putNode(MOKey mo) {
        synchronized (mapNodes) {
            mapNodes.put(mo.getRdn(), mo);
        }
    }

    public void removeNode(String rdn) {
        synchronized (mapNodes) {
            mapNodes.remove(rdn);
        }
    }

    public void removeNodeAndLinks(String rdn) {
        // Takes the map lock and then the list lock, one after the other.
        removeNode(rdn);
        removeLinksOfNode(rdn);
    }

    public boolean containsKey(String rdn) {
        synchronized (mapNodes) {
            return mapNodes.containsKey(rdn);
        }
    }

    public List<DfpLink> getLstLinks() {
        return lstLinks;
    }

    public void setLstLinks(List<DfpLink> lstLinks) {
        this.lstLinks = lstLinks;
    }

    public synchronized long getVisitTime() {
        return visitTime;
    }

    public synchronized void setVisitTime(long visitTime) {
        this.visitTime = visitTime;
    }


    public DfpLink findLink(String src, String dst) {
        // Direction matters: (a, b) does not match a link b->a. First match in list order, or
        // null.
        for (DfpLink link : getLstLinks()) {
            if (link.isSameEnds(src, dst)) {
                return link;
            }
        }
        return null;
    }

    public void removeLinksOfNode(String node) {
        synchronized (lstLinks) {
            Iterator<DfpLink> it = lstLinks.iterator();
            while (it.hasNext()) {
                final DfpLink link = it.next();
                if (ToolUtilities.isStringEqual(node, link.getSrc()) || ToolUtilities.isStringEqual(node, link.getDst())) {
                    it.remove();
                }
            }
        }
    }

    public boolean isFirstLayer(String rdn) {
        // Skips virtual links; true only when a real link starts at rdn and none ends there.
        // Example: with a->b and b->c, only a is true, and an unlinked node is false.
        boolean isSource = false;
        for (DfpLink link : lstLinks) {
            if (link.isVirtual()) continue;
            if (ToolUtilities.isStringEqual(link.getDst(), rdn)) {
                return false;
            }
            if (ToolUtilities.isStringEqual(link.getSrc(), rdn)) {
                isSource = true;
            }
        }
        return isSource;
    }


    public boolean isLastLayer(String rdn) {
        // With a->b and b->c, only c is true; an unlinked node is false.
        boolean isTarget = false;
        for (DfpLink link : lstLinks) {
            if (link.isVirtual()) continue;
            if (ToolUtilities.isStringEqual(link.getSrc(), rdn)) {
                return false;
            }
            if (ToolUtilities.isStringEqual(link.getDst(), rdn)) {
                isTarget = true;
            }
        }
        return isTarget;
    }

    public boolean isAlone(String rdn) {
        // Ignores virtual links, so a node touched only by them is alone here but not in getAlone.
        for (DfpLink link : lstLinks) {
            if (link.isVirtual()) continue;
            if (ToolUtilities.isStringEqual(link.getSrc(), rdn) || ToolUtilities.isStringEqual(link.getDst(), rdn)) {
                return false;
            }
        }
        return true;
    }

    public Set<String> getSource(String dst) {
        // Null, not an empty set, when no link ends at dst; virtual links count, and duplicates
        // collapse in sorted order.
        Set<String> ret = null;
        for (DfpLink link : lstLinks) {
            if (ToolUtilities.isStringEqual(link.getDst(), dst)) {
                if (ret == null)
                    ret = new TreeSet<String>();
                ret.add(link.getSrc());
            }
        }
        return ret;
    }

    public List<MOKey> getSourceNodes(String dst) {
        List<MOKey> lstRet = new ArrayList<MOKey>();
        Set<String> setSrc = getSource(dst);
        if (setSrc != null) {
            for (String s : setSrc) {
                lstRet.add(getNode(s));
            }
        }
        return lstRet;
    }

    public Set<String> getTarget(String src) {
        Set<String> ret = null;
        for (DfpLink link : lstLinks) {
            if (ToolUtilities.isStringEqual(link.getSrc(), src)) {
                if (ret == null)
                    ret = new TreeSet<String>();
                ret.add(link.getDst());
            }
        }
        return ret;
    }

    public List<MOKey> getTargetNodes(String src) {
        List<MOKey> lstRet = new ArrayList<MOKey>();
        Set<String> setDst = getTarget(src);
        if (setDst != null) {
            for (String s : setDst) {
                lstRet.add(getNode(s));
            }
        }
        return lstRet;
    }

    public Set<String> getAllTarget(String src) {
        // Only one or two hops: with a->b, b->c and c->d, a gives {b, c}; with a->b and b->a, a
        // gives {a, b}.
        Set<String> ret = new TreeSet<>();
        Set<String> oneDst = getTarget(src);
        if (oneDst != null) {
            ret.addAll(oneDst);
            for (String dst : oneDst) {
                Set<String> dst2dst = getTarget(dst);
                if (dst2dst != null) {
                    ret.addAll(dst2dst);
                }

            }
        }
        return ret;
    }

    public Set<String> getAlone() {
        // Drops every RDN found at either end of any link, virtual ones included.
        Set<String> ret = new TreeSet<>(mapNodes.keySet());
        for (DfpLink link : lstLinks) {
            if (ret.contains(link.getSrc())) {
                ret.remove(link.getSrc());
            }
            if (ret.contains(link.getDst())) {
                ret.remove(link.getDst());
            }
        }
        return ret;
    }

    public Set<String> getFirst(boolean includeAlone) {
        // Nodes a, b, c, x with a->b and b->c give {a, x} when includeAlone is true and {a} when
        // false.
        Set<String> all = new TreeSet<>(mapNodes.keySet());
        for (DfpLink link : lstLinks) {
            if (all.contains(link.getDst())) {
                all.remove(link.getDst());
            }
        }
        if (!includeAlone) {
            Set<String> setAlone = getAlone();
            for (String alone : setAlone) {
                all.remove(alone);
            }
        }
        return all;
    }

    public Set<String> getLast(boolean includeAlone) {
        // Same as getFirst for outgoing links: the example there gives {c, x} or {c}.
        Set<String> all = new TreeSet<>(mapNodes.keySet());
        for (DfpLink link : lstLinks) {
            if (all.contains(link.getSrc())) {
                all.remove(link.getSrc());
            }
        }
        if (!includeAlone) {
            Set<String> setAlone = getAlone();
            for (String alone : setAlone) {
                all.remove(alone);
            }
        }

        return all;
    }

    public List<MOKey> getAloneNodes() {
        List<MOKey> ret = new ArrayList<>();
        Set<String> alone = getAlone();
        for (String key : alone) {
            ret.add(getNode(key));
        }
        return ret;
    }


    public List<String> getSequenceList() {
        // Example: a->b, a->c and c->b give [a, c, b]: a's walk appends b then c, and c's walk
        // moves b after c. When every node has an incoming link, as in a pure cycle, the list is
        // empty.
        List<String> seqRet = new ArrayList<>();
        Set<String> f = getFirst(true);
        seqRet.addAll(f);
        for (String first : f) {
            calcSequenceList(first, seqRet);
        }
        return seqRet;
    }

    public void calcSequenceList(String src, List<String> lstRet) {
        calcSequenceList(src, lstRet, new HashSet<String>());
    }

    private void calcSequenceList(String src, List<String> lstRet, Set<String> path) {
        Set<String> dsts = getTarget(src);
        if (ToolUtilities.isObjectEmpty(dsts)) return;
        // path holds only the current chain and src leaves it on return, so cycles stop but a node
        // reached by another branch is walked again.
        path.add(src);
        for (String dst : dsts) {
            // Removing first moves an already listed node to the end instead of listing it twice.
            if (lstRet.contains(dst)) {
                lstRet.remove(dst);
            }
            lstRet.add(dst);
        }
        for (String dst : dsts) {
            if (!path.contains(dst)) {
                calcSequenceList(dst, lstRet, path);
            }
        }
        path.remove(src);
    }


}
