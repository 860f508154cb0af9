package com.hp.ods.data;

import java.util.Map;

/**
 * Checks and cleans the index queue, and reports event counts per IdxEventStatus.
 */
public interface IdxWatch 
{

    /**
     * Checks the state of the index queue.
     */
    public void check();
    
    
    /**
     * Cleans the index queue.
     */
    public void clean();


    /**
     * Returns the number of index queue events per status.
     */
    public Map<IdxEventStatus,Integer>idxQueueStats();
    
}
