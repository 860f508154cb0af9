package com.hp.ods.taxo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contains relations between CV nodes of taxonomy which are both stored in database and as KM
 * document metadata. Important methods are:
 * <ul>
 * <li>{@code getAllCVNodes} - gets all stored CV nodes. If cache is not available throws
 * {@code CacheMissException}</li>
 * <li>{@code getSubtree} - gets subtree of {@code CVNode} root nodes, where root nodes have to be
 * passed as arguments to the method. Resulting subtree contains root nodes, all subnodes and their
 * respective parents.</li>
 * </ul>
 * 
 */
public class CVNodeCache {

    // TODO policy-based ConcurrentMap (removes from top of tree to keep MV's)
    private volatile ConcurrentHashMap<Integer, CVNode> nodeMap = new ConcurrentHashMap<Integer, CVNode>();
    /**
     * This map is filled only for level 0 nodes and is never cleared by cache(). A name from an
     * earlier load can therefore outlive its node, and lookups by that name then fail on the
     * nodeMap check.
     */
    private ConcurrentHashMap<String, Integer> cvNameOIDMap =
            new ConcurrentHashMap<String, Integer>();
    /**
     * The date is the epoch until the first load, and becomes null when cache() is given a null
     * stamp.
     */
    private Date cacheDate = new Date(0);
    private static volatile CVNodeCache instance = null;

    protected CVNodeCache() {
    }

    /**
     * Double-checked locking works here only because instance is volatile.
     */
    public static CVNodeCache getInstance() {
        if (instance == null) {
            synchronized (CVNodeCache.class) {
                if (instance == null) {
                    instance = new CVNodeCache();
                }
            }
        }
        return instance;
    }

    public Collection<CVNode> getSubtree(final int cvId) throws CacheMissException {
        return exctractNodes(Integer.valueOf(cvId));
    }

    public Collection<CVNode> getSubtree(final String cvName) throws CacheMissException {
        return exctractNodes(cvName);
    }
    
    /**
     * An empty cache counts as a miss. The returned list is a snapshot that callers may modify.
     */
    public Collection<CVNode> getAllCVNodes() throws CacheMissException {
        ArrayList<CVNode> al = new  ArrayList<CVNode>();
        if (nodeMap.size() == 0) {
            throw new CacheMissException("No nodes in cache.");
        }
        al.addAll(nodeMap.values());
        return al;
    }

    /**
     * Children are followed recursively to any depth, but parents only one step from each visited
     * node. A missing child aborts the whole walk, while a missing parent is skipped. The set
     * drops nodes reached twice. Child links must not form a cycle, or the recursion never ends.
     */
    private Collection<CVNode> exctractNodes(final Integer oid) throws CacheMissException {
        Set<CVNode> nodes = new HashSet<CVNode>();

        CVNode node = nodeMap.get(oid);
        if (node == null) {
            throw new CacheMissException("CV node not in cache: " + oid);
        }
        nodes.add(node);

        List<Integer> children = node.getChildren();
        for (Integer cOid : children) {
            nodes.addAll(exctractNodes(cOid));
        }

        List<Integer> parents = node.getParents();
        for (Integer pOid : parents) {
            node = nodeMap.get(pOid);
            if (node != null) {
                nodes.add(node);
            }
        }

        return nodes;
    }

    /**
     * The root is resolved by tagging value, and children are then walked through the OID
     * overload.
     */
    private Collection<CVNode> exctractNodes(final String cvName) throws CacheMissException {
        Set<CVNode> nodes = new HashSet<CVNode>();

        Integer oid = cvNameOIDMap.get(cvName);
        if (oid == null) {
        	throw new CacheMissException("CV node not in cache: " + cvName);
        }
        CVNode node = nodeMap.get(oid);
        if (node == null) {
            throw new CacheMissException("CV node not in cache: " + cvName);
        }
        nodes.add(node);

        List<Integer> children = node.getChildren();
        for (Integer cOid : children) {
            nodes.addAll(exctractNodes(cOid));
        }

        List<Integer> parents = node.getParents();
        for (Integer pOid : parents) {
            node = nodeMap.get(pOid);
            if (node != null) {
                nodes.add(node);
            }
        }

        return nodes;
    }

    public CVNode getNode(final int oid) throws CacheMissException {
        CVNode node = nodeMap.get(oid);
        if (node == null) {
            throw new CacheMissException("CV node not in cache: " + oid);
        }
        return node;
    }

    public CVNode getNode(final String cvName) throws CacheMissException {
        Integer oid = cvNameOIDMap.get(cvName);
        if (oid == null) {
            throw new CacheMissException("CV node not in cache: " + cvName);
        }
        CVNode node = nodeMap.get(oid);
        if (node == null) {
            throw new CacheMissException("CV node not in cache: " + cvName);
        }
        return node;
    }

    public void cache(final Collection<CVNode> nodes, final Date stamp) {
        // A new map is filled and then swapped in, so readers never see a partly filled one.
        ConcurrentHashMap<Integer, CVNode> newMap = new ConcurrentHashMap<Integer, CVNode>();
        for (CVNode node : nodes) {
            newMap.put(node.getOid(), node);
            // Only roots are registered by name, so getNode(String) finds level 0 nodes only.
            if (node.getLevel() == 0) {
                cvNameOIDMap.put(node.getTaggingValue(), node.getOid());
            }
        }
        nodeMap = newMap;
        if (stamp == null) {
            cacheDate = null;
        } else {
            // The stamp is copied so that later changes to the caller's Date do not move the cache
            // date.
            cacheDate = (Date) stamp.clone();
        }
    }

    public Date getCacheDate() {
        if (cacheDate == null) {
            return null;
        }
        return (Date) cacheDate.clone();
    }

}
