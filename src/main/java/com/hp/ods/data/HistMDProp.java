/*
 * JPA entity for table HIST_MD_PROP. Each row has a key drawn from sequence SEQ_HIST_MD_PROP, a
 * one-to-one link to an MD through column MD_DOC_KY, and one non-null LOB column holding all
 * property data as bytes. The mapping annotations sit on the getters, so the persistence provider
 * also reads and writes through getData and setData.
 */
package com.hp.ods.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * The persisted history of MDProp records.
 * 
 * Stores the property data of a metadata record as one entire column represented as a blob.
 */
@Entity
@Table(name = "HIST_MD_PROP")
public class HistMDProp implements Serializable
{
    private static final long serialVersionUID = 1L;
    private Integer key;
    private MD md;
    private byte [] data;
    
    @Id
    @SequenceGenerator(name = "HistMdPropId", sequenceName = "SEQ_HIST_MD_PROP")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator="HistMdPropId")
    @Column(name="HIST_MD_PROP_KY", nullable = false)
    public Integer getKey() {
        return key;
    }
    
    public void setKey(Integer key) {
        this.key = key;
    }

    @OneToOne
    @JoinColumn(name="MD_DOC_KY")
    public MD getMd() {
        return md;
    }

    public void setMd(MD md) {
        this.md = md;
    }

    
    @Lob
    @Basic(fetch=FetchType.EAGER)
    @Column(name="PROP_DATA_BN", nullable = false)
    public byte [] getData() {
        if(data == null) {
            return null;
        } else {
            // Returns a copy, so a caller that edits the returned bytes leaves the stored array
            // unchanged; null stays null.
            final byte [] retVal = new byte[data.length];
            System.arraycopy(data, 0, retVal, 0, retVal.length);
            return retVal;
        }
    }
    
    public void setData(byte [] data) {
        if(data == null) {
            this.data = null;
        } else {
            // Stores a clone for the same reason: later changes to the caller's array do not reach
            // the entity.
            this.data = data.clone();
        }
    }
    
}
