/*
 * JPA entity mapping the MV_VIEWS table, which pairs an MD document with a view count. The
 * one-to-one MD association itself is the primary key through MD_DOC_KY, so each document has at
 * most one row.
 */
package com.hp.ods.data;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * The persistent class for the MV_VIEWS database table.
 * 
 */
@Entity
@Table(name="MV_VIEWS")
public class Views implements Serializable {
	private static final long serialVersionUID = 1L;
	private MD md;
	private Integer viewCount;


    @Id
    @OneToOne
    @JoinColumn(name="MD_DOC_KY")
	public MD getMd() {
		return md;
	}

	public void setMd(MD md) {
		this.md = md;
	}
	/**
	 * The count is read from a column named c.
	 */
	@Column(name="c")
	public Integer getViewCount() {
		return viewCount;
	}

	public void setViewCount(Integer viewCount) {
		this.viewCount = viewCount;
	}

}
