package com.hp.ods.service;

import com.hp.ods.data.IdxEventStatus;

import java.util.Map;

/**
 * Runtime statistics service. InfoLocal offers the same methods through the local view.
 */
public interface Info {

   /**
    * Get the current cache hit rate in the controlled vocabulary.
    *   
    * @return the hit rate
    */
   public Double pmCacheHitRate();
   
   /**
    * Get a map of the number of documents in each status that are in the indexing
    * event queue.
    *   
    * @return the queue stats
    */
   public Map<IdxEventStatus, Integer> idxQueueStats();
   
}
