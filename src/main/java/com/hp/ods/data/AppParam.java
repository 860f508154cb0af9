package com.hp.ods.data;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * The persistent class for the APP_PARAM database table: an application parameter, a name and
 * its value.
 * 
 */
@NamedQueries({
	// Takes LIKE wildcards from the caller and returns the values, not the names, of the matching
	// parameters.
	@NamedQuery(
			name="AppParam.findByNameLike",
			query="SELECT p.value FROM com.hp.ods.data.AppParam p WHERE p.name LIKE :name"
	)
})
@Entity
@Table(name="APP_PARAM")
public class AppParam implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String value;

	public AppParam() {
	}

	@Id
	@Column(name="PARAM_NM", nullable=false, length=255)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name="PARAM_VALU_TX", length=4000)
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
