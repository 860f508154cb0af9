/*
 * Loads a small controlled vocabulary through the schema loader, then checks that the LegacyODS
 * bean translates node keys to legacy oids and back by key, by name, by oid and within the region
 * context. loadVocabulary must finish before any test, because every test reads the static legacy
 * bean it assigns and relies on the committed nodes. The last test also loads documents and reads
 * them as different users, adding a disclosure level partway through to check role-based
 * visibility.
 */
package com.hp.ods.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.ods.Server;
import com.hp.ods.Vocabulary;
import com.hp.ods.data.MDO;
import com.hp.ods.data.PL;
import com.hp.ods.data.PropertyType;
import com.hp.ods.taxo.CVNode;
import com.hp.ods.taxo.NodeNotFoundException;
import com.hp.ods.taxo.Taxonomy;
import com.hp.ods.util.CvNodeIdentifiers;
import com.sun.enterprise.security.ee.auth.login.ProgrammaticLogin;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The vocabulary below is what src/main/resources/legacy-cv.xml maps: subject_area (legacy 1300),
 * Firmware/BIOS (1310, then 2330 by the PHP navigation pass) with Installing, Updating and the
 * unmapped Flashing, reference_material (2331) with Diagnostics &amp; Utilities (2431) and FAQ,
 * region (1617) with Asia Pacific (1618); disclosure level Partner (legacy 3) is loaded by the
 * disclosure test.
 */
public class LegacyODSIT {

    /**
     * Keys of the test vocabulary. FLASHING has no legacy mapping, so its lookups return null or
     * keep the key unchanged; INSIGHT sits under DIAGNOSTICS.
     */
    static final int SUBJECT = 19100, FIRMWARE = 19110, INSTALLING = 19111, UPDATING = 19112, FLASHING = 19113;
    static final int REFERENCE = 19120, DIAGNOSTICS = 19121, FAQ = 19122, INSIGHT = 19123, REGION = 19130, ASIA = 19131;
    static final int PARTNER = 19030;

    static LegacyODS legacy;

    @BeforeClass
    public static void loadVocabulary() throws Throwable {
        Vocabulary.load();
        MSLoader ms = Server.bean("MSLoader", MSLoader.class);
        // The root is loaded first with its child property name set, and every parent before its
        // children; one commit covers all of them.
        MDO subject = value(SUBJECT, null, "property-parent", "subject_area");
        subject.setChildPropertyName("subject_area_detail");
        ms.loadSchemaDoc(subject);
        ms.loadSchemaDoc(value(FIRMWARE, SUBJECT, "value-parent", "Firmware/BIOS"));
        ms.loadSchemaDoc(value(INSTALLING, FIRMWARE, "value-child", "Installing"));
        ms.loadSchemaDoc(value(UPDATING, FIRMWARE, "value-child", "Updating"));
        ms.loadSchemaDoc(value(FLASHING, FIRMWARE, "value-child", "Flashing"));
        ms.loadSchemaDoc(value(REFERENCE, SUBJECT, "value-parent", "reference_material"));
        ms.loadSchemaDoc(value(DIAGNOSTICS, REFERENCE, "value-child", "Diagnostics & Utilities"));
        ms.loadSchemaDoc(value(FAQ, REFERENCE, "value-child", "FAQ"));
        ms.loadSchemaDoc(value(INSIGHT, DIAGNOSTICS, "value-child", "Insight Diagnostics"));
        ms.loadSchemaDoc(value(REGION, SUBJECT, "value-parent", "region"));
        ms.loadSchemaDoc(value(ASIA, REGION, "value-child", "Asia Pacific"));
        ms.commit();
        // The taxonomy cache is refreshed after the commit so the nodes just written are seen
        // before the LegacyODS bean is fetched.
        Server.bean("Taxonomy", Taxonomy.class).checkCache();
        legacy = Server.bean("LegacyODS", LegacyODS.class);
    }

    /**
     * Every node here is a controlled-vocabulary value with the same fixed trailing arguments;
     * only id, parent, type and name vary.
     */
    static MDO value(int id, Integer parent, String type, String name) {
        return Vocabulary.mdo(id, parent, type, name, PropertyType.CV, false, false, null);
    }

    /**
     * Throws NullPointerException for a key with no mapping, such as FLASHING, because the lookup
     * then returns null.
     */
    static int legacyOid(int key) throws Exception {
        return legacy.getNodeByConcentraKey(key).getLegacyOdsOid();
    }

    @Test
    public void identifiersAreLookedUpBothWays() throws Exception {
        CvNodeIdentifiers ids = legacy.getNodeByLegacyOid(1300);
        assertEquals(SUBJECT, ids.getConcentraKey());
        assertEquals("Subject", ids.getName());
        // An oid with no mapping returns null instead of throwing.
        assertNull(legacy.getNodeByLegacyOid(1299));

        assertEquals(1300, legacyOid(SUBJECT));
        assertNull(legacy.getNodeByConcentraKey(FLASHING));

        // A mapped name yields exactly one entry; the unmapped Flashing yields an empty list, not
        // null.
        List<CvNodeIdentifiers> byName = (List<CvNodeIdentifiers>) legacy.getNodesByName("Firmware/BIOS");
        assertEquals(1, byName.size());
        assertEquals(FIRMWARE, byName.get(0).getConcentraKey());
        assertTrue(legacy.getNodesByName("Flashing").isEmpty());

        // map2NSM turns a legacy oid into its key; an oid with no mapping, like 4242, comes back
        // unchanged.
        assertEquals(Integer.valueOf(FIRMWARE), legacy.map2NSM(2330));
        assertEquals(Integer.valueOf(4242), legacy.map2NSM(4242));
    }

    @Test
    public void phpNodesGetTheirLegacyOidsByName() throws Exception {
        // These oids come from name matching in the PHP pass, so FIRMWARE reports 2330 rather than
        // its first oid 1310.
        assertEquals(2330, legacyOid(FIRMWARE));
        assertEquals(2386, legacyOid(INSTALLING));
        assertEquals(2402, legacyOid(UPDATING));
        assertEquals(2331, legacyOid(REFERENCE));
        assertEquals(2406, legacyOid(FAQ));
        assertEquals(2431, legacyOid(DIAGNOSTICS));
        assertEquals(2432, legacyOid(INSIGHT));
    }

    @Test
    public void theRegionContextHasItsOwnMap() throws Exception {
        // In context 1617 only region values map: FIRMWARE gives null there, while ASIA maps to
        // 1618 with or without the context.
        assertEquals(1618, legacy.getNodeByConcentraKey(ASIA, 1617).getLegacyOdsOid());
        assertNull(legacy.getNodeByConcentraKey(FIRMWARE, 1617));
        assertEquals(1618, legacyOid(ASIA));
    }

    @Test
    public void nodesAreMappedWithTheirChildrenAndParents() throws Exception {
        CVNode firmware = null, flashing = null;
        // The nodes read for FIRMWARE include FIRMWARE and FLASHING, which the loop picks out by
        // oid.
        for( CVNode n : legacy.readCVNodes(FIRMWARE) ) {
            if( n.getOid() == FIRMWARE ) {
                firmware = n;
            } else if( n.getOid() == FLASHING ) {
                flashing = n;
            }
        }
        // Mapping rewrites the node's own oid and its child and parent ids: Installing and
        // Updating become 2386 and 2402, the unmapped Flashing keeps its key, and the parent
        // SUBJECT becomes 1300.
        CVNode mapped = legacy.map2Legacy(firmware);
        assertEquals(2330, mapped.getOid());
        assertEquals("Firmware/BIOS", mapped.getTaggingValue());
        assertEquals("Firmware/BIOS", mapped.getOidDisplayName());
        assertEquals(Arrays.asList(2386, 2402, FLASHING), sorted(mapped.getChildren()));
        assertEquals(Arrays.asList(1300), mapped.getParents());

        // In the list form Flashing keeps its own oid, yet its parent FIRMWARE is still rewritten
        // to 2330.
        List<CVNode> l = legacy.map2Legacy(Arrays.asList(firmware, flashing));
        assertEquals(2330, l.get(0).getOid());
        assertEquals(FLASHING, l.get(1).getOid());
        assertEquals(Arrays.asList(2330), l.get(1).getParents());

        CVNode asia = null;
        for( CVNode n : legacy.readCVNodes(ASIA) ) {
            if( n.getOid() == ASIA ) {
                asia = n;
            }
        }
        assertEquals(1618, legacy.map2Legacy(asia, 1617).getOid());
        // With context 1617 Asia's parent REGION is rewritten to 1617.
        assertEquals(Arrays.asList(1617), legacy.map2Legacy(Arrays.asList(asia), 1617).get(0).getParents());
        // The cast selects the single-node overload; a null node maps to null.
        assertNull(legacy.map2Legacy((CVNode) null));

        try {
            // Legacy oids are not keys, so reading 2330 as a key must throw NodeNotFoundException.
            legacy.readCVNodes(2330);
            fail();
        } catch( NodeNotFoundException e ) {
        }
    }

    /**
     * Sorts a copy so the assertion does not depend on the order children come back in.
     */
    static List<Integer> sorted(List<Integer> l) {
        Integer[] a = l.toArray(new Integer[0]);
        Arrays.sort(a);
        return Arrays.asList(a);
    }

    /**
     * Logs in as admin first, so the load runs as that user; dl goes into the metadata and the
     * stored document id is returned.
     */
    static String loadDocument(String id, String dl) throws Exception {
        Server.login("admin");
        PL pl = new PL();
        pl.setData("<html><body>text</body></html>".getBytes("UTF-8"));
        pl.setMimetype("text/html");
        return Server.bean("Loader", Loader.class).loadDocument("legacy", id,
                "<metadata><disclosure_level>" + dl + "</disclosure_level><full_title>Legacy " + id + "</full_title></metadata>",
                pl, new PL[0]);
    }

    static boolean visibleTo(String user, String docId) throws Exception {
        // Switches the current login to user; only a DisclosureException means hidden, any other
        // exception fails the test.
        Server.login(user);
        try {
            Server.bean("ODS", ODS.class).readMetadataByDocId(docId);
            return true;
        } catch( DisclosureException e ) {
            return false;
        }
    }

    @Test
    public void aDisclosureLevelKeyOf10OrMoreNeedsTheRoleOfItsLegacyOid() throws Throwable {
        String open = loadDocument("dl-public", Vocabulary.DL_1);
        assertTrue(visibleTo("reader", open));
        assertTrue(!visibleTo("partner", open));

        // The level is loaded after the mapper has served a disclosure check.
        MSLoader ms = Server.bean("MSLoader", MSLoader.class);
        // The Partner level is added under the disclosure level key only now, after the mapper has
        // already served a check; its key 19030 is 10 or more, so reading needs the role of its
        // legacy oid.
        ms.loadSchemaDoc(value(PARTNER, Vocabulary.DISCLOSURE_LEVEL_KEY, "value-childless", "Partner"));
        ms.commit();
        Server.bean("Taxonomy", Taxonomy.class).checkCache();

        String partner = loadDocument("dl-partner", "Partner");
        assertTrue(visibleTo("partner", partner));
        assertTrue(visibleTo("admin", partner));
        assertTrue(!visibleTo("reader", partner));
        assertTrue(!visibleTo("loader", partner));
        // Logs out so the last login does not carry over into other tests.
        new ProgrammaticLogin().logout();
    }
}
