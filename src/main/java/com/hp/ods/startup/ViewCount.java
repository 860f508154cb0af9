/*
 * Single-node daemon that looks up the Data bean on each tick and asks it to refresh mv_views. A
 * failed lookup or refresh goes up to Daemon, which logs it.
 */
package com.hp.ods.startup;

import com.hp.ods.data.Data;

import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ViewCount extends Daemon {
    public ViewCount(String name, long interval) {
        super(name, interval, true);
    }

    static Log log = LogFactory.getLog(ViewCount.class);

    void execute() throws Exception {
        log.debug("Initializing data EJB");
        InitialContext ctx = new InitialContext();
        Data data = (Data) ctx.lookup("ods.3.0.Data#com.hp.ods.data.Data");

        data.refreshMView("mv_views");
    }
}
