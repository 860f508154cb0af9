/*
 * Inserts two PM nodes with Finnish level names, refreshes the PM views, and checks Taxonomy
 * caching. The check runs through the PM cache hit rate from Info and through a CV schema load.
 * The hit rate is cumulative, so each assertion compares against the reading just before it, and
 * the steps must stay in this order.
 */
package com.hp.ods.taxo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.ods.Server;
import com.hp.ods.Vocabulary;
import com.hp.ods.data.PropertyType;
import com.hp.ods.service.Info;
import com.hp.ods.service.MSLoader;
import com.hp.ods.util.PMRelations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * What the daemon CacheWatchDog runs, called on Taxonomy. PM nodes 9500000 > 9500001 with
 * the Finnish names of their levels; the CV property cw_prop with the value cw_value.
 */
public class CacheWatchIT {

    private static final int ROOT = 9500000, CHILD = 9500001;
    private static final Locale FI = new Locale("fi", "FI");

    @Test
    public void checkCacheReloadsTheCachesAfterANewStampAndTheHitRateFollows() throws Throwable {
        for( int oid : new int[] {ROOT, CHILD} ) {
            // The level is oid - ROOT: 0 for ROOT and 1 for CHILD. The root gets parent -1 under
            // the "all" relation.
            Server.sql("insert into TBL_PM_NODES (PM_OID, PM_LEVEL) values (?, ?)", oid, oid - ROOT);
            Server.sql("insert into TBL_PM_NODE_NAMES values (?, ?, ?, ?)", oid, "en", "US", "Cw " + oid);
            Server.sql("insert into TBL_PM_NODE_RELATIONS values (?, ?, ?)", oid, oid == ROOT ? -1 : ROOT, "all");
            Server.sql("insert into TBL_PM_LEVELS_I18N values (?, ?, ?, ?)", oid - ROOT, "fi", "FI", "Taso " + (oid - ROOT));
        }
        // The reads below go through the views, so the inserted rows count only after this
        // refresh.
        Server.sql("call dbms_mview.refresh(?)", "MV_PM_NODES, MV_PM_NODES_RELATIONS");
        Taxonomy taxo = Server.bean("Taxonomy", Taxonomy.class);
        Info info = Server.bean("Info", Info.class);

        // Loads the Finnish level names just inserted, which getKmLevelDisplayName uses.
        taxo.loadLevelNames();
        PMNode child = null;
        for( PMNode n : taxo.readPMNodes(CHILD, 0, PMRelations.PM_ALL) ) {
            // Keeps the node whose oid is CHILD from the returned set.
            child = n.getOid() == CHILD ? n : child;
        }
        assertEquals("Taso 1", child.getKmLevelDisplayName(FI));
        // A repeat of the same read, which should be served from the cache and so raise the hit
        // rate above 0.
        taxo.readPMNodes(CHILD, 0, PMRelations.PM_ALL);
        double hit = info.pmCacheHitRate();
        assertTrue(hit > 0);

        // A new PM stamp clears the PM cache: the next read misses, the one after hits again.
        taxo.updateCacheStamp("pm");
        // After the stamp changes, checkCache clears the PM cache, so the next read is a miss and
        // lowers the rate.
        taxo.checkCache();
        taxo.readPMNodes(CHILD, 0, PMRelations.PM_ALL);
        double miss = info.pmCacheHitRate();
        assertTrue(miss < hit);
        // With no new stamp, this check keeps the cache, so the read hits and the rate rises
        // again.
        taxo.checkCache();
        taxo.readPMNodes(CHILD, 0, PMRelations.PM_ALL);
        assertTrue(info.pmCacheHitRate() > miss);

        // The CV cache is reloaded with the nodes that the schema load stamped.
        MSLoader ms = Server.bean("MSLoader", MSLoader.class);
        ms.loadSchemaDoc(Vocabulary.mdo(9500100, null, "property-childless", "cw_prop", PropertyType.CV, false, false, null));
        ms.loadSchemaDoc(Vocabulary.mdo(9500101, 9500100, "value-childless", "cw_value", PropertyType.CV, false, false, null));
        // The commit stamps the new CV nodes, and checkCache then reloads them so readCVNodes
        // finds both.
        ms.commit();
        taxo.checkCache();
        List<Integer> oids = new ArrayList<Integer>();
        for( CVNode n : taxo.readCVNodes(9500100) ) {
            oids.add(n.getOid());
        }
        assertTrue(oids.containsAll(Arrays.asList(9500100, 9500101)));
    }
}
