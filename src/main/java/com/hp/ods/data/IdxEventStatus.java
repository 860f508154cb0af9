package com.hp.ods.data;

/**
 * Status codes of index events.
 */
public enum IdxEventStatus
{
    /** a new index event or a re-try */
    N, 
    
    /** index event being processed by a client */
    P,
    
    /** a index event that was processed successfully */
    S,
    
    /** Invalid index - to be re-tried. */
    I,  
    
    /** a index that resulted in an error */
    E, 
    
    /** Up-rev index: the source document was already updated by a newer revision. */
    U
    
}
