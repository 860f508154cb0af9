/*
 * Composite JPA key made of two required columns, system name and parameter name, each up to 255
 * characters and mapped through the getters. Equality and hash code both combine the same two
 * fields and treat null the same way, so keys that are equal always hash alike for collections and
 * the persistence provider.
 */
package com.hp.ods.taxo.stage;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * The embeddable primary key of a PM delta parameter.
 * 
 */
@Embeddable
public class PmDeltaParamPK implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sysName;
	private String paramName;

    public PmDeltaParamPK() {
    }

    @Column(name="sys_name", nullable=false, length=255)
	public String getSysName() {
		return this.sysName;
	}
	public void setSysName(String sysName) {
		this.sysName = sysName;
	}

    @Column(name="param_name", nullable=false, length=255)
	public String getParamName() {
		return this.paramName;
	}
	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The parameter name is hashed first, so result = 31 * (31 + h(paramName)) + h(sysName),
		// and a null field counts as 0.
		result = prime * result
				+ ((paramName == null) ? 0 : paramName.hashCode());
		result = prime * result + ((sysName == null) ? 0 : sysName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// This is an exact class match rather than instanceof, so a subclass instance never equals
		// this key.
		if (getClass() != obj.getClass())
			return false;
		PmDeltaParamPK other = (PmDeltaParamPK) obj;
		// Two null fields count as equal, so a key with both fields null equals another such key.
		if (paramName == null) {
			if (other.paramName != null)
				return false;
		} else if (!paramName.equals(other.paramName))
			return false;
		if (sysName == null) {
			if (other.sysName != null)
				return false;
		} else if (!sysName.equals(other.sysName))
			return false;
		return true;
	}

}
