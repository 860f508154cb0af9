/*
 * Integration tests of reading, querying, payloads, references and the Data service. setUp adds a
 * col_id property and a product tree, refreshes the relation view, registers reference system
 * hi_sys and destination hi_idx, then loads the three shared documents. Server.login switches the
 * caller for the calls that follow on the test thread. load() always ends signed in as admin, so
 * tests log in again where the caller matters. Documents loaded by single tests lack the shared
 * keyword, which keeps them out of queries on it.
 */
package com.hp.ods.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.ods.Server;
import com.hp.ods.Vocabulary;
import com.hp.ods.data.Data;
import com.hp.ods.data.DocNotFoundException;
import com.hp.ods.data.MD;
import com.hp.ods.data.MDProp;
import com.hp.ods.data.PL;
import com.hp.ods.data.PLType;
import com.hp.ods.data.PathOID;
import com.hp.ods.data.Property;
import com.hp.ods.data.PropertyType;
import com.hp.ods.data.ReferenceException;
import com.hp.ods.data.Status;
import com.hp.ods.data.TargetOID;
import com.hp.ods.util.PMRelations;
import com.hp.ods.util.Zipper;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Documents read, queried, their payloads and references, through ODS
 * and Data as signed-in callers. Product nodes 66100 > 66101 > 66102 and 66110; documents of
 * system hi: pub (Public, target 66102), int (Internal, target 66100), php (Public PHP, target
 * 66110), all with keyword hikw.
 */
public class DocumentsIT {

    /** The keyword of the documents loaded for all tests; every document also has keyword hikw + its id. */
    private static final String KW = "hikw";
    /**
     * Only these ids also get the bare hikw keyword, so a query for KW matches exactly these three
     * documents.
     */
    private static final List<String> SHARED = Arrays.asList("pub", "int", "php");
    /** Above the zip threshold of 4096 bytes. */
    private static final byte[] TEXT = String.join("", Collections.nCopies(500, "some text ")).getBytes();
    private static final byte[] NOTE = "a note".getBytes();
    private static ODS ods;
    private static Data data;

    @BeforeClass
    public static void setUp() throws Throwable {
        Vocabulary.load();
        MSLoader ms = Server.bean("MSLoader", MSLoader.class);
        // col_id must be a loaded property before any document is tagged with it, since loads are
        // checked against the property descriptions.
        ms.loadSchemaDoc(Vocabulary.mdo(66200, null, "property-childless", "col_id", PropertyType.TEXT, false, false, 60));
        ms.commit();
        for( int oid : new int[] {66100, 66101, 66102, 66110} ) {
            // Levels come out as 66100 → 1, 66101 → 2, 66102 → 3 and 66110 → 1. The roots 66100
            // and 66110 get parent -1, and the others get oid - 1 as parent.
            Server.sql("insert into TBL_PM_NODES (PM_OID, PM_LEVEL) values (?, ?)", oid, oid == 66110 ? 1 : oid - 66099);
            Server.sql("insert into TBL_PM_NODE_RELATIONS (PM_OID, PARENT_OID, RELATION_TYPE) values (?, ?, ?)", oid,
                    oid == 66100 || oid == 66110 ? -1 : oid - 1, "all");
        }
        // The path OIDs of a document, and the ancestor and descendant filters, read the relations
        // through this view, which only sees the rows inserted above after a refresh.
        Server.sql("call dbms_mview.refresh(?)", "MV_PM_NODES_RELATIONS");
        // referenceSet and referenceRelease accept only a system registered here; "no_sys" is not.
        Server.sql("insert into REF_SYS (REF_SYS_KY, REF_SYS_NM) values (?, ?)", 66001, "hi_sys");
        Server.sql("insert into DEST_INDX (DEST_INDX_NM) values (?)", "hi_idx");
        // pub is dated 15 January and int 1 March, which the date-range tests split on; php has no
        // date and therefore no col_id.
        load("pub", Vocabulary.DL_1, "1.0", Vocabulary.DETAIL_GUIDE, 66102, "2020-01-15T00:00:00");
        load("int", Vocabulary.DL_2, "1.0", Vocabulary.DETAIL_GUIDE, 66100, "2020-03-01T00:00:00");
        load("php", Vocabulary.DL_1, "1.0", Vocabulary.DETAIL_PHP, 66110, null);
        ods = Server.bean("ODS", ODS.class);
        data = Server.bean("Data", Data.class);
    }

    /** Loads document hi-id as admin with a zipped text payload and a plain component note.txt. */
    static String load(String id, String dl, String version, String detail, int product, String date) throws Exception {
        Server.login("admin");
        PL pl = new PL();
        pl.setData(TEXT);
        pl.setMimetype("text/plain");
        pl.setType(PLType.TEXT);
        PL note = new PL();
        note.setDocId("note.txt");
        note.setData(NOTE);
        note.setType(PLType.TEXT);
        // KW + id is always present, and the bare KW only for the shared ids. content_update_date
        // and col_id are written only when a date is given.
        return Server.bean("Loader", Loader.class).loadDocument("hi", id, "<metadata><disclosure_level>" + dl
                + "</disclosure_level><full_title>hI " + id + "</full_title><version_label>" + version + "</version_label>"
                + "<document_type_details>" + detail + "</document_type_details><search_keywords><k>" + KW + id + "</k>"
                + (SHARED.contains(id) ? "<k>" + KW + "</k>" : "") + "</search_keywords><products><p>" + product + "</p></products>"
                + (date == null ? "" : "<content_update_date>" + date + "</content_update_date><col_id>hicoll</col_id>") + "</metadata>", pl, new PL[] {note});
    }

    /**
     * Sorted, so assertions do not depend on the order in which the service returns documents.
     */
    private static List<String> ids(Collection<MD> mds) {
        List<String> l = new ArrayList<String>();
        for( MD md : mds ) {
            l.add(md.getDocId());
        }
        Collections.sort(l);
        return l;
    }

    /**
     * The shared keyword is ANDed with pq, which confines the result to pub, int and php. A limit
     * of 0 returns all matches, as the limit-1 checks further down contrast.
     */
    private static List<String> query(PropertyQuery pq, Integer[] oids, boolean ancestors, boolean descendants, Date ts) {
        List<String> l = ods.queryDocIDs(new PropertyQuery[] {new TextPropertyQuery(Vocabulary.KEYWORDS, KW), pq}, oids, ancestors,
                descendants, ts, 0, PMRelations.PM_ALL);
        Collections.sort(l);
        return l;
    }

    /**
     * Elements must be TargetOID or PathOID; anything else fails the cast.
     */
    private static List<Integer> oids(Collection<?> c) {
        List<Integer> l = new ArrayList<Integer>();
        for( Object o : c ) {
            l.add(o instanceof TargetOID ? ((TargetOID) o).getOid() : ((PathOID) o).getOid());
        }
        Collections.sort(l);
        return l;
    }

    /**
     * Parsed as midnight in the JVM's default time zone.
     */
    private static Date date(String s) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(s);
    }

    @Test
    public void aDocumentIsReadByIdInThreeFormsAndByKey() throws Exception {
        Server.login("reader");
        // An id without a revision resolves to the current revision, hi-pub-1.
        MD md = ods.readMetadataByDocId("hi-pub");
        assertEquals("hi-pub-1", md.getDocId());
        assertEquals("hI pub", md.textProp(Vocabulary.TITLE));
        assertEquals(Integer.valueOf(Vocabulary.DL_1_KEY), md.cvProp(Vocabulary.DISCLOSURE_LEVEL));
        assertEquals("hi-pub-1", ods.readMetadataByKey(md.getKey()).getDocId());
        assertEquals(md.getProps().size(), ods.readPropsByDocId("hi-pub-1").size());

        // The one-flag form brings payloads (main plus note.txt), references, target OIDs and path
        // OIDs. The path OIDs run from the root 66100 down to the target 66102.
        md = ods.readMetadataByDocId("hi-pub-1", true);
        assertEquals(2, md.getPayloads().size());
        assertTrue(md.getReferences().isEmpty());
        assertEquals(Arrays.asList(66102), oids(md.getTargetOIDs()));
        assertEquals(Arrays.asList(66100, 66101, 66102), oids(md.getPathOIDs()));

        // With two flags, the first controls payloads and the second OIDs; a part not asked for
        // stays null.
        md = ods.readMetadataByDocId("hi-pub-1", false, true);
        assertNull(md.getPayloads());
        assertEquals(Arrays.asList(66102), oids(md.getTargetOIDs()));
        md = ods.readMetadataByDocId("hi-pub-1", true, false);
        assertEquals(2, md.getPayloads().size());
        assertNull(md.getTargetOIDs());

        // The PHP document of a product node has an id of its own.
        assertEquals("hi-php-1", ods.readMetadataByDocId("ods_na-php66110").getDocId());
        // An unknown document, a non-numeric product id and a product node with no PHP document
        // all throw DocNotFoundException.
        for( String id : new String[] {"hi-none-1", "ods_na-phpx", "ods_na-php66100"} ) {
            try {
                ods.readMetadataByDocId(id);
                fail(id);
            } catch( DocNotFoundException e ) {
            }
        }
    }

    @Test
    public void revisionsAfterAVersionRollKeepTheirOwnLevel() throws Exception {
        // Loading rev twice replaces hi-rev-1 (Public) by hi-rev-2 (Internal). rev7 shares the
        // prefix "hi-rev" and must not appear among the revisions.
        load("rev", Vocabulary.DL_1, "1.0", Vocabulary.DETAIL_GUIDE, 66101, null);
        load("rev", Vocabulary.DL_2, "1.0", Vocabulary.DETAIL_GUIDE, 66101, null);
        load("rev7", Vocabulary.DL_1, "1.0", Vocabulary.DETAIL_GUIDE, 66101, null);
        List<MD> mds = ods.readMetadataRevisionsByDocId("hi-rev-2");
        assertEquals(Arrays.asList("hi-rev-1", "hi-rev-2"), ids(mds));
        assertEquals(Status.REPLACED, mds.get(0).getStatus());
        // The replaced revision keeps its Public level in its historical properties only.
        Server.login("reader");
        // The reader has dl_1 only, so the Internal hi-rev-2 is left out.
        assertEquals(Arrays.asList("hi-rev-1"), ids(ods.readMetadataRevisionsByDocId("hi-rev")));
        assertEquals(0, ods.readMetadataRevisionsByDocId("hi-rev-1").get(0).getProps().size());
    }

    @Test
    public void aCallerWithoutTheLevelSeesNoSuchDocument() throws Exception {
        // The reader lacks dl_2, so reading int by id, by payload and by key (the key taken as
        // admin) throws DisclosureException.
        Server.login("reader");
        try {
            ods.readMetadataByDocId("hi-int-1", true, true);
            fail();
        } catch( DisclosureException e ) {
        }
        try {
            ods.readPayload("hi-int-1");
            fail();
        } catch( DisclosureException e ) {
        }
        Server.login("admin");
        int key = ods.readMetadataByDocId("hi-int-1").getKey();
        Server.login("reader");
        try {
            ods.readMetadataByKey(key);
            fail();
        } catch( DisclosureException e ) {
        }
        // Properties are filtered silently, giving an empty list rather than an exception, and
        // metadata queries simply leave int out.
        assertEquals(0, ods.readPropsByDocId("hi-int-1").size());
        assertEquals(Arrays.asList("hi-php-1", "hi-pub-1"), ids(ods.queryMetadata(new PropertyQuery[] {new TextPropertyQuery(
                Vocabulary.KEYWORDS, KW)}, null, false, false, null, 0, PMRelations.PM_ALL)));
        assertEquals(Arrays.asList("hi-pub-1"), ids(ods.readMetaDataByCollectionId("hicoll")));
        // The document ids are not filtered.
        assertEquals(Arrays.asList("hi-int-1", "hi-php-1", "hi-pub-1"), query(new CvExistsQuery(Vocabulary.DISCLOSURE_LEVEL), null, false, false, null));
    }

    @Test
    public void queriesFilterByEachPropertyKind() throws Exception {
        Server.login("admin");
        // As admin, both hicoll documents are visible.
        assertEquals(Arrays.asList("hi-int-1", "hi-pub-1"), ids(ods.readMetaDataByCollectionId("hicoll")));
        assertEquals(Arrays.asList("hi-int-1", "hi-pub-1"), query(new CvPropertyQuery(Vocabulary.DOCUMENT_TYPE_DETAILS, Vocabulary.DETAIL_GUIDE_KEY), null, false, false, null));
        // Several CV keys are ORed; key 0 matches no document.
        assertEquals(Arrays.asList("hi-php-1"), query(new CvPropertyQuery(Vocabulary.DOCUMENT_TYPE_DETAILS, new Integer[] {0, Vocabulary.DETAIL_PHP_KEY}), null, false, false, null));
        assertEquals(Arrays.asList("hi-int-1", "hi-pub-1"), query(new CvExistsQuery(Vocabulary.UPDATE_DATE), null, false, false, null));
        // % is a wildcard ("hI p%" matches pub and php), and several text values are ORed.
        assertEquals(Arrays.asList("hi-php-1", "hi-pub-1"), query(new TextPropertyQuery(Vocabulary.TITLE, "hI p%"), null, false, false, null));
        assertEquals(Arrays.asList("hi-int-1", "hi-php-1"), query(new TextPropertyQuery(Vocabulary.TITLE, "hI php", "hI int"), null, false, false, null));
        // The start date is inclusive, the end date exclusive.
        assertEquals(Arrays.asList("hi-pub-1"), query(new DatePropertyQuery(Vocabulary.UPDATE_DATE, null, date("2020-03-01")), null, false, false, null));
        assertEquals(Arrays.asList("hi-int-1"), query(new DatePropertyQuery(Vocabulary.UPDATE_DATE, date("2020-03-01"), null), null, false, false, null));

        // Views: only viewed documents, the most viewed first.
        data.storeViewedDoc("hi-pub-1", "hi", new Date());
        data.storeViewedDoc("hi-int-1", "hi", new Date());
        data.storeViewedDoc("hi-int-1", "hi", new Date());
        ods.refreshMView("mv_views");
        assertEquals(Arrays.asList("hi-int-1", "hi-pub-1"), ods.queryDocIDs(new PropertyQuery[] {new ViewsPropertyQuery(1),
                new TextPropertyQuery(Vocabulary.KEYWORDS, KW)}, null, false, false, null, 0, PMRelations.PM_ALL));

        PropertyQuery[] all = {new TextPropertyQuery(Vocabulary.KEYWORDS, KW)};
        // A limit of 1 caps both the metadata and the id queries.
        assertEquals(1, ods.queryMetadata(all, null, false, false, null, 1, PMRelations.PM_ALL).size());
        assertEquals(1, ods.queryDocIDs(all, null, false, false, null, 1, PMRelations.PM_ALL).size());
    }

    @Test
    public void queriesFilterByProductAndUpdateTime() throws Exception {
        Server.login("admin");
        Integer[] mid = {66101};
        PropertyQuery any = new CvExistsQuery(Vocabulary.DISCLOSURE_LEVEL);
        // No shared document targets 66101 itself. Descendants adds pub, whose target 66102 is
        // below it, and ancestors adds int, whose target 66100 is above it.
        assertEquals(Collections.emptyList(), query(any, mid, false, false, null));
        assertEquals(Arrays.asList("hi-pub-1"), query(any, mid, false, true, null));
        assertEquals(Arrays.asList("hi-int-1"), query(any, mid, true, false, null));

        Date ts = new Date();
        // The sleep makes the load's update time strictly later than ts. KW + "%" matches every
        // document of this class, and the timestamp then leaves only hi-late-1.
        Thread.sleep(10);
        load("late", Vocabulary.DL_1, "1.0", Vocabulary.DETAIL_GUIDE, 66110, null);
        Server.login("admin");
        assertEquals(Arrays.asList("hi-late-1"), ods.queryDocIDs(new PropertyQuery[] {new TextPropertyQuery(Vocabulary.KEYWORDS, KW + "%")},
                null, false, false, ts, 0, PMRelations.PM_ALL));
    }

    @Test
    public void payloadsAreReadZippedOrPlain() throws Exception {
        Server.login("reader");
        // The main payload of 500 × 10 = 5000 bytes is over the 4096 threshold and comes back
        // zipped. Its size is the unzipped length, while the six-byte note stays plain.
        PL pl = ods.readPayload("hi-pub-1");
        assertTrue(pl.getZipped());
        assertArrayEquals(TEXT, Zipper.unzip(pl.getData()));
        assertEquals(Long.valueOf(TEXT.length), ods.readPayloadSize("hi-pub-1"));
        pl = ods.readPayload("hi-pub-1/note.txt");
        assertTrue(!pl.getZipped());
        assertArrayEquals(NOTE, pl.getData());
        assertEquals(Long.valueOf(NOTE.length), ods.readPayloadSize("hi-pub-1/note.txt"));
        assertEquals("hi-php-1", ods.readPayload("ods_na-php66110").getDocId());
        // For an unknown document the size is null but the payload read throws.
        assertNull(ods.readPayloadSize("hi-none-1"));
        try {
            ods.readPayload("hi-none-1");
            fail();
        } catch( DocNotFoundException e ) {
        }
    }

    @Test
    public void referencesNeedAKnownSystem() throws Exception {
        Server.login("admin");
        // referenceSet returns the document's reference count after adding (1, then 2), and
        // referenceRelease the count left (1).
        assertEquals(1, ods.referenceSet("hi-php-1", "hi_sys", "r1"));
        assertEquals(2, ods.referenceSet("hi-php-1", "hi_sys", "r2"));
        assertEquals(1, ods.referenceRelease("hi-php-1", "hi_sys", "r1"));
        // Releasing a reference already released, or one on an unregistered system, throws.
        for( String[] ref : new String[][] {{"hi_sys", "r1"}, {"no_sys", "r2"}} ) {
            try {
                ods.referenceRelease("hi-php-1", ref[0], ref[1]);
                fail(ref[0] + ref[1]);
            } catch( ReferenceException e ) {
            }
        }
        try {
            ods.referenceSet("hi-php-1", "no_sys", "r3");
            fail();
        } catch( ReferenceException e ) {
        }
        MD md = ods.readMetadataByDocId("hi-php-1", true);
        assertEquals(1, md.getReferences().size());
        assertEquals("r2", md.getReferences().iterator().next().getReferenceId());
    }

    @Test
    public void aDeletedDocumentIsReadAsDeletedAndNotQueried() throws Exception {
        // The document is loaded with its own keyword, so the empty result shows that deleted
        // documents are left out of queries.
        load("del", Vocabulary.DL_1, "1.0", Vocabulary.DETAIL_GUIDE, 66101, null);
        ods.deleteDocument("hi-del-1");
        // ods.deleteDocument keeps the record and marks it DELETED, unlike Data.deleteDocument
        // below.
        assertEquals(Status.DELETED, ods.readMetadataByDocId("hi-del-1").getStatus());
        assertEquals(Collections.emptyList(), ods.queryDocIDs(new PropertyQuery[] {new TextPropertyQuery(Vocabulary.KEYWORDS, KW + "del")},
                null, false, false, null, 0, PMRelations.PM_ALL));
    }

    @Test
    public void theDataServiceStoresDeletesAndQueuesEvents() throws Exception {
        Server.login("reader");
        assertEquals(Arrays.asList("hi-php-1"), ids(data.readMetaDataByCvProp(Vocabulary.DOCUMENT_TYPE_DETAILS, Vocabulary.DETAIL_PHP_KEY)));
        assertEquals("hi-php-1", data.findPhpId("ods_na-php66110"));

        // The property key is looked up by name, so this one disclosure-level property can be
        // attached to both stored documents.
        MDProp dl = new MDProp();
        for( Property p : data.readAllPropertyDescriptions() ) {
            if( p.getName().equals(Vocabulary.DISCLOSURE_LEVEL) ) {
                dl.setPropertyKey(p.getKey());
            }
        }
        dl.setN(1);
        dl.setCvValueKey(Vocabulary.DL_1_KEY);
        // The same property object goes into both documents; one is stored through storeMetadata
        // and the other through store.
        for( String id : new String[] {"hi-stored-1", "hi-stored2-1"} ) {
            MD md = new MD();
            md.setDocId(id);
            md.setVersion(1);
            md.setStatus(Status.AVAILABLE);
            md.setIndexed(false);
            md.setOdsUpdateTimestamp(new Timestamp(System.currentTimeMillis()));
            md.setOdsTouchTimestamp(md.getOdsUpdateTimestamp());
            md.setProps(new ArrayList<MDProp>(Arrays.asList(dl)));
            if( id.equals("hi-stored-1") ) {
                data.storeMetadata(md);
            } else {
                data.store(md);
            }
        }
        MD md = ods.readMetadataByDocId("hi-stored2-1");
        assertEquals(Integer.valueOf(Vocabulary.DL_1_KEY), md.cvProp(Vocabulary.DISCLOSURE_LEVEL));
        int key = ods.readMetadataByDocId("hi-stored-1").getKey();
        // Data.deleteDocument removes the record itself, so reading by key throws
        // DocNotFoundException, and the MD_PROP rows go with it.
        data.deleteDocument(key);
        try {
            ods.readMetadataByKey(key);
            fail();
        } catch( DocNotFoundException e ) {
        }
        assertEquals(0, Server.sql("select 1 from MD_PROP where MD_DOC_KY = ?", key).size());

        // Both events are for hi-evt, the second through a component. Only one hi_idx row has
        // DOC_ID hi-evt, holding the first call's values with its revision suffix and country
        // removed: fr, flag 0, N, priority 2.
        data.addInxQueueEvent("hi-evt-3", false, "fr_FR", 2);
        data.addInxQueueEvent("hi-evt-3/pic.gif", true, "en", 2);
        List<Object[]> rows = Server.sql("select LANG_CD, IS_INDX_FG, INDX_STAT_CD, INDX_PRTY_NR from INDX_QUE where DEST_INDX_NM = ? and DOC_ID = ?",
                "hi_idx", "hi-evt");
        assertEquals(1, rows.size());
        assertEquals("fr 0 N 2", rows.get(0)[0] + " " + rows.get(0)[1] + " " + rows.get(0)[2] + " " + rows.get(0)[3]);
    }
}
