package com.hp.ods.data.props;

import java.util.Map;

import org.jdom.Element;

/**
 * Interface for property extraction and construction from a document's XML metadata.
 */
public interface PropsBuilder {
   
   /**
    * Build a map of the properties for a document using the XML Element that represents the document's raw 
    * metadata.
    * @param root the parsed metadata
    * @return the property map
    */
   public Map<String, String[]> buildProps(Element root);
   
}
