/*
 * JPA entity for DOC_REF that links one MD document to an identifier held in another system. It
 * records the external system's key, the external reference id and a creation timestamp. The named
 * query findBySysRef looks a reference up by that system key and id pair. getMd joins through
 * MD_DOC_KY, and the key comes from SEQ_DOC_REF on persist.
 */
package com.hp.ods.data;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The persistent class for the DOC_REF database table.
 * 
 */
@NamedQueries({
	 // Both parameters must be bound: sysId is matched against systemKey and refId against
	 // referenceId.
	 @NamedQuery(
		        name="findBySysRef",
		        query="SELECT x FROM com.hp.ods.data.Reference x WHERE x.systemKey = :sysId AND x.referenceId = :refId"
		)
		
})
@Entity
@Table(name="DOC_REF")
public class Reference implements IMDChild, Serializable {
	private static final long serialVersionUID = 1L;
	private Integer key;
	private MD md;
	private Timestamp createTimestamp;
	private Integer systemKey;
	private String referenceId;

    public Reference() {
    }

    @Id
	@SequenceGenerator(name="RefId", sequenceName="SEQ_DOC_REF")
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="RefId")
    @Column(name="DOC_REF_KY", nullable=false)
	public Integer getKey() {
		return key;
	}


	public void setKey(Integer docRefId) {
		this.key = docRefId;
	}

	@ManyToOne
	@JoinColumn(name="MD_DOC_KY")
	public MD getMd() {
		return md;
	}

	public void setMd(MD md) {
		this.md = md;
	}
	
	// Stored with date and time precision in CRT_TS, which may not be null, so it has to be set
	// before persisting.
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="CRT_TS", nullable=false)
	public Timestamp getCreateTimestamp() {
		return this.createTimestamp;
	}

	public void setCreateTimestamp(Timestamp stamp) {
		this.createTimestamp = stamp;
	}
    
    @Column(name="REF_SYS_KY",nullable=false)
	public Integer getSystemKey() {
		return systemKey;
	}


	public void setSystemKey(Integer refSysKy) {
		this.systemKey = refSysKy;
	}

    /**
     * Returns the reference ID
     */
	@Column(name="EXT_REF_ID", nullable=false, length=100)
	public String getReferenceId() {
		return this.referenceId;
	}

	public void setReferenceId(String refExtId) {
		this.referenceId = refExtId;
	}

}
