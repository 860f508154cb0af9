/*
 * Unit tests of the builder returned by PropsBuilderFactory, which maps a metadata XML element to
 * property names with their value arrays. build() wraps the given children in a metadata root and
 * parses them with JDOM, and bdp() builds one biz_defined_property element. Each test checks both
 * the values and the exact key set, so dropped, renamed and derived names are covered too.
 */
package com.hp.ods.data.props;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class CDSplusPropsBuilderTest {

   private static Map<String, String[]> build(String children) throws Exception {
      return PropsBuilderFactory.getBuilder().buildProps(
            new SAXBuilder().build(new StringReader("<metadata>" + children + "</metadata>")).getRootElement());
   }

   private static String bdp(String name, String values) {
      return "<biz_defined_property><biz_defined_property_name>" + name + "</biz_defined_property_name>"
            + (values == null ? "" : "<biz_defined_property_values>" + values + "</biz_defined_property_values>")
            + "</biz_defined_property>";
   }

   @Test
   public void elementTextOrChildTextsBecomeValues() throws Exception {
      // Text is whitespace-normalized ("  Setup \n guide " becomes "Setup guide"), and blank
      // elements are dropped. For an element with children, its own text ("ignored") is dropped
      // and blank children are skipped. A repeated element keeps only its last occurrence, "2".
      Map<String, String[]> p = build("<title>  Setup \n guide </title><empty> </empty>"
            + "<products>ignored<p>A</p><p> </p><p>B   C</p></products><none><p/></none>"
            + "<dup>1</dup><dup>2</dup>");
      assertArrayEquals(new String[] {"Setup guide"}, p.get("title"));
      assertArrayEquals(new String[] {"A", "B C"}, p.get("products"));
      assertArrayEquals(new String[] {"2"}, p.get("dup"));
      assertEquals(new HashSet<String>(Arrays.asList("title", "products", "dup")), p.keySet());
   }

   @Test
   public void bizDefinedPropertiesTakeTheirNameFromContent() throws Exception {
      // Business-defined values are only trimmed at the ends, so "dark  red" keeps its inner
      // double space, and blank values are skipped. A blank name, a property whose values are all
      // empty and a property with no values element all leave no key.
      Map<String, String[]> p = build("<biz_defined_properties>"
            + bdp("color", "<biz_defined_property_value> dark  red </biz_defined_property_value>"
                  + "<biz_defined_property_value> </biz_defined_property_value>"
                  + "<biz_defined_property_value>blue</biz_defined_property_value>")
            + bdp(" ", "<biz_defined_property_value>x</biz_defined_property_value>")
            + bdp("size", "<biz_defined_property_value/>")
            + bdp("weight", null)
            + "</biz_defined_properties>");
      assertArrayEquals(new String[] {"dark  red", "blue"}, p.get("color"));
      assertEquals(Collections.singleton("color"), p.keySet());
   }

   @Test
   public void localeCodesAreCorrected() throws Exception {
      // EN becomes en_US, DE becomes de, pt_br becomes pt_BR, and a_b_c, having two underscores,
      // is left alone. language_codes produces both language_code and locale, with the same array.
      Map<String, String[]> p = build("<language_codes><c>EN</c><c>DE</c><c>pt_br</c><c>a_b_c</c></language_codes>");
      String[] expected = {"en_US", "de", "pt_BR", "a_b_c"};
      assertArrayEquals(expected, p.get("language_code"));
      assertArrayEquals(expected, p.get("locale"));
      assertEquals(2, p.size());

      p = build("<language_code>fr_ca</language_code>");
      assertArrayEquals(new String[] {"fr_CA"}, p.get("language_code"));
      assertArrayEquals(new String[] {"fr_CA"}, p.get("locale"));

      // A locale element alone is corrected, but no language_code is derived from it.
      p = build("<locale>fr_ca</locale>");
      assertEquals(Collections.singleton("locale"), p.keySet());
      assertArrayEquals(new String[] {"fr_CA"}, p.get("locale"));
   }

   @Test
   public void someNamesAreRenamedOrDuplicated() throws Exception {
      // The six keys come from renames (original_filename, workflow_state), a copy of
      // creation_date to object_create_date, and top_issue_expiry. The expiry date is replaced by
      // "-1" plus a fixed top_issue_expiry_date.
      Map<String, String[]> p = build("<original_filename>a.pdf</original_filename>"
            + "<top_issue_expiry>2011-05-01</top_issue_expiry><creation_date>2010-01-01</creation_date>"
            + "<workflow_state>published</workflow_state>");
      assertArrayEquals(new String[] {"a.pdf"}, p.get("original_file_name"));
      assertArrayEquals(new String[] {"-1"}, p.get("top_issue_expiry"));
      assertArrayEquals(new String[] {"2020-01-01T00:00:00"}, p.get("top_issue_expiry_date"));
      assertArrayEquals(new String[] {"2010-01-01"}, p.get("creation_date"));
      assertArrayEquals(new String[] {"2010-01-01"}, p.get("object_create_date"));
      assertArrayEquals(new String[] {"published"}, p.get("document_status"));
      assertEquals(6, p.size());
   }

   @Test
   public void serialNumberRangesPairProductsWithBounds() throws Exception {
      // Products, beginnings and endings pair by position. B has no second beginning, so its
      // middle field is empty ("B::9"). The count of 4 is the three inputs plus
      // serial_number_ranges.
      Map<String, String[]> p = build("<serial_number_products><v>A</v><v>B</v></serial_number_products>"
            + "<serial_number_beginnings>1</serial_number_beginnings>"
            + "<serial_number_endings><v>4</v><v>9</v></serial_number_endings>");
      assertArrayEquals(new String[] {"A:1:4", "B::9"}, p.get("serial_number_ranges"));
      assertEquals(4, p.size());

      // Without products, no ranges are built.
      assertFalse(build("<serial_number_endings>9</serial_number_endings>").containsKey("serial_number_ranges"));
   }
}
