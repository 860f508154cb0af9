/*
 * Single-node daemon that looks up the Session bean on each tick and deletes sessions not accessed
 * in the last seven days. LifecycleListener schedules it hourly.
 */
package com.hp.ods.startup;

import com.hp.ods.session.Session;

import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionCleanUp extends Daemon {
    public SessionCleanUp(String name, long interval) {
        super(name, interval, true);
    }

    static Log log = LogFactory.getLog(SessionCleanUp.class);

    void execute() throws Exception {
        log.debug("Initializing session EJB");
        InitialContext ctx = new InitialContext();
        Session session = (Session) ctx.lookup("ods.3.0.Session#com.hp.ods.session.Session");

        session.deleteOldSessionData(7);
    }
}
