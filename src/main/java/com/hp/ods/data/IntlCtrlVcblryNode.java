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
 * The persistent class for the INTL_CTRL_VCBLRY_NODE database table: the display name of a CV
 * node in one locale. A node has at most one row per language and country.
 * 
 */
@Entity
@Table(name="INTL_CTRL_VCBLRY_NODE")
public class IntlCtrlVcblryNode implements Serializable {
	private static final long serialVersionUID = 1L;
	private Integer key;
	private Integer cvNodeKey;
	private CtrlVcblryNode cvNode;
	private String langCode;
	private String countryCode;
	private String displayName;

	public IntlCtrlVcblryNode() {
	}

	@Id
	@SequenceGenerator(name="IntlCvNodeId", sequenceName="SEQ_INTL_CTRL_VCBLRY_NODE")
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="IntlCvNodeId")
	@Column(name="INTL_CTRL_VCBLRY_NODE_KY", nullable=false)
	public Integer getKey() {
		return key;
	}

	public void setKey(Integer key) {
		this.key = key;
	}

	// CTRL_VCBLRY_NODE_KY is written through this key; the cvNode relation reads the same column.
	@Column(name="CTRL_VCBLRY_NODE_KY", nullable=false)
	public Integer getCvNodeKey() {
		return cvNodeKey;
	}

	public void setCvNodeKey(Integer cvNodeKey) {
		this.cvNodeKey = cvNodeKey;
	}

	@ManyToOne
	@JoinColumn(name="CTRL_VCBLRY_NODE_KY", insertable=false, updatable=false)
	public CtrlVcblryNode getCvNode() {
		return cvNode;
	}

	public void setCvNode(CtrlVcblryNode cvNode) {
		this.cvNode = cvNode;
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
