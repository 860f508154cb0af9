/*
 * Integration tests that queue schema documents through MSLoader once before all tests, commit
 * them, and refresh the Taxonomy cache. The tests then read the result back as property
 * descriptions and CV nodes through ODS and Taxonomy. loadSchema has to finish first because every
 * other test reads the rows it committed. The last test queues and commits its own property twice,
 * so it does not depend on the shared schema.
 */
package com.hp.ods.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.ods.Server;
import com.hp.ods.Vocabulary;
import com.hp.ods.data.MDO;
import com.hp.ods.data.Property;
import com.hp.ods.data.PropertyType;
import com.hp.ods.taxo.CVNode;
import com.hp.ods.taxo.Taxonomy;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One commit of a small schema: the CV property ms_region (4000) with detail property ms_country
 * and values emea (4001) > de (4002), fr (4005, then deleted), its German translation, and the text
 * property ms_note (4003); 4006 fails validate().
 */
public class MSLoaderIT {

    /**
     * Return value of the single commit in loadSchema, kept so the first test can check how many
     * queued documents were written.
     */
    private static int committed;

    @BeforeClass
    public static void loadSchema() throws Throwable {
        MSLoader ms = Server.bean("MSLoader", MSLoader.class);
        // The second argument is the parent id. It is null for the home node 4000, and later
        // values name 4000 or 4001, which the tests read back as parents.
        MDO region = Vocabulary.mdo(4000, null, "property-parent", "ms_region", PropertyType.CV, false, true, null);
        // The child property name becomes a second property description, ms_country, which shares
        // taxo key 4000 at level 2.
        region.setChildPropertyName("ms_country");
        region.setDisplayName("Region");
        ms.loadSchemaDoc(region);
        ms.loadSchemaDoc(Vocabulary.mdo(4001, 4000, "value-parent", "emea", PropertyType.CV, false, false, null));
        ms.loadSchemaDoc(Vocabulary.mdo(4002, 4001, "value-child", "de", PropertyType.CV, false, false, null));
        ms.loadSchemaDoc(Vocabulary.mdo(4005, 4001, "value-child", "fr", PropertyType.CV, false, false, null));
        // The last argument, 20, is read back as the max length of ms_note.
        ms.loadSchemaDoc(Vocabulary.mdo(4003, null, "property-childless", "ms_note", PropertyType.TEXT, false, false, 20));
        // 4006 has no parent but is queued as a value; the tests expect it to be absent from the
        // taxonomy after commit.
        ms.loadSchemaDoc(Vocabulary.mdo(4006, null, "value-child", "nl", PropertyType.CV, false, false, null));
        // An MDO carrying only id, language, country and display name adds a translation to 4000,
        // read back for Locale.GERMANY.
        MDO german = new MDO();
        german.setId(4000);
        german.setLangCode("de");
        german.setCountryCode("DE");
        german.setDisplayName("Region (de)");
        ms.loadSchemaDoc(german);
        // Marks 4005, queued earlier in the same batch, as deleted; the tests expect it still
        // listed but inactive.
        MDO deleted = new MDO();
        deleted.setId(4005);
        deleted.setDocumentTypeDetail("property-deleted");
        ms.loadSchemaDoc(deleted);
        committed = ms.commit();
        // Makes Taxonomy pick up the committed nodes before any test reads them.
        Server.bean("Taxonomy", Taxonomy.class).checkCache();
    }

    /**
     * Keys nodes by oid; if an oid occurs twice, the later node replaces the earlier one.
     */
    private static Map<Integer, CVNode> byOid(Collection<CVNode> nodes) {
        Map<Integer, CVNode> m = new HashMap<Integer, CVNode>();
        for( CVNode n : nodes ) {
            m.put(n.getOid(), n);
        }
        return m;
    }

    /**
     * Scans every property description for an exact name match, and fails the test with the name
     * as message when none matches.
     */
    private static Property property(String name) throws Exception {
        for( Property p : Server.bean("ODS", ODS.class).readAllPropertyDescriptions() ) {
            if( p.getName().equals(name) ) {
                return p;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void theCommitCountsTheQueuedMdosAndLinksTheHomeNodeToTheRoot() throws Exception {
        // Eight documents were queued and 4006 fails validation, so 7 are expected. The home node
        // 4000 must hang under the root key 0.
        assertEquals(7, committed);
        assertEquals(0, ((Number) Server.sql("select CTRL_VCBLRY_PARNT_NODE_KY from CTRL_VCBLRY_NODE_RELSHP where CTRL_VCBLRY_NODE_KY = ?", 4000).get(0)[0]).intValue());
    }

    @Test
    public void propertyDescriptionsCarryTypeCvKeyLevelAndTranslations() throws Exception {
        Property region = property("ms_region");
        assertEquals(PropertyType.CV, region.getType());
        assertEquals(Integer.valueOf(4000), region.getTaxoKey());
        assertEquals(Integer.valueOf(1), region.getTaxoLevel());
        assertEquals(Integer.valueOf(50), region.getValidationPrio());
        assertEquals("Region", region.getDisplayName(Locale.US));
        assertEquals("Region (de)", region.getDisplayName(Locale.GERMANY));
        Property country = property("ms_country");
        assertEquals(Integer.valueOf(4000), country.getTaxoKey());
        assertEquals(Integer.valueOf(2), country.getTaxoLevel());
        Property note = property("ms_note");
        assertEquals(PropertyType.TEXT, note.getType());
        assertEquals(Integer.valueOf(20), note.getMaxLength());
        assertNull(note.getTaxoKey());
    }

    @Test
    public void cvNodesAreReadByOidAndNameWithParentsChildrenAndTaggingValue() throws Exception {
        ODS ods = Server.bean("ODS", ODS.class);
        Map<Integer, CVNode> nodes = byOid(ods.readCVNodes(4000));
        // Reading by home oid and by property name must give the same node set.
        assertEquals(byOid(ods.readCVNodes("ms_region")).keySet(), nodes.keySet());
        // The set includes the root 0 and the deleted 4005, but not 4003 from another property or
        // the invalid 4006.
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 4000, 4001, 4002, 4005)), nodes.keySet());
        CVNode emea = nodes.get(4001);
        assertEquals(1, emea.getLevel());
        assertEquals(Arrays.asList(4000), emea.getParents());
        assertEquals(new HashSet<Integer>(Arrays.asList(4002, 4005)), new HashSet<Integer>(emea.getChildren()));
        assertEquals("Region (de)", nodes.get(4000).getOidDisplayName(Locale.GERMANY));
        assertEquals("Region", nodes.get(4000).getOidDisplayName(Locale.US));
        assertTrue(nodes.get(4002).isActive());
        assertFalse(nodes.get(4005).isActive());
        Taxonomy taxo = Server.bean("Taxonomy", Taxonomy.class);
        // The tagging value is the name given in the schema document.
        assertEquals("de", taxo.readTaggingValue(4002));
        Map<Integer, CVNode> all = byOid(taxo.readCVNodes());
        assertTrue(all.containsKey(4002));
        assertFalse(all.containsKey(4006));
    }

    @Test
    public void aSecondCommitUpdatesADisplayName() throws Throwable {
        MSLoader ms = Server.bean("MSLoader", MSLoader.class);
        // A separate property, 4010, keeps this test from altering the nodes that the other tests
        // check.
        ms.loadSchemaDoc(Vocabulary.mdo(4010, null, "property-childless", "ms_size", PropertyType.CV, false, false, null));
        MDO small = Vocabulary.mdo(4011, 4010, "value-childless", "small", PropertyType.CV, false, false, null);
        small.setDisplayName("Small");
        ms.loadSchemaDoc(small);
        ms.commit();
        // The same MDO object is queued again with only its display name changed.
        small.setDisplayName("Tiny");
        ms.loadSchemaDoc(small);
        // The second commit counts only the re-queued document.
        assertEquals(1, ms.commit());
        Server.bean("Taxonomy", Taxonomy.class).checkCache();
        CVNode n = byOid(Server.bean("ODS", ODS.class).readCVNodes(4010)).get(4011);
        assertEquals("Tiny", n.getOidDisplayName(Locale.US));
        // The display name changes while the tagging value keeps the original name.
        assertEquals("small", n.getTaggingValue());
    }
}
