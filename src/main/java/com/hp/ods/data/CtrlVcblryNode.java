package com.hp.ods.data;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * The persistent class for the CTRL_VCBLRY_NODE database table: a node of the controlled
 * vocabulary (CV) taxonomy.
 * 
 */
@Entity
@Table(name="CTRL_VCBLRY_NODE")
public class CtrlVcblryNode implements Serializable {
	private static final long serialVersionUID = 1L;
	private Integer key;
	private Integer level;
	private String displayName;
	private String tagValueName;
	private Boolean multipleValue;
	private Integer active;
	private Collection<IntlCtrlVcblryNode> translations;

	public CtrlVcblryNode() {
	}

	/**
	 * Assigned by the caller from the MDO id, no generator. The root node has key 0.
	 */
	@Id
	@Column(name="CTRL_VCBLRY_NODE_KY", nullable=false)
	public Integer getKey() {
		return key;
	}

	public void setKey(Integer key) {
		this.key = key;
	}

	/**
	 * One of the {@link CtrlVcblryLevel} values.
	 */
	@Column(name="CTRL_VCBLRY_LVL_KY", nullable=false)
	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	@Column(name="DSPLY_NM", length=255)
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Column(name="TAG_VALU_NM", length=255)
	public String getTagValueName() {
		return tagValueName;
	}

	public void setTagValueName(String tagValueName) {
		this.tagValueName = tagValueName;
	}

	@Column(name="MULTI_VALU_FG")
	public Boolean getMultipleValue() {
		return multipleValue;
	}

	public void setMultipleValue(Boolean multipleValue) {
		this.multipleValue = multipleValue;
	}

	/**
	 * 1 active, 0 inactive (soft deleted).
	 */
	@Column(name="ACT_FG", nullable=false)
	public Integer getActive() {
		return active;
	}

	public void setActive(Integer active) {
		this.active = active;
	}

	// The inverse side of IntlCtrlVcblryNode.cvNode. New translations are saved only through persist
	// or merge of the node; clearing the collection does not delete rows.
	@OneToMany(mappedBy="cvNode", cascade={ CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
	public Collection<IntlCtrlVcblryNode> getTranslations() {
		return translations;
	}

	public void setTranslations(Collection<IntlCtrlVcblryNode> translations) {
		this.translations = translations;
	}

}
