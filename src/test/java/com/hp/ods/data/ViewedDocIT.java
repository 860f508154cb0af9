/*
 * Tests of document view tracking. setUp loads vw-a and vw-b, both with the keyword vwkw. Messages
 * are sent through jms/PopularDocQCF and stored asynchronously, so each test polls up to 20 s,
 * either on TBL_ODS_VIEWED or on the server log, before asserting. View counts are only visible
 * through metadata and queries after mv_views is refreshed.
 */
package com.hp.ods.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.ods.Server;
import com.hp.ods.Vocabulary;
import com.hp.ods.service.Loader;
import com.hp.ods.service.ODS;
import com.hp.ods.service.PropertyQuery;
import com.hp.ods.service.TextPropertyQuery;
import com.hp.ods.service.ViewsPropertyQuery;
import com.hp.ods.service.ViewsPropertyQuery.Order;
import com.hp.ods.util.PMRelations;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * View events sent as JMS text messages to jms/PopularDocQueue, stored by the
 * message-driven bean and counted in MV_VIEWS. Documents vw-a and vw-b with keyword vwkw.
 */
public class ViewedDocIT {

    private static final String KW = "vwkw";
    private static ODS ods;

    @BeforeClass
    public static void setUp() throws Throwable {
        Vocabulary.load();
        Server.login("admin");
        load("a");
        load("b");
        ods = Server.bean("ODS", ODS.class);
    }

    /**
     * The payload has no document id of its own, which makes it the main payload; the tests then
     * address the documents as vw-a-1 and vw-b-1.
     */
    private static void load(String id) throws Exception {
        PL pl = new PL();
        pl.setData("viewed".getBytes());
        pl.setMimetype("text/plain");
        pl.setType(PLType.TEXT);
        Server.bean("Loader", Loader.class).loadDocument("vw", id, "<metadata><disclosure_level>" + Vocabulary.DL_1
                + "</disclosure_level><full_title>vW " + id + "</full_title><search_keywords><k>" + KW
                + "</k></search_keywords></metadata>", pl, new PL[0]);
    }

    /**
     * Each call uses a fresh connection with a non-transacted, auto-acknowledge session, so the
     * messages are handed over when sent. Closing the connection in finally also closes the
     * session and sender.
     */
    private static void send(String... texts) throws Exception {
        InitialContext ctx = new InitialContext();
        QueueConnection con = ((QueueConnectionFactory) ctx.lookup("jms/PopularDocQCF")).createQueueConnection();
        try {
            QueueSession s = con.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            QueueSender sender = s.createSender((Queue) ctx.lookup("jms/PopularDocQueue"));
            for( String text : texts ) {
                sender.send(s.createTextMessage(text));
            }
        } finally {
            con.close();
        }
    }

    private static String view(String key, String portal) {
        return "<ViewDocument><Key>" + key + "</Key><PortalID>" + portal + "</PortalID></ViewDocument>";
    }

    /** The portals of the stored views of a document, sorted. */
    private static List<String> portals(String docId) throws Exception {
        List<String> l = new ArrayList<String>();
        for( Object[] row : Server.sql("select v.PORTAL_ID from TBL_ODS_VIEWED v join MD m on m.MD_DOC_KY = v.MD_DOC_KY"
                + " where m.DOC_ID = ? order by v.PORTAL_ID", docId) ) {
            l.add((String) row[0]);
        }
        return l;
    }

    private static String log() throws Exception {
        File log = new File(System.getProperty("appserver.home.dir"), "logs/" + System.getProperty("weblogic.Name") + "-standard.log");
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void viewsAreStoredAndCountedAfterTheRefresh() throws Exception {
        // The component view goes first, so it is handled before the views that are waited for.
        send(view("vw-a-1/pic.gif", "vw_comp"));
        // "vw-a-1" and "vw-a" both resolve to vw-a-1, so it should get vw_p1 and vw_p2. The
        // component view's portal, vw_comp, must not appear for the document.
        send(view("vw-a-1", "vw_p1"), view("vw-a", "vw_p2"), view("vw-b-1", "vw_p1"));
        // Waits until the three expected views are stored, at most 100 × 200 ms.
        for( int i = 0; i < 100 && portals("vw-a-1").size() + portals("vw-b-1").size() < 3; i++ ) {
            Thread.sleep(200);
        }
        assertEquals(Arrays.asList("vw_p1", "vw_p2"), portals("vw-a-1"));
        assertEquals(Arrays.asList("vw_p1"), portals("vw-b-1"));
        // Counts come from the materialized view, so before the refresh the document has no views
        // object at all.
        assertNull(ods.readMetadataByDocId("vw-a-1", true).getViews());

        ods.refreshMView("mv_views");
        assertEquals(Integer.valueOf(2), ods.readMetadataByDocId("vw-a-1", true).getViews().getViewCount());
        // An unordered views query returns only viewed documents, most viewed first: vw-a-1 with 2
        // ahead of vw-b-1 with 1.
        List<MD> mds = ods.queryMetadata(new PropertyQuery[] {new ViewsPropertyQuery(null), new TextPropertyQuery(Vocabulary.KEYWORDS, KW)},
                null, false, false, null, 0, PMRelations.PM_ALL);
        assertEquals(2, mds.size());
        assertEquals("vw-a-1", mds.get(0).getDocId());
        assertEquals(Integer.valueOf(2), mds.get(0).getViews().getViewCount());
        assertEquals(Integer.valueOf(1), mds.get(1).getViews().getViewCount());
        TextPropertyQuery kw = new TextPropertyQuery(Vocabulary.KEYWORDS, KW);
        assertEquals(Arrays.asList("vw-b-1", "vw-a-1"), ods.queryDocIDs(new PropertyQuery[] {new ViewsPropertyQuery(null, Order.ASC), kw},
                null, false, false, null, 0, PMRelations.PM_ALL));
        // A count of 2 keeps only documents with at least two views, which drops vw-b-1 with its
        // one view.
        assertEquals(Arrays.asList("vw-a-1"), ods.queryDocIDs(new PropertyQuery[] {new ViewsPropertyQuery(2), kw}, null, false, false, null,
                0, PMRelations.PM_ALL));
    }

    @Test
    public void aMalformedMessageIsLoggedAndStoresNothing() throws Exception {
        // Splitting with limit -1 keeps trailing empty parts, so the length is the number of
        // occurrences plus one; a longer result means a new error was logged.
        int before = log().split("Failed to parse message", -1).length;
        // The message is cut off before its closing tags.
        send("<ViewDocument><Key>vw-b-1</Key><PortalID>vw_bad");
        for( int i = 0; i < 100 && log().split("Failed to parse message", -1).length == before; i++ ) {
            Thread.sleep(200);
        }
        assertTrue(log().split("Failed to parse message", -1).length > before);
        assertEquals(0, Server.sql("select 1 from TBL_ODS_VIEWED where PORTAL_ID = ?", "vw_bad").size());
    }
}
