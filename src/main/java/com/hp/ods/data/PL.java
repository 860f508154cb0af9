/*
 * JPA entity for one row of DOC_PYLD, the stored bytes of a document or of one of its components.
 * It belongs to an MD through md, which writes MD_DOC_KY, and carries its own docId, so a payload
 * can be looked up without its MD. The bytes in data are gzipped when zipped is true, while length
 * keeps the unzipped size, and the other fields describe the content: encoding, MIME type, PLType
 * and XML doctype. equals and hashCode compare all of these by content, leaving out key and md.
 */
package com.hp.ods.data;

import java.io.Serializable;
import java.util.Arrays;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * The persistent class for the DOC_PYLD database table: a payload (main document or component)
 * of a document.
 * 
 */
@NamedQueries({
	// Compares the payload's own DOC_ID by exact match, not the MD's docId, so a component's docId
	// returns that component alone.
	@NamedQuery(
			name="PL.findByDocId",
			query="SELECT p FROM com.hp.ods.data.PL p WHERE p.docId = :docId"
	)
})
@Entity
@Table(name="DOC_PYLD")
public class PL implements IMDChild, Serializable {
	private static final long serialVersionUID = 1L;
	private Integer key;
	private MD md;
	private String docId;
	private Long length;
	private byte[] data;
	private String encoding;
	private String mimetype;
	private PLType type;
	private String xmlDoctype;
	private Boolean zipped;

	public PL() {
	}

	// Filled from SEQ_DOC_PYLD when a new row is persisted.
	@Id
	@SequenceGenerator(name="PylId", sequenceName="SEQ_DOC_PYLD")
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="PylId")
	@Column(name="DOC_PYLD_KY", nullable=false)
	public Integer getKey() {
		return key;
	}

	public void setKey(Integer key) {
		this.key = key;
	}

	// This side owns the MD_DOC_KY foreign key (MD.payloads is mappedBy "md").
	@ManyToOne
	@JoinColumn(name="MD_DOC_KY")
	public MD getMd() {
		return md;
	}

	public void setMd(MD md) {
		this.md = md;
	}

	/**
	 * The docId of the main payload equals the docId of its MD; a component's is the MD docId,
	 * "/" and the component id.
	 */
	@Column(name="DOC_ID", nullable=false, length=255)
	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	/**
	 * Length of the unzipped data.
	 */
	@Column(name="PYLD_LENGTH_NR", nullable=false)
	public Long getLength() {
		return length;
	}

	// With zipped data this differs from data.length: 10000 bytes of text gzipped down to 2000
	// bytes store length 10000 and a 2000-byte array.
	public void setLength(Long length) {
		this.length = length;
	}

	/**
	 * Zipped when getZipped() is true.
	 */
	@Lob
	@Basic(fetch=FetchType.EAGER)
	@Column(name="PYLD_DATA_BN", nullable=false)
	public byte[] getData() {
		return data;
	}

	// Stores the caller's array itself, and getData hands that same array back, so writes to it
	// change this entity.
	public void setData(byte[] data) {
		this.data = data;
	}

	@Column(name="CHAR_ENCD_NM", length=60)
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Column(name="MIME_TYPE_NM", length=100)
	public String getMimetype() {
		return mimetype;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	// Stored as the constant's name in a 10-character column, so renaming a PLType constant leaves
	// existing rows whose value no longer maps to any constant.
	@Enumerated(EnumType.STRING)
	@Basic
	@Column(name="PYLD_TYPE_CD", length=10)
	public PLType getType() {
		return type;
	}

	public void setType(PLType type) {
		this.type = type;
	}

	@Column(name="XML_DOCTYPE_NM", length=100)
	public String getXmlDoctype() {
		return xmlDoctype;
	}

	public void setXmlDoctype(String xmlDoctype) {
		this.xmlDoctype = xmlDoctype;
	}

	@Column(name="IS_CMPRS_FG", nullable=false)
	public Boolean getZipped() {
		return zipped;
	}

	public void setZipped(Boolean zipped) {
		this.zipped = zipped;
	}

	// Equal when the contents are equal; key and md are left out.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((docId == null) ? 0 : docId.hashCode());
		result = prime * result + ((length == null) ? 0 : length.hashCode());
		// Arrays.hashCode hashes the bytes rather than the array identity, so equal contents in
		// separate arrays give the same hash and null data counts as 0. The cost grows with the
		// payload size.
		result = prime * result + Arrays.hashCode(data);
		result = prime * result + ((encoding == null) ? 0 : encoding.hashCode());
		result = prime * result + ((mimetype == null) ? 0 : mimetype.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((xmlDoctype == null) ? 0 : xmlDoctype.hashCode());
		result = prime * result + ((zipped == null) ? 0 : zipped.hashCode());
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
		PL other = (PL) obj;
		if (docId == null) {
			if (other.docId != null)
				return false;
		} else if (!docId.equals(other.docId))
			return false;
		if (length == null) {
			if (other.length != null)
				return false;
		} else if (!length.equals(other.length))
			return false;
		// Compares byte by byte; two null arrays are equal, but a null array and an empty one are
		// not.
		if (!Arrays.equals(data, other.data))
			return false;
		if (encoding == null) {
			if (other.encoding != null)
				return false;
		} else if (!encoding.equals(other.encoding))
			return false;
		if (mimetype == null) {
			if (other.mimetype != null)
				return false;
		} else if (!mimetype.equals(other.mimetype))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		if (xmlDoctype == null) {
			if (other.xmlDoctype != null)
				return false;
		} else if (!xmlDoctype.equals(other.xmlDoctype))
			return false;
		if (zipped == null) {
			if (other.zipped != null)
				return false;
		} else if (!zipped.equals(other.zipped))
			return false;
		return true;
	}

}
