/*
 * Holds one metadata record whose kind is given by the documentTypeDetail string, plus locale,
 * property and validation settings. validate dispatches on that string to a per-kind check. Most
 * checks start from validateCommon and add their own null checks, joining messages with ", " and
 * throwing ValidationException if any are found. getCvLevel maps the same kind strings to a
 * controlled-vocabulary level when the property type is CV. clone gives a shallow copy.
 */
package com.hp.ods.data;

import com.hp.ods.service.ValidationException;

import java.io.Serializable;

public class MDO implements Serializable, Cloneable, IChildParent
{
   private static final long serialVersionUID = 1L;

   /**
    * Compared case-insensitively by isEnUS, so "EN" and "us" also match.
    */
   public static final String LANG_CODE_EN = "en";
   public static final String COUNTRY_CODE_US = "US";

   /**
    * The eleven kind strings validate accepts; getCvLevel maps seven of them.
    */
   public static final class DocumentType
   {
		public static final String PROPERTY_OWNER = "property-owner";
		public static final String PROPERTY_TYPE  = "property-type";
		public static final String PROPERTY_CHILDLESS  = "property-childless";
		public static final String VALUE_CHILDLESS  = "value-childless";
		public static final String PROPERTY_PARENT  = "property-parent";
		public static final String VALUE_PARENT = "value-parent";
		public static final String VALUE_CHILD = "value-child";
		public static final String PROPERTY_CHILD  = "property-child";
		public static final String PROPERTY_BUSINESS_DEFINED = "property-business-defined";
		public static final String VALUE_BUSINESS_DEFINED = "value-business-defined";
		public static final String PROPERTY_DELETED = "property-deleted";
   };
 
	private Integer id = null;
	private Integer parentId = null;
	private String documentTypeDetail = null;          
	private String propertyName = null;            
	private String childPropertyName = null;       
	private PropertyType propertyType = null;            
	/**
	 * isRepeating, isRequired, validationPriority and active start non-null, so their null checks
	 * in validation fail only if a setter stores null.
	 */
	private Boolean isRepeating = false;
	private Integer maxTextLength = null;
	private Boolean isRequired = false;
	private Integer validationPriority = 100;
	private String tagValueName = null;
	private Integer active = 1;
	/**
	 * langCode and countryCode may stay null; validateCommon checks their length only when they
	 * are set.
	 */
	private String langCode = null;
	private String countryCode = null;
	private String displayName = null;
	
	public Integer getId()
	{
		return this.id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	/* (non-Javadoc)
	 * @see com.hp.ods.data.IChildParent#getParentId()
	 */
	@Override
	public Integer getParentId()
	{
		return this.parentId;
	}

	/* (non-Javadoc)
	 * @see com.hp.ods.data.IChildParent#setParentId(java.lang.Integer)
	 */
	@Override
	public void setParentId(Integer parentId)
	{
		this.parentId = parentId;
	}

	public String getPropertyName()
	{
		return this.propertyName;
	}

	public void setPropertyName(String propertyName)
	{
		this.propertyName = propertyName;
	}

	public String getDocumentTypeDetail()
	{
		return this.documentTypeDetail;
	}

	public void setDocumentTypeDetail(String documentTypeDetail)
	{
		this.documentTypeDetail = documentTypeDetail;
	}

	public String getChildPropertyName()
	{
		return this.childPropertyName;
	}

	public void setChildPropertyName(String childPropertyName)
	{
		this.childPropertyName = childPropertyName;
	}

	public PropertyType getPropertyType()
	{
		return this.propertyType;
	}

	public void setPropertyType(PropertyType propertyType)
	{
		this.propertyType = propertyType;
	}
	
	public Boolean getIsRepeating()
	{
		return this.isRepeating;
	}

	public void setIsRepeating(Boolean isRepeating)
	{
		this.isRepeating = isRepeating;
	}

	public Integer getMaxTextLength()
	{
		return this.maxTextLength;
	}

	public void setMaxTextLength(Integer maxTextLength)
	{
		this.maxTextLength = maxTextLength;
	}

	public Boolean getIsRequired()
	{
		return this.isRequired;
	}

	public void setIsRequired(Boolean isRequired)
	{
		this.isRequired = isRequired;
	}

	public Integer getValidationPriority()
	{
		return this.validationPriority;
	}

	public void setValidationPriority(Integer validationPriority)
	{
		this.validationPriority = validationPriority;
	}
	
	public String getTagValueName()
	{
		return this.tagValueName;
	}

	public void setTagValueName(String tagValueName)
	{
		this.tagValueName = tagValueName;
	}

	public Integer getActive()
	{
		return this.active;
	}

	public void setActive(Integer active)
	{
		this.active = active;
	}

	public String getLangCode()
	{
		return this.langCode;
	}

	public void setLangCode(String lang)
	{
		this.langCode = lang;
	}
	
	public String getCountryCode()
	{
		return this.countryCode;
	}

	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}
	
	public String getDisplayName()
	{
		return this.displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
	
	/**
	 * Return whether this MDO is for the en-US locale.
	 * 
	 * @return true if this MDO is for the en-US locale, false otherwise.
	 */
	public boolean isEnUS()
	{
		// equalsIgnoreCase returns false for null, so a missing language or country makes this
		// false without an exception.
		return ( LANG_CODE_EN.equalsIgnoreCase(this.getLangCode() )
				 && COUNTRY_CODE_US.equalsIgnoreCase(this.getCountryCode() ) );
	}
	
	/**
	 * Returns null unless propertyType is CV. Property-childless, property-parent and
	 * property-business-defined map to LVL_HOME, the matching value-* kinds to LVL_MAIN, and
	 * value-child to LVL_DETAIL. Property-child, property-owner, property-type and
	 * property-deleted also return null.
	 */
	public Integer getCvLevel()
	{
		Integer level = null;
		
		if(this.getPropertyType() == PropertyType.CV)
    	{
    		if(DocumentType.PROPERTY_CHILDLESS.equals(this.getDocumentTypeDetail()) ){		
    			level = CtrlVcblryLevel.LVL_HOME;
    		}
    		else if(DocumentType.VALUE_CHILDLESS.equals(this.getDocumentTypeDetail()) ){		
    			level = CtrlVcblryLevel.LVL_MAIN;
    		}
    		else if(DocumentType.PROPERTY_PARENT.equals(this.getDocumentTypeDetail()) ){		
    			level = CtrlVcblryLevel.LVL_HOME;
    		}
    		else if(DocumentType.VALUE_PARENT.equals(this.getDocumentTypeDetail()) ){		
    			level = CtrlVcblryLevel.LVL_MAIN;
    		}
    		else if(DocumentType.VALUE_CHILD.equals(this.getDocumentTypeDetail()) ){		
    			level = CtrlVcblryLevel.LVL_DETAIL;
    		}
    		else if(DocumentType.PROPERTY_BUSINESS_DEFINED.equals(this.getDocumentTypeDetail()) ){		
    			level = CtrlVcblryLevel.LVL_HOME;
    		}
    		else if(DocumentType.VALUE_BUSINESS_DEFINED.equals(this.getDocumentTypeDetail()) ){		
    			level = CtrlVcblryLevel.LVL_MAIN;
    		}
    	}
		
		return level;
	}
	
   /**
    * Each kind is checked only against its own rule set, and any non-empty result aborts with
    * ValidationException.
    */
   public void validate() throws ValidationException
   {
		final String del = ", ";
		StringBuffer msg = new StringBuffer();
		
		if(getDocumentTypeDetail() == null)
		{
			// A null kind stops here, so no other field is checked in that case.
			msg.append((msg.length() != 0 ? del : "") + "mdo.documentTypeDetail = null");
		}
		else 
		if(DocumentType.PROPERTY_OWNER.equals(getDocumentTypeDetail()) ){		
			msg.append(validatePropertyOwner());
		}
		else if(DocumentType.PROPERTY_TYPE.equals(getDocumentTypeDetail()) ){		
			msg.append(validatePropertyType());
		}
		else if(DocumentType.PROPERTY_CHILDLESS.equals(getDocumentTypeDetail()) ){		
			msg.append(validatePropertyChildless());
		}
		else if(DocumentType.VALUE_CHILDLESS.equals(getDocumentTypeDetail()) ){		
			msg.append(validateValueChildless());
		}
		else if(DocumentType.PROPERTY_PARENT.equals(getDocumentTypeDetail()) ){		
			msg.append(validatePropertyParent());
		}
		else if(DocumentType.VALUE_PARENT.equals(getDocumentTypeDetail()) ){		
			msg.append(validateValueParent());
		}
		else if(DocumentType.VALUE_CHILD.equals(getDocumentTypeDetail()) ){		
			msg.append(validateValueChild());
		}
		else if(DocumentType.PROPERTY_CHILD.equals(getDocumentTypeDetail()) ){		
			msg.append(validatePropertyChild());
		}
		else if(DocumentType.PROPERTY_BUSINESS_DEFINED.equals(getDocumentTypeDetail()) ){		
			msg.append(validatePropertyBusinessDefined());
		}
		else if(DocumentType.VALUE_BUSINESS_DEFINED.equals(getDocumentTypeDetail()) ){		
			msg.append(validateValueBusinessDefined());
		}
		else if(DocumentType.PROPERTY_DELETED.equals(getDocumentTypeDetail()) ){	
			msg.append(validatePropertyDeleted());
		}
		else
		{
			// An unknown kind is reported without checking any field.
			msg.append("UNSUPPORTED documentType = " + getDocumentTypeDetail());
		}
		
		// Example message: "MDO validation: [mdo.id = null, mdo.parentId = null] for MDO { id =
		// null, ... }", with the full toString appended.
		if(msg.length() > 0)
			throw new ValidationException("MDO validation: [" + msg + "] for " + this);		
   }
   
   /**
    * Field checks shared by every kind except property-deleted; each failure adds one "mdo.<field>
    * = ..." entry, comma-separated.
    */
   private String validateCommon()
   {
		final String del = ", ";
		StringBuffer msg = new StringBuffer();
		
		if(getId() == null)
			msg.append((msg.length() != 0 ? del : "") + "mdo.id = null");
		
		// propertyName is required only for en-US records; other or missing locales may leave it
		// empty.
		if( this.isEnUS() && ( getPropertyName() == null || getPropertyName().length() == 0))
			msg.append((msg.length() != 0 ? del : "") + "mdo.propertyName = null");

		if(getPropertyType() == null)
			msg.append((msg.length() != 0 ? del : "") + "mdo.propertyType = null");
							
		if(getActive() == null)
			msg.append((msg.length() != 0 ? del : "") + "mdo.active = null");
						
		if(getIsRepeating() == null)
			msg.append((msg.length() != 0 ? del : "") + "mdo.isRepeating = null");
				
		// A set code must be exactly two characters, so "eng" is reported while null passes.
		if(getLangCode() != null && getLangCode().length() != 2)
			msg.append((msg.length() != 0 ? del : "") + "mdo.langCode = " + getLangCode());
						
		if(getCountryCode() != null && getCountryCode().length() != 2)
			msg.append((msg.length() != 0 ? del : "") + "mdo.countryCode = " + getCountryCode());			
			
		return msg.toString();
   }
   
   private String validatePropertyOwner()
   { 
	   return validateCommon();
   }
   
   private String validatePropertyType()
   { 
	   return validateCommon();
   }
   
   /**
    * The property-childless, property-parent, property-child and property-business-defined checks
    * add isRequired and validationPriority to the common checks.
    */
   private String validatePropertyChildless()
   {
	   final String del = ", ";
	   StringBuffer msg = new StringBuffer();
	   
	   // The common result goes first, so the length test below adds a separator only if something
	   // was already reported.
	   msg.append(validateCommon());
	   if(getIsRequired() == null)
			msg.append((msg.length() != 0 ? del : "") + "mdo.isRequired = null");
	   if(getValidationPriority() == null)
			msg.append((msg.length() != 0 ? del : "") + "mdo.validationPriority = null");
						
	   return msg.toString();	   
   }
   
   /**
    * The value-childless, value-parent, value-child and value-business-defined checks add parentId
    * to the common checks.
    */
   private String validateValueChildless()
   {
	   final String del = ", ";
	   StringBuffer msg = new StringBuffer();
	   
	   msg.append(validateCommon());
	   if(getParentId() == null)
			msg.append((msg.length() != 0 ? del : "") + "mdo.parentId = null");

	   return msg.toString();
   }
   
   private String validatePropertyParent()
   {
	   final String del = ", ";
	   StringBuffer msg = new StringBuffer();
	   
	   msg.append(validateCommon());
	   if(getIsRequired() == null)
			msg.append((msg.length() != 0 ? del : "") + "mdo.isRequired = null");
	   if(getValidationPriority() == null)
			msg.append((msg.length() != 0 ? del : "") + "mdo.validationPriority = null");
						
	   return msg.toString();	   
   }
   
   private String validateValueParent()
   {
	   final String del = ", ";
	   StringBuffer msg = new StringBuffer();
	   
	   msg.append(validateCommon());
	   if(getParentId() == null)
			msg.append((msg.length() != 0 ? del : "") + "mdo.parentId = null");

	   return msg.toString();
   }
   
   private String validateValueChild()
   {
	   final String del = ", ";
	   StringBuffer msg = new StringBuffer();
	   
	   msg.append(validateCommon());
	   if(getParentId() == null)
			msg.append((msg.length() != 0 ? del : "") + "mdo.parentId = null");

	   return msg.toString();
   }
   
   private String validatePropertyChild()
   {
	   final String del = ", ";
	   StringBuffer msg = new StringBuffer();
	   
	   msg.append(validateCommon());
	   if(getIsRequired() == null)
			msg.append((msg.length() != 0 ? del : "") + "mdo.isRequired = null");
	   if(getValidationPriority() == null)
			msg.append((msg.length() != 0 ? del : "") + "mdo.validationPriority = null");
						
	   return msg.toString();
   }
   
   private String validatePropertyBusinessDefined()
   {
	   final String del = ", ";
	   StringBuffer msg = new StringBuffer();
	   
	   msg.append(validateCommon());
	   if(getIsRequired() == null)
			msg.append((msg.length() != 0 ? del : "") + "mdo.isRequired = null");
	   if(getValidationPriority() == null)
			msg.append((msg.length() != 0 ? del : "") + "mdo.validationPriority = null");
						
	   return msg.toString();
   }
   
   private String validateValueBusinessDefined()
   {
	   final String del = ", ";
	   StringBuffer msg = new StringBuffer();
	   
	   msg.append(validateCommon());
	   if(getParentId() == null)
			msg.append((msg.length() != 0 ? del : "") + "mdo.parentId = null");
						
	   return msg.toString();
   }
   
   /**
    * A deleted property needs only its id; the common checks are skipped.
    */
   private String validatePropertyDeleted()
   {
	   final String del = ", ";
	   StringBuffer msg = new StringBuffer();
	   
	   if(getId() == null)
	   	msg.append((msg.length() != 0 ? del : "") + "mdo.id = null");
			
	   return msg.toString();
   }
   
	/**
	 * Field references are copied as-is. Because MDO implements Cloneable, Object.clone does not
	 * throw here, and the catch only satisfies the checked exception.
	 */
	@Override
	public MDO clone()
	{
		MDO mdo = null;
		
		try
		{
			mdo = (MDO)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
		}
		
		return mdo;
	}
	
   /**
    * Used in validation messages; lists every field, with null shown as "null".
    */
   @Override
   public String toString()
   {
       final String del = ", ";
       return  new StringBuilder()
       			.append("MDO { ")
						.append("id").append(" = ").append(id).append(del)
						.append("parentId").append(" = ").append(parentId).append(del)                                 
						.append("documentTypeDetail").append(" = ").append(documentTypeDetail).append(del)           
						.append("propertyName").append(" = ").append(propertyName).append(del)             
						.append("childPropertyName").append(" = ").append(childPropertyName).append(del)           
						.append("propertyType").append(" = ").append(getPropertyType()).append(del)           
						.append("isRepeating").append(" = ").append(isRepeating).append(del)           
						.append("maxTextLength").append(" = ").append(maxTextLength).append(del)           
						.append("isRequired").append(" = ").append(isRequired).append(del)           
						.append("validationPriority").append(" = ").append(validationPriority).append(del)
						.append("tagValueName").append(" = ").append(tagValueName).append(del)            
						.append("active").append(" = ").append(active).append(del)               
						.append("langCode").append(" = ").append(langCode).append(del)            
						.append("countryCode").append(" = ").append(countryCode).append(del)            
						.append("displayName").append(" = ").append(displayName)            
            .append("}")
           .toString();
   }
}
