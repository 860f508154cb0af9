/*
 * Contract for types that expose a getter and setter pair for an MD reference.
 */
package com.hp.ods.data;

public interface IMDChild {
    
    public MD getMd();
    public void setMd(MD md);
}
