/*
 * JPA entity for the DOC_PROP table that defines one document property: its name, value type,
 * repeating and required flags, optional maximum length and controlled-vocabulary key and level,
 * validation priority, active flag and optional MDO id. Three named queries list every property,
 * find one by name and type, or find one by MDO id. Localized labels live in a lazily loaded
 * collection of IntlProperty rows. getTranslation picks one of them through a locale fallback
 * chain, and getDisplayName builds on it. Identity, equals and hashCode all rest on the
 * sequence-generated key alone.
 */
package com.hp.ods.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Locale;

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
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * The persistent class for the DOC_PROP database table.
 * 
 */
@NamedQueries({
	 // JPQL ORDER BY without a direction sorts ascending, so this lists properties from the lowest
	 // validationPrio upward.
	 @NamedQuery(
		        name="findAllPropertyDescriptions",
		        query="SELECT p FROM com.hp.ods.data.Property p ORDER BY p.validationPrio"
		),
	@NamedQuery (
			name="Property.findByNameType",
			query="SELECT p FROM com.hp.ods.data.Property p WHERE p.name = :name AND p.type = :type"
	),
	@NamedQuery (
			name="Property.findByMdoId",
			query="SELECT p FROM com.hp.ods.data.Property p WHERE p.mdoId = :mdoId"
	)
	
		
})
@Entity
@Table(name = "DOC_PROP")
public class Property implements Serializable {
	private static final long serialVersionUID = 1L;
	// Fallback locale used by the no-argument overloads and by the last two stages of
	// getTranslation(Locale).
	private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
	private Integer key;
	private String name;
	private PropertyType type;
	private Boolean repeating;
	private Integer maxLength;
	private Boolean required;
	private Integer taxoKey;
	private Integer taxoLevel;
	private Integer validationPrio;
	private Boolean active;
	private Integer mdoId;
	
	private Collection<IntlProperty> translations;
	
	

	public Property() {
	}
	// The mapping annotations sit on getters, so JPA reads and writes through these accessors. The
	// key is drawn from SEQ_DOC_PROP when the entity is persisted.
	@Id
	@SequenceGenerator(name="MdIdDocProp", sequenceName="SEQ_DOC_PROP")
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="MdIdDocProp")
	@Column(name="PROP_KY", nullable=false)
	public Integer getKey() {
		return key;
	}

	public void setKey(Integer key) {
		this.key = key;
	}

	@Column(name = "PROP_NM", nullable = false, length = 60)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	// ORDINAL stores the constant's position in PropertyType, so reordering or inserting constants
	// changes how existing PROP_TYPE_KY values are read.
	@Basic
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "PROP_TYPE_KY", nullable = false)
	public PropertyType getType() {
		return type;
	}

	public void setType(PropertyType type) {
		this.type = type;
	}
	@Column(name = "IS_RPTNG_FG", nullable = false)
	public Boolean getRepeating() {
		return repeating;
	}

	public void setRepeating(Boolean repeating) {
		this.repeating = repeating;
	}

	@Column(name = "TX_MAX_LENGTH_NR", nullable = true)
	public Integer getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}
	@Column(name = "IS_RQR_FG", nullable = false)
	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}
	@Column(name = "CTRL_VCBLRY_KY", nullable = true)
	public Integer getTaxoKey() {
		return taxoKey;
	}

	public void setTaxoKey(Integer controlVocabKy) {
		this.taxoKey = controlVocabKy;
	}

	@Column(name = "CTRL_VCBLRY_LVL_KY", nullable = true)
	public Integer getTaxoLevel() {
		return taxoLevel;
	}

	public void setTaxoLevel(Integer controlVocabLvlKy) {
		this.taxoLevel = controlVocabLvlKy;
	}
	@Column(name = "VAL_PRTY_NR", nullable = false)
	public Integer getValidationPrio() {
		return validationPrio;
	}

	public void setValidationPrio(Integer validationPrio) {
		this.validationPrio = validationPrio;
	}
	@Column(name = "ACT_FG", nullable = false)
	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean actFg) {
		this.active = actFg;
	}
	@Column(name = "MDO_ID", nullable = true)
	public Integer getMdoId() {
		return mdoId;
	}

	public void setMdoId(Integer mdoId) {
		this.mdoId = mdoId;
	}
	
	// mappedBy makes IntlProperty.property the owning side, so the link is written from the
	// translation, and cascade ALL carries persist, merge and remove from a property to its
	// translations.
	@OneToMany(mappedBy="property", cascade = { CascadeType.ALL }, fetch=FetchType.LAZY)
	public Collection<IntlProperty> getTranslations() {
		return translations;
	}

	public void setTranslations(Collection<IntlProperty> translations) {
		this.translations = translations;
	}
	
	// Searches in four stages and returns the first hit: exact language and country, then language
	// only, then the default locale's language and country, then its language only. Within each
	// stage the first match in collection order wins. For example, asking for fr_CA when only
	// fr_FR and en exist returns fr_FR at stage two.
	public IntlProperty getTranslation(Locale locale) {
		IntlProperty retVal = null;
		Collection<IntlProperty> all = getTranslations();
		// With no translations collection the method returns null instead of falling back.
		if(all != null) {
			// First do an exact match
			for(IntlProperty translation : all) {
				// Codes are compared ignoring case, so a stored "FR" matches the locale's "fr".
				if(translation.getLangCode().equalsIgnoreCase(locale.getLanguage()) && 
						translation.getCountryCode().equalsIgnoreCase(locale.getCountry())) {
					retVal = translation;
					break;
				}
			}
			
			// Go back to language
			if(retVal == null) {
				// When several translations share the language with different countries, which one
				// is returned depends on iteration order.
				for(IntlProperty translation : all) {
					if(translation.getLangCode().equalsIgnoreCase(locale.getLanguage())) {
						retVal = translation;
						break;
					}
				}
			}
			
			// If no luck try to fall back on default
			if(retVal == null) {
				// First do an exact match
				for(IntlProperty translation : all) {
					if(translation.getLangCode().equalsIgnoreCase(DEFAULT_LOCALE.getLanguage()) && 
							translation.getCountryCode().equalsIgnoreCase(DEFAULT_LOCALE.getCountry())) {
						retVal = translation;
						break;
					}
				}
				
				if(retVal == null) {
					for(IntlProperty translation : all) {
						if(translation.getLangCode().equalsIgnoreCase(DEFAULT_LOCALE.getLanguage())) {
							retVal = translation;
							break;
						}
					}
				}
			}
		}
		return retVal;
	}
	
	public IntlProperty getTranslation() {
		return getTranslation(DEFAULT_LOCALE);
	}
	
	public String getDisplayName() {
		return getDisplayName(DEFAULT_LOCALE);
	}
	
	// A translation whose display name is null, empty or only whitespace is treated as missing, so
	// a label of "  " yields getName() instead.
	public String getDisplayName(Locale locale) {
		IntlProperty intlProp = getTranslation(locale);
		if(intlProp != null && intlProp.getDisplayName() != null && intlProp.getDisplayName().trim().length() != 0) {
			return intlProp.getDisplayName();
		}
		return getName();
	}
	
	@Override
	public String toString() {
		String del = ", ";
		return new StringBuilder()
			.append("Property { ")
			.append("key = ")			.append(key)			.append(del)
			.append("name = ")			.append(name)			.append(del)
			.append("type = ")			.append(getType())			.append(del)
			.append("repeating = ")			.append(repeating)			.append(del)
			.append("maxLength = ")			.append(maxLength)			.append(del)
			.append("required = ")			.append(required)			.append(del)
			.append("taxoKey = ")			.append(taxoKey)			.append(del)
			.append("taxoLevel = ")			.append(taxoLevel)			.append(del)
			.append("taxoLevel = ")			.append(taxoLevel)			.append(del)
			.append("validationPrio = ")			.append(validationPrio)			
			.append("}")
			.toString();
				
	}
	
	// Only the key is hashed, so every unsaved instance with a null key hashes to 31 (31 * 1 + 0).
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	// Equality also uses only the key, so two unsaved instances with null keys compare equal.
	// Because getClass() must match exactly, a subclass instance never equals a plain Property.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Property other = (Property) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}

}
