/*
 * JPA entity for one row of table INDX_QUE: an index-queue event that ties a document id to a
 * destination indexer, with an IdxEventStatus, a priority, a retry count and timestamps. Six named
 * queries select events by indexer and status, or by document id, indexer and status, ordered by
 * priority then key. Others use the same document filter ordered by creation time, or status with
 * retry count in [0, limit) and update time before a cutoff. The last two match the document id
 * exactly or by LIKE, ordered by key. Annotations sit on getters, so the provider works through
 * these accessors.
 */
package com.hp.ods.data;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An index queue event for consumption by indexer components.
 */
@Entity
@Table(name = "INDX_QUE")
@NamedQueries(value = {
        
        @NamedQuery(
            name = "IdxEvent.findIdxEventsByIndexerStatus",
            query = "SELECT x FROM com.hp.ods.data.IdxEvent x "+
                     "WHERE x.indexer = :indexer AND x.status = :status "+
                     "ORDER BY x.priority ASC, x.key ASC"),
            
        @NamedQuery(
            name = "IdxEvent.findIdxEventsByDocIdIndexerStatus",
            query = "SELECT x FROM com.hp.ods.data.IdxEvent x "+
                    "WHERE x.docId = :docId AND x.indexer = :indexer AND x.status = :status "+
                    "ORDER BY x.priority ASC, x.key ASC"),   
                                
        @NamedQuery(
            name = "IdxEvent.findIdxEventsByDocIdIndexerStatusOrderTS",
            query = "SELECT x FROM com.hp.ods.data.IdxEvent x "+
                    "WHERE x.docId = :docId AND x.indexer = :indexer AND x.status = :status "+
                    "ORDER BY x.creationStamp ASC"),                 
                                
        @NamedQuery(
            name = "IdxEvent.findByStatusRetryUpdate",
            query = "SELECT x FROM com.hp.ods.data.IdxEvent x "+
                    "WHERE x.status = :status AND x.retryCount >= 0 AND x.retryCount < :retryCount "+
                    "AND x.updateStamp < :updateStamp"),            
        
        @NamedQuery(
                name = "IdxEvent.findIdxEventsByDocId",
                query = "SELECT x FROM com.hp.ods.data.IdxEvent x "+
                        "WHERE x.docId = :docId "+
                        "ORDER BY x.key ASC"),
                                
        @NamedQuery(
                name = "IdxEvent.findIdxEventsByDocIdLike",
                query = "SELECT x FROM com.hp.ods.data.IdxEvent x "+
                        "WHERE x.docId LIKE :docId "+
                        "ORDER BY x.key ASC")       

    })
public class IdxEvent implements Serializable
{
    private static final long serialVersionUID = 1L;
    private Integer key;
    private String docId;
    private Boolean indexed;
    private String languageCode;
    private String indexer;
    private IdxEventStatus status;
    private Timestamp creationStamp;
    private Timestamp updateStamp;
    private String errorMessage;
    // Queries that order by priority sort ascending, so a lower number comes out first. With
    // priorities 1 and 5, the 1 is returned first, and equal priorities fall back to the lower
    // key.
    private Integer priority;
    // findByStatusRetryUpdate only picks events whose count is at least 0 and below the given
    // limit. With limit 3, counts 0, 1 and 2 qualify, so a negative count keeps an event out of
    // that query.
    private Integer retryCount;

    // No-argument constructor, which JPA needs to instantiate rows.
    public IdxEvent()
    {
    }

    // The constructor leaves this null; the provider fills it from sequence SEQ_INDX_QUE.
    @Id
    @SequenceGenerator(name = "IdIdx", sequenceName = "SEQ_INDX_QUE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "IdIdx")
    @Column(name = "INDX_QUE_KY", nullable = false)
    public Integer getKey()
    {
        return key;
    }

    public void setKey(Integer id)
    {
        this.key = id;
    }

    // The LIKE query uses the bound value as the pattern unchanged, so any % or _ wildcards must
    // come from the caller.
    @Column(name = "DOC_ID", nullable = false, length = 100)
    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId)
    {
        this.docId = docId;
    }

    // This is a boxed Boolean mapped to a column declared non-nullable. errorMessage is the only
    // nullable column here, so every other field must be set before the row is written.
    @Column(name = "IS_INDX_FG", nullable = false)
    public Boolean getIndexed() {
        return indexed;
    }
    
    public void setIndexed(Boolean indexState)
    {
        this.indexed = indexState;
    }
    
    @Column(name = "LANG_CD", nullable = false, length = 10)
    public String getLanguageCode()
    {
        return languageCode;
    }

    public void setLanguageCode(String languageCode)
    {
        this.languageCode = languageCode;
    }

    @Column(name = "DEST_INDX_NM", nullable = false, length = 60)
    public String getIndexer()
    {
        return indexer;
    }

    public void setIndexer(String indexer)
    {
        this.indexer = indexer;
    }

    // Stored as the constant's name (N, P, S, I, E or U). Renaming a constant therefore breaks
    // existing rows, while reordering the enum does not.
    @Enumerated(EnumType.STRING)
    @Basic
    @Column(name = "INDX_STAT_CD", nullable = false)
    public IdxEventStatus getStatus()
    {
        return status;
    }

    public void setStatus(IdxEventStatus status)
    {
        this.status = status;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CRT_TS", nullable = false)
    public Timestamp getCreationStamp()
    {
        return creationStamp;
    }

    public void setCreationStamp(Timestamp creationStamp)
    {
        this.creationStamp = creationStamp;
    }

    // findByStatusRetryUpdate compares this value with a strict less-than, so an event updated
    // exactly at the cutoff is not selected.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LAST_MAINT_TS", nullable = false)
    public Timestamp getUpdateStamp()
    {
        return updateStamp;
    }

    public void setUpdateStamp(Timestamp updateStamp)
    {
        this.updateStamp = updateStamp;
    }
    
    @Column(name = "ERR_MSG_DN", nullable = true, length = 255)
    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }
    
    @Column(name = "INDX_PRTY_NR", nullable = false)
    public Integer getPriority()
    {
        return priority;
    }

    public void setPriority(Integer priority)
    {
        this.priority = priority;
    }
    
    @Column(name = "RTRY_NR", nullable = false)
    public Integer getRetryCount()
    {
        return retryCount;
    }

    public void setRetryCount(Integer retryCount)
    {
        this.retryCount = retryCount;
    }
    
    // Lists every field, separated by tab, which holds a comma and a space rather than a tab
    // character.
    @Override
    public String toString()
    {
        String tab = ", ";
        return "IdxEvent {key = " + key + tab + "docId = " + docId + tab +
            "indexed = " + indexed + tab + "languageCode = " + languageCode + tab +
            "indexer = " + indexer + tab + "status = " + status + tab +
            "creationStamp = " + creationStamp + tab + "updateStamp = " + updateStamp + tab +
            "errorMessage = " + errorMessage + tab + "priority = " + priority + tab + 
            "retryCount = " + retryCount + "}";
    }
}
