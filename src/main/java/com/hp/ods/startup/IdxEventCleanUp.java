/*
 * Single-node daemon that looks up the IdxWatch bean on each run and calls clean. Any Throwable
 * from clean is logged and swallowed here. A failed lookup goes up to Daemon, which logs it.
 */
package com.hp.ods.startup;

import com.hp.ods.data.IdxWatch;

import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IdxEventCleanUp extends Daemon {
    public IdxEventCleanUp(String name, long interval) {
        super(name, interval, true);
    }

    static Log log = LogFactory.getLog(IdxEventCleanUp.class);

    void execute() throws Exception {
        log.debug("Initializing data EJB");
        InitialContext ctx = new InitialContext();
        IdxWatch idxWatch = (IdxWatch) ctx.lookup("ods.3.0.IdxWatch#com.hp.ods.data.IdxWatch");

        try {
            idxWatch.clean();
        } catch(Throwable th) {
            log.error("Index event queue cleanup failed.", th);
        }
    }
}
