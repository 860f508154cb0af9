/*
 * JPA entity for one row of MD_PROP, a single value of one property of one document. The row hangs
 * off its MD through md, which writes MD_DOC_KY, and names its property through PROP_KY, written
 * by propertyKey and read back as the eagerly loaded property. The value itself sits in whichever
 * typed column fits the property: a CV node key, text, timestamp, flag, integer or double, with n
 * ordering repeated values. equals and hashCode use propertyKey, n and the value columns, so two
 * rows holding the same value compare equal whatever their keys.
 */
package com.hp.ods.data;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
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
 * The persistent class for the MD_PROP database table: one value of a property of a document.
 * 
 */
@NamedQueries({
	// Matches on the docId of the parent MD, so it returns every value row of that document; rows
	// whose md is null are never returned.
	@NamedQuery(
			name="MDProp.findByDocId",
			query="SELECT p FROM com.hp.ods.data.MDProp p WHERE p.md.docId = :docId"
	)
})
@Entity
@Table(name="MD_PROP")
public class MDProp implements IMDChild, Serializable {
	private static final long serialVersionUID = 1L;
	// Filled from SEQ_MD_PROP when a new row is persisted.
	private Integer key;
	private MD md;
	private Integer propertyKey;
	private Property property;
	private Integer n;
	private Integer cvValueKey;
	private String text;
	private Timestamp timestamp;
	private Boolean boolValue;
	private Integer intValue;
	private Double doubleValue;

	public MDProp() {
	}

	@Id
	@SequenceGenerator(name="MdPropId", sequenceName="SEQ_MD_PROP")
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="MdPropId")
	@Column(name="MD_PROP_KY", nullable=false)
	public Integer getKey() {
		return key;
	}

	public void setKey(Integer key) {
		this.key = key;
	}

	// This side owns the MD_DOC_KY foreign key (MD.props is mappedBy "md").
	@ManyToOne
	@JoinColumn(name="MD_DOC_KY")
	public MD getMd() {
		return md;
	}

	public void setMd(MD md) {
		this.md = md;
	}

	// PROP_KY is written through this key; the property relation below reads the same column.
	@Column(name="PROP_KY", nullable=false)
	public Integer getPropertyKey() {
		return propertyKey;
	}

	// Setting this key does not change the property field held in memory; property matches it
	// again only after the row is loaded from the database.
	public void setPropertyKey(Integer propertyKey) {
		this.propertyKey = propertyKey;
	}

	// Read-only side of PROP_KY. Eager, because it is read on detached rows.
	@ManyToOne(fetch=FetchType.EAGER)
	@JoinColumn(name="PROP_KY", insertable=false, updatable=false)
	public Property getProperty() {
		return property;
	}

	public void setProperty(Property property) {
		this.property = property;
	}

	/**
	 * 1-based position of this value among the values of the same property.
	 */
	@Column(name="PROP_SEQ_NR")
	public Integer getN() {
		return n;
	}

	// Part of equals, so two otherwise identical values at different positions stay distinct, e.g.
	// text "x" at n 1 and the same text at n 2.
	public void setN(Integer n) {
		this.n = n;
	}

	/**
	 * Key of the CV node, for CV properties.
	 */
	@Column(name="CTRL_VCBLRY_NODE_KY")
	public Integer getCvValueKey() {
		return cvValueKey;
	}

	public void setCvValueKey(Integer cvValueKey) {
		this.cvValueKey = cvValueKey;
	}

	@Column(name="PROP_VALU_TX", length=4000)
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="PROP_VALU_TS")
	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	@Column(name="PROP_VALU_FG")
	public Boolean getBoolValue() {
		return boolValue;
	}

	public void setBoolValue(Boolean boolValue) {
		this.boolValue = boolValue;
	}

	@Column(name="PROP_VALU_INT_NR")
	public Integer getIntValue() {
		return intValue;
	}

	public void setIntValue(Integer intValue) {
		this.intValue = intValue;
	}

	@Column(name="PROP_VALU_DBL_NR")
	public Double getDoubleValue() {
		return doubleValue;
	}

	public void setDoubleValue(Double doubleValue) {
		this.doubleValue = doubleValue;
	}

	// Equal when the values are equal. Key and md are left out: MD.hashCode walks its props.
	@Override
	public int hashCode() {
		// Each field folds in as result = 31 * result + its hash, with null counting as 0; for
		// example propertyKey 5 turns the starting 1 into 36 at the first step. The int arithmetic
		// wraps on overflow.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((propertyKey == null) ? 0 : propertyKey.hashCode());
		result = prime * result + ((n == null) ? 0 : n.hashCode());
		result = prime * result + ((cvValueKey == null) ? 0 : cvValueKey.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());
		result = prime * result + ((boolValue == null) ? 0 : boolValue.hashCode());
		result = prime * result + ((intValue == null) ? 0 : intValue.hashCode());
		result = prime * result + ((doubleValue == null) ? 0 : doubleValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses getClass rather than instanceof, so an instance of a subclass never equals an
		// MDProp even when every value matches.
		if (getClass() != obj.getClass())
			return false;
		MDProp other = (MDProp) obj;
		if (propertyKey == null) {
			if (other.propertyKey != null)
				return false;
		} else if (!propertyKey.equals(other.propertyKey))
			return false;
		if (n == null) {
			if (other.n != null)
				return false;
		} else if (!n.equals(other.n))
			return false;
		if (cvValueKey == null) {
			if (other.cvValueKey != null)
				return false;
		} else if (!cvValueKey.equals(other.cvValueKey))
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		if (timestamp == null) {
			if (other.timestamp != null)
				return false;
		} else if (!timestamp.equals(other.timestamp))
			return false;
		if (boolValue == null) {
			if (other.boolValue != null)
				return false;
		} else if (!boolValue.equals(other.boolValue))
			return false;
		if (intValue == null) {
			if (other.intValue != null)
				return false;
		} else if (!intValue.equals(other.intValue))
			return false;
		// Double.equals compares bit patterns, so NaN equals NaN while 0.0 and -0.0 are unequal.
		if (doubleValue == null) {
			if (other.doubleValue != null)
				return false;
		} else if (!doubleValue.equals(other.doubleValue))
			return false;
		return true;
	}

}
