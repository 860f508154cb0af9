/*
 * Maps rows of TBL_PM_PHP, with PM_OID as the primary key and DISC_LEVEL as the value; both
 * columns are non-null.
 */
package com.hp.ods.data;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * JPA entity holding the disclosure level for a PM OID.
 */
@Entity
@Table(name = "TBL_PM_PHP")
public class PhpInfo implements Serializable 
{		
	private static final long serialVersionUID = 1L;

	private Integer oid;
	private Integer disclosureLevelKey;
	
	/**
	 * Mapping annotations sit on getters, so the provider uses property access and reads and
	 * writes through these accessors.
	 */
	@Id
	@Column(name = "PM_OID", nullable = false) 
	public Integer getOid() 
	{
		return oid;
	}
	
	public void setOid(Integer oid)
	{
		this.oid = oid;
	}

	@Column(name = "DISC_LEVEL", nullable = false)
	public Integer getDisclosureLevelKey() 
	{
		return disclosureLevelKey;
	}
	
	public void setDisclosureLevelKey(Integer disclosureLevelKey) 
	{
		this.disclosureLevelKey = disclosureLevelKey;
	}
}
