/*
 * Single-node daemon that looks up the IdxWatch bean on each run and calls check. Any Throwable
 * from check is logged and swallowed here. A failed lookup goes up to Daemon, which logs it.
 */
package com.hp.ods.startup;

import com.hp.ods.data.IdxWatch;

import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IdxEventWatch extends Daemon {
    public IdxEventWatch(String name, long interval) {
        super(name, interval, true);
    }

    static Log log = LogFactory.getLog(IdxEventWatch.class);

    void execute() throws Exception {
        log.debug("Initializing data EJB");
        InitialContext ctx = new InitialContext();
        IdxWatch idxWatch = (IdxWatch) ctx.lookup("ods.3.0.IdxWatch#com.hp.ods.data.IdxWatch");

        try {
            idxWatch.check();
        } catch(Throwable th) {
            log.error("Checking index events failed.", th);
        }
    }
}
