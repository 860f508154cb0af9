/*
 * Round-trips MDProp lists through MDPropXmlUtil's XML and checks what survives. The checks cover
 * every value field and, when requested, the nested Property, whose type "text" reads back as CV.
 * They also check that the given MD is set on each result and that null fields stay null. With an
 * EntityManager, toXml fills in missing properties by key, and toMDProp keeps only props whose key
 * resolves. MDPropComparator's ordering by n is checked here as well.
 */
package com.hp.ods.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.hp.ods.data.MD;
import com.hp.ods.data.MDProp;
import com.hp.ods.data.MDPropComparator;
import com.hp.ods.data.Property;
import com.hp.ods.data.PropertyType;

import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Test;

public class MDPropXmlUtilTest {

  /**
   * Gathers every compared field into one list, so a failing assertEquals shows all of them
   * together.
   */
  private static List<Object> values(MDProp p) {
    return Arrays.asList(p.getPropertyKey(), p.getN(), p.getCvValueKey(), p.getText(), p.getTimestamp(),
        p.getBoolValue(), p.getIntValue(), p.getDoubleValue());
  }

  private static List<Object> values(Property p) {
    return Arrays.asList(p.getKey(), p.getName(), p.getType(), p.getRepeating(), p.getMaxLength(),
        p.getRequired(), p.getTaxoKey(), p.getTaxoLevel(), p.getValidationPrio(), p.getActive(), p.getMdoId());
  }

  private static Property property(Integer key, String name) {
    Property p = new Property();
    p.setKey(key);
    p.setName(name);
    return p;
  }

  private static MDProp prop(Integer key) {
    MDProp p = new MDProp();
    p.setPropertyKey(key);
    return p;
  }

  /** find returns the given Property for its key and null for any other. */
  private static EntityManager em(final Property property) {
    // For EntityManager.find(Class, Object), args[1] is the primary key. The Property is returned
    // when that key equals its own. Every other method and key returns null.
    return (EntityManager)Proxy.newProxyInstance(EntityManager.class.getClassLoader(),
        new Class<?>[] {EntityManager.class},
        (proxy, m, args) -> "find".equals(m.getName()) && property.getKey().equals(args[1]) ? property : null);
  }

  @Test
  public void valuesAndPropertySurviveToTheSecond() throws Exception {
    Property property = property(7, "expiry");
    property.setType(PropertyType.DATE);
    property.setRepeating(true);
    property.setMaxLength(200);
    property.setRequired(false);
    property.setTaxoKey(3);
    property.setTaxoLevel(2);
    property.setValidationPrio(5);
    property.setActive(true);
    property.setMdoId(11);
    MDProp p = prop(7);
    p.setN(2);
    p.setCvValueKey(40);
    p.setText("Guide");
    p.setTimestamp(Timestamp.valueOf("2011-05-01 12:00:00.750"));
    p.setBoolValue(true);
    p.setIntValue(-3);
    p.setDoubleValue(2.5);
    p.setProperty(property);
    MD md = new MD();

    // The true argument writes the nested Property. toMDProp then sets md on each result.
    MDProp back = MDPropXmlUtil.toMDProp(MDPropXmlUtil.toXml(Arrays.asList(p), true), md).iterator().next();

    // The fraction of a second is not kept: 12:00:00.750 comes back as 12:00:00, so the expected
    // value is cut to match.
    p.setTimestamp(Timestamp.valueOf("2011-05-01 12:00:00"));
    assertEquals(values(p), values(back));
    assertEquals(values(property), values(back.getProperty()));
    assertSame(md, back.getMd());
  }

  @Test
  public void nullFieldsAndUnrequestedPropertyAreLeftOut() throws Exception {
    MDProp p = prop(7);
    p.setProperty(property(7, "title"));

    MDProp back = MDPropXmlUtil.toMDProp(MDPropXmlUtil.toXml(Arrays.asList(p), false), null).iterator().next();

    // A fresh prop(7) has every field but the key null. Equal lists show that no null field was
    // written out as a value.
    assertEquals(values(prop(7)), values(back));
    assertNull(back.getProperty());
  }

  @Test
  public void propsOfAKeySortByNWithThoseWithoutNLast() throws Exception {
    List<MDProp> l = new ArrayList<MDProp>();
    for (Integer n : new Integer[] {2, null, 1}) {
      MDProp p = prop(7);
      p.setN(n);
      l.add(p);
    }
    Collections.sort(l, new MDPropComparator());
    // The input order 2, null, 1 sorts to 1, 2, null.
    assertEquals(Arrays.asList(1, 2, null), Arrays.asList(l.get(0).getN(), l.get(1).getN(), l.get(2).getN()));
  }

  @Test
  public void unknownTypeTextBecomesCV() throws Exception {
    String xml = "<MDPropList><MDProp><property><type>text</type></property></MDProp></MDPropList>";
    assertEquals(PropertyType.CV, MDPropXmlUtil.toMDProp(xml, null).iterator().next().getProperty().getType());
  }

  @Test
  public void entityManagerResolvesPropertiesByKey() throws Exception {
    Property stored = property(7, "title");
    EntityManager em = em(stored);

    // Neither prop has a Property, so toXml looks each one up by key. Key 7 finds "title". For key
    // 8, find returns null, so no property is written.
    String xml = MDPropXmlUtil.toXml(Arrays.asList(prop(7), prop(8)), true, em);
    Iterator<MDProp> it = MDPropXmlUtil.toMDProp(xml, null).iterator();
    assertEquals("title", it.next().getProperty().getName());
    assertNull(it.next().getProperty());

    MDProp unknown = prop(8);
    unknown.setProperty(property(8, "other"));
    MDProp known = prop(7);
    known.setProperty(property(7, "from xml"));
    xml = MDPropXmlUtil.toXml(Arrays.asList(new MDProp(), unknown, known), true);
    // Of the three props, only key 7 resolves through find. The empty prop and key 8 are dropped,
    // and the kept prop carries the stored instance rather than the "from xml" Property.
    Collection<MDProp> back = MDPropXmlUtil.toMDProp(xml, null, em);
    assertEquals(1, back.size());
    assertSame(stored, back.iterator().next().getProperty());
  }
}
