/*
 * WebLogic calls preStart, postStart and preStop in that order. preStart initializes logging and
 * builds the daemon list, postStart starts each daemon, and preStop stops each one. If logging
 * init fails, the error is only printed and startup goes on.
 */
package com.hp.ods.startup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;

/**
 * Starts and stops the daemon timers along with the application lifecycle.
 */

public class LifecycleListener extends ApplicationLifecycleListener {
    private Log log = null;
    private final List<Daemon> daemons = new ArrayList<Daemon>();

    public void preStart(ApplicationLifecycleEvent event) {
        try {
            com.log.ods.util.log.Log.init("ods30");
        } catch(IOException e) {
            e.printStackTrace();
        }

        // log is set only here, and postStart and preStop use it, so they depend on preStart
        // having run first.
        log = LogFactory.getLog(getClass());
        log.info("Log init");

        // Intervals are in milliseconds: one minute here, ten minutes for IdxEventWatch and one
        // hour for the others.
        daemons.add(new CacheWatchDog("CacheWatchDog", 60000));
        daemons.add(new SessionCleanUp("SessionCleanUp", 60 * 60 * 1000));
        daemons.add(new ViewCount("ViewCount", 60 * 60 * 1000));
        daemons.add(new IdxEventWatch("IdxEventWatch", 10 * 60 * 1000));
        daemons.add(new IdxEventCleanUp("IdxEventCleanUp", 60 * 60 * 1000));
    }

    public void postStart(ApplicationLifecycleEvent event) {
        log.info("Starting daemons.");
        for(Daemon d:daemons) {
            d.start();
        }
    }

    public void preStop(ApplicationLifecycleEvent event) {
        log.info("Stopping daemons.");
        for(Daemon d:daemons) {
            d.stop();
        }
    }
}
