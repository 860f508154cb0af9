package com.hp.ods.startup;

import com.hp.ods.taxo.Taxonomy;

import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs on every node (singleNode false).
 */
public class CacheWatchDog extends Daemon {
    public CacheWatchDog(String name, long interval) {
        super(name, interval, false);
    }

    static Log log = LogFactory.getLog(CacheWatchDog.class);
    private Taxonomy taxo = null;

    void execute() throws Exception {
        // The first run looks up Taxonomy and loads level names. If the lookup or the load throws,
        // taxo stays null and the next run retries.
        if( taxo == null ) {
            log.debug("Initializing TaxoSF");
            InitialContext ctx = new InitialContext();
            Taxonomy t = (Taxonomy) ctx.lookup("ods.3.0.Taxonomy#com.hp.ods.taxo.Taxonomy");

            log.info("Loading PM level names.");
            t.loadLevelNames();
            taxo = t;
        }

        taxo.checkCache();
    }
}
