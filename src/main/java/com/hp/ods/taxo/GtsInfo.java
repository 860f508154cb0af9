/*
 * Maps one row of the GD_TRBLSH_INFO table to a JPA entity that pairs an object key with a
 * disclosure level key, and both columns are declared non-null.
 */
package com.hp.ods.taxo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Stores GTS OIDs and their respective disclosure level information.
 * 
 */
@Entity
@Table(name = "GD_TRBLSH_INFO")
public class GtsInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer oid;
    private Integer disclosureLevelKey;

    /**
     * The mapping annotations sit on the getters, so JPA uses property access and reads and writes
     * state through these accessors, with PM_OBJ_KY as the primary key.
     */
    @Id
    @Column(name = "PM_OBJ_KY", nullable = false)
    public Integer getOid() {
        return oid;
    }

    public void setOid(Integer oid) {
        this.oid = oid;
    }

    @Column(name = "DISCLOSE_LVL_KY", nullable = false)
    public Integer getDisclosureLevelKey() {
        return disclosureLevelKey;
    }

    public void setDisclosureLevelKey(Integer disclosureLevelKey) {
        this.disclosureLevelKey = disclosureLevelKey;
    }

}
