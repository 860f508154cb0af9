package com.hp.ods.util;

import java.io.Serializable;

/**
 * Contains <code>name</code>, <code>concentraKey</code> and legacyODSOid
 * information for a controlled vocabulary.
 */
public class CvNodeIdentifiers implements Serializable {

    private static final long serialVersionUID = 1L;
    private int legacyOdsOid;
    private int concentraKey;
    private String name;

 /**
  * Constructor.
  * 
  * @param name
  *            name of the node
  * @param concentraKey
  *            Unique node identifier from Concentra
  * @param legacyOdsOid
  *            Unique node identifier from Legacy ODS
  */
    CvNodeIdentifiers(String name, int concentraKey, int legacyOdsOid) {
        this.name = name;
        this.concentraKey = concentraKey;
        this.legacyOdsOid = legacyOdsOid;
    }

    void setLegacyOdsOid(int legacyOdsOid) {
        this.legacyOdsOid = legacyOdsOid;
    }

    public int getLegacyOdsOid() {
        return legacyOdsOid;
    }

    public int getConcentraKey() {
        return concentraKey;
    }

    public String getName() {
        return name;
    }
}
