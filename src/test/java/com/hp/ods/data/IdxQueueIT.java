/*
 * Integration tests of the index-event queue. setUp loads the schema, signs in as admin and waits
 * for the first IdxEventWatch run. It then registers the idxq_idx destination and inserts the
 * application parameters that the watch, clean and parameter tests depend on. Helpers create an
 * event through Data, force its status through ODS and back-date it with SQL; state() reads the
 * row back as one "status retry message" string. All tests share one database, so every lookup is
 * narrowed by destination, document id or key.
 */
package com.hp.ods.data;

import static com.hp.ods.data.IdxEventStatus.E;
import static com.hp.ods.data.IdxEventStatus.I;
import static com.hp.ods.data.IdxEventStatus.N;
import static com.hp.ods.data.IdxEventStatus.P;
import static com.hp.ods.data.IdxEventStatus.S;
import static com.hp.ods.data.IdxEventStatus.U;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.ods.Server;
import com.hp.ods.Vocabulary;
import com.hp.ods.service.Info;
import com.hp.ods.service.Loader;
import com.hp.ods.service.ODS;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Index events read, locked and updated through ODS; the queue checked,
 * cleaned and counted through IdxWatch and Info and by the daemons; application parameters.
 * Events of this class go to the index destination idxq_idx.
 */
public class IdxQueueIT {

    private static final String INDEXER = "idxq_idx";
    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;
    private static ODS ods;
    private static IdxWatch watch;

    @BeforeClass
    public static void setUp() throws Throwable {
        Vocabulary.load();
        Server.login("admin");
        ods = Server.bean("ODS", ODS.class);
        watch = Server.bean("IdxWatch", IdxWatch.class);
        // The first run of IdxEventWatch comes a second after the start and must see the default
        // parameters.
        for( int i = 0; i < 100 && state("dmn-watch").startsWith("P "); i++ ) {
            Thread.sleep(200);
        }
        // Events added later through Data get an idxq_idx row, which mine() picks out; without
        // this destination, mine() would return null and event() would fail.
        Server.sql("insert into DEST_INDX (DEST_INDX_NM) values (?)", INDEXER);
        String[][] params = { { "idxq.text", "text" }, { "idxq.number", "42" }, { "idxEventWatch.stuckTimeout", "600" },
            { "idxEventWatch.retryThreshold", "1" }, { "idxEventWatch.pattern.1", ".*timeout.*" }, { "idxEventClean.I", "9" },
            { "idxEventClean.U", "12" }, { "idxEventClean", "100" } };
        for( String[] param : params ) {
            Server.sql("insert into APP_PARAM (PARAM_NM, PARAM_VALU_TX) values (?, ?)", (Object[]) param);
        }
    }

    /** Status, retry count and error message of the event (a key or a document id), or "deleted". */
    private static String state(Object event) throws Exception {
        // A String is matched against DOC_ID and an Integer against the key. A null message still
        // leaves the trailing space, as in "P 0 ". Only the first matching row is read.
        List<Object[]> rows = Server.sql("select INDX_STAT_CD || ' ' || RTRY_NR || ' ' || ERR_MSG_DN from INDX_QUE where "
                + (event instanceof String ? "DOC_ID" : "INDX_QUE_KY") + " = ?", event);
        return rows.isEmpty() ? "deleted" : (String) rows.get(0)[0];
    }

    /**
     * readEvents returns the document's events for every destination; this keeps the idxq_idx one,
     * or null when there is none.
     */
    private static IdxEvent mine(String docId) {
        for( IdxEvent e : ods.readEvents(docId) ) {
            if( INDEXER.equals(e.getIndexer()) ) {
                return e;
            }
        }
        return null;
    }

    private static List<Integer> keys(Collection<IdxEvent> events) {
        List<Integer> l = new ArrayList<Integer>();
        for( IdxEvent e : events ) {
            l.add(e.getKey());
        }
        return l;
    }

    /**
     * Back-dates the last-maintenance time that the stuck and clean-up rules measure age from.
     */
    private static void age(int key, long age) throws Exception {
        Server.sql("update INDX_QUE set LAST_MAINT_TS = ? where INDX_QUE_KY = ?", new Timestamp(System.currentTimeMillis() - age), key);
    }

    /** An event added through the Data service, then given the status and message and aged. */
    private static int event(String docId, IdxEventStatus status, String message, long age) throws Exception {
        Server.bean("Data", Data.class).addInxQueueEvent(docId, true, "en", 0);
        int key = mine(docId).getKey();
        ods.updateEvent(key, status, message);
        age(key, age);
        return key;
    }

    @Test
    public void eventsOfALoadedDocumentAreReadLockedAndUpdated() throws Exception {
        PL main = new PL();
        main.setDocId("main");
        main.setData("text".getBytes("UTF-8"));
        main.setMimetype("text/plain");
        main.setType(PLType.BINARY);
        // The loader queues an event for the new document; the event is read back by the returned
        // id.
        String id = Server.bean("Loader", Loader.class).loadDocument("idxq", "evt", "<metadata><" + Vocabulary.TITLE + ">Events</"
                + Vocabulary.TITLE + "><disclosure_level>" + Vocabulary.DL_1 + "</disclosure_level></metadata>", main, new PL[0]);
        // "idxq-evt7" shares the prefix "idxq-evt", so the loop below checks that reading by id
        // does not also return this event.
        Server.bean("Data", Data.class).addInxQueueEvent("idxq-evt7", true, "en", 0);
        for( IdxEvent x : ods.readEvents(id) ) {
            assertEquals("idxq-evt", x.getDocId());
        }
        IdxEvent e = mine(id);
        // The event's document id has no revision suffix, and a fresh load leaves it in N.
        assertEquals("idxq-evt en N", e.getDocId() + " " + e.getLanguageCode() + " " + e.getStatus());
        assertTrue(keys(ods.readEvents(INDEXER, N, 1000)).contains(e.getKey()));

        // Locking hands the new event out once and moves it to P, so a second call must not return
        // it again.
        assertTrue(keys(ods.readAndLockNewEvents(INDEXER, 1000)).contains(e.getKey()));
        assertFalse(keys(ods.readAndLockNewEvents(INDEXER, 1000)).contains(e.getKey()));
        assertTrue(keys(ods.readEvents(INDEXER, P, 1000)).contains(e.getKey()));

        ods.updateEvent(e.getKey(), S, "indexed");
        assertEquals("S indexed", mine(id).getStatus() + " " + mine(id).getErrorMessage());
        try {
            // -1 is no event key, so the update must throw rather than change nothing.
            ods.updateEvent(-1, S, null);
            fail();
        } catch( IdxEventNotFoundException ex ) {
        }
    }

    @Test
    public void checkResetsStuckEventsAndResetsOrCountsOutErrors() throws Exception {
        int stuckP = event("idxq-stuckp", P, null, 20 * MINUTE);
        int stuckI = event("idxq-stucki", I, null, 20 * MINUTE);
        int done = event("idxq-done", S, "indexed", 20 * MINUTE);
        int busy = event("idxq-busy", P, null, 5 * MINUTE);
        int timeout = event("idxq-timeout", E, "Read timeout", 20 * MINUTE);
        int bad = event("idxq-bad", E, "Bad markup", 20 * MINUTE);
        watch.check();
        assertEquals("N 1 Reset to 'N'.", state(stuckP));
        assertEquals("N 1 Reset to 'N'.", state(stuckI));
        assertEquals("S 0 indexed", state(done));
        assertEquals("P 0 ", state(busy));
        assertEquals("N 1 Reset to 'N'.", state(timeout));
        assertEquals("E -1 Bad markup", state(bad));

        // At the retry threshold an event is no longer reset.
        ods.updateEvent(timeout, E, "Read timeout");
        // The event now has retry 1, equal to the threshold, so this check leaves it in E.
        age(timeout, 20 * MINUTE);
        watch.check();
        assertEquals("E 1 Read timeout", state(timeout));
    }

    @Test
    public void cleanRemovesOldEventsByTheDayCountsOfTheirStatus() throws Exception {
        // Each status has a pair of ages on either side of its limit: I 8/10 days against 9, U
        // 11/13 against 12, and E 99/101 against the default 100.
        Object[][] cases = { { "idxq-i8", I, 8, "I 0 " }, { "idxq-i10", I, 10, "deleted" }, { "idxq-u11", U, 11, "U 0 " },
            { "idxq-u13", U, 13, "deleted" }, { "idxq-e99", E, 99, "E 0 " }, { "idxq-e101", E, 101, "deleted" } };
        List<Integer> keys = new ArrayList<Integer>();
        for( Object[] c : cases ) {
            keys.add(event((String) c[0], (IdxEventStatus) c[1], null, DAY * (Integer) c[2]));
        }
        watch.clean();
        for( int i = 0; i < cases.length; i++ ) {
            assertEquals(cases[i][0].toString(), cases[i][3], state(keys.get(i)));
        }
    }

    @Test
    public void idxQueueStatsCountsEventsPerStatus() throws Exception {
        // This makes sure at least U and N appear. The expected counts then come from a GROUP BY
        // over the whole INDX_QUE table, so IdxWatch and Info must count every event, including
        // those of the other tests and the daemon seeds.
        event("idxq-statsu", U, null, 0);
        Server.bean("Data", Data.class).addInxQueueEvent("idxq-statsn", true, "en", 0);
        Map<IdxEventStatus, Integer> counts = new HashMap<IdxEventStatus, Integer>();
        for( Object[] row : Server.sql("select INDX_STAT_CD, count(*) from INDX_QUE group by INDX_STAT_CD") ) {
            counts.put(IdxEventStatus.valueOf((String) row[0]), ((Number) row[1]).intValue());
        }
        assertTrue(counts.containsKey(U) && counts.containsKey(N));
        assertEquals(counts, watch.idxQueueStats());
        assertEquals(counts, Server.bean("Info", Info.class).idxQueueStats());
    }

    @Test
    public void appParamsAreReadAsTextOrNumber() throws Exception {
        // readIntAppParam falls back to its default both when the value is not a number ("text")
        // and when the parameter is missing.
        assertEquals("text", ods.readAppParam("idxq.text"));
        assertNull(ods.readAppParam("idxq.none"));
        assertEquals(42, ods.readIntAppParam("idxq.number", 7));
        assertEquals(7, ods.readIntAppParam("idxq.text", 7));
        assertEquals(7, ods.readIntAppParam("idxq.none", 7));
    }

    @Test
    public void onlyTheIndexDaemonWhoseNodeIsThisServerRuns() throws Exception {
        // The log path is built from the appserver.home.dir and weblogic.Name system properties.
        // The seeded node parameters put IdxEventCleanUp on ods2 and the other daemons on ods1.
        File log = new File(System.getProperty("appserver.home.dir"), "logs/" + System.getProperty("weblogic.Name") + "-standard.log");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("Starting daemon: IdxEventWatch") && text.contains("Not starting daemon: IdxEventCleanUp"));
        // The first watch run resets the event stuck since before the start; a clean-up run would
        // have removed the up-rev event of eight days ago.
        assertEquals(Arrays.asList("N 2 Reset to 'N'.", "U 0 "), Arrays.asList(state("dmn-watch"), state("dmn-clean")));
    }
}
