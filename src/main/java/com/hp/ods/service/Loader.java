package com.hp.ods.service;

import com.hp.ods.data.DataLayerException;
import com.hp.ods.data.DocNotFoundException;
import com.hp.ods.data.PL;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Loader service. impactedDocs and clearImpactedOIDs work as a read-then-clear pair.
 */
public interface Loader {
   
   /**
    *  Load a document into the ODS.
    */
   public String loadDocument(String source, String id, String metadata, PL payload, PL[] components) throws LoaderException, ValidationException, DataLayerException, IOException;
   
   /**
    * The bean treats deleting a document that does not exist as success.
    */
   public void deleteDocument(String source, String id) throws LoaderException, DataLayerException; 
      
   /**
    * Update the GTS mapping.
    */
   public Collection<Integer> updateGtsMapping(Map gtsMap);
   
   /* @returns the documents impacted by mapping changes */
   public Collection<String> impactedDocs();

   /**
    * Clear the impacted documents, so that the client cannot retrieve the same set in the next call
    */
   public void clearImpactedOIDs();
   
   /**
    * Re-provision a document.
    */
   public void reprovision(String id) throws DocNotFoundException, DataLayerException;
      
}
