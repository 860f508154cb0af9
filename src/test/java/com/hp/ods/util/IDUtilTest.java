/*
 * Tests how IDUtil builds ids and takes them apart. An id is a first part, then the second part
 * with '-' and '/' turned into '_', then an optional positive version, all joined by '-'. A
 * component id adds "/name" after this main part. Getters read only the main part.
 */
package com.hp.ods.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IDUtilTest {

  @Test
  public void buildIdMasksInstanceAndAppendsVersion() {
    assertEquals("98-a_b_c", IDUtil.buildID("98", "a-b/c"));
    assertEquals("98-a_b_c-1", IDUtil.buildID("98", "a-b/c", 1));
    assertThrows(IllegalArgumentException.class, () -> IDUtil.buildID(null, "x"));
    assertThrows(IllegalArgumentException.class, () -> IDUtil.buildID("", "x"));
    assertThrows(IllegalArgumentException.class, () -> IDUtil.buildID("98", null));
    assertThrows(IllegalArgumentException.class, () -> IDUtil.buildID("98", ""));
    // Version 0 is rejected, so a version must be at least 1.
    assertThrows(IllegalArgumentException.class, () -> IDUtil.buildID("98", "x", 0));
  }

  @Test
  public void partsAreReadFromTheMainPart() {
    String id = "98-abc-12.1/comp-x";
    assertEquals("98", IDUtil.getS(id));
    assertEquals("98-abc", IDUtil.getSI(id));
    // The main part here is just "98", with no '-' and no second part, so getS has nothing to
    // read.
    assertThrows(IllegalArgumentException.class, () -> IDUtil.getS("98/comp-x"));
  }

  @Test
  public void componentIdSplitsAtSlash() {
    assertTrue(IDUtil.isComponentID("98-abc-2/img.gif"));
    // An empty main part before the slash does not count as a component id.
    assertFalse(IDUtil.isComponentID("/98-abc-2"));
    assertEquals("98-abc-2", IDUtil.getMainPart("98-abc-2/img.gif"));
    assertEquals("98-abc-2", IDUtil.getMainPart("98-abc-2"));
  }

  @Test
  public void partialIdHasNoVersion() {
    assertTrue(IDUtil.isPartialID("98-abc/x-y-z"));
    // "-2" gives this main part a version, so it is not partial. The '-' characters after the
    // slash do not count.
    assertFalse(IDUtil.isPartialID("98-abc-2/comp"));
  }

  @Test
  public void removeExtensionKeepsLeadingDot() {
    assertEquals("a.b", IDUtil.removeExtension("a.b.c"));
    // A name whose only dot comes first has no extension to remove.
    assertEquals(".cfg", IDUtil.removeExtension(".cfg"));
  }
}
