/*
 * Builds a small PM tree once by direct SQL, refreshes the PM views, loads level names, and stores
 * a GTS mapping. The tests then read it through ODS by subtree, relation, ancestors, names, search
 * and support or marketing mapping. Every test logs in as admin first because one test switches to
 * reader. The static GTS map is shared by tree() and the last test, which removes UNKNOWN and
 * restores it.
 */
package com.hp.ods.taxo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.hp.ods.Server;
import com.hp.ods.service.Loader;
import com.hp.ods.service.ODS;
import com.hp.ods.util.PMRelations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A small PM tree: root R; branch A down to the product number A7 (level 7), which also hangs
 * under B6 of branch B. Relation kinds: all, php, comm, suppbase, suppbase_ext; GTS through the
 * loader. BULK and its child have 1001 rows (one per locale), one more than maxResults allows.
 */
public class PMTaxonomyIT {

    static final int R = 8800000, A = 8810000, A2 = 8811000, A3 = 8811100, A4 = 8811110, A5 = 8811111, A6 = 8811112,
            A7 = 8811113, B = 8820000, B2 = 8821000, B3 = 8821100, B6 = 8821001, UNKNOWN = 8899999, BULK = 8900000;
    /**
     * Maps oid to GTS disclosure level. UNKNOWN has no PM node, so updateGtsMapping reports it
     * back as not stored.
     */
    static final Map<Integer, Integer> GTS = new HashMap<Integer, Integer>();

    static ODS ods;

    /**
     * Writes one en_US and one de_DE name, and one relation row to the same parent for each
     * relation kind given.
     */
    private static void node(int oid, int level, String en, String de, int parent, String... rels) throws Exception {
        Server.sql("insert into TBL_PM_NODES (PM_OID, PM_LEVEL) values (?, ?)", oid, level);
        Server.sql("insert into TBL_PM_NODE_NAMES values (?, ?, ?, ?)", oid, "en", "US", en);
        Server.sql("insert into TBL_PM_NODE_NAMES values (?, ?, ?, ?)", oid, "de", "DE", de);
        for( String rel : rels ) {
            Server.sql("insert into TBL_PM_NODE_RELATIONS values (?, ?, ?)", oid, parent, rel);
        }
    }

    @BeforeClass
    public static void tree() throws Exception {
        node(R, 0, "Zorb Products", "Zorb Produkte", -1, "all", "php", "comm", "suppbase", "suppbase_ext");
        node(A, 1, "Zorb Printing", "Zorb Drucken", R, "all", "php", "suppbase");
        node(B, 1, "Zorb Imaging", "Zorb Bildgebung", R, "all", "comm", "suppbase_ext");
        node(A2, 2, "Zorb Laser Printers", "Zorb Laserdrucker", A, "all", "php");
        node(A3, 3, "Zorb LaserJet Family", "Zorb LaserJet Familie", A2, "all", "php");
        node(A4, 4, "Zorb LaserJet Big Series", "Zorb LaserJet Grosse Serie", A3, "all", "php");
        node(A5, 5, "Zorb LaserJet 4000 Series", "Zorb LaserJet 4000 Serie", A4, "all", "php");
        node(A6, 6, "Zorb LaserJet 4050 Printer", "Zorb LaserJet 4050 Drucker", A5, "all", "php");
        // A7 has only the "all" relation, so PHP reads stop at A6.
        node(A7, 7, "ZQ1234A", "ZQ1234A", A6, "all");
        node(B2, 2, "Zorb Scanners", "Zorb Scanner", B, "all", "comm");
        node(B3, 3, "Zorb ScanJet Family", "Zorb ScanJet Familie", B2, "all");
        node(B6, 6, "Zorb ScanJet SEG ScanJet Flatbed Photo Kit", "Zorb ScanJet SEG Abtaster", B2, "all");
        // A second "all" parent for A7, which pulls branch B into A7's ancestors.
        Server.sql("insert into TBL_PM_NODE_RELATIONS values (?, ?, ?)", A7, B6, "all");
        // PHP disclosure levels: A5 gets 3 and A6 gets 1.
        Server.sql("insert into TBL_PM_PHP values (?, ?), (?, ?)", A5, 3, A6, 1);
        // Support oids: A6 maps to 8830001 and 8830002, B6 to 8830002, and A7 to 8830003.
        Server.sql("insert into TBL_PM_RELPATH_MK values (?, ?), (?, ?), (?, ?), (?, ?)", A6, 8830001, A6, 8830002, B6, 8830002, A7, 8830003);
        node(BULK, 0, "Bulk", "Bulk", -1, "all");
        node(BULK + 1, 1, "Bulk 1", "Bulk 1", BULK, "all");
        // Adds a name row to BULK + 1 for each X from 0 to 997. The language comes from X mod 26
        // and (X / 26) mod 26, and the country is X / 676 as a letter followed by Z. For example,
        // X = 0 gives "aa" with "AZ" and X = 676 gives "aa" with "BZ", so each language and
        // country pair is distinct.
        Server.sql("insert into TBL_PM_NODE_NAMES select ?, CHR(97 + MOD(X, 26)) || CHR(97 + MOD(X / 26, 26)), "
                + "CHR(65 + X / 676) || ?, ? from SYSTEM_RANGE(?, ?)", BULK + 1, "Z", "Bulk", 0, 997);
        Server.sql("call dbms_mview.refresh(?)", "MV_PM_NODES, MV_PM_NODES_RELATIONS, MV_PM_NODES_PHP_RELATIONS, "
                + "MV_PM_NODES_COMM_RELATIONS, MV_PM_NODES_SUPPBASE_RELATIONS, MV_PM_NODES_SUPPBASE_EXT_RELNS, MV_PM_RELPATH_MK");
        // PMNodeMap needs names for the levels of the nodes it reads
        Server.sql("insert into TBL_PM_LEVELS_I18N select X, ?, ?, ? || X from SYSTEM_RANGE(?, ?)", "en", "US", "Level ", 0, 7);
        Server.bean("Taxonomy", Taxonomy.class).loadLevelNames();
        GTS.put(B2, 2);
        GTS.put(B6, 4);
        GTS.put(A7, 5);
        GTS.put(A5, 1);
        GTS.put(A6, 4);
        GTS.put(UNKNOWN, 1);
        // The GTS mapping is stored as admin.
        Server.login("admin");
        Server.bean("Loader", Loader.class).updateGtsMapping(GTS);
        ods = Server.bean("ODS", ODS.class);
    }

    @Before
    public void admin() throws Exception {
        Server.login("admin");
    }

    /**
     * The TreeMap keeps keys in ascending oid order, which the list comparisons below rely on.
     */
    private static Map<Integer, PMNode> byOid(Collection<PMNode> nodes) {
        Map<Integer, PMNode> m = new TreeMap<Integer, PMNode>();
        for( PMNode n : nodes ) {
            m.put(n.getOid(), n);
        }
        return m;
    }

    /**
     * Ascending oids, with duplicates collapsed.
     */
    private static List<Integer> oids(Collection<PMNode> nodes) {
        return new ArrayList<Integer>(byOid(nodes).keySet());
    }

    private static List<Integer> sorted(Collection<Integer> oids) {
        List<Integer> l = new ArrayList<Integer>(oids);
        Collections.sort(l);
        return l;
    }

    @Test
    public void readPMNodesGivesTheSubtreeToTheDepthWithParentsAndChildren() throws Exception {
        // Depth 1 from A2 yields its parent A and child A3. A3 still lists A4 as a child even
        // though A4 is not returned.
        Map<Integer, PMNode> nodes = byOid(ods.readPMNodes(A2, 1, PMRelations.PM_ALL));
        assertEquals(Arrays.asList(A, A2, A3), new ArrayList<Integer>(nodes.keySet()));
        assertEquals(Arrays.asList(A), nodes.get(A2).getParents());
        assertEquals(Arrays.asList(A3), nodes.get(A2).getChildren());
        assertEquals(Arrays.asList(A4), nodes.get(A3).getChildren());
        assertEquals(Arrays.asList(R), nodes.get(A).getParents());
        assertEquals(2, nodes.get(A2).getLevel());
        assertEquals("Zorb Laserdrucker", nodes.get(A2).getOidDisplayName(Locale.GERMANY));
        assertEquals("Zorb Laser Printers", nodes.get(A2).getOidDisplayName(Locale.US));
    }

    /**
     * Each relation reads R to depth 2 and must return only the nodes carrying that relation.
     */
    @Test
    public void eachRelationReadsItsOwnView() throws Exception {
        Map<PMRelations, List<Integer>> trees = new TreeMap<PMRelations, List<Integer>>();
        trees.put(PMRelations.PM_ALL, Arrays.asList(R, A, A2, B, B2));
        trees.put(PMRelations.PM_SUPPORT_PUBLIC, Arrays.asList(R, A, A2, B, B2));
        trees.put(PMRelations.PM_PHP, Arrays.asList(R, A, A2));
        trees.put(PMRelations.PM_SUPPORT_COMMERCIAL, Arrays.asList(R, B, B2));
        // A2 has no suppbase row, so baseline stops at A.
        trees.put(PMRelations.PM_SUPPORT_BASELINE, Arrays.asList(R, A));
        trees.put(PMRelations.PM_SUPPORT_BASELINE_EXTERNAL, Arrays.asList(R, B));
        for( Map.Entry<PMRelations, List<Integer>> e : trees.entrySet() ) {
            assertEquals(e.getKey().name(), sorted(e.getValue()), oids(ods.readPMNodes(R, 2, e.getKey())));
        }
        try {
            // R has no GTS mapping, so the GTS relation finds no node to start from.
            ods.readPMNodes(R, 2, PMRelations.PM_GTS);
            fail();
        } catch( NodeNotFoundException e ) {
        }
    }

    @Test
    public void readPMNodesAboveMaxResultsIsTooMany() throws Exception {
        try {
            // The name rows of BULK and its child exceed maxResults.
            ods.readPMNodes(BULK, 1, PMRelations.PM_ALL);
            fail();
        } catch( TooManyResultsException e ) {
        }
    }

    @Test
    public void phpAndGtsLevelsAreBlankedEachForACallerWithoutItsRole() throws Exception {
        // As reader, only the levels equal to 1 survive here. A5 loses PHP 3 but keeps GTS 1,
        // while A6 keeps PHP 1 but loses GTS 4.
        Server.login("reader");
        Map<Integer, PMNode> nodes = byOid(ods.readPMNodes(A5, 1, PMRelations.PM_ALL));
        assertNull(nodes.get(A5).getPhpDiscLevel());
        assertEquals(Integer.valueOf(1), nodes.get(A5).getGtsDiscLevel());
        assertEquals(Integer.valueOf(1), nodes.get(A6).getPhpDiscLevel());
        assertNull(nodes.get(A6).getGtsDiscLevel());
        Server.login("admin");
        nodes = byOid(ods.readPMNodes(A5, 1, PMRelations.PM_ALL));
        assertEquals(Arrays.asList(A4, A5, A6), new ArrayList<Integer>(nodes.keySet()));
        assertEquals(Integer.valueOf(3), nodes.get(A5).getPhpDiscLevel());
        assertEquals(Integer.valueOf(4), nodes.get(A6).getGtsDiscLevel());
    }

    @Test
    public void ancestorsOfOneAndOfSeveralOids() throws Exception {
        // Ancestors include A7 itself and both branches through B6, but not B3, and come back in
        // ascending order.
        assertEquals(Arrays.asList(R, A, A2, A3, A4, A5, A6, A7, B, B2, B6),
                new ArrayList<Integer>(ods.readAncestorOids(A7, PMRelations.PM_ALL)));
        // The repeated B3 in the input is read once.
        assertEquals(Arrays.asList(R, A, A2, A3, B, B2, B3),
                new ArrayList<Integer>(ods.readAncestorOids(Arrays.asList(B3, A3, B3), PMRelations.PM_ALL)));
        // Under PHP, A7 has no relation, so only A6's chain is returned.
        assertEquals(Arrays.asList(R, A, A2, A3, A4, A5, A6),
                new ArrayList<Integer>(ods.readAncestorOids(Arrays.asList(A6, A7), PMRelations.PM_PHP)));
    }

    @Test
    public void displayNamesOfALevelBelowANodeOrOfTheNodeItself() throws Exception {
        // Level 6 below R holds A6 and B6, named in German.
        assertEquals(new TreeSet<String>(Arrays.asList("Zorb LaserJet 4050 Drucker", "Zorb ScanJet SEG Abtaster")),
                new TreeSet<String>(ods.readPMDisplayNames(R, 6, Locale.GERMANY)));
        // Asking for the node's own level returns its own name.
        assertEquals(Arrays.asList("Zorb Laser Printers"), new ArrayList<String>(ods.readPMDisplayNames(A2, 2, Locale.US)));
    }

    @Test
    public void readOIDsMatchesEnglishNamesByWordsWildcardAndLevels() throws Exception {
        // Matches English names only. "zorb laserjet" hits A3 to A6, and the German word "drucker"
        // finds nothing.
        assertEquals(Arrays.asList(A3, A4, A5, A6), sorted(ods.readOIDs("zorb laserjet", null)));
        // "%" matches any rest of the word, and the level list limits hits to levels 2 and 3.
        assertEquals(Arrays.asList(A2, A3), sorted(ods.readOIDs("zorb laser%", Arrays.asList(2, 3))));
        assertEquals(0, ods.readOIDs("drucker", null).size());
    }

    @Test
    public void searchPMNodesOrdersByScoreAndReadsTheRelations() throws Exception {
        List<PMNode> hits = ods.searchPMNodes("scanjet", 0, true, 10, Locale.US, PMRelations.PM_ALL);
        // B6's name contains "ScanJet" twice and B3's only once, and B6 is expected first.
        assertEquals(B6, hits.get(0).getOid());
        assertEquals(B3, hits.get(1).getOid());
        assertEquals(2, hits.size());
        assertEquals(Arrays.asList(B2), hits.get(0).getParents());
        assertEquals(Arrays.asList(A7), hits.get(0).getChildren());
    }

    @Test
    public void searchPMNodesAtOrBelowALevelInTheLocaleAndRelation() throws Exception {
        // With false, only level 3 matches. With true at level 5 under PHP, A5 and A6 match, and
        // A7 is excluded because it has no PHP relation.
        List<PMNode> hits = ods.searchPMNodes("zorb", 3, false, 10, Locale.GERMANY, PMRelations.PM_ALL);
        assertEquals(Arrays.asList(A3, B3), oids(hits));
        assertEquals("Zorb ScanJet Familie", byOid(hits).get(B3).getOidDisplayName(Locale.GERMANY));
        assertEquals(Arrays.asList(A5, A6), oids(ods.searchPMNodes("zorb laser*", 5, true, 10, Locale.US, PMRelations.PM_PHP)));
        assertEquals(Arrays.asList(B6), oids(ods.searchPMNodes("seg", 0, true, 10, Locale.US, PMRelations.PM_ALL)));
        try {
            // More matches than the limit of 2 must raise TooManyResultsException rather than
            // truncate.
            ods.searchPMNodes("zorb", 0, true, 2, Locale.US, PMRelations.PM_ALL);
            fail();
        } catch( TooManyResultsException e ) {
        }
    }

    @Test
    public void pathOidsForAPNumberAreItsAncestorsAndItself() throws Exception {
        // The lower-case number still finds A7, and the path is all of A7's ancestors followed by
        // A7 again.
        assertEquals(Arrays.asList(R, A, A2, A3, A4, A5, A6, A7, B, B2, B6, A7),
                new ArrayList<Integer>(ods.readPathOidsForPNumber("zq1234a")));
    }

    @Test
    public void supportAndMarketingOidsMapBothWays() throws Exception {
        // The input A6 appears twice, yet each support oid is expected only once.
        assertEquals(Arrays.asList(8830001, 8830002, 8830003),
                sorted(Arrays.asList(ods.lookupSupportOIDs(new Integer[] { A7, A6, A6 }))));
        // The reverse lookup finds both oids mapped to 8830002.
        assertEquals(Arrays.asList(A6, B6), sorted(Arrays.asList(ods.lookupMarketingOIDs(new Integer[] { 8830002 }))));
    }

    @Test
    public void batchesOf50AreNotMergedSoASupportOidCanRepeat() throws Exception {
        // B6, A6 and 49 unmapped oids make 51, more than one batch of 50. B6 and A6 share 8830002,
        // which is expected twice.
        List<Integer> oids = new ArrayList<Integer>(Arrays.asList(B6, A6));
        for( int i = 0; i < 49; i++ ) {
            oids.add(8815000 + i);
        }
        assertEquals(Arrays.asList(8830001, 8830002, 8830002),
                sorted(Arrays.asList(ods.lookupSupportOIDs(oids.toArray(new Integer[0])))));
    }

    @Test
    public void updateGtsMappingStoresKnownOidsAndFeedsTheGtsRelation() throws Exception {
        // Only UNKNOWN, which has no PM node, is reported back.
        assertEquals(Arrays.asList(UNKNOWN), new ArrayList<Integer>(Server.bean("Loader", Loader.class).updateGtsMapping(GTS)));
        List<Object[]> rows = Server.sql("select PM_OBJ_KY, DISCLOSE_LVL_KY from MV_GD_TRBLSH_INFO where PM_OBJ_KY between ? and ?", R, BULK);
        Map<Integer, Integer> stored = new TreeMap<Integer, Integer>();
        for( Object[] r : rows ) {
            stored.put(((Number) r[0]).intValue(), ((Number) r[1]).intValue());
        }
        // The stored rows must equal GTS without UNKNOWN, after which UNKNOWN is put back for any
        // later use of the shared map.
        GTS.remove(UNKNOWN);
        assertEquals(new TreeMap<Integer, Integer>(GTS), stored);
        GTS.put(UNKNOWN, 1);
        // The GTS relation from B2 includes its parent B and A7 under B6, and A7 carries GTS level
        // 5.
        Map<Integer, PMNode> nodes = byOid(ods.readPMNodes(B2, 2, PMRelations.PM_GTS));
        assertEquals(Arrays.asList(A7, B, B2, B6), new ArrayList<Integer>(nodes.keySet()));
        assertEquals(Integer.valueOf(5), nodes.get(A7).getGtsDiscLevel());
    }
}
