/*
 * Round-trips session data through ODS and checks the IS_CMPRS_FG column. A 5-byte payload is
 * stored with flag 0, while 5000 bytes are stored with flag 1, and both must load back byte for
 * byte.
 */
package com.hp.ods.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hp.ods.Server;
import com.hp.ods.service.ODS;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

public class SessionIT {

    private static Object zipped(int handle) throws Exception {
        return Server.sql("select IS_CMPRS_FG from SESS_DATA where SESS_DATA_KY = ?", handle).get(0)[0];
    }

    @Test
    public void sessionDataIsStoredAndLoadedZippedAboveTheThreshold() throws Exception {
        ODS ods = Server.bean("ODS", ODS.class);
        byte[] small = "state".getBytes("UTF-8");
        byte[] large = new byte[5000];
        Arrays.fill(large, (byte) 'x');

        int handle = ods.newSession(small);
        assertArrayEquals(small, ods.loadSessionData(handle));
        // Comparing via BigDecimal built from toString holds whatever numeric type the query
        // returns for the flag.
        assertEquals(BigDecimal.ZERO, new BigDecimal(zipped(handle).toString()));

        // Overwriting the same handle with the larger payload switches the flag from 0 to 1.
        ods.storeSessionData(handle, large);
        assertArrayEquals(large, ods.loadSessionData(handle));
        assertEquals(BigDecimal.ONE, new BigDecimal(zipped(handle).toString()));
    }

    @Test
    public void anUnknownHandleIsAnIOException() throws Exception {
        try {
            // Handle -1 has no row and must raise IOException.
            Server.bean("ODS", ODS.class).loadSessionData(-1);
            fail();
        } catch(IOException e) {
        }
    }
}
