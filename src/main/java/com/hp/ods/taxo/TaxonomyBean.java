/*
 * Stateless EJB that serves taxonomy lookups over two node trees held in caches and backed by
 * Oracle materialized views. checkCache compares the "pm" and "cv" rows of CacheTimes with each
 * cache's date. A newer PM stamp clears the PM cache, while a newer CV stamp reloads every CV node
 * and edge at once. PM subtrees are loaded lazily: readPMNodes serves them from the cache or, on a
 * miss, runs hierarchical CONNECT BY queries, builds a PMNodeMap and caches it. Writers such as
 * updateGtsMapping refresh views and bump a stamp through updateCacheStamp, so the next checkCache
 * picks the change up.
 */
package com.hp.ods.taxo;

import com.hp.ods.util.LegacyNodeMapper;
import com.hp.ods.util.OracleTextUtil;
import com.hp.ods.util.PMRelations;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Session Bean implementation class TaxonomyBean
 */
@Stateless(name = "TaxonomyBean", mappedName = "ods.3.0.Taxonomy")
@Remote(Taxonomy.class)
@Local(TaxonomyLocal.class)
public class TaxonomyBean implements Taxonomy, TaxonomyLocal {

	static Log log = LogFactory.getLog(TaxonomyBean.class);

	/**
	 * Set in init from CVNodeCache.getInstance(); checkCV replaces its contents as a whole when
	 * the "cv" stamp moves forward.
	 */
	private CVNodeCache cvCache;

	/**
	 * Filled lazily by readPMNodes per relation view, emptied by checkPM, and given level names by
	 * loadLevelNames.
	 */
	private PMNodeCache pmCache;

	@PersistenceContext(unitName = "ods")
	private EntityManager em;

	/**
	 * Row cap for readPMNodes. The container may inject a "maxResults" environment entry;
	 * otherwise 100000 applies. searchPMNodes uses its own parameter of the same name instead.
	 */
	@Resource(name = "maxResults")
	int maxResults = 100000;

	/**
	 * component default constructor.
	 */
	public TaxonomyBean() {
	}

	/**
	 * Runs after injection and before any business method, so both cache fields are set before
	 * checkCache or any read uses them.
	 */
	@PostConstruct
	public void init() {
		this.cvCache = CVNodeCache.getInstance();
		this.pmCache = PMNodeCache.getInstance();
	}

	/**
	 * PM is checked first, then CV, each against its own CacheTimes row.
	 */
	public void checkCache() {
		checkPM();
		checkCV();
	}

	/**
	 * Setting the stamp to now makes the next checkCache see it as newer than the cache date and
	 * react. A name with no CacheTimes row is ignored.
	 */
	public void updateCacheStamp(String name) {
		CacheTimes ct = em.find(CacheTimes.class, name);
		if (ct != null) {
			ct.setStamp(new Timestamp(System.currentTimeMillis()));
			em.merge(ct);
		}
	}

	/**
	 * getReference may return a lazy proxy, so a missing "pm" row fails with
	 * EntityNotFoundException here or at getStamp. Clearing only empties the cache; readPMNodes
	 * refills it on later misses.
	 */
	private void checkPM() {
		log.debug("PM Cache hit rate: " + pmCache.getHitRate());
		CacheTimes ct = em.getReference(CacheTimes.class, "pm");
		Date stamp = ct.getStamp();
		if (stamp.after(pmCache.getCacheDate())) {
			log.info("Detected PM update at: " + stamp + " -> clearing cache.");

			pmCache.clearCache();
		}
	}

	public Double pmCacheHitRate() {
		return pmCache.getHitRate();
	}

	/**
	 * Unlike PM, the CV cache is reloaded eagerly: all nodes are built first, then edges are
	 * attached, then the complete set is cached with the database stamp as its new date.
	 */
	private void checkCV() {
		CacheTimes ct = em.getReference(CacheTimes.class, "cv");
		Date stamp = ct.getStamp();
		if (stamp.after(cvCache.getCacheDate())) {
			log.info("Detected CV update at: " + stamp + " -> reloading cache.");

			Query q = em
					.createNativeQuery("SELECT DISTINCT CTRL_VCBLRY_NODE_KY, "
							+ "CTRL_VCBLRY_LVL_KY, DSPLY_NM, TAG_VALU_NM, "
							+ "MULTI_VALU_FG, ACT_FG, ISO_LANG_CD, ISO_CTRY_CD "
							+ "FROM MV_CTRL_VCBLRY_NODE ");
			// The distinct query yields one row per node and locale, so the builder merges rows by
			// key.
			Map<Integer, CVNode> nodes = buildIncompleteCVNodes(q
					.getResultList());

			q = em
					.createNativeQuery("SELECT CTRL_VCBLRY_NODE_KY, CTRL_VCBLRY_PARNT_NODE_KY "
							+ "FROM MV_CTRL_VCBLRY_NODE_RELSHP");
			// Must follow node building, since edges attach only to nodes already in the map.
			storeRelations(nodes, q.getResultList());

			log.info("# of CV nodes: " + nodes.size());
			// Storing the database stamp rather than the current time means checkCV reloads again
			// only once the stamp advances past this value.
			cvCache.cache(nodes.values(), stamp);
			
			// Called only after the new CV nodes are cached.
			LegacyNodeMapper.rebuild();
		}
	}

	/**
	 * Replaces the whole GTS mapping by deleting every GtsInfo row, then storing each entry whose
	 * key exists in tbl_pm_nodes, with its value as disclosure level key. Keys with no such node
	 * are returned instead: {10->1, 99->2} with no node 99 stores 10 and returns [99]. REQUIRED
	 * runs this in the caller's transaction or starts one.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public Collection<Integer> updateGtsMapping(Map<Integer, Integer> gtsMap) {
		Query q;
		log.debug("Deleting old GTS mapping.");
		q = em.createQuery("DELETE FROM com.hp.ods.taxo.GtsInfo");
		int numDelets = q.executeUpdate();
		log.debug("# of mappings deleted: " + numDelets);
		Collection<Integer> badOIDs = new ArrayList<Integer>();
		if (gtsMap != null && !gtsMap.isEmpty()) {
			for (Map.Entry<Integer, Integer> entry : gtsMap.entrySet()) {
				Integer oid = entry.getKey();
				q = em
						.createNativeQuery("select 1 from tbl_pm_nodes where pm_oid = ?1");
				q.setParameter(1, oid);

				// getSingleResult throws NoResultException when the OID has no node; that entry is
				// then skipped and reported.
				try {
					// only map OIDs that exist
					q.getSingleResult();
					GtsInfo info = new GtsInfo();
					info.setOid(oid);
					info.setDisclosureLevelKey(entry.getValue());
					em.persist(info);
				} catch (NoResultException e) {
					badOIDs.add(oid);
				}
			}
		} else {
			// A null or empty map still leaves the table emptied and the views refreshed below.
			log.warn("Empty GTS mapping loaded.");
		}

		// The views are refreshed so reads see the new mapping. Then the "pm" stamp is bumped so
		// the next checkCache clears PM nodes, which carry disclosure levels joined from
		// MV_GD_TRBLSH_INFO.
		refreshMView("MV_GD_TRBLSH_INFO");
		refreshMView("MV_PM_NODES_GTS_RELATIONS");
		updateCacheStamp("pm");
		return badOIDs;
	}

	/**
	 * Each row is a child/parent edge. It is recorded as a parent on the child and as a child on
	 * the parent; a side whose node is not in the map is skipped.
	 */
	private void storeRelations(Map<Integer, CVNode> nodes, List<Object[]> rl) {
		for (Object[] r : rl) {
			int oid = ((BigDecimal) r[0]).intValue();
			int parent = ((BigDecimal) r[1]).intValue();
			CVNode node = nodes.get(oid);
			if (node != null) {
				node.addParent(parent);
			}
			node = nodes.get(parent);
			if (node != null) {
				node.addChild(oid);
			}
		}
	}

	/*
	 * select distinct CTRL_VCBLRY_NODE_KY, CTRL_VCBLRY_LVL_KY, DSPLY_NM,
	 * TAG_VALU_NM, MULTI_VALU_FG, ACT_FG, ISO_LANG_CD, ISO_CTRY_CD from mv_ctrl_vcblry_node
	 */
	private Map<Integer, CVNode> buildIncompleteCVNodes(List<Object[]> rl) {
		// Nodes come out without parents or children; storeRelations adds those. The first row for
		// a key creates the node with "Level n" as its English level name. Every row with both
		// language and country adds a display name for that locale: rows (7, fr, FR) and (7, de,
		// DE) give node 7 two localized names.
		Map<Integer, CVNode> nodes = new HashMap<Integer, CVNode>();
		for (Object[] r : rl) {
			int oid = ((BigDecimal) r[0]).intValue();
			int level = ((BigDecimal) r[1]).intValue();
			String displayName = (String) r[2];
			String taggingValue = (String) r[3];
			// A null multi-value flag counts as false. The active flag must be present, since it
			// is cast and unboxed directly.
			boolean mulitValue = (r[4] != null)
					&& (((BigDecimal) r[4]).intValue() == 1);
			boolean active = (((BigDecimal) r[5]).intValue() == 1);
			String lang = (String) r[6];
			String coun = (String) r[7];

			CVNode node = nodes.get(oid);
			if (node == null) {
				node = new CVNode(oid, level, "Level " + level, taggingValue,
						mulitValue, active);
				node.setKmLevelDisplayName("Level " + level, Locale.ENGLISH);
				nodes.put(oid, node);
			}
			if (lang != null && coun != null) {
				Locale l = new Locale(lang, coun);
				node.setOidDisplayName(displayName, l);
			}

		}
		return nodes;
	}

	/**
	 * SELECT * is read by position, so this relies on the columns being level, language, country
	 * and name in that order.
	 */
	public void loadLevelNames() {
		Query q = em
				.createNativeQuery("SELECT * FROM tbl_pm_levels_i18n");
		List<Object[]> rl = q.getResultList();
		for (Object[] r : rl) {
			int level = ((BigDecimal) r[0]).intValue();
			String lang = (String) r[1];
			String country = (String) r[2];
			String name = (String) r[3];
			pmCache.putLevelDisplayName(level, lang, country, name);
		}
	}

	/**
	 * Wraps the single OID in a list and delegates.
	 */
	public Collection<Integer> readAncestorOids(int oid, PMRelations pmRel){
		ArrayList<Integer> oids = new ArrayList<Integer>();
		oids.add(oid);
		return readAncestorOids(oids, pmRel);
	}

	/**
	 * Queries run in slices of 500 OIDs and their results are concatenated. They are then sorted
	 * and deduplicated, so each ancestor appears once in ascending order. A null or empty list
	 * returns an empty collection without any query.
	 */
	public Collection<Integer> readAncestorOids(List<Integer> oids, PMRelations pmRel) {
		Collection<Integer> aoids = new ArrayList<Integer>();

		if (oids != null && !oids.isEmpty()) {
			long tr = 0;
			long tm = 0;
			List<List<Integer>> oidLists = splitList(oids, 500);
			List<Integer> found = new ArrayList<Integer>();
			for (List<Integer> list : oidLists) {
				long tr1 = System.currentTimeMillis();
				found.addAll(pReadAncestorOids(list, pmRel));
				tr += System.currentTimeMillis() - tr1;
			}
			long tm1 = System.currentTimeMillis();
			Collections.sort(found);
			// After sorting, comparing each value to the previous one drops duplicates. Because of
			// the -1 start value, an OID of -1 would also be dropped.
			Integer last = -1;
			for (Integer oid : found) {
				if (!oid.equals(last)) {
					aoids.add(oid);
				}
				last = oid;
			}
			tm += System.currentTimeMillis() - tm1;
			log.debug("# of OIDs     : " + oids.size());
			log.debug("# of ancestors: " + aoids.size());
			log.debug("Lookup time   : " + tr);
			log.debug("Merge time    : " + tm);

		}
		return aoids;
	}

	/**
	 * The loop yields full slices and the tail step yields the shorter remainder. For 1203 OIDs
	 * and size 500, the loop adds [0,500) and [500,1000), then stops at i = 1000 since 1500
	 * exceeds 1203; the tail adds [1000,1203). For 1000 OIDs the remainder is 0 and no tail is
	 * added. Slices are subList views, so srcList must not change while they are used.
	 */
	private List<List<Integer>> splitList(List<Integer> srcList, int size) {
		List<List<Integer>> slices = new ArrayList<List<Integer>>();
		for (int i = 0; i < srcList.size(); i += size) {
			if ((i + size) > srcList.size())
				break;
			slices.add(srcList.subList(i, i + size));
		}
		if ((srcList.size() % size) > 0) {
			List<Integer> tail = srcList.subList((srcList.size() / size) * size,
					srcList.size());
			if (!tail.isEmpty()) {
				slices.add(tail);
			}
		}
		return slices;
	}

	/**
	 * CONNECT BY climbs from each start OID through parent_oid, so each start OID present in the
	 * view is returned with all its ancestors. DISTINCT removes repeats only within this slice.
	 */
	private Collection<Integer> pReadAncestorOids(List<Integer> oids, PMRelations pmRel) {
		Collection<Integer> aoids = new ArrayList<Integer>();

		if (oids != null && !oids.isEmpty()) {
			String sql = "SELECT DISTINCT pm_oid from @REL_MVIEW@ "
					+ "CONNECT BY pm_oid = prior parent_oid START WITH pm_oid in (@OIDs@)";
			sql = NativeQueryUtil.setRelMView(sql, pmRel);
			Query q = em.createNativeQuery(NativeQueryUtil.setOIDs(sql, oids));
			List<BigDecimal> rl = q.getResultList();
			for (BigDecimal r : rl) {
				aoids.add(r.intValue());
			}
		}
		return aoids;
	}

	/**
	 * Cache misses become NodeNotFoundException; this method does not fill the CV cache, which
	 * checkCV loads.
	 */
	public Collection<CVNode> readCVNodes(int oid) throws NodeNotFoundException {
		Collection<CVNode> cachedNodes = null;
		try {
			cachedNodes = cvCache.getSubtree(oid);
		} catch (CacheMissException e) {
			throw new NodeNotFoundException(e.getMessage());
		}
		return cachedNodes;
	}

	public Collection<CVNode> readCVNodes(String cvName)
			throws NodeNotFoundException {
		Collection<CVNode> cachedNodes = null;
		try {
			cachedNodes = cvCache.getSubtree(cvName);
		} catch (CacheMissException e) {
			throw new NodeNotFoundException(e.getMessage());
		}
		return cachedNodes;
	}

	/**
	 * A null key throws NullPointerException on unboxing.
	 */
	public String readTaggingValue(Integer key) throws NodeNotFoundException {
		try {
			return cvCache.getNode(key.intValue()).getTaggingValue();
		} catch (CacheMissException e) {
			throw new NodeNotFoundException(e.getMessage());
		}
	}

	public Collection<CVNode> readCVNodes() throws NodeNotFoundException {
		Collection<CVNode> cachedNodes = null;
		try {
			cachedNodes = cvCache.getAllCVNodes();
		} catch (CacheMissException e) {
			throw new NodeNotFoundException(e.getMessage());
		}
		return cachedNodes;
	}

	/**
	 * Oracle Text search over English display names. The search text is bound as a parameter,
	 * while a non-null levels list is inlined into an IN clause; a null list applies no level
	 * filter.
	 */
	public Collection<Integer> readOIDs(String query, List<Integer> levels) {
		Collection<Integer> oids = new ArrayList<Integer>();

		StringBuilder sb = new StringBuilder(
				"SELECT a.pm_oid FROM mv_pm_nodes a " + "WHERE "
						+ "CONTAINS (a.display_name, ?1) > 0 "
						+ "AND a.iso_language_code = 'en' ");
		if (levels != null) {
			sb.append(NativeQueryUtil.setOIDs(" AND pm_level IN (@OIDs@)", levels));
		}
		Query q = em.createNativeQuery(sb.toString());
		q.setParameter(1, query);
		List<BigDecimal> rl = q.getResultList();
		for (BigDecimal r : rl) {
			oids.add(r.intValue());
		}
		return oids;
	}

	/**
	 * Returns names at the given level among the descendants of oid, plus oid's own name if oid
	 * sits at that level. UNION removes duplicate names, and both language and country must match
	 * the row's codes.
	 */
	public Collection<String> readPMDisplayNames(int oid, int level,
			Locale locale) {
		Collection<String> names = new ArrayList<String>();
		Query q = em
				.createNativeQuery("SELECT n.display_name from mv_pm_nodes n "
						+ "WHERE n.pm_level = ?1 AND n.pm_oid in (SELECT r.pm_oid from mv_pm_nodes_relations r "
						+ "START WITH r.parent_oid = ?2 CONNECT BY PRIOR r.pm_oid = r.parent_oid )"
						+ "AND n.iso_language_code = ?3 AND n.iso_country_code = ?4 "
						+ "UNION "
						+ "SELECT n.display_name from mv_pm_nodes n "
						+ "WHERE n.pm_level = ?5 AND n.pm_oid = ?6 AND n.iso_language_code = ?7 AND n.iso_country_code = ?8");
		q.setParameter(1, level);
		q.setParameter(2, oid);
		q.setParameter(3, locale.getLanguage());
		q.setParameter(4, locale.getCountry());

		q.setParameter(5, level);
		q.setParameter(6, oid);
		q.setParameter(7, locale.getLanguage());
		q.setParameter(8, locale.getCountry());

		List<String> rl = q.getResultList();
		for (String r : rl) {
			names.add(r);
		}
		return names;
	}

	/**
	 * Returns the subtree under oid down to levels generations, plus oid's direct parents, from
	 * the PM cache when possible. On a miss, nodes are read first, then their edges, then the
	 * parents' edges, and the whole map is cached under pmRel.
	 */
	public Collection<PMNode> readPMNodes(int oid, int levels, PMRelations pmRel)
			throws NodeNotFoundException, TooManyResultsException {

		Collection<PMNode> cachedNodes = null;
		try {
			// check pmNodeCache
			cachedNodes = pmCache.getSubtree(pmRel, oid, levels);
			log.debug("Got all nodes from cache for OID " + oid
					+ "; node count: " + cachedNodes.size());

		} catch (CacheMissException e) {
			// read from DB and cache
			log.debug("Cache miss - reading from DB for oid " + oid);

			// Both halves fill the same columns. The first takes the subtree: LEVEL is 1 at oid,
			// so with levels = 2, LEVEL <= 3 covers oid, its children and its grandchildren. The
			// second takes oid's parents. Disclosure levels come from left joins, so nodes without
			// them still appear.
			String sql = "SELECT DISTINCT a1.pm_oid, a1.pm_level, a1.display_name, "
					+ "a1.l6_web_release_date, a1.l7_web_release_date, "
					+ "a1.high_level_audience, a1.platform_id, "
					+ "a1.product_line_code, a1.product_line_name, "
					+ "a1.iso_language_code, a1.iso_country_code, "
					+ "c1.disc_level AS c_disc_level, d1.DISCLOSE_LVL_KY AS d_disc_level "
					+ "FROM mv_pm_nodes a1 LEFT JOIN tbl_pm_php c1 ON a1.pm_oid = c1.pm_oid "
					+ "LEFT JOIN MV_GD_TRBLSH_INFO d1 ON a1.pm_oid = d1.PM_OBJ_KY "
					+ "WHERE "
					+ "a1.pm_oid in (SELECT r.pm_oid from  @REL_MVIEW@ r "
					+ "START WITH r.pm_oid = ?1 CONNECT BY PRIOR r.pm_oid = r.parent_oid "
					+ "AND LEVEL <= ?2) "
					+ "UNION "
					+ "SELECT DISTINCT a2.pm_oid, a2.pm_level, a2.display_name, "
					+ "a2.l6_web_release_date, a2.l7_web_release_date, "
					+ "a2.high_level_audience, a2.platform_id, "
					+ "a2.product_line_code, a2.product_line_name, "
					+ "a2.iso_language_code, a2.iso_country_code, "
					+ "c2.disc_level AS c_disc_level, d2.DISCLOSE_LVL_KY AS d_disc_level "
					+ "FROM mv_pm_nodes a2 "
					+ "INNER JOIN @REL_MVIEW@ b2 ON b2.pm_oid = ?3 AND a2.pm_oid = b2.parent_oid "
					+ "LEFT JOIN tbl_pm_php c2 ON a2.pm_oid = c2.pm_oid "
					+ "LEFT JOIN MV_GD_TRBLSH_INFO d2 ON a2.pm_oid = d2.PM_OBJ_KY ";

			sql = NativeQueryUtil.setRelMView(sql, pmRel);
			log.debug("Executing SQL: " + sql);
			log.debug(" params:" + oid + ", " + (levels + 1) + ", " + oid);
			Query q = em.createNativeQuery(sql);

			q.setParameter(1, oid);
			q.setParameter(2, levels + 1);
			q.setParameter(3, oid);
			// One row over the limit is fetched to detect an excess: with 100000, getting 100001
			// rows throws, while exactly 100000 is accepted. The limit counts rows, and a node can
			// have one row per language.
			q.setMaxResults(maxResults + 1);

			List<Object[]> rl = q.getResultList();

			if (rl == null || rl.isEmpty()) {
				throw new NodeNotFoundException("Node not found - OID: " + oid);
			}
			if (rl.size() > maxResults) {
				throw new TooManyResultsException("More that " + maxResults
						+ " results are not allowed.");
			}
			PMNodeMap nodes = new PMNodeMap();

			int c = nodes.addNodes(rl);
			log.debug("# of nodes: " + c);

			// The first half returns edges within the subtree, including oid's edges to its
			// parents. The second adds edges from the deepest fetched nodes to their children, so
			// those nodes know their children although the children are not loaded.
			sql = "SELECT distinct r.pm_oid, r.parent_oid FROM @REL_MVIEW@ r "
					+ "START WITH r.pm_oid = ?3 CONNECT BY PRIOR r.pm_oid = r.parent_oid "
					+ "AND LEVEL <= ?4 "
					+ "UNION "
					+ "SELECT distinct a.pm_oid, a.parent_oid FROM @REL_MVIEW@ a "
					+ "WHERE a.parent_oid in (SELECT r.pm_oid from  @REL_MVIEW@ r "
					+ "START WITH r.pm_oid = ?1 CONNECT BY PRIOR r.pm_oid = r.parent_oid "
					+ "AND LEVEL <= ?2)";

			sql = NativeQueryUtil.setRelMView(sql, pmRel);
			log.debug("Executing SQL: " + sql);
			log.debug(" params:" + oid + ", " + (levels + 1) + ", " + oid
					+ ", " + (levels + 1));
			q = em.createNativeQuery(sql);
			q.setParameter(1, oid);
			q.setParameter(2, levels + 1);
			q.setParameter(3, oid);
			q.setParameter(4, levels + 1);
			List<Object[]> rrl = q.getResultList();

			nodes.addRelations(rrl);

			// Parent edges were added above, so this lists oid's direct parents. Their own edges
			// are fetched next so the parents show their children and their own parents.
			List<Integer> parents = nodes.get(oid).getParents();

			if (!parents.isEmpty()) {
				sql = "SELECT r.pm_oid, r.parent_oid FROM @REL_MVIEW@ r "
						+ "WHERE r.parent_oid in (@OIDs@) OR r.pm_oid in (@OIDs@)";
				sql = NativeQueryUtil.setRelMView(sql, pmRel);
				sql = NativeQueryUtil.setOIDs(sql, parents);

				q = em.createNativeQuery(sql);
				rrl = q.getResultList();

				nodes.addRelations(rrl);
			}

			Map<Integer, PMNode> nodeMap = nodes.getMap();
			pmCache.cacheNodes(pmRel, nodeMap);

			cachedNodes = new ArrayList<PMNode>();
			cachedNodes.addAll(nodeMap.values());

		}

		return cachedNodes;
	}

	/**
	 * Runs Oracle's dbms_mview.refresh on the named view as a native call statement.
	 */
	public void refreshMView(String view) {
		Query q = em.createNativeQuery("call dbms_mview.refresh(?1)");
		q.setParameter(1, view);
		q.executeUpdate();
	}

	/**
	 * Relevance-ranked Oracle Text search: score(5) reads the score of the CONTAINS labelled 5,
	 * and NVL ranks rows without a score as 0, last. The inner join keeps only nodes present in
	 * the chosen relation view. The maxResults parameter hides the field, and one extra row is
	 * fetched to detect overflow.
	 */
	public List<PMNode> searchPMNodes(String searchStr, int level,
			boolean belowLevel, int maxResults, Locale locale, PMRelations pmRel)
			throws TooManyResultsException {

		String sql = "SELECT a.pm_oid, a.pm_level, a.display_name, "
				+ "a.l6_web_release_date, a.l7_web_release_date, "
				+ "a.high_level_audience, a.platform_id, "
				+ "a.product_line_code, a.product_line_name, "
				+ "a.iso_language_code, a.iso_country_code, "
				+ "b.disc_level AS c_disc_level, d.DISCLOSE_LVL_KY AS d_disc_level "
				+ "FROM mv_pm_nodes a "
				+ "LEFT JOIN tbl_pm_php b ON a.pm_oid=b.pm_oid "
				+ "LEFT JOIN MV_GD_TRBLSH_INFO d ON a.pm_oid = D.PM_OBJ_KY "
				+ "INNER JOIN @REL_MVIEW@ b2 ON b2.pm_oid = a.pm_oid "
				+ "WHERE CONTAINS (a.display_name, ?1, 5) > 0 "
				+ "AND @levelWhereClause@ ";
		sql = sql + "ORDER BY NVL(score(5), 0) DESC";

		sql = NativeQueryUtil.setRelMView(sql, pmRel);
		sql = sql.replace("@levelWhereClause@", NativeQueryUtil
				.constructLevelClause(level, belowLevel, locale));

		Query q = em.createNativeQuery(sql);

		q.setParameter(1, OracleTextUtil.enhancePMSearchStr(searchStr));
		q.setMaxResults(maxResults + 1);

		List<Object[]> rl = q.getResultList();
		if (rl.size() > maxResults) {
			throw new TooManyResultsException(
					"Query matches more than the specified max of " + maxResults + " results.");
		}

		// fetch the relationships of the matched nodes as well
		PMNodeMap nodes = new PMNodeMap();
		int c = nodes.addNodes(rl);
		log.debug("# of nodes: " + c);

		// Relations are fetched only when something matched, so no query runs with an empty OID
		// list.
		if (c > 0) {
			sql = "SELECT r.pm_oid, r.parent_oid FROM @REL_MVIEW@ r "
					+ "WHERE r.parent_oid in (@OIDs@) OR r.pm_oid in (@OIDs@)";
			sql = NativeQueryUtil.setRelMView(sql, pmRel);
			sql = NativeQueryUtil.setOIDs(sql, nodes.getOIDs());

			q = em.createNativeQuery(sql);
			List<Object[]> rrl = q.getResultList();

			nodes.addRelations(rrl);
		}

		return nodes.getList();
	}

	/**
	 * Maps OIDs through MV_PM_RELPATH_MK in batches of 50 distinct OIDs; sorting first makes
	 * duplicates adjacent so they are skipped. For example, 120 distinct OIDs give queries of 50,
	 * 50 and 20. Arrays.asList is backed by the argument, so the caller's array is sorted in
	 * place. Results of different batches are not deduplicated against each other.
	 */
	public Integer[] lookupSupportOIDs(Integer[] oids) {
		List<Integer> mOIDs = Arrays.asList(oids);
		List<Integer> sOIDs = new LinkedList<Integer>();
		List<Integer> l = new ArrayList<Integer>();
		int c = 0;
		Collections.sort(mOIDs);
		int last = -1;
		for (Integer oid : mOIDs) {
			if (oid.intValue() == last)
				continue;
			last = oid;
			l.add(oid);

			// The pre-increment counts this OID, so the 50th one triggers the query and the batch
			// restarts empty.
			if (++c < 50) {
				continue;
			}
			sOIDs.addAll(readSupportOIDs(l));
			c = 0;
			l.clear();
		}

		// Flushes the last partial batch; empty input queries nothing and returns an empty array.
		if (c > 0) {
			sOIDs.addAll(readSupportOIDs(l));
			l.clear();
		}

		return sOIDs.toArray(new Integer[sOIDs.size()]);
	}

	private Collection<Integer> readSupportOIDs(List<Integer> l) {
		ArrayList<Integer> retVal = new ArrayList<Integer>();
		String sql = NativeQueryUtil.setOIDs(
				"SELECT DISTINCT SUPPORT_NAME_OID "
						+ "FROM MV_PM_RELPATH_MK " + "WHERE "
						+ "PRODUCT_NAME_OID IN (@OIDs@)", l);
		Query q = em.createNativeQuery(sql);
		List<BigDecimal> rl = q.getResultList();
		for (BigDecimal i : rl) {
			retVal.add(new Integer(i.intValue()));
		}
		return retVal;
	}

	/**
	 * Same batching, sorting and in-place effect on the argument as lookupSupportOIDs, but queries
	 * by support OID to return product OIDs.
	 */
	public Integer[] lookupMarketingOIDs(Integer[] oids) {
		List<Integer> sOIDs = Arrays.asList(oids);
		List<Integer> mOIDs = new LinkedList<Integer>();
		List<Integer> l = new ArrayList<Integer>();
		int c = 0;
		Collections.sort(sOIDs);
		int last = -1;
		for (Integer oid : sOIDs) {
			if (oid.intValue() == last)
				continue;
			last = oid;
			l.add(oid);

			if (++c < 50) {
				continue;
			}
			mOIDs.addAll(readMarketingOIDs(l));
			c = 0;
			l.clear();
		}

		if (c > 0) {
			mOIDs.addAll(readMarketingOIDs(l));
			l.clear();
		}

		return mOIDs.toArray(new Integer[mOIDs.size()]);
	}

	private Collection<Integer> readMarketingOIDs(List<Integer> l) {
		ArrayList<Integer> retVal = new ArrayList<Integer>();
		String sql = NativeQueryUtil.setOIDs(
				"SELECT DISTINCT PRODUCT_NAME_OID "
						+ "FROM MV_PM_RELPATH_MK " + "WHERE "
						+ "SUPPORT_NAME_OID IN (@OIDs@)", l);
		Query q = em.createNativeQuery(sql);
		List<BigDecimal> rl = q.getResultList();
		for (BigDecimal i : rl) {
			retVal.add(new Integer(i.intValue()));
		}
		return retVal;
	}

	/**
	 * Lets a caller supply the EntityManager directly instead of relying on container injection.
	 */
	public void setEm(EntityManager em) {
		this.em = em;
	}

}
