/*
 * Converts collections of MDProp records to and from an XML string. The root MDPropList holds one
 * MDProp element per record, and each record gets one child element per non-null field. toXml
 * builds the JDOM tree and hands it to writeElementToString. The two toMDProp readers both parse
 * through createDocument and read the same field elements with the same date pattern; they differ
 * only in where the Property comes from, one resolving it through an EntityManager and the other
 * rebuilding it from the nested property element. Two small helpers convert between strings and
 * UTF-8 bytes.
 */
package com.hp.ods.util;

import com.hp.ods.data.MD;
import com.hp.ods.data.MDProp;
import com.hp.ods.data.Property;
import com.hp.ods.data.PropertyType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class MDPropXmlUtil
{
  /**
   * Shared by the writer and both readers so timestamps read back the way they were written; the
   * pattern has no fraction field, so milliseconds are not carried, and z writes a time-zone name
   * that parse must read back.
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";

  /**
   * Writes without any database lookup: with serializeProperty set, only Property objects already
   * attached to each MDProp are written.
   */
  public static String toXml(Collection<MDProp> props, boolean serializeProperty)
    throws IOException
  {
    return toXml(props, serializeProperty, null);
  }

  /**
   * Each record becomes an MDProp element in collection order, and a null field yields no element,
   * so the readers leave that field null; props must not be null, and em is used only when
   * serializeProperty is set and a record has a key but no attached Property.
   */
  public static String toXml(Collection<MDProp> props, boolean serializeProperty, EntityManager em)
    throws IOException
  {
    // A new formatter per call, since SimpleDateFormat keeps mutable parsing state and is not
    // thread-safe.
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

    Element root = new Element("MDPropList");
    for (MDProp p : props) {
      Element pe = new Element("MDProp");
      root.getChildren().add(pe);

      if (p.getPropertyKey() != null) {
        Element pv = new Element("propertyKey");
        pv.addContent(p.getPropertyKey().toString());
        pe.getChildren().add(pv);
      }
      if (p.getN() != null) {
        Element pv = new Element("n");
        pv.addContent(p.getN().toString());
        pe.getChildren().add(pv);
      }
      if (p.getCvValueKey() != null) {
        Element pv = new Element("cvValueKey");
        pv.addContent(p.getCvValueKey().toString());
        pe.getChildren().add(pv);
      }
      if (p.getText() != null) {
        Element pv = new Element("text");
        pv.addContent(p.getText());
        pe.getChildren().add(pv);
      }
      if (p.getTimestamp() != null) {
        Element pv = new Element("timestamp");
        pv.addContent(sdf.format(p.getTimestamp()));
        pe.getChildren().add(pv);
      }
      if (p.getBoolValue() != null) {
        Element pv = new Element("boolValue");
        pv.addContent(p.getBoolValue().toString());
        pe.getChildren().add(pv);
      }
      if (p.getIntValue() != null) {
        Element pv = new Element("intValue");
        pv.addContent(p.getIntValue().toString());
        pe.getChildren().add(pv);
      }
      if (p.getDoubleValue() != null) {
        Element pv = new Element("doubleValue");
        pv.addContent(p.getDoubleValue().toString());
        pe.getChildren().add(pv);
      }

      // If the MDProp holds no Property, it is looked up by propertyKey, but only when an
      // EntityManager and a key were given. If nothing is found, the property element is left out.
      if (serializeProperty) {
        Property property = p.getProperty();
        if (property == null && em != null && p.getPropertyKey() != null) {
          property = em.find(Property.class, p.getPropertyKey());
        }
        if (property != null) {
          Element eProperty = new Element("property");
          pe.getChildren().add(eProperty);
          if (property.getKey() != null) {
            Element pv = new Element("key");
            pv.addContent(property.getKey().toString());
            eProperty.getChildren().add(pv);
          }
          if (property.getName() != null) {
            Element pv = new Element("name");
            pv.addContent(property.getName());
            eProperty.getChildren().add(pv);
          }
          if (property.getType() != null) {
            Element pv = new Element("type");
            // Written with toString, but stringToPropertyType reads back only the exact names CV,
            // TEXT, DATE, INT, DOUBLE and BOOLEAN, so any other text becomes CV when read.
            pv.addContent(property.getType().toString());
            eProperty.getChildren().add(pv);
          }
          if (property.getRepeating() != null) {
            Element pv = new Element("repeating");
            pv.addContent(property.getRepeating().toString());
            eProperty.getChildren().add(pv);
          }
          if (property.getMaxLength() != null) {
            Element pv = new Element("maxLength");
            pv.addContent(property.getMaxLength().toString());
            eProperty.getChildren().add(pv);
          }
          if (property.getRequired() != null) {
            Element pv = new Element("required");
            pv.addContent(property.getRequired().toString());
            eProperty.getChildren().add(pv);
          }
          if (property.getTaxoKey() != null) {
            Element pv = new Element("taxoKey");
            pv.addContent(property.getTaxoKey().toString());
            eProperty.getChildren().add(pv);
          }
          if (property.getTaxoLevel() != null) {
            Element pv = new Element("taxoLevel");
            pv.addContent(property.getTaxoLevel().toString());
            eProperty.getChildren().add(pv);
          }
          if (property.getValidationPrio() != null) {
            Element pv = new Element("validationPrio");
            pv.addContent(property.getValidationPrio().toString());
            eProperty.getChildren().add(pv);
          }
          if (property.getActive() != null) {
            Element pv = new Element("active");
            pv.addContent(property.getActive().toString());
            eProperty.getChildren().add(pv);
          }
          if (property.getMdoId() != null) {
            Element pv = new Element("mdoId");
            pv.addContent(property.getMdoId().toString());
            eProperty.getChildren().add(pv);
          }
        }
      }
    }
    return writeElementToString(root);
  }

  /**
   * Ties each record to md and to the Property stored under its propertyKey. An entry with no
   * propertyKey, or whose key finds no Property, is dropped without error, so the result can be
   * shorter than the input, and any nested property element is ignored. em must not be null once
   * an entry carries a key. A malformed number throws NumberFormatException and a bad timestamp
   * throws ParseException, ending the whole read.
   */
  public static Collection<MDProp> toMDProp(String xml, MD md, EntityManager em)
    throws JDOMException, IOException, ParseException
  {
    ArrayList<MDProp> props = new ArrayList<>();
    Document doc = createDocument(xml);
    if (doc != null) {
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
      Element root = doc.getRootElement();
      List<Element> xmlProps = root.getChildren("MDProp");
      for (Element e : xmlProps) {
        MDProp mdProp = new MDProp();
        mdProp.setMd(md);
        // All values are read with getTextTrim, so leading and trailing whitespace in text fields
        // is lost on the way back in.
        Element ve = e.getChild("propertyKey");
        if (ve != null)
          mdProp.setPropertyKey(Integer.parseInt(ve.getTextTrim()));
        if (mdProp.getPropertyKey() != null) {
          // Value fields are parsed only after this lookup succeeds, so a malformed value inside a
          // dropped entry raises no error.
          Property property = em.find(Property.class, mdProp.getPropertyKey());
          if (property != null) {
            mdProp.setProperty(property);
            ve = e.getChild("n");
            if (ve != null)
              mdProp.setN(Integer.parseInt(ve.getTextTrim()));
            ve = e.getChild("cvValueKey");
            if (ve != null)
              mdProp.setCvValueKey(Integer.parseInt(ve.getTextTrim()));
            ve = e.getChild("text");
            if (ve != null)
              mdProp.setText(ve.getTextTrim());
            ve = e.getChild("timestamp");
            if (ve != null)
              mdProp.setTimestamp(new Timestamp(sdf.parse(ve.getTextTrim()).getTime()));
            ve = e.getChild("boolValue");
            // parseBoolean yields true only for the text true in any letter case; anything else,
            // including empty text, becomes false rather than an error.
            if (ve != null)
              mdProp.setBoolValue(Boolean.parseBoolean(ve.getTextTrim()));
            ve = e.getChild("intValue");
            if (ve != null)
              mdProp.setIntValue(Integer.parseInt(ve.getTextTrim()));
            ve = e.getChild("doubleValue");
            if (ve != null)
              mdProp.setDoubleValue(Double.parseDouble(ve.getTextTrim()));
            props.add(mdProp);
          }
        }
      }
    } return props;
  }

  /**
   * Reads without a database: every MDProp element becomes a record tied to md, even one without
   * propertyKey, and a nested property element becomes a new, unsaved Property built from its
   * children. Entries without that element keep a null Property, and the same parse errors as the
   * EntityManager variant apply.
   */
  public static Collection<MDProp> toMDProp(String xml, MD md)
    throws JDOMException, IOException, ParseException
  {
    ArrayList<MDProp> props = new ArrayList<>();
    Document doc = createDocument(xml);
    if (doc != null) {
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
      Element root = doc.getRootElement();
      List<Element> xmlProps = root.getChildren("MDProp");
      for (Element e : xmlProps) {
        MDProp mdProp = new MDProp();
        mdProp.setMd(md);
        Element ve = e.getChild("propertyKey");
        if (ve != null)
          mdProp.setPropertyKey(Integer.parseInt(ve.getTextTrim()));
        ve = e.getChild("n");
        if (ve != null)
          mdProp.setN(Integer.parseInt(ve.getTextTrim()));
        ve = e.getChild("cvValueKey");
        if (ve != null)
          mdProp.setCvValueKey(Integer.parseInt(ve.getTextTrim()));
        ve = e.getChild("text");
        if (ve != null)
          mdProp.setText(ve.getTextTrim());
        ve = e.getChild("timestamp");
        if (ve != null)
          mdProp.setTimestamp(new Timestamp(sdf.parse(ve.getTextTrim()).getTime()));
        ve = e.getChild("boolValue");
        if (ve != null)
          mdProp.setBoolValue(Boolean.parseBoolean(ve.getTextTrim()));
        ve = e.getChild("intValue");
        if (ve != null)
          mdProp.setIntValue(Integer.parseInt(ve.getTextTrim()));
        ve = e.getChild("doubleValue");
        if (ve != null)
          mdProp.setDoubleValue(Double.parseDouble(ve.getTextTrim()));
        Element pe = e.getChild("property");
        if (pe != null) {
          Property property = new Property();
          // Attached before its fields are filled, since the steps below set them on the same
          // object; absent children leave the matching fields null.
          mdProp.setProperty(property);
          Element pv = pe.getChild("key");
          if (pv != null) {
            property.setKey(Integer.parseInt(pv.getTextTrim()));
          }
          pv = pe.getChild("name");
          if (pv != null) {
            property.setName(pv.getTextTrim());
          }
          pv = pe.getChild("type");
          if (pv != null) {
            property.setType(stringToPropertyType(pv.getTextTrim()));
          }
          pv = pe.getChild("repeating");
          if (pv != null) {
            property.setRepeating(Boolean.parseBoolean(pv.getTextTrim()));
          }
          pv = pe.getChild("maxLength");
          if (pv != null) {
            property.setMaxLength(Integer.parseInt(pv.getTextTrim()));
          }
          pv = pe.getChild("required");
          if (pv != null) {
            property.setRequired(Boolean.parseBoolean(pv.getTextTrim()));
          }
          pv = pe.getChild("taxoKey");
          if (pv != null) {
            property.setTaxoKey(Integer.parseInt(pv.getTextTrim()));
          }
          pv = pe.getChild("taxoLevel");
          if (pv != null) {
            property.setTaxoLevel(Integer.parseInt(pv.getTextTrim()));
          }
          pv = pe.getChild("validationPrio");
          if (pv != null) {
            property.setValidationPrio(Integer.parseInt(pv.getTextTrim()));
          }
          pv = pe.getChild("active");
          if (pv != null) {
            property.setActive(Boolean.parseBoolean(pv.getTextTrim()));
          }
          pv = pe.getChild("mdoId");
          if (pv != null) {
            property.setMdoId(Integer.parseInt(pv.getTextTrim()));
          }
        }
        props.add(mdProp);
      }
    }
    return props;
  }

  /**
   * Null input throws NullPointerException; UTF-8 is a charset every Java platform must support,
   * so the checked exception does not arise in practice.
   */
  public static byte[] UTF8ToBytes(String utf8)
    throws UnsupportedEncodingException
  {
    return utf8.getBytes("UTF-8");
  }

  /**
   * Malformed byte sequences are replaced with the replacement character instead of raising an
   * error.
   */
  public static String bytesToUTF8String(byte[] bytes)
    throws UnsupportedEncodingException
  {
    return new String(bytes, "UTF-8");
  }

  /**
   * Matches exact upper-case names only; lower-case, unknown or null text falls back to CV, so
   * "text" gives CV, not TEXT.
   */
  private static PropertyType stringToPropertyType(String type) {
    PropertyType retVal = PropertyType.CV;

    if ("CV".equals(type)) {
      retVal = PropertyType.CV;
    }
    else if ("TEXT".equals(type)) {
      retVal = PropertyType.TEXT;
    }
    else if ("DATE".equals(type)) {
      retVal = PropertyType.DATE;
    }
    else if ("INT".equals(type)) {
      retVal = PropertyType.INT;
    }
    else if ("DOUBLE".equals(type)) {
      retVal = PropertyType.DOUBLE;
    }
    else if ("BOOLEAN".equals(type)) {
      retVal = PropertyType.BOOLEAN;
    }
    return retVal;
  }

  private static String writeElementToString(Element e) throws IOException
  {
    // Pretty format indents each child element, and the fixed newline keeps output identical
    // across platforms.
    Format format = Format.getPrettyFormat();
    format.setEncoding("UTF-8");
    format.setLineSeparator("\n");

    XMLOutputter outpttr = new XMLOutputter(format);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    outpttr.output(e, baos);
    // Decoding with the same charset used for writing keeps non-ASCII text intact in the returned
    // string.
    return baos.toString("UTF-8");
  }

  private static Document createDocument(String xml) throws JDOMException, IOException
  {
    // false turns off DTD validation; the bytes parsed are the UTF-8 encoding of the string,
    // matching what writeElementToString produces.
    SAXBuilder builder = new SAXBuilder(false);
    builder.setIgnoringElementContentWhitespace(true);
    // keep the parser from resolving external entities and DTDs
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return builder.build(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }
}
