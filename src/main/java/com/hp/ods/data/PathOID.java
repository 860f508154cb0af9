package com.hp.ods.data;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * The persistent class for the PM_PATH database table: a target OID of a document or one of its
 * ancestors.
 * 
 */
@Entity
@Table(name="PM_PATH")
public class PathOID implements IMDChild, Serializable {
	private static final long serialVersionUID = 1L;
	private Integer key;
	private MD md;
	private Integer oid;

	public PathOID() {
	}

	// DataBean also inserts rows with SEQ_PRODMSTR_PATH.nextval, so keys are taken one at a time.
	@Id
	@SequenceGenerator(name="PmPathId", sequenceName="SEQ_PRODMSTR_PATH", allocationSize=1)
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="PmPathId")
	@Column(name="PM_PATH_KY", nullable=false)
	public Integer getKey() {
		return key;
	}

	public void setKey(Integer key) {
		this.key = key;
	}

	// This side owns the MD_DOC_KY foreign key (MD.pathOIDs is mappedBy "md").
	@ManyToOne
	@JoinColumn(name="MD_DOC_KY")
	public MD getMd() {
		return md;
	}

	public void setMd(MD md) {
		this.md = md;
	}

	@Column(name="PM_OID", nullable=false)
	public Integer getOid() {
		return oid;
	}

	public void setOid(Integer oid) {
		this.oid = oid;
	}

	// Identity is the OID alone, so one document's path OIDs compare as a set of OIDs.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((oid == null) ? 0 : oid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PathOID other = (PathOID) obj;
		if (oid == null) {
			if (other.oid != null)
				return false;
		} else if (!oid.equals(other.oid))
			return false;
		return true;
	}

}
