package com.hp.ods.taxo;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The time a cache's data last changed in the database. There is one row per cache, "pm" and
 * "cv", and both must exist.
 * 
 */
@Entity
@Table(name = "TBL_CACHE_TIMES")
public class CacheTimes implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private Timestamp stamp;

    @Id
    @Column(name = "NAME", nullable = false, length = 10)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "STAMP", nullable = false)
    public Timestamp getStamp() {
        return stamp;
    }

    public void setStamp(Timestamp stamp) {
        this.stamp = stamp;
    }

}
