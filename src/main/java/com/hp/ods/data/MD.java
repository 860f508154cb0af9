package com.hp.ods.data;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Master Data entity for the ODS project. This entity object connotes a master's docId, status, etc.
 */
@NamedQueries({
  // The docId parameter of the Like queries takes LIKE wildcards from the caller. The two Like
  // variants differ only in the direction of the version sort.
  @NamedQuery(name = "MD.findByDocId", 
    query = "SELECT x FROM com.hp.ods.data.MD x WHERE x.docId = :docId"),
  @NamedQuery(name = "MD.findByDocIdLike", 
      query = "SELECT x FROM com.hp.ods.data.MD x WHERE x.docId LIKE :docId ORDER BY x.version"),
  @NamedQuery(name = "MD.findByDocIdLikeDesc", 
          query = "SELECT x FROM com.hp.ods.data.MD x WHERE x.docId LIKE :docId ORDER BY x.version DESC"),
  @NamedQuery(name = "MD.findByKey", 
      query = "SELECT x FROM com.hp.ods.data.MD x WHERE x.key = :key"),
  @NamedQuery(name = "MD.findByTextProp", 
  		query = "SELECT x FROM com.hp.ods.data.MD x JOIN x.props prop WHERE prop.propertyKey = :propKey AND prop.text = :text"),
  @NamedQuery(name = "MD.findByCvProp", 
  		query = "SELECT x FROM com.hp.ods.data.MD x JOIN x.props prop WHERE prop.propertyKey = :propKey AND prop.cvValueKey = :cvKey")
})
@Entity
@Table(name="MD")
public class MD implements Serializable {

	/** see {@link Log} */
	private static Log logger 	= LogFactory.getLog(MD.class);

	/** the version */
	private static final long serialVersionUID = 1L;
	
	/** the key */
	private Integer key;

	/** the docId */
	private String docId;

	/** the timestamp */
	private Timestamp odsUpdateTimestamp;

	/** ods touch timestamp*/
	private Timestamp odsTouchTimestamp;

	/** the status */
	private Status status;

	/** the indexed flag */
	private Boolean indexed;
	
	/** the version */
	private Integer version;
	
	/** the property collection */
	private Collection<MDProp>	props;
	
	/** the payload collection */
	private Collection<PL>  payloads;
	
	/** the reference collection */
	private Collection<Reference> references;
	
	/** the target oid collection */
	private Collection<TargetOID> targetOIDs;
	
	/** the path oid collection */
	private Collection<PathOID> pathOIDs;
	
	/** references views object */
	private Views views;

	/** history of updates */ 
  private HistMDProp histMdProp; 
	
	/**
	 * Returns the key
	 * 
	 * @return	key		the key
	 */
	@Id
	@Column(name="MD_DOC_KY", nullable=false)
	@SequenceGenerator(name="MdIdSequence", sequenceName="SEQ_MD")
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator="MdIdSequence")
	public Integer getKey() {
		// Null until persist, when the SEQ_MD sequence assigns it.
		return key;
	}
	
	/**
	 * Sets the key
	 * 
	 * @param		key		the key
	 */
	public void setKey(Integer key) {
		this.key = key;
	}
	
	/**
	 * Returns the docId
	 * 
	 * @return	docId		the docId
	 */
	@Column(name="DOC_ID", nullable=false, length=100)
	public String getDocId() {
		return docId;
	}
	
	/**
	 * Sets the docId
	 * 
	 * @param		docId		the docId
	 */
	public void setDocId(String docId) {
		this.docId = docId;
	}
	
	/**
	 * odsupdateTimestamp
	 * @return odsUpdateTimestamp
	 */
    @Temporal(TemporalType.TIMESTAMP)
	@Column(name="LAST_MAINT_TS", nullable=false)
    public Timestamp getOdsUpdateTimestamp() {
		return this.odsUpdateTimestamp;
	}
	public void setOdsUpdateTimestamp(Timestamp odsUpdateTimestamp) {
		this.odsUpdateTimestamp = odsUpdateTimestamp;
	}

	/**
	 * odsTouchTimestamp
	 * @return odsTouchTimestamp
	 */
    @Temporal(TemporalType.TIMESTAMP)
	@Column(name="LAST_TCH_TS", nullable=false)
    public Timestamp getOdsTouchTimestamp() {
        return this.odsTouchTimestamp;
    }
    public void setOdsTouchTimestamp(Timestamp ots) {
        this.odsTouchTimestamp = ots;
    }
    
	/**
	 * status
	 * @return status
	 */
	@Enumerated(EnumType.STRING) @Basic
	@Column(name="STAT_CD", nullable=false)
	public Status getStatus() {
		return this.status;
	}
	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * indexed
	 * @return	indexed		the indexed flag
	 */
	@Column(name="IS_INDX_FG", nullable=false)
	public Boolean getIndexed() {
		return indexed;
	}
	/**
	 * Sets the indexed flag
	 * @param	indexed		the indexed flag
	 */
	public void setIndexed(Boolean indexed) {
		this.indexed = indexed;
	}
	
	/**
	 * version
	 * @return	version	the version
	 */
	@Column(name="VERS_NR", nullable=false)
	public Integer getVersion() {
		return version;
	}
	/**
	 * Sets the version
	 * @param	version	the version
	 */
	public void setVersion(Integer version) {
		this.version = version;
	}
	
	/**
	 * Returns a collection of {@link MDProp}
	 * @return		the collection of {@link MDProp}
	 */
	@OneToMany(mappedBy="md", cascade=CascadeType.ALL, fetch=FetchType.EAGER)
	public Collection<MDProp> getProps() {
		return props;
	}
	/**
	 * Adds a {@link MDProp}
	 * @param	prop			the property
	 */
	public void addProp(MDProp	prop) {
		// The back-reference must be set because mappedBy="md" makes MDProp the owning side.
		// Without it the link is not written. The list is created on first use.
		if (props == null) {
			props = new ArrayList<MDProp>();
		}
		props.add(prop);
		prop.setMd(this);
	}
	/**
	 * Sets the property collection
	 * @param	props		the property collection
	 */
	public void setProps(Collection<MDProp> props) {
		// The given collection is kept as the field, not copied, and each element is pointed back
		// at this MD.
		this.props = props;
		if (props != null) {
			for (MDProp x: props)
				x.setMd(this);
		}
	}
	
	/**
	 * @return payloads
	 */
	@OneToMany(mappedBy="md", cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	public Collection<PL> getPayloads() {
		return payloads;
	}
	public void addPayload(PL pl) {
		if (payloads == null)
			payloads = new ArrayList<PL>();
		payloads.add(pl);
		pl.setMd(this);
	}
	// Same back-pointing as setProps, because PL owns the md link.
	public void setPayloads(Collection<PL> payloads) {
		this.payloads = payloads;
		if (payloads != null) {
			for (PL pl: payloads) {
				pl.setMd(this);
			}
		}
	}

	/**
	 * @return references
	 */
	@OneToMany(mappedBy="md", cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	public Collection<Reference> getReferences() {
		return references;
	}
	/**
	 * Sets the reference collection
	 * @param	references		the reference collection
	 */
	public void setReferences(Collection<Reference> references) {
		this.references = references;
		if (references != null) {
			for (Reference x: references) {
				x.setMd(this);
			}
		}
	}

	/**
	 * @return targetOIDs
	 */
	@OneToMany(mappedBy="md", cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	public Collection<TargetOID> getTargetOIDs() {
		return targetOIDs;
	}
	/**
	 * Sets the target oid collection
	 * @param	targetOIDs		the oid collection
	 */
	public void setTargetOIDs(Collection<TargetOID> targetOIDs) {
		this.targetOIDs = targetOIDs;
		if (targetOIDs != null) {
			for (TargetOID x: targetOIDs) {
				x.setMd(this);
			}
		}

	}

	/**
	 * @return pathOIDs
	 */
	@OneToMany(mappedBy="md", cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	public Collection<PathOID> getPathOIDs() {
		return pathOIDs;
	}
	/**
	 * Sets the path oid collection
	 * @param 	pathOIDs		the oid collection
	 */
	public void setPathOIDs(Collection<PathOID> pathOIDs) {
		this.pathOIDs = pathOIDs;
		if (pathOIDs != null) {
			for (PathOID x: pathOIDs) {
				x.setMd(this);
			}
		}
	}
	
	/**
	 * @return the views
	 */
	@OneToOne(mappedBy="md", cascade=CascadeType.REFRESH, fetch=FetchType.EAGER)
	public Views getViews() {
		// Only REFRESH cascades, so persisting, merging or removing an MD leaves Views untouched.
		return views;
	}
	/**
	 * @param views the views to set
	 */
	public void setViews(Views views) {
		this.views = views;
	}
	
	/**
	 * @return the histMdProp
	 */
	@OneToOne(mappedBy="md", cascade=CascadeType.ALL, fetch=FetchType.LAZY)
  public HistMDProp getHistMdProp() {
    return histMdProp;
  }
  /**
   * @param histMdProp to set
   */
  public void setHistMdProp(HistMDProp histMdProp) {
    this.histMdProp = histMdProp;
  }

  /**
	 * Gets a Boolean property
	 * 
	 * @param	name		the name of the property
	 * @return	Boolean	the property value, or null if not found
	 */
	public Boolean booleanProp(String name) {
		// Reads the first match in MDPropComparator order. Returns null when the name is absent or
		// no properties are set.
		MDProp prop = prop(name);
		if (prop != null)
			return prop.getBoolValue();
		return null;
	}

	/**
	 * Gets a text property into a string
	 * 
	 * @param	name		the name of the property
	 * @return	String	the property contents
	 */
	public String textProp(String name) {
		MDProp prop = prop(name);
		if (prop != null)
			return prop.getText();
		return null;
	}
	
	/**
	 * Gets all text values for a given property name
	 * 
	 * @param name
	 * @return text values, empty if none found.
	 */
	public Collection<String> textProps(String name) {
		// props(name) may return null, and that is turned into an empty result here.
		Collection<MDProp> props = this.props(name);
		Collection<String> vals = new ArrayList<String>();
		if (props != null && !props.isEmpty()) {
			for (MDProp prop: props) {
				vals.add(prop.getText());
			}
		}
		return vals;
	}
	
	/**
	 * property as date
	 * @param name property name
	 * @return date if property is found, else null.
	 */	
	 public Date dateProp(String name) {
		MDProp prop = prop(name);
		if (prop != null)
			return prop.getTimestamp();
		return null;
	}
	
	/**
	 * property as int
	 * @param name property name
	 * @return int value if property is found, else null.
	 */
	public Integer intProp(String name) {
		MDProp prop = prop(name);
		if (prop != null)
			return prop.getIntValue();
		return null;
	}
	
	/**
	 * prop as CV
	 * @param name prop name
	 * @return Integer FK COntrolledValue or null if not found.
	 */
	public Integer cvProp(String name) {
		MDProp prop = prop(name);
		if (prop != null)
			return prop.getCvValueKey();
		return null;
	}
	
	/**
	 * @param name
	 * @return List of CV values for name prop.
	 */
	public List<Integer> cvProps(String name) {
      // Values come in MDPropComparator order, one per matching property.
      Collection<MDProp> matches = props(name);
      if (matches == null) {
        return new ArrayList<Integer>();
      }
	  logger.debug("Found " + matches.size() + " matches for prop name " + name);
	  
	  List<Integer> retVal = new ArrayList<Integer>();
	  for (MDProp prop : matches) {
	    retVal.add(prop.getCvValueKey());
	  }
	  return retVal;
	}

	
	
	/**
	 * First property of name in {@link MDPropComparator} order.
	 * @param name
	 * @return MDProp with property name, or null if none.
	 */
  public MDProp prop(String name) {
    // When several properties share the name, MDPropComparator decides which one is returned.
    Collection<MDProp> c = this.props(name);
    if (c != null && !c.isEmpty()) {
      return c.iterator().next();
    } else {
      return null;
    }
	}

	/**
	 * Properties of name sorted by {@link MDPropComparator}.
	 * @param name
	 * @return MDProp's with property name, or null if there are no props.
	 */
	public Collection<MDProp> props(String name) {
		// Null means no property collection is set. An empty list means it is set but nothing has
		// this name.
		if (this.getProps() == null) {
			return null;
		}
		
		// Sorting a copy leaves the mapped collection's order unchanged. The sort runs again on
		// every call.
		List<MDProp> l = new ArrayList<MDProp>();
		l.addAll(this.getProps());
		Collections.sort(l, new MDPropComparator());
		ArrayList<MDProp> c = new ArrayList<MDProp>();
		
		for (MDProp p : l) {
			Property prop = p.getProperty();
			// name must not be null. Properties without a Property definition are skipped.
			if (prop != null && name.equals(prop.getName())) {
				c.add(p);
			}
		}
		return c;
		
	}
	
	/**
	 * Test if property exists.
	 * @param name
	 * @return true if property already exists.
	 */
	public boolean hasProp(String name) {
		return prop(name) != null;
	}
	
	/**
	 * Gets mainPayload, which is the PL instance where the plid corresponds to
	 * the MD object's docId (MD docId and PL plid are effectively same).
	 * 
	 * @return		the mainPayload
	 */
	public PL mainPayload() {
		// The main payload is the first PL whose docId equals this MD's docId. Null when there is
		// none.
		Collection<PL> payloads = this.getPayloads();
		if (payloads != null && !payloads.isEmpty()) {
			for (PL pl: payloads) {
		        if (pl.getDocId().equals(this.getDocId())) {
				    return pl;
                }
			}
		}
		return null;
	}
	
	
	 /** get the 'secondary' PLs, keyed by their docId.
	   * @return map of secondary payloads, or null if there are no payloads.
	   */
	 public Map<String, PL> componentMap() {
	   // Null when there are no payloads. An empty map when only the main payload exists. If two
	   // PLs share a docId, the later one wins.
	   Collection<PL> payloads = this.getPayloads();
	   if (payloads == null || payloads.isEmpty()) {
	     return null;
	   }    
     Map<String,PL> map = new HashMap<String, PL>();
	   for (PL pl: payloads) {
	     if (!pl.getDocId().equals(this.getDocId())) {
	       map.put(pl.getDocId(), pl);
	     }
	   }
	   return map;
	 }

	 
	// Only docId is printed, so logging never walks the related collections.
	public String toString() {
		StringBuilder sb = new StringBuilder("MD[");
		sb.append(docId);
		sb.append("]");
		return sb.toString();
	}
	/**
	 * @param other
	 * @return true if all data is same, except key/id fields.
	 */
	public boolean sameData(MD other) {
		// Compares status and the props, target OID, path OID and payload collections. Key, docId,
		// version, timestamps, references and views are ignored. Status must be non-null here.
		if (other == this) {
			return true;
		}
		if (! getStatus().equals(other.getStatus())) {
			return false;
		}
		if (! colSameData(props, other.getProps())){
			return false;
		}
		if (! colSameData(targetOIDs, other.getTargetOIDs())) {
			return false;
		}
		if (! colSameData(pathOIDs, other.getPathOIDs())) {
			return false;
		}
		if (! colSameData(payloads, other.getPayloads())) {
			return false;
		}
		return true;
	}
	
	/**
	 * @param c1
	 * @param c2
	 * @return true if same data.
	 */
	private boolean colSameData(Collection<?> c1, Collection<?> c2) {
		// Null equals only null, so null and an empty collection differ. The check is size plus
		// containment, so [a,a,b] against [a,b,b] counts as the same.
		if (c1== null && c2==null) {
			return true;
		}
		if (c1 == null) {
			return false;
		}
		if (c2== null) {
			return false;
		}
		if (c1.size() != c2.size()) {
			return false;
		}
		for (Object o1: c1) {
			if (! c2.contains(o1)) {
				return false;
			}
		}
		return true;
	}

	// Built from the same three fields as equals(), keeping the two consistent. The hash changes
	// when the key is assigned or props change, so avoid keeping an MD in a hash-based collection
	// across those steps.
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((props == null) ? 0 : props.hashCode());
		result = prime * result + ((docId == null) ? 0 : docId.hashCode());
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance is never equal.
		if (getClass() != obj.getClass())
			return false;
		final MD other = (MD) obj;
		if (props == null) {
			if (other.props != null)
				return false;
		} else if (!props.equals(other.props))
			return false;
		if (docId == null) {
			if (other.docId != null)
				return false;
		} else if (!docId.equals(other.docId))
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}

}
