package com.hp.ods.data;

/**
 * Implementers expose their own id together with their parent's id.
 */
public interface IChildParent {

    public Integer getId();

    public Integer getParentId();

    /**
     * Sets the id of this object's parent.
     */
    public void setParentId(Integer parentId);
    
}
