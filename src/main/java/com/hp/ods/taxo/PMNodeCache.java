package com.hp.ods.taxo;

import com.hp.ods.util.PMRelations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Contains relations between PM nodes which are stored in database and as KM document but for fast
 * access purposes. Important methods are:
 * <ul>
 * <li>{@code getSubtree} - gets subtree of {@code PMNode} nodes, where root node has to be passed
 * as argument to the method. Resulting subtree contains root, all subnodes and their respective
 * parents.</li>
 * <li>{@code cacheNodes} - pre-initializes the cache.</li>
 * </ul>
 * 
 */
public class PMNodeCache {

    /**
     * Maximum number of PM nodes held in the cache.
     */
    private int maxSize = 10000;

    // TODO policy-based ConcurrentMap (removes from top of tree to keep MV's)

    /**
     * LRU cache for PM nodes, keyed by relation ordinal (high bits) plus node OID.
     */
    private LRUCache<Integer, PMNode> nodeMap =
            new LRUCache<Integer, PMNode>(maxSize);

    /**
     * Date of the last cache clearing.
     */
    private Date cacheDate = new Date(0);

    /**
     * These names are fixed in the constructor for levels 0 to 7; any other level yields null from
     * kmLevelMetadataName.
     */
    private final Map<Integer, String> levelMetaNames =
            new HashMap<Integer, String>();

    private final Map<Integer, Map<Locale, String>> levelDisplayNames =
            new HashMap<Integer, Map<Locale, String>>();

    // Statistics counters for cache

    /**
     * Hits and misses - for calculating hit rate.
     */
    private long hits = 0L;
    /**
     * hits grows once per complete getSubtree. misses grows only when the subtree root or a
     * descendant is absent. A missing parent counts as neither.
     */
    private long misses = 0L;

    protected PMNodeCache() {
        levelMetaNames.put(0, "Product Master");
        levelMetaNames.put(1, "Types");
        levelMetaNames.put(2, "Category");
        levelMetaNames.put(3, "Families");
        levelMetaNames.put(4, "Big Series");
        levelMetaNames.put(5, "Series");
        levelMetaNames.put(6, "Product Names");
        levelMetaNames.put(7, "Product Number");
    }

    public static PMNodeCache getInstance() {
        if (instance == null) {
            synchronized (PMNodeCache.class) {
                if (instance == null) {
                    instance = new PMNodeCache();
                }
            }
        }
        return instance;
    }

    /**
     * volatile makes the double-checked locking in getInstance correct.
     */
    private static volatile PMNodeCache instance;

    public String kmLevelMetadataName(final int level) {
        return levelMetaNames.get(level);
    }

    public Map<Locale, String> kmLevelDisplayNames(final int level) {
        return levelDisplayNames.get(level);
    }

    /**
     * Caches display names for given PM level.
     * 
     * @param level
     *            PM node level
     * @param lang
     *            2-letter lang code
     * @param country
     *            2-letter country code
     * @param name
     *            display name which should be cached
     */
    public void putLevelDisplayName(final int level, final String lang, final String country,
            final String name) {
        // Only Chinese keeps the country. zh_CN and zh_TW therefore stay separate, while en_US and
        // en_GB share one entry and the later call wins.
        Locale l = new Locale(lang);
        if (lang.equals("zh")) {
            l = new Locale(lang, country);
        }
        Map<Locale, String> m = levelDisplayNames.get(level);
        if (m == null) {
            m = new HashMap<Locale, String>();
            levelDisplayNames.put(level, m);
        }
        m.put(l, name);
    }

    /**
     * Extracts PM "subtree" whose root is represented by the first argument. It extracts lineage
     * too, i.e. all parents of the above mentioned root node.
     * 
     * @param pmRel
     *            PM Type specification (PHP, GTS, Commercial Support, ...)
     * @param rootId
     *            - id of node which is to be root of tree
     * @param levels
     *            number of tree levels
     * @return collection of PM nodes:
     * @throws CacheMissException
     *             throws in case of missing node in memory cache
     */
    public Collection<PMNode> getSubtree(final PMRelations pmRel, final int rootId, final int levels)
            throws CacheMissException {
        // The subtree comes first and the parents after it. Nothing is deduplicated, and a hit is
        // counted only when both lookups succeed.
        Collection<PMNode> c = new ArrayList<PMNode>();
        c.addAll(extractNodes(pmRel, rootId, levels));
        c.addAll(extractParentNodes(pmRel, rootId));
        ++hits;
        return c;
    }

    /**
     * Extracts PM subtree. This method assembles PM subtree based on root specified by given
     * argument id.
     * 
     * @param pmRel
     *            relation to be used at the moment
     * @param oid
     *            id of root node
     * @return collection of subtree nodes
     * @param levels
     *            number of tree levels
     * @throws CacheMissException
     *             throws in case of missing node in memory cache
     */
    private Collection<PMNode> extractNodes(
        final PMRelations pmRel,
        final Integer oid,
        final int levels)
            throws CacheMissException {
        ArrayList<PMNode> al = new ArrayList<PMNode>();

        // For example, relation ordinal 2 and OID 1000 give 268435456 + 1000 = 268436456. OIDs
        // must stay below 134217728 (2^27); otherwise a node of one relation can take the key of
        // another. extractParentNodes and cacheNodes use the same formula and must change with it.
        PMNode node = nodeMap
            .get((pmRel.ordinal() << 27) + oid.intValue());
        if (node == null) {
            ++misses;
            throw new CacheMissException("Product Master node not in cache: " + oid);
        }
        al.add(node);

        // A levels value of 0 returns only this node, 1 adds its children and 2 adds its
        // grandchildren; negative values act as 0.
        if (levels <= 0) {
            return al;
        }

        List<Integer> children = node.getChildren();
        for (Integer cOid : children) {
            al.addAll(extractNodes(pmRel, cOid, levels - 1));
        }

        return al;
    }

    /**
     * Extracts PM parents. This method extracts all parent nodes of the specified argument.
     * 
     * @param pmRel
     *            relation to be used at the moment
     * @param oid
     *            id of node whose parents need to be extracted
     * @return collection of parent nodes
     * @throws CacheMissException
     *             throws in case of missing node in memory cache
     */
    private Collection<PMNode> extractParentNodes(final PMRelations pmRel, final Integer oid)
            throws CacheMissException {
        ArrayList<PMNode> al = new ArrayList<PMNode>();

        PMNode node = nodeMap
            .get((pmRel.ordinal() << 27) + oid.intValue());
        if (node == null) {
            throw new CacheMissException("Product Master node not in cache: " + oid);
        }

        // Only direct parents are returned, not their ancestors. Any absent parent fails the whole
        // call, and the message names the child OID rather than the parent.
        List<Integer> parents = node.getParents();
        for (Integer pOid : parents) {
            PMNode pNode = nodeMap
                .get((pmRel.ordinal() << 27) + pOid.intValue());
            if (pNode == null) {
                throw new CacheMissException("Product Master node not in cache: " + oid);
            }
            al.add(pNode);
        }

        return al;
    }

    /**
     * Method which caches passed PM nodes.
     * 
     * @param pmRel
     *            PM type specification (PHP, GTS, Commercial Support, ...)
     * @param nodes
     *            map of nodes being cached
     */
    public void cacheNodes(final PMRelations pmRel, final Map<Integer, PMNode> nodes) {

        // Map keys are ignored, and each node is keyed by its own OID. Existing entries stay, so
        // this adds to the cache, and cacheDate is not touched.
        for (PMNode node : nodes.values()) {
            nodeMap.put((pmRel.ordinal() << 27) + node.getOid(), node);
        }
    }

    /**
     * Clears cache.
     */
    public void clearCache() {
        nodeMap.clear();
        cacheDate = new Date();
    }

    /**
     * Bare-bone cache statistics which calculates hit rate.
     * 
     * @return ratio of succesful node extractions over total number of requests
     */
    public double getHitRate() {
        // With no hits the rate is 0 even if misses occurred; 3 hits and 1 miss give 0.75.
        if (hits > 0) {
            return (double) hits / (double) (hits + misses);
        } else {
            return 0.d;
        }
    }

    public Date getCacheDate() {
        return (cacheDate == null ? null : (Date) cacheDate.clone());
    }

}
