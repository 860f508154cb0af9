package com.hp.ods.data.props;

import com.hp.ods.util.MonkeyWrench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * Builds the property map from flat metadata XML: each child of the root becomes one key with one
 * or more string values. put may rename or duplicate keys, and a derived serial_number_ranges key
 * is added at the end.
 */
public class CDSplusPropsBuilder implements PropsBuilder {
   static Log log = LogFactory.getLog(CDSplusPropsBuilder.class);    

   /**
    * Every write is a plain map put, so a later child with the same resulting key replaces the
    * earlier values.
    */
   public Map<String, String[]> buildProps(Element root) {
      // Collect the properties from the children of the root element
      Map<String, String[]> props = new HashMap<String, String[]>(); 
      
      @SuppressWarnings("all")
      List<Element> l = root.getChildren();
      for (Element e : l) {
         String name = e.getName();
         
         // This is the one element whose property names come from content rather than from the
         // element name.
         if ("biz_defined_properties".equals(name)) {
            // For business defined properties, there's an internal structure which provides the property name and the 
            // property values as separate elements nested together. A property of these properties is that they may be
            // repeated and are added to the properties map as arrays of values.
            @SuppressWarnings("all")
            List<Element> bdpList = e.getChildren("biz_defined_property");
            if (bdpList != null) {
               for (Element bdp : bdpList) {
                  // Get the name of the business defined property
                  Element propertyNameElement = bdp.getChild("biz_defined_property_name");
                  if (propertyNameElement != null) {
                     String propertyName = propertyNameElement.getTextTrim();
                     // A property with a blank name is skipped together with all its values.
                     if (propertyName != null && propertyName.length() > 0) {
                        // Get the values of the business defined property
                        Element propertyValuesElement = bdp.getChild("biz_defined_property_values");
                        if (propertyValuesElement != null) {
                           @SuppressWarnings("all")
                           List<Element> propertyValuesList = propertyValuesElement.getChildren("biz_defined_property_value");
                           if (propertyValuesList != null) {
                              Collection<String> values = new ArrayList<String>();
                              for (Element propertyValueElement : propertyValuesList) {
                                 // Values here are only trimmed, while other elements use
                                 // getTextNormalize, which also collapses internal whitespace.
                                 String propertyValue = propertyValueElement.getTextTrim();
                                 if (propertyValue != null && propertyValue.length() > 0) {
                                    values.add(propertyValue);
                                 }                                    
                              }
                              // Only add the collected values if we found some...
                              if (!values.isEmpty()) {
                                 // values is non-empty here, so toArray returns exactly the
                                 // collected values with no trailing null slot.
                                 put(props, propertyName, values.toArray(new String[1])); 
                              }
                           }                              
                        }
                     }
                  } 
               }                  
            }
         } else {
            // If there's child content in the element, then the children will be added to the list of values, otherwise
            // we use the value of the element - note that the element value is normalized.
            @SuppressWarnings("all")
            List<Element> cl = e.getChildren();
            
            // An element with children takes its children's text and ignores any text held
            // directly in the element.
            if (cl != null && !cl.isEmpty()) {
               // There is child content in the element
               Collection<String> values = new ArrayList<String>();
               
               for (Element element : cl) {
                  String s = element.getTextNormalize();
                  if (s != null && s.length() > 0) {
                     values.add(s);
                  }
               }
               
               // Check whether we found any useful values - if not, then this element is done
               if (!values.isEmpty()) {
                  put(props, name, values.toArray(new String[1]));
               }
               
            } else {
               String s = e.getTextNormalize();
               // No child content, just get the value and use it if it is non-null and non-empty after normalizing
               if (s != null && s.length() > 0) {
                  put(props, name, new String[] { s });
               }
            }
         }
      }
              
      // Build the serial number ranges from the product, beginning and ending values
      props = serialNumberHack(props);
         
      return props;
   }
   
   /**
    * Product i is paired with beginning i and ending i. For example, products [A,B], beginnings
    * [1,5] and endings [4,9] give ["A:1:4","B:5:9"]. The number of ranges follows the products
    * array. Beginnings and endings may be missing or shorter and are read through
    * MonkeyWrench.getValue. The source keys stay in the map.
    */
   private Map<String, String[]> serialNumberHack(Map<String, String[]> props) {
      String[] pNums = props.get("serial_number_products");
      
      // Assemble the serialNumberRanges value and add it to the props
      if (pNums != null && pNums.length > 0) {
         String[] serialBegin = props.get("serial_number_beginnings");
         String[] serialEnd = props.get("serial_number_endings");
         String[] serialRanges = new String[pNums.length];
         for (int i = 0; i < pNums.length; i++) {
            StringBuilder range = new StringBuilder(pNums[i]);
            range.append(":");
            range.append(MonkeyWrench.getValue(serialBegin, i));
            range.append(":");
            range.append(MonkeyWrench.getValue(serialEnd, i));
            serialRanges[i] = range.toString();
         }
         put(props, "serial_number_ranges", serialRanges);
      }
      
      return props;
   }
      
   /**
    * Stores values under name, except for names that are renamed, stored under two keys, or
    * rewritten. Where two keys are written, both hold the same array instance.
    */
   private void put(Map<String, String[]> props, String name, String[] values) { 
      
      log.debug("Adding property: " + name + " = " + Arrays.toString(values));
      
      // language_codes and language_code both fill language_code and locale, so whichever element
      // comes later wins. The values are corrected in place.
      if ("language_codes".equals(name)) {
         for (int i = 0; i < values.length; i++) {
            values[i] = correctLocale(values[i]);
         }
         props.put("language_code", values);
         props.put("locale", values);
      }
      else if ("original_filename".equals(name)) {
         props.put("original_file_name", values); // Silly inconsistency
      }
      else if ("language_code".equals(name)) {
         for (int i = 0; i < values.length; i++) {
            values[i] = correctLocale(values[i]);
         }
         props.put("language_code", values);
         props.put("locale", values);
      }
      else if ("locale".equals(name)) { 
         for (int i = 0; i < values.length; i++) {
            values[i] = correctLocale(values[i]);
         }
         props.put("locale", values);
      }
      else if ("top_issue_expiry".equals(name)) {
         values[0] = "-1";
         props.put("top_issue_expiry", values);
         
         String[] x = {"2020-01-01T00:00:00"};
         props.put("top_issue_expiry_date", x);
      }
      else if ("creation_date".equals(name)) {
         props.put("object_create_date", values);
         props.put("creation_date", values);
      }
      else if ("workflow_state".equals(name)) {
         // Only document_status is stored; the workflow_state key itself is not kept.
         props.put("document_status", values);
      }
      else {
         props.put(name, values);         
      }
   }
      
   /**
    * Normalizes the case of language_country codes. "en" in any case becomes "en_US", "DE" becomes
    * "de", and "pt_br" becomes "pt_BR". Values with three or more parts, such as "a_b_c", are
    * returned unchanged.
    */
   private static String correctLocale(String value) {
      String retVal = value;
      
      if (retVal != null && retVal.toLowerCase().equals("en")) {
         return "en_US";
      }
   
      String[] vals = value.split("_");
      switch (vals.length) {
         case 1: // language only, e.g. de
            retVal = vals[0].toLowerCase();
            break;
         case 2:
            retVal = vals[0].toLowerCase() + "_" + vals[1].toUpperCase();
            break;
         default: //do nothing
            break;
      }
      
      return retVal;
   }
      
}
