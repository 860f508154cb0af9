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
 * The persistent class for the INTL_DOC_PROP database table: the display name of a property in
 * one locale. A property has at most one row per language and country.
 * 
 */
@Entity
@Table(name="INTL_DOC_PROP")
public class IntlProperty implements Serializable {
	private static final long serialVersionUID = 1L;
	private Integer key;
	private Integer propertyKey;
	private Property property;
	private String langCode;
	private String countryCode;
	private String displayName;

	public IntlProperty() {
	}

	@Id
	@SequenceGenerator(name="IntlPropId", sequenceName="SEQ_INTL_DOC_PROP")
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="IntlPropId")
	@Column(name="INTL_DOC_PROP_KY", nullable=false)
	public Integer getKey() {
		return key;
	}

	public void setKey(Integer key) {
		this.key = key;
	}

	// PROP_KY is written through this key; the property relation reads the same column.
	@Column(name="PROP_KY", nullable=false)
	public Integer getPropertyKey() {
		return propertyKey;
	}

	public void setPropertyKey(Integer propertyKey) {
		this.propertyKey = propertyKey;
	}

	@ManyToOne
	@JoinColumn(name="PROP_KY", insertable=false, updatable=false)
	public Property getProperty() {
		return property;
	}

	public void setProperty(Property property) {
		this.property = property;
	}

	/**
	 * Lower case, e.g. "en".
	 */
	@Column(name="ISO_LANG_CD", nullable=false, length=2)
	public String getLangCode() {
		return langCode;
	}

	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}

	/**
	 * Upper case, e.g. "US".
	 */
	@Column(name="ISO_CTRY_CD", nullable=false, length=2)
	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	@Column(name="DSPLY_NM", length=255)
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

}
