/*
 * Creates sessions through ODS, backdates their last access time directly in SESS_DATA, and checks
 * that Session.deleteOldSessionData removes only the rows idle longer than the given number of
 * days.
 */
package com.hp.ods.session;

import static org.junit.Assert.assertEquals;

import com.hp.ods.Server;
import com.hp.ods.service.ODS;

import java.sql.Timestamp;

import org.junit.Test;

/**
 * The clean-up that the daemon SessionCleanUp runs, called on Session.
 */
public class SessionCleanUpIT {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the L makes the whole product a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static int session(long idle) throws Exception {
        int handle = Server.bean("ODS", ODS.class).newSession("cleanup".getBytes("UTF-8"));
        // Sets the last access to now minus idle, so the session appears idle for that long.
        Server.sql("update SESS_DATA set LAST_ACCS_TS = ? where SESS_DATA_KY = ?", new Timestamp(System.currentTimeMillis() - idle), handle);
        return handle;
    }

    /**
     * Counts how many of the given handles still have a row.
     */
    private static int count(int... handles) throws Exception {
        int n = 0;
        for( int handle : handles ) {
            n += Server.sql("select 1 from SESS_DATA where SESS_DATA_KY = ?", handle).size();
        }
        return n;
    }

    @Test
    public void onlySessionsIdleLongerThanTheDaysGivenAreDeleted() throws Exception {
        // One minute past five days is deleted, while one minute short of five days is kept.
        int old = session(5 * DAY + 60000);
        int recent = session(5 * DAY - 60000);
        int fresh = session(0);
        Server.bean("Session", Session.class).deleteOldSessionData(5);
        assertEquals(0, count(old));
        assertEquals(2, count(recent, fresh));
    }
}
