/*
 * Holds incoming MDO documents for each client session and, on commit, writes them through the JPA
 * entity manager as controlled-vocabulary nodes, properties, per-locale translations and
 * parent-child node relations. loadSchemaDoc only sorts each MDO into the en_US queue or the
 * translation/deleted queue, and nothing reaches the database until commit. Commit then sends the
 * en_US queue through loadMDO and, after it, the other queue through loadTranslation. loadMDO
 * dispatches on the document type detail to loadCVN and loadProperty. Each of these finds an
 * existing entity in the per-commit caches or the database, otherwise creates one, and caches it
 * so later MDOs in the same commit reuse it. Deleted MDOs go through deactivateCVN and
 * deactivateProperty, which set entities inactive and empty their translation collections; after
 * loading, commit empties the caches and asks the taxonomy service to refresh two materialized
 * views and update its cv cache stamp.
 */
package com.hp.ods.service;

import com.hp.ods.data.CtrlVcblryLevel;
import com.hp.ods.data.CtrlVcblryNode;
import com.hp.ods.data.IntlCtrlVcblryNode;
import com.hp.ods.data.IntlProperty;
import com.hp.ods.data.MDO;
import com.hp.ods.data.Property;
import com.hp.ods.data.PropertyType;
import com.hp.ods.taxo.Taxonomy;
import com.hp.ods.util.MdoByTypeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Session bean implementation of the <code>MSLoader</code>, <code>MSLoaderLocal</code> interfaces<br>
 */
@Stateful(mappedName="ods.3.0.MSLoader", name="MSLoaderBean")
@Remote(MSLoader.class)
@Local(MSLoaderLocal.class)
public class MSLoaderBean implements MSLoader, MSLoaderLocal 
{  
	/**
	 * A single logger for the class, shared across bean instances because it is static.
	 */
	static Log logger = LogFactory.getLog(MSLoaderBean.class);
	
	/**
	 * Pending en_US MDOs, filled by loadSchemaDoc and drained by commit; because the bean is
	 * stateful, the queue lasts between calls from the same client until commit runs.
	 */
	protected MdoByTypeList listEnMdo;
	/**
	 * Pending MDOs that are not en_US (translations and deletions); they are loaded only after
	 * every queued en_US MDO, so the nodes and properties they refer to already exist.
	 */
	protected MdoByTypeList listTranslMdo;
	
	/**
	 * Caches keyed by MDO id that let later MDOs in the same commit reuse entities already loaded.
	 * They are cleared at the end of every commit.
	 */
	protected Hashtable<Integer,CtrlVcblryNode> cvnCache;
	protected Hashtable<Integer,Property> propertyCache;
	
	/**
	 * Container-injected entity manager for the ods persistence unit; every find, persist, merge,
	 * refresh and native query below goes through it.
	 */
	@PersistenceContext(unitName = "ods")
	private EntityManager em;
	
	/**
	 * Injected taxonomy service, used only at the end of a commit that did not throw.
	 */
	@EJB
	private Taxonomy taxo;
	
	/**
	 * Runs once after injection and before any business method, so the queues and caches are in
	 * place when loadSchemaDoc or commit is called.
	 */
	@PostConstruct
	public void initialize()
	{
		listEnMdo = new MdoByTypeList();
		listTranslMdo = new MdoByTypeList();		
		cvnCache = new Hashtable<Integer,CtrlVcblryNode>();
		propertyCache = new Hashtable<Integer,Property>();
	}

	/**
	 * Queues an MDO for the next commit. en_US MDOs are validated first and go to the en_US list,
	 * all others (translations, deleted) go to the translation list. Errors are logged, not thrown.
	 */
	public void loadSchemaDoc(MDO mdo) throws ValidationException 
	{
		// Any Throwable, including one from validate(), is caught here and only logged, so the
		// caller never receives the declared ValidationException and the MDO that failed is not
		// queued.
		try 
		{
			// Only en_US MDOs are validated; translations and deletions are queued as they are.
			if (mdo.isEnUS())
			{
				mdo.validate();
				listEnMdo.add(mdo);
				logger.debug("Added en_US MDO, " + mdo);
			}
			else
			{
				listTranslMdo.add(mdo);			
				logger.debug("Added translation or deleted MDO, " + mdo);
			}
		} 
		catch (Throwable e) 
		{
			logger.error(e.getMessage());
			if (e.getCause() != null){
				logger.error(e.getCause().getMessage());		
			}
		}
	}
	
	/**
	 * Loads all queued en_US MDOs, then all queued translation/deleted MDOs into the
	 * taxonomy and property storage, clears the caches and refreshes the materialized views.
	 * @return number of committed MDOs
	 */
	public int commit() throws Throwable 
	{
		try 
		{
			logger.debug("Commiting: en_US MDOs number = " + listEnMdo.getList().size() 
					+", deleted/transls MDOs number = " + listTranslMdo.getList().size());
			
			// The queues are copied into local lists and emptied before any loading starts, so
			// each MDO is attempted by one commit only: if loading throws, the MDOs of this commit
			// are not left queued for a retry.
			List<MDO> commitEnMdoList = new ArrayList<MDO>();
			List<MDO> commitTranslMdoList = new ArrayList<MDO>();
			
			for (MDO mdo : listEnMdo.getList())
			{
				commitEnMdoList.add(mdo);
			}
			for (MDO mdo : listTranslMdo.getList())
			{
				commitTranslMdoList.add(mdo);
			}
			
			listEnMdo.clear();
			listTranslMdo.clear();
			
			// en_US MDOs go first so that translations and deletions queued in the same session
			// find the nodes and properties created here, through the caches or the database.
			for (MDO mdo : commitEnMdoList)
			{
				loadMDO(mdo);
			}
			for (MDO mdo : commitTranslMdoList)
			{
				loadTranslation(mdo);
			}
			
			// The caches hold entities of this commit only; clearing them keeps a later commit
			// from reusing entities loaded by an earlier one.
			cvnCache.clear();
			propertyCache.clear();
			
			logger.debug("Refreshing MViews...");
			// The views are refreshed only after every MDO is written, so they include all nodes
			// and relations written above.
			taxo.refreshMView("MV_CTRL_VCBLRY_NODE");
			taxo.refreshMView("MV_CTRL_VCBLRY_NODE_RELSHP");
			taxo.updateCacheStamp("cv");
			logger.debug("Commit MDOs completed, number = " + (commitEnMdoList.size() + commitTranslMdoList.size()));
			
			// Counts every MDO taken from the queues, including those loadMDO only logged and
			// property-child MDOs whose lookup found nothing; for example 3 en_US plus 2
			// translations returns 5.
			return commitEnMdoList.size() + commitTranslMdoList.size();
		}
		catch(Throwable e)
		{
			// The error is logged with its cause and then rethrown. The caches are cleared, since
			// their entities are detached once the transaction ends; the materialized views are not
			// refreshed on this path.
			logger.error(e.getMessage() + "[Cause => " + (e.getCause() != null ? e.getCause().getMessage() : "null") + "]");
			cvnCache.clear();
			propertyCache.clear();
			throw e;
		}
	}
	
	/**
	 * Load one MDO object
	 */
	private void loadMDO(MDO mdo)
	{
		// A deleted MDO is handled before the type switch, so it deactivates both the node and the
		// property found by its id, whatever its property type.
		if ("property-deleted".equals(mdo.getDocumentTypeDetail()))
		{
			logger.debug("Processing deleted MDO, " + mdo);
			deactivateCVN(mdo);
			deactivateProperty(mdo);
			logger.debug("MDO processed.");
			return;
		}
		
		logger.debug("Processing MDO, " + mdo);
		
		// Only CV properties get a vocabulary node; every other property type falls to the default
		// branch and is stored as a plain property.
		switch(mdo.getPropertyType())
		{
			case CV:
				
				// property-childless, property-parent and property-business-defined write a node
				// and a main-level property; the value-* kinds write only a node; property-child
				// writes only a property; property-owner, property-type and unknown kinds are only
				// logged.
				if ("property-owner".equals(mdo.getDocumentTypeDetail()))
				{
					logger.info("Ignoring \"property-owner\" MDO, " + mdo);
				}
				else if ("property-type".equals(mdo.getDocumentTypeDetail()))
				{
					logger.info("Ignoring \"property-type\" MDO, " + mdo);
				}
				else if ("property-childless".equals(mdo.getDocumentTypeDetail()))
				{
					logger.debug("Loading \"property-childless\" MDO, " + mdo);
					CtrlVcblryNode cvn = loadCVN(mdo);
					logger.debug("CVN loaded, " + cvn);
					Property property = loadProperty(mdo, cvn, CtrlVcblryLevel.LVL_MAIN);
					logger.debug("Property loaded, " + property);
				}
				else if ("value-childless".equals(mdo.getDocumentTypeDetail()))
				{
					logger.debug("Loading \"value-childless\" MDO, " + mdo);
					CtrlVcblryNode cvn = loadCVN(mdo);
					logger.debug("CVN loaded, " + cvn);
				}
				else if ("property-parent".equals(mdo.getDocumentTypeDetail()))
				{
					logger.debug("Loading \"property-parent\" MDO, " + mdo);
					CtrlVcblryNode cvn = loadCVN(mdo);					
					logger.debug("CVN loaded, " + cvn);
					// The priority is set on the MDO before loadProperty copies it into the main
					// property; it does not reach the detail child below, which is a fresh MDO.
					mdo.setValidationPriority(50);
					Property mVProperty = loadProperty(mdo, cvn, CtrlVcblryLevel.LVL_MAIN);
					logger.debug("Main property loaded, " + mVProperty);

				
					// A detail property is created only for a non-blank child name; for example "
					// " trims to length 0 and is skipped.
					if(mdo.getChildPropertyName() != null && mdo.getChildPropertyName().trim().length() > 0)
					{					
						// The child MDO has no id, so loadProperty finds or creates the detail
						// property by name and CV type, does not cache it, and links it to the
						// same node at detail level when it creates it.
						MDO child = new MDO();
						child.setPropertyName(mdo.getChildPropertyName().trim());
						child.setPropertyType(PropertyType.CV);
						child.setActive(mdo.getActive());
						child.setIsRepeating(mdo.getIsRepeating());
						child.setIsRequired(mdo.getIsRequired());
						Property dVProperty = loadProperty(child, cvn, CtrlVcblryLevel.LVL_DETAIL);
						logger.debug("Detail property loaded, " + dVProperty);
					
					}
					else
					{
						logger.debug("childPropertyName == null => do not create detail property.");
					}
				}
				else if ("value-parent".equals(mdo.getDocumentTypeDetail()))
				{
					logger.debug("Loading \"value-parent\" MDO, " + mdo);
					CtrlVcblryNode cvn = loadCVN(mdo);					
					logger.debug("CVN loaded, " + cvn);
				}
				else if ("value-child".equals(mdo.getDocumentTypeDetail()))
				{
					logger.debug("Loading \"value-child\" MDO, " + mdo);
					CtrlVcblryNode cvn = loadCVN(mdo);
					logger.debug("CVN loaded, " + cvn);
				}
				else if ("property-child".equals(mdo.getDocumentTypeDetail()))
				{
					logger.debug("Loading \"property-child\" MDO, " + mdo);					
					// No node is built here; loadProperty returns null when neither the MDO id nor
					// the name and type match a stored property, so the parent must be committed
					// first.
					Property property = loadProperty(mdo);
					if(property != null)
						logger.debug("Property loaded, " + property);
				}
				else if ("property-business-defined".equals(mdo.getDocumentTypeDetail()))
				{
					logger.debug("Loading \"property-business-defined\" MDO, " + mdo);
					CtrlVcblryNode cvn = loadCVN(mdo);					
					logger.debug("CVN loaded, " + cvn);
					Property property = loadProperty(mdo, cvn, CtrlVcblryLevel.LVL_MAIN);
					logger.debug("Property loaded, " + property);
				}
				else if ("value-business-defined".equals(mdo.getDocumentTypeDetail()))
				{
					logger.debug("Loading \"value-business-defined\" MDO, " + mdo);
					CtrlVcblryNode cvn = loadCVN(mdo);
					logger.debug("CVN loaded, " + cvn);
				}
				else
				{
					logger.info("Ignoring \"" + mdo.getDocumentTypeDetail() + "\" MDO, " + mdo);
				}
				break;
				
			default:
				logger.debug("Loading NON-CV Property MDO, " + mdo);				
				// Non-CV properties are stored without a node, so a newly created one has no
				// taxonomy key or level.
				Property property = loadProperty(mdo);
				logger.debug("Property loaded, " + property);	
				break;
		}
		
		logger.debug("MDO processed.");	
	}
	
	/**
	 * Load one MDO object (Translation)
	 */
	private void loadTranslation(MDO mdo)
	{
		// Same deletion path as in loadMDO; a deleted MDO stops here and adds no translation.
		if ("property-deleted".equals(mdo.getDocumentTypeDetail()))
		{
			logger.debug("Processing deleted MDO, " + mdo);
			deactivateCVN(mdo);
			deactivateProperty(mdo);
			logger.debug("MDO processed.");
			return;
		}
		
		logger.debug("Processing translation MDO, " + mdo);
		
		// Translation for CV Node
		
		CtrlVcblryNode cvn = cvnCache.get(mdo.getId());
		if (cvn != null)
		{
			// Refreshing reloads the cached node's state from the database, so the translation
			// scan below works on stored values rather than unflushed in-memory ones.
			em.refresh(cvn);
			logger.debug("Found CVN in cache, " + cvn);
		}
		else
		{
			cvn = em.find(CtrlVcblryNode.class, mdo.getId());
			if (cvn != null)
			{
				logger.debug("Found CVN in DB, " + cvn);
			}
		}
		
		if (cvn != null)
		{
			logger.debug("Adding CVN translation, " + cvn);
			
			// A translation needs language, country and display name; if any of them is missing
			// the node is only re-cached.
			if (mdo.getLangCode() != null && mdo.getCountryCode() != null && mdo.getDisplayName() != null)
			{
				Collection<IntlCtrlVcblryNode> translations = cvn.getTranslations();
				boolean mergedTranslation = false;
				
				if (translations != null)
				{
					for (IntlCtrlVcblryNode icvn : translations)
					{					
						// Matching ignores case, and new rows store the country in upper case and
						// the language in lower case, so an MDO with lang "FR" and country "fr"
						// updates a stored fr/FR row instead of adding a second one.
						if (icvn.getCountryCode().equalsIgnoreCase(mdo.getCountryCode()) 
								&& icvn.getLangCode().equalsIgnoreCase(mdo.getLangCode()))
						{
							icvn.setDisplayName(mdo.getDisplayName());
							em.merge(icvn);
							em.flush();
							mergedTranslation = true;
							logger.debug("Translation merged, " + icvn);
							break;
						}
					}
					// The collection is emptied after the scan whether or not a match was found,
					// so when the node is merged it holds at most the translation added below.
					translations.clear();
				}
				else
				{
					translations = new ArrayList<IntlCtrlVcblryNode>();
					cvn.setTranslations(translations);
				}	
				
				if (!mergedTranslation)
				{
					IntlCtrlVcblryNode icvn = new IntlCtrlVcblryNode();
					icvn.setCvNode(cvn);
					icvn.setCvNodeKey(cvn.getKey());
					icvn.setCountryCode(mdo.getCountryCode().toUpperCase());
					icvn.setLangCode(mdo.getLangCode().toLowerCase());
					icvn.setDisplayName(mdo.getDisplayName());
					translations.add(icvn);
					logger.debug("Translation added, " + icvn);					
				}
								
				em.merge(cvn);
				em.flush();
			}
			// The node's key equals the MDO id it was found by, so later lookups by mdo.getId() in
			// this commit hit the cache.
			cvnCache.put(cvn.getKey(), cvn);
		}
		
		// Translation for Property
		
		Property property = null;
		
		Integer mdoId = mdo.getId();
		// Without an MDO id no property translation is attempted; unlike loadProperty, there is no
		// name-and-type fallback here.
		if (mdoId != null)
		{
			property = propertyCache.get(mdoId);
			
			if (property != null)
			{
				em.refresh(property);
				logger.debug("Found Property in cache, " + property);
			}
			else
			{
				Query q = em.createNamedQuery("Property.findByMdoId");
				q.setParameter("mdoId", mdo.getId());
				List<Property> propertyList = q.getResultList();
				if (!propertyList.isEmpty())
				{
					property = propertyList.get(0);
					logger.debug("Found Property by mdoId in DB, " + property);
				}
			}
			
			if (property != null)
			{
				logger.debug("Adding Property translation, " + property);
				
				if (mdo.getLangCode() != null && mdo.getCountryCode() != null && mdo.getDisplayName() != null)
				{
					// Same scan-then-clear handling as for the node above, applied to the
					// property's translations.
					Collection<IntlProperty> translations = property.getTranslations();
					boolean mergedTranslation = false;
					if (translations != null)
					{
						for (IntlProperty ip : translations)
						{
							if (ip.getCountryCode().equalsIgnoreCase(mdo.getCountryCode()) 
									&& ip.getLangCode().equalsIgnoreCase(mdo.getLangCode()))
							{
								ip.setDisplayName(mdo.getDisplayName());
								em.merge(ip);
								em.flush();
								mergedTranslation = true;
								logger.debug("Translation merged, " + ip);
								break;
							}
						}
						translations.clear();
					}	
					else
					{
						translations = new ArrayList<IntlProperty>();
						property.setTranslations(translations);
					}	
					
					if (!mergedTranslation)
					{
						IntlProperty intlProperty = new IntlProperty();
						intlProperty.setProperty(property);
						intlProperty.setPropertyKey(property.getKey());
						intlProperty.setCountryCode(mdo.getCountryCode().toUpperCase());
						intlProperty.setLangCode(mdo.getLangCode().toLowerCase());
						intlProperty.setDisplayName(mdo.getDisplayName());
						translations.clear();
						translations.add(intlProperty);
						logger.debug("Translation added, " + intlProperty);
					}
										
					em.merge(property);
					em.flush();
				}
				
				propertyCache.put(mdoId, property);
			}
		}
	}
	
	/**
	 * Load CV Node
	 */
	private CtrlVcblryNode loadCVN(MDO mdo)
	{
		// Lookup order is the per-commit cache first, then the database with the MDO id as primary
		// key; a miss in both creates a new node.
		CtrlVcblryNode cvn = cvnCache.get(mdo.getId());
		
		if (cvn != null)
		{
			em.refresh(cvn);
			logger.debug("Found CVN in cache, " + cvn);
		}
		else
		{
			cvn = em.find(CtrlVcblryNode.class, mdo.getId());
			if (cvn != null)
			{
				logger.debug("Found CVN in DB, " + cvn);
			}
		}
		
		if (cvn == null)
		{
			logger.debug("Adding new CVN...");
			
			cvn = new CtrlVcblryNode();
			
			// The node's key is the MDO id itself, which lets every later lookup use the MDO id
			// directly.
			cvn.setKey(mdo.getId());
			cvn.setLevel(mdo.getCvLevel());
			
			cvn.setDisplayName(mdo.getPropertyName());
			cvn.setMultipleValue(mdo.getIsRepeating());
			
			cvn.setActive(mdo.getActive());
			
			// The tag value name falls back to the property name when the MDO gives none.
			if (mdo.getTagValueName() != null)
			{
				cvn.setTagValueName(mdo.getTagValueName());
			}
			else
			{
				cvn.setTagValueName(mdo.getPropertyName());				
			}
			
			// A new node gets its first translation attached before it is persisted; no match scan
			// is needed because the collection starts empty.
			if (mdo.getLangCode() != null && mdo.getCountryCode() != null && mdo.getDisplayName() != null)
			{
				IntlCtrlVcblryNode icvn = new IntlCtrlVcblryNode();
				icvn.setCvNode(cvn);
				icvn.setCvNodeKey(cvn.getKey());
				icvn.setCountryCode(mdo.getCountryCode().toUpperCase());
				icvn.setLangCode(mdo.getLangCode().toLowerCase());
				icvn.setDisplayName(mdo.getDisplayName());				
				
				Collection<IntlCtrlVcblryNode> translations = new ArrayList<IntlCtrlVcblryNode>();			
				cvn.setTranslations(translations);
				cvn.getTranslations().add(icvn);
			}
			
			em.persist(cvn);
			em.flush();
			
			logger.debug("New CVN added, " + cvn);
		}
		else
		{
			logger.debug("Updating existing CVN...");
			
			// Only an en_US MDO overwrites the node's own fields; otherwise only the translation
			// below is touched.
			if (mdo.isEnUS())
			{
				logger.debug("en_US version received");
				cvn.setLevel(mdo.getCvLevel());
				
				cvn.setDisplayName(mdo.getPropertyName());
				cvn.setMultipleValue(mdo.getIsRepeating());
				
				cvn.setActive(mdo.getActive());
				
				if (mdo.getTagValueName() != null)
				{
					cvn.setTagValueName(mdo.getTagValueName());
				}
				else
				{
					cvn.setTagValueName(mdo.getPropertyName());				
				}
			}
			
			// Same match-or-add translation handling as in loadTranslation.
			if (mdo.getLangCode() != null && mdo.getCountryCode() != null && mdo.getDisplayName() != null)
			{
				Collection<IntlCtrlVcblryNode> translations = cvn.getTranslations();
				boolean mergedTranslation = false;
				
				if (translations != null)
				{
					for (IntlCtrlVcblryNode icvn : translations)
					{					
						if (icvn.getCountryCode().equalsIgnoreCase(mdo.getCountryCode()) 
								&& icvn.getLangCode().equalsIgnoreCase(mdo.getLangCode()))
						{
							icvn.setDisplayName(mdo.getDisplayName());
							em.merge(icvn);
							em.flush();
							mergedTranslation = true;
							logger.debug("Translation merged, " + icvn);
							break;
						}
					}
					translations.clear();
				}
				else
				{
					translations = new ArrayList<IntlCtrlVcblryNode>();
					cvn.setTranslations(translations);
				}	
				
				if (!mergedTranslation)
				{
					IntlCtrlVcblryNode icvn = new IntlCtrlVcblryNode();
					icvn.setCvNode(cvn);
					icvn.setCvNodeKey(cvn.getKey());
					icvn.setCountryCode(mdo.getCountryCode().toUpperCase());
					icvn.setLangCode(mdo.getLangCode().toLowerCase());
					icvn.setDisplayName(mdo.getDisplayName());
					translations.add(icvn);
					logger.debug("Translation added, " + icvn);					
				}
			}			
			
			em.merge(cvn);
			em.flush();
			
			logger.debug("CVN updated, " + cvn);
		}
		
		// Parent links are set only for en_US MDOs. The parent comes from parentId when that node
		// exists; otherwise a home-level node is linked to the root, and a node at any other level
		// gets no relation.
		if (mdo.isEnUS())
		{
			logger.debug("Setting CVN relations...");
			
			CtrlVcblryNode cvp = null;
			
			if (mdo.getParentId() != null)
			{
				cvp = em.find(CtrlVcblryNode.class, mdo.getParentId());
				if (cvp == null)
				{
					logger.info("Parent CVN was NOT found in DB, parentKey = " + mdo.getParentId());
				}				
			}
			else
			{
				logger.info("MDO parentId was NOT specified for MDO, key = " + mdo.getId());
			}		
			
			if (cvp != null)
			{
				logger.debug("Parent CVN was found in DB, " + cvp);
				
				updateCvnRelation(cvn.getKey(), cvp.getKey());			
			}
			else
			{
				if (CtrlVcblryLevel.LVL_HOME.equals(mdo.getCvLevel()))
				{					
					logger.info("MDO CV Level = 0, using CV Root as parent.");
					
					// the CV root node has key 0
					cvp = em.find(CtrlVcblryNode.class, 0);
					if (cvp != null)
					{
						logger.debug("CV Root was found in DB, " + cvp);
						
						updateCvnRelation(cvn.getKey(), cvp.getKey());
					}	
					else
					{
						logger.info("CV Root was NOT found in DB => ignore relations.");
					}					
				}
				else
				{
					logger.info("MDO CV Level = " + mdo.getCvLevel() + " => ignore relations.");
				}
			}
		}
		
		// The node is cached even when it was only updated, so a later MDO in the same commit with
		// this id refreshes it instead of querying.
		cvnCache.put(cvn.getKey(), cvn);
		
		return cvn;
	}
	
	/**
	 * Create relationship between specified two CV Nodes
	 * @param key
	 * @param parentKey
	 */	
	private void updateCvnRelation(Integer key, Integer parentKey)
	{
		// A null key or parent key writes nothing.
		if ((key != null) && (parentKey != null))
		{
			logger.debug("Creating relation, key = " + key + ", parentKey = " + parentKey);
			
			Query rq;
			
			// Deleting the exact pair before inserting it means that committing the same child and
			// parent twice leaves one row; rows linking the child to other parents are not
			// touched.
			rq = em.createNativeQuery("DELETE FROM ctrl_vcblry_node_relshp WHERE ctrl_vcblry_node_ky = ?1 and ctrl_vcblry_parnt_node_ky = ?2");
			rq.setParameter(1, key);
			rq.setParameter(2, parentKey);
			rq.executeUpdate();
			em.flush();				

			rq = em.createNativeQuery("INSERT INTO ctrl_vcblry_node_relshp (ctrl_vcblry_node_ky, ctrl_vcblry_parnt_node_ky) VALUES (?1,?2)");
			rq.setParameter(1, key);
			rq.setParameter(2, parentKey);
			rq.executeUpdate();
			em.flush();
			
			logger.debug("Relation created.");
		}
	}
	
	private Property loadProperty(MDO mdo)
	{
		return loadProperty(mdo, null, null);
	}
	
	/**
	 * Load Property
	 */
	private Property loadProperty(MDO mdo, CtrlVcblryNode cvn, Integer cvLevel)
	{
		// Lookup order is the cache and then the mdoId query when the MDO has an id, with a
		// name-and-type fallback only for property-child; without an id, only the name-and-type
		// query runs. The first row of any query is used.
		Property property = null;
		
		Integer mdoId = mdo.getId();
		if (mdoId != null)
		{
			property = propertyCache.get(mdoId);
			
			if (property != null)
			{
				em.refresh(property);
				logger.debug("Found Property in cache, " + property);
			}
		}

		if (property == null)
		{
			Query q = null;
			
			if (mdoId != null)
			{
				q = em.createNamedQuery("Property.findByMdoId");
				q.setParameter("mdoId", mdo.getId());
				List<Property> propertyList = q.getResultList();
				if (!propertyList.isEmpty())
				{
					property = propertyList.get(0);
					logger.debug("Found Property by mdoId in DB, " + property);
				}	
				
				// A property-child MDO may carry an id under which no property is stored, so it is
				// matched by name and type instead, for example to the detail property written for
				// a property-parent MDO.
				if (property == null && "property-child".equals(mdo.getDocumentTypeDetail())) 
				{
					q = em.createNamedQuery("Property.findByNameType");
					q.setParameter("name", mdo.getPropertyName());
					q.setParameter("type", mdo.getPropertyType());
					propertyList = q.getResultList();
					if (propertyList.isEmpty())
					{
						logger.error("No reference to \"property-child\" found in DB. MDO \"property-child\" can not be loaded before \"property-parent\". Ignored, " + mdo);
						// Returning null skips caching and tells the caller that nothing was
						// loaded.
						return null;						
					}
					property = propertyList.get(0);
					logger.debug("Found \"property-child\" by name/type in DB, " + property);
				}
			}
			else
			{
				q = em.createNamedQuery("Property.findByNameType");
				q.setParameter("name", mdo.getPropertyName());
				q.setParameter("type", mdo.getPropertyType());
				List<Property> propertyList = q.getResultList();
				if (!propertyList.isEmpty())
				{
					property = propertyList.get(0);
					logger.debug("Found Property by name/type in DB, " + property);
				}				
			}
		}		
		
		if (property == null)
		{
			logger.debug("Adding new Property ...");
			
			property = new Property();
			
			property.setName(mdo.getPropertyName());
			property.setType(mdo.getPropertyType());
			property.setRepeating(mdo.getIsRepeating());
			property.setRequired(mdo.getIsRequired());
			property.setValidationPrio(mdo.getValidationPriority());
			property.setMaxLength(mdo.getMaxTextLength());
			// The integer flag becomes a boolean: any value above 0, e.g. 1, means active, and 0
			// or a negative value means inactive.
			property.setActive(mdo.getActive().intValue() > 0);
			property.setMdoId(mdo.getId());
			
			if (cvn != null)
			{
				property.setTaxoKey(cvn.getKey());
				property.setTaxoLevel(cvLevel);
			}
			
			// The property is persisted and flushed before its translation is built, so the
			// translation takes the property's key as it stands after the flush; the property is
			// then merged again with the translation attached.
			em.persist(property);
			em.flush();
			
			if (mdo.getLangCode() != null && mdo.getCountryCode() != null && mdo.getDisplayName() != null)
			{
				IntlProperty intlProperty = new IntlProperty();
				intlProperty.setPropertyKey(property.getKey());
				intlProperty.setCountryCode(mdo.getCountryCode().toUpperCase());
				intlProperty.setLangCode(mdo.getLangCode().toLowerCase());
				intlProperty.setDisplayName(mdo.getDisplayName());
				intlProperty.setProperty(property);
				
				Collection<IntlProperty> translations = new ArrayList<IntlProperty>();
				translations.add(intlProperty);
				property.setTranslations(translations);
				
				em.merge(property);
				em.flush();
			}
			
			logger.debug("New Property added, " + property);
		}
		else
		{
			logger.debug("Updating existing Property...");
			
			// As with nodes, only an en_US MDO overwrites the stored fields, which also moves the
			// property to the MDO id and node given now.
			if (mdo.isEnUS())
			{
				logger.debug("en_US version received");
				
				property.setName(mdo.getPropertyName());
				property.setType(mdo.getPropertyType());
				property.setRepeating(mdo.getIsRepeating());
				property.setRequired(mdo.getIsRequired());
				property.setValidationPrio(mdo.getValidationPriority());
				property.setMaxLength(mdo.getMaxTextLength());
				property.setActive(mdo.getActive().intValue() > 0);
				property.setMdoId(mdo.getId());
				
				if (cvn != null)
				{
					property.setTaxoKey(cvn.getKey());
					property.setTaxoLevel(cvLevel);
				}
			}
			
			if (mdo.getLangCode() != null && mdo.getCountryCode() != null && mdo.getDisplayName() != null)
			{
				Collection<IntlProperty> translations = property.getTranslations();
				boolean mergedTranslation = false;
				
				if (translations != null)
				{
					for (IntlProperty ip : translations)
					{					
						if (ip.getCountryCode().equalsIgnoreCase(mdo.getCountryCode()) 
								&& ip.getLangCode().equalsIgnoreCase(mdo.getLangCode()))
						{
							ip.setDisplayName(mdo.getDisplayName());
							em.merge(ip);
							em.flush();
							mergedTranslation = true;
							logger.debug("Translation merged, " + ip);
							break;
						}
					}
					translations.clear();
				}	
				else
				{
					translations = new ArrayList<IntlProperty>();
					property.setTranslations(translations);
				}				
				
				if (!mergedTranslation)
				{
					IntlProperty intlProperty = new IntlProperty();
					intlProperty.setProperty(property);
					intlProperty.setPropertyKey(property.getKey());
					intlProperty.setCountryCode(mdo.getCountryCode().toUpperCase());
					intlProperty.setLangCode(mdo.getLangCode().toLowerCase());
					intlProperty.setDisplayName(mdo.getDisplayName());
					translations.clear();
					translations.add(intlProperty);
					logger.debug("Translation added, " + intlProperty);
				}
			}
			
			em.merge(property);
			em.flush();
			
			logger.debug("Property updated, " + property);
		}
		
		// Properties found only by name and type, with no MDO id, are never cached.
		if (mdoId != null)
		{
			propertyCache.put(mdoId, property);
		}
		
		return property;		
	}
	
	/**
	 * Deactivate CVN (soft delete)
	 */
	private void deactivateCVN(MDO mdo)
	{
		// Deletion works by id only; an MDO without one changes nothing.
		if (mdo.getId() != null)
		{
			CtrlVcblryNode cvn = cvnCache.get(mdo.getId());
			
			if (cvn != null)
			{
				em.refresh(cvn);
				logger.debug("Found CVN in cache, " + cvn);
			}
			else
			{
				cvn = em.find(CtrlVcblryNode.class, mdo.getId());
				logger.debug("Found CVN in DB, " + cvn);
			}
			
			if (cvn != null)
			{
				logger.debug("Deactivating CVN...");
				
				// Soft delete: the node stays stored with active set to 0, its translation
				// collection is emptied before the merge, and it is re-cached so later MDOs in the
				// commit see it as inactive.
				cvn.setActive(0);
				cvn.getTranslations().clear();
				em.merge(cvn);
				em.flush();
				
				cvnCache.put(cvn.getKey(), cvn);
				
				logger.debug("CVN set to inactive, " + cvn);
			}
		}
	}
	
	/**
	 * Deactivate Property (soft delete)
	 */
	private void deactivateProperty(MDO mdo)
	{
		if (mdo.getId() != null)
		{
			Property property = propertyCache.get(mdo.getId());

			if (property != null)
			{
				em.refresh(property);
				logger.debug("Found Property in cache, " + property);
			}
			else
			{
				Query q = em.createNamedQuery("Property.findByMdoId");
				q.setParameter("mdoId", mdo.getId());
				List<Property> propertyList = q.getResultList();
				if (!propertyList.isEmpty())
				{
					property = propertyList.get(0);
					logger.debug("Found Property in DB, " + property);				}
			}
			
			if (property != null)
			{
				logger.debug("Deactivating Property...");
				
				// Mirrors deactivateCVN, with the boolean flag set to false; the property stays
				// stored and can still be found by its MDO id.
				property.setActive(Boolean.FALSE);
				property.getTranslations().clear();
				em.merge(property);
				em.flush();
				
				propertyCache.put(mdo.getId(), property);
				
				logger.debug("Property set to inactive, " + property);
			}
		}
	}
}
