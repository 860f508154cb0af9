package com.hp.ods.data;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The persistent class for the TBL_ODS_VIEWED database table: one view of a document from a
 * portal. MV_VIEWS counts these rows per document.
 * 
 */
@Entity
@Table(name="TBL_ODS_VIEWED")
public class ViewedDoc implements Serializable {
	private static final long serialVersionUID = 1L;
	private Integer key;
	private Integer docId;
	private Timestamp timestamp;
	private String portalId;

	public ViewedDoc() {
	}

	@Id
	@SequenceGenerator(name="ViewedId", sequenceName="SEQ_ODS_VIEWED")
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="ViewedId")
	@Column(name="ODS_VIEWED_KY", nullable=false)
	public Integer getKey() {
		return key;
	}

	public void setKey(Integer key) {
		this.key = key;
	}

	/**
	 * The key of the viewed document's MD, not its docId.
	 */
	@Column(name="MD_DOC_KY", nullable=false)
	public Integer getDocId() {
		return docId;
	}

	public void setDocId(Integer docId) {
		this.docId = docId;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="VIEW_TS", nullable=false)
	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	@Column(name="PORTAL_ID", length=100)
	public String getPortalId() {
		return portalId;
	}

	public void setPortalId(String portalId) {
		this.portalId = portalId;
	}

}
