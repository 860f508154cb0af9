/*
 * Exercises document loading for system "ldr" through the Loader bean and its SOAP service, then
 * checks the stored rows with direct SQL. setUp registers an index destination and four product
 * nodes and refreshes the relation view, so product paths resolve before any load. Helpers build
 * metadata, an XHTML main payload with an image component, and queries over the stored documents
 * and index queue. Ids take the form "ldr-<id>-<version>"; all tests share one database, so each
 * uses its own document ids.
 */
package com.hp.ods.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.ods.Server;
import com.hp.ods.Vocabulary;
import com.hp.ods.data.PL;
import com.hp.ods.data.PLType;
import com.hp.ods.util.Zipper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Documents loaded, replaced, deleted and re-provisioned through the loader bean
 * and the loader web service. Product nodes 77100 > 77101 and 77100 > 77103, 77102 a second root;
 * the index destination loader_idx.
 */
public class LoaderIT {

    /**
     * System id that prefixes every document id, as in "ldr-doc-1".
     */
    private static final String SYS = "ldr";
    /**
     * Destination whose queue rows events() reads.
     */
    private static final String INDEXER = "loader_idx";
    private static Loader loader;

    @BeforeClass
    public static void setUp() throws Throwable {
        Vocabulary.load();
        Server.login("loader");
        loader = Server.bean("Loader", Loader.class);
        // The destination row must exist before any load, since loads queue index events for it.
        Server.sql("insert into DEST_INDX (DEST_INDX_NM) values (?)", INDEXER);
        for( int oid : new int[] {77100, 77101, 77102, 77103} ) {
            // 77101 and 77103 are level-2 children of 77100; 77100 and 77102 are level-1 roots
            // with parent -1.
            Server.sql("insert into TBL_PM_NODES (PM_OID, PM_LEVEL) values (?, ?)", oid, oid == 77101 || oid == 77103 ? 2 : 1);
            Server.sql("insert into TBL_PM_NODE_RELATIONS (PM_OID, PARENT_OID, RELATION_TYPE) values (?, ?, ?)", oid,
                    oid == 77101 || oid == 77103 ? 77100 : -1, "all");
        }
        // Refreshes the view so the loader sees the relations just inserted; the reprovision test
        // repeats this after moving a node.
        Server.sql("call dbms_mview.refresh(?)", "MV_PM_NODES_RELATIONS");
    }

    private static String metadata(String title, String dl, String version, String detail, int product) {
        // A null title leaves out the title element, which the failing version-roll load relies
        // on. The two language codes show up in queue events as "en" and "de".
        return "<metadata>" + (title == null ? "" : "<" + Vocabulary.TITLE + ">" + title + "</" + Vocabulary.TITLE + ">")
                + "<disclosure_level>" + dl + "</disclosure_level><version_label>" + version + "</version_label>"
                + "<document_type_details>" + detail + "</document_type_details>"
                + "<language_codes><c>en</c><c>DE</c></language_codes><products><p>" + product + "</p></products></metadata>";
    }

    /** An XHTML page above the zip threshold with an image component and a link to another document. */
    private static byte[] xhtml() throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Guide</title></head><body>"
                + "<p><img src=\"pic.gif\" alt=\"Picture\"/> <a href=\"other.html\">other</a></p>");
        // Two hundred paragraphs make the page large enough to be stored compressed.
        for( int i = 0; i < 200; i++ ) {
            sb.append("<p>Paragraph ").append(i).append("</p>");
        }
        return sb.append("</body></html>").toString().getBytes("UTF-8");
    }

    /**
     * The encoding is set to UTF-8 on every payload, the binary image included.
     */
    private static PL pl(String id, byte[] data, String mimetype, PLType type, String doctype) {
        PL pl = new PL();
        pl.setDocId(id);
        pl.setData(data);
        pl.setEncoding("UTF-8");
        pl.setMimetype(mimetype);
        pl.setType(type);
        pl.setXmlDoctype(doctype);
        return pl;
    }

    private static String load(String id, String metadata) throws Exception {
        // Every load sends the same page plus a zero-filled 5000-byte image named pic.gif.
        return loader.loadDocument(SYS, id, metadata, pl("main", xhtml(), "text/html", PLType.XML, "html"),
                new PL[] {pl("pic.gif", new byte[5000], "image/gif", PLType.BINARY, null)});
    }

    /** The first column of the rows, as strings. */
    private static List<String> col(String sql, Object... params) throws Exception {
        List<String> l = new ArrayList<String>();
        for( Object[] row : Server.sql(sql, params) ) {
            // String.valueOf turns an SQL null into "null" instead of failing.
            l.add(String.valueOf(row[0]));
        }
        return l;
    }

    private static List<String> events(String id) throws Exception {
        // Each row is the language code followed by IS_INDX_FG, such as "en1"; ordering by the
        // flag descending puts index events before removals, giving "de1", "en1", "de0", "en0"
        // after a delete.
        return col("select LANG_CD || IS_INDX_FG from INDX_QUE where DEST_INDX_NM = ? and DOC_ID = ? order by IS_INDX_FG desc, LANG_CD",
                INDEXER, SYS + "-" + id);
    }

    private static List<String> docs(String id) throws Exception {
        // Rows read like "ldr-doc-1 REPLACED", ordered by version number.
        return col("select DOC_ID || ' ' || STAT_CD from MD where DOC_ID like ? order by VERS_NR", SYS + "-" + id + "-%");
    }

    @Test
    public void loadNewVersionAndUpdate() throws Exception {
        assertEquals("ldr-doc-1", load("doc", metadata("Guide", Vocabulary.DL_1, "1.0", Vocabulary.DETAIL_GUIDE, 77101)));
        String key = col("select MD_DOC_KY from MD where DOC_ID = ?", "ldr-doc-1").get(0);
        // The cast reads the blob as plain bytes.
        Object[] main = Server.sql("select IS_CMPRS_FG, CAST(PYLD_DATA_BN AS VARBINARY) from DOC_PYLD where DOC_ID = ?", "ldr-doc-1").get(0);
        assertEquals("1", main[0].toString());
        // The main payload is stored zipped; once unzipped, the img has become an odsComponent
        // pointing at "ldr-doc-1/pic.gif", the link "other.html" points at "ldr-other", and the
        // DOCTYPE is gone.
        String html = new String(Zipper.unzip((byte[]) main[1]), "UTF-8");
        assertTrue(html, html.contains("<odsComponent ") && html.contains("xlink:href=\"ldr-doc-1/pic.gif\"")
                && html.contains("xlink:href=\"ldr-other\"") && !html.contains("DOCTYPE"));
        assertEquals(Arrays.asList("5000 1"), col("select PYLD_LENGTH_NR || ' ' || IS_CMPRS_FG from DOC_PYLD where DOC_ID = ?", "ldr-doc-1/pic.gif"));
        // Only the targeted node 77101 is in PM_TGT, while PM_PATH also holds its ancestor 77100.
        assertEquals(Arrays.asList("77101"), col("select PM_OID from PM_TGT where MD_DOC_KY = ?", key));
        assertEquals(Arrays.asList("77100", "77101"), col("select PM_OID from PM_PATH where MD_DOC_KY = ? order by PM_OID", key));
        // One index event is queued for each of the two languages.
        assertEquals(Arrays.asList("de1", "en1"), events("doc"));

        // A new version label: the document moves to version 2, version 1 is kept as REPLACED.
        assertEquals("ldr-doc-2", load("doc", metadata("Guide", Vocabulary.DL_1, "2.0", Vocabulary.DETAIL_GUIDE, 77101)));
        assertEquals(Arrays.asList("ldr-doc-1 REPLACED", "ldr-doc-2 AVAILABLE"), docs("doc"));
        // The current version keeps the original MD_DOC_KY; version 1 moves to a new key whose
        // history holds the old version label.
        assertEquals(key, col("select MD_DOC_KY from MD where DOC_ID = ?", "ldr-doc-2").get(0));
        String old = col("select MD_DOC_KY from MD where DOC_ID = ?", "ldr-doc-1").get(0);
        assertTrue(col("select UTF8TOSTRING(PROP_DATA_BN) from HIST_MD_PROP where MD_DOC_KY = ?", old).get(0).contains("<text>1.0</text>"));
        // Each version owns its payload rows, their ids prefixed by that version's document id.
        assertEquals(Arrays.asList("ldr-doc-1", "ldr-doc-1/pic.gif"), col("select DOC_ID from DOC_PYLD where MD_DOC_KY = ? order by DOC_ID", old));
        assertEquals(Arrays.asList("ldr-doc-2", "ldr-doc-2/pic.gif"), col("select DOC_ID from DOC_PYLD where MD_DOC_KY = ? order by DOC_ID", key));

        // The same version label and disclosure level: version 2 is updated in place.
        assertEquals("ldr-doc-2", load("doc", metadata("Guide 2", Vocabulary.DL_1, "2.0", Vocabulary.DETAIL_GUIDE, 77101)));
        assertEquals(Arrays.asList("ldr-doc-1 REPLACED", "ldr-doc-2 AVAILABLE"), docs("doc"));
        assertEquals(Arrays.asList("Guide 2"), col("select p.PROP_VALU_TX from MD_PROP p join DOC_PROP d on d.PROP_KY = p.PROP_KY"
                + " where p.MD_DOC_KY = ? and d.PROP_NM = ?", key, Vocabulary.TITLE));
        // Three loads, each queuing two language events, give 6.
        assertEquals(6, events("doc").size());
    }

    @Test
    public void refusedLoadsStoreNothing() throws Exception {
        try {
            // "Secret" is not a known disclosure level, so validation refuses the load.
            load("bad1", metadata("Bad", "Secret", "1.0", Vocabulary.DETAIL_GUIDE, 77101));
            fail();
        } catch( ValidationException e ) {
        }
        assertEquals(0, docs("bad1").size());

        // An element that XHTML 1.0 Strict does not declare.
        try {
            // The center element replaces the first paragraph, so parsing against the strict
            // doctype fails.
            loader.loadDocument(SYS, "bad4", metadata("Bad", Vocabulary.DL_1, "1.0", Vocabulary.DETAIL_GUIDE, 77101), pl("main",
                    new String(xhtml(), "UTF-8").replace("<p>Paragraph 0</p>", "<center>0</center>").getBytes("UTF-8"), "text/html",
                    PLType.XML, "html"), new PL[0]);
            fail();
        } catch( ValidationException e ) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed parsing the document: "));
        }
        assertEquals(0, docs("bad4").size());

        // The version roll is written before the metadata is validated and is rolled back.
        load("bad2", metadata("Bad", Vocabulary.DL_1, "1.0", Vocabulary.DETAIL_GUIDE, 77101));
        try {
            load("bad2", metadata(null, Vocabulary.DL_1, "2.0", Vocabulary.DETAIL_GUIDE, 77101));
            fail();
        } catch( ValidationException e ) {
        }
        assertEquals(Arrays.asList("ldr-bad2-1 AVAILABLE"), docs("bad2"));

        // A PHP document with no target that is a product node fails after it is written.
        try {
            // 77999 was never inserted as a product node, so this PHP load fails and everything it
            // wrote, including target and queue rows, is undone.
            load("bad3", metadata("Bad", Vocabulary.DL_1, "1.0", Vocabulary.DETAIL_PHP, 77999));
            fail();
        } catch( LoaderException e ) {
        }
        assertEquals(0, docs("bad3").size());
        assertEquals(0, events("bad3").size());
        assertEquals(0, col("select 1 from PM_TGT where PM_OID = ?", 77999).size());
    }

    @Test
    public void deleteIsLogicalAndIgnoresUnknownDocuments() throws Exception {
        // 77998 is no product node and gets no mapping.
        load("del", metadata("Product home", Vocabulary.DL_1, "1.0", Vocabulary.DETAIL_PHP, 77101).replace("<p>77101</p>", "<p>77101</p><p>77998</p>"));
        // The PHP document writes one TBL_PM_PHP row, for 77101 at the DL_1 key; 77998 gets none.
        assertEquals(Arrays.asList(String.valueOf(Vocabulary.DL_1_KEY)), col("select DISC_LEVEL from TBL_PM_PHP where PM_OID in (?, ?)", 77101, 77998));

        // Deletion keeps the MD row with status DELETED, queues a removal event (flag 0) per
        // language and drops the TBL_PM_PHP row.
        loader.deleteDocument(SYS, "del");
        assertEquals(Arrays.asList("ldr-del-1 DELETED"), docs("del"));
        assertEquals(Arrays.asList("de1", "en1", "de0", "en0"), events("del"));
        assertEquals(0, col("select 1 from TBL_PM_PHP where PM_OID = ?", 77101).size());

        // Deleting again, or deleting an unknown id, neither throws nor queues more events, so the
        // count stays at 4.
        loader.deleteDocument(SYS, "del");
        loader.deleteDocument(SYS, "nosuchdoc");
        assertEquals(4, events("del").size());
    }

    @Test
    public void reprovisionAndImpactedDocuments() throws Exception {
        load("rep", metadata("Rep", Vocabulary.DL_1, "1.0", Vocabulary.DETAIL_GUIDE, 77103));
        load("repdel", metadata("Rep", Vocabulary.DL_1, "1.0", Vocabulary.DETAIL_GUIDE, 77103));
        // repdel is deleted so that impactedDocs can be shown to leave it out later.
        loader.deleteDocument(SYS, "repdel");

        // Node 77103 moves from 77100 to 77102.
        Server.sql("update TBL_PM_NODE_RELATIONS set PARENT_OID = ? where PM_OID = ?", 77102, 77103);
        Server.sql("call dbms_mview.refresh(?)", "MV_PM_NODES_RELATIONS");
        // Reprovisioning recomputes the paths, so root 77102 replaces 77100, and queues a second
        // index event per language.
        loader.reprovision("ldr-rep");
        assertEquals(Arrays.asList("77102", "77103"), col("select p.PM_OID from PM_PATH p join MD m on m.MD_DOC_KY = p.MD_DOC_KY"
                + " where m.DOC_ID = ? order by p.PM_OID", "ldr-rep-1"));
        assertEquals(Arrays.asList("de1", "de1", "en1", "en1"), events("rep"));

        // Flags 77103 as impacted with "N"; impactedDocs lists the live document targeting it but
        // not the deleted one.
        Server.sql("insert into TBL_PM_IMPACTED_OIDS (PM_OID, PROCESS_FLAG) values (?, ?)", 77103, "N");
        assertTrue(loader.impactedDocs().contains("ldr-rep-1"));
        assertFalse(loader.impactedDocs().contains("ldr-repdel-1"));
        // After clearing, no impacted documents remain.
        loader.clearImpactedOIDs();
        assertTrue(loader.impactedDocs().isEmpty());
    }

    /**
     * A null user sends no Authorization header; otherwise Basic credentials are user and user
     * plus "1pw". Returns the status code followed by the body.
     */
    private static String soap(String user, String operation, String id, String parameters) throws Exception {
        String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><w:" + operation
                + " xmlns:w=\"http://webservice.ods.hp.com/\" xmlns:o=\"http://www.hp.com/ods\"><o:UserId>test</o:UserId><o:SystemId>"
                + SYS + "</o:SystemId><o:DocumentId>" + id + "</o:DocumentId>" + parameters + "</w:" + operation + "></S:Body></S:Envelope>";
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Integer.getInteger("ods.http.port", 8080)
                + "/ods/LoaderService").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        if( user != null ) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "1pw").getBytes("UTF-8")));
        }
        c.getOutputStream().write(envelope.getBytes("UTF-8"));
        // Status codes of 400 and above are read from the error stream; a null stream is treated
        // as empty, and the "\A" delimiter reads the whole body as one token.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        Scanner s = new Scanner(in == null ? new ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
        return c.getResponseCode() + " " + (s.hasNext() ? s.next() : "");
    }

    private static String soapLoad(String id, String metadata) throws Exception {
        Base64.Encoder b64 = Base64.getEncoder();
        // The metadata's "<" is escaped so the XML travels as text inside the envelope; both
        // payloads are sent as Base64.
        return soap("loader", "loadDocument", id, "<o:Metadata>" + metadata.replace("<", "&lt;") + "</o:Metadata>"
                + "<o:Payload><data>" + b64.encodeToString(xhtml()) + "</data><docId>main</docId><encoding>UTF-8</encoding>"
                + "<mimeType>text/html</mimeType><type>XML</type><xmlDoctype>html</xmlDoctype></o:Payload>"
                + "<o:ComponentPayloads><data>" + b64.encodeToString(new byte[5000]) + "</data><docId>pic.gif</docId>"
                + "<mimeType>image/gif</mimeType><type>BINARY</type></o:ComponentPayloads>");
    }

    @Test
    public void loadReplaceAndDeleteThroughTheWebService() throws Exception {
        String md = metadata("Guide", Vocabulary.DL_1, "1.0", Vocabulary.DETAIL_GUIDE, 77101);
        // Without credentials the service answers 401.
        assertTrue(soap(null, "deleteDocument", "ws", "").startsWith("401 "));
        assertTrue(soapLoad("ws", md).matches("200 .*<docId>ldr-ws-1</docId>.*"));
        assertTrue(soapLoad("ws", md.replace("1.0", "2.0")).matches("200 .*<docId>ldr-ws-2</docId>.*"));
        // Repeating the same version label updates version 2 in place, so only two rows exist
        // afterwards.
        assertTrue(soapLoad("ws", md.replace("1.0", "2.0")).matches("200 .*<docId>ldr-ws-2</docId>.*"));
        assertEquals(Arrays.asList("ldr-ws-1 REPLACED", "ldr-ws-2 AVAILABLE"), docs("ws"));
        // The component has no doctype; NVL shows it as "null".
        assertEquals(Arrays.asList("ldr-ws-2 text/html html", "ldr-ws-2/pic.gif image/gif null"),
                col("select DOC_ID || ' ' || MIME_TYPE_NM || ' ' || NVL(XML_DOCTYPE_NM, 'null') from DOC_PYLD where DOC_ID like ? order by DOC_ID", "ldr-ws-2%"));

        // A validation failure comes back as HTTP 500 naming ValidationException, and nothing is
        // stored.
        assertTrue(soapLoad("wsbad", md.replace(Vocabulary.DL_1, "Secret")).matches("500 .*ValidationException.*"));
        assertEquals(0, docs("wsbad").size());

        assertTrue(soap("loader", "deleteDocument", "ws", "").startsWith("200 "));
        // Deleting an unknown document still returns 200.
        assertTrue(soap("loader", "deleteDocument", "nosuchdoc", "").startsWith("200 "));
        assertEquals(Arrays.asList("ldr-ws-1 REPLACED", "ldr-ws-2 DELETED"), docs("ws"));
    }
}
