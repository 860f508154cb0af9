package com.hp.ods.service;

import com.hp.ods.data.MDO;

/**
 * Service interface for loading metadata schema documents.
 */
public interface MSLoader {
   
   public void loadSchemaDoc(MDO doc) throws ValidationException;
   
   /**
    * Declared to throw Throwable, so callers must catch or rethrow Throwable.
    */
   public int commit() throws Throwable;

}
