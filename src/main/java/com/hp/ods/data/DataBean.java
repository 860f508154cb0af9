/*
 * Stores and reads documents: each MD record with its typed properties, payloads, target and path
 * OIDs, references and index events. loadDocument is the main write path. It parses the metadata
 * XML into a name-to-values map and then takes one of three paths: insert a new document, roll the
 * record to a new version while saving a REPLACED history copy, or update in place. It then queues
 * index events and refreshes the PhpInfo rows. Reads use named or native queries, and
 * queryMetadata pages through results 1000 rows at a time. Property names resolve to keys through
 * propMap, a cache filled from readAllPropertyDescriptions; stored procedures and OID batch
 * inserts use JDBC connections from ds and close them in finally blocks.
 */
package com.hp.ods.data;

import com.hp.ods.data.props.PropsBuilder;
import com.hp.ods.data.props.PropsBuilderFactory;
import com.hp.ods.service.CvPropertyQuery;
import com.hp.ods.service.DisclosureException;
import com.hp.ods.service.LoaderException;
import com.hp.ods.service.PropertyQuery;
import com.hp.ods.service.ValidationException;
import com.hp.ods.service.ViewsPropertyQuery;
import com.hp.ods.taxo.CVNode;
import com.hp.ods.taxo.NodeNotFoundException;
import com.hp.ods.taxo.TaxonomyLocal;
import com.hp.ods.util.AppParamSupport;
import com.hp.ods.util.IDUtil;
import com.hp.ods.util.LocaleUtil;
import com.hp.ods.util.MDPropXmlUtil;
import com.hp.ods.util.MonkeyWrench;
import com.hp.ods.util.PMRelations;
import com.hp.ods.util.Zipper;
import com.hp.ods.util.link.LinkUtil;
import com.hp.ods.util.link.LinkUtilXHTML;
import com.hp.ods.util.log.ErrorLogInterceptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * ODS data access EJB3 session bean (stateless).
 */
@Stateless(name = "DataBean", mappedName = "ods.3.0.Data")
@Remote(Data.class)
@Local(DataLocal.class)
@Interceptors(ErrorLogInterceptor.class)
public class DataBean extends AppParamSupport implements Data, DataLocal {

	/**
	 * Tagging value key that marks a document as a PHP in its document_type_details property.
	 * findPhpId searches with it, and updatePhpMapping compares each document's
	 * document_type_details value against it.
	 */
	private static final int PHP_DOC_TYPE_OID = 1546;

	static Log log = LogFactory.getLog(DataBean.class);

	/**
	 * Taxonomy service used for ancestor OID lookups, CV node lists and turning CV keys back into
	 * tagging value text.
	 */
	@EJB
	private TaxonomyLocal taxo;

	/**
	 * Size in bytes above which buildDoc zips a payload; 0 or less turns zipping off. The test is
	 * strictly greater: with a threshold of 1000, a 1500-byte component is zipped and a 1000-byte
	 * one is not.
	 */
	@Resource(name = "zipThreshold")
	int zipThreshold = 0;

	@Resource(name = "nativeQueries")
	boolean nativeQueries = true;

	/**
	 * JDBC source for stored-procedure calls and batch OID inserts. Each caller opens its own
	 * connection and closes it in a finally block.
	 */
	@Resource(name = "ODS3")
	private DataSource ds;

	/**
	 * buildDoc calls this on the whole document only when the primary payload's xml doctype is
	 * html, and before the primary payload is zipped.
	 */
	private LinkUtil linkUtil = new LinkUtilXHTML();

	/**
	 * Format for DATE property values: four-digit year, month and day, a literal T, then hours,
	 * minutes and seconds, with no zone or fraction. Text it cannot parse becomes a
	 * ValidationException in parseProps.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	// Property cache
	Map <String, Property> propMap = null;
	
	/**
	 * Builds the name-to-description map in a local variable and assigns it to propMap in a single
	 * step, so the field only ever points at a fully built map. When two descriptions share a
	 * name, the later one wins.
	 */
	private synchronized void initializeProperties() {
		Collection <Property> props = readAllPropertyDescriptions();
		Map <String, Property> propertyMap = new HashMap <String, Property> (props.size());
		for (Property prop : props) {
			propertyMap.put(prop.getName(), prop);
		}
		propMap = propertyMap;
	}
	
	/**
	 * Loads the cache on first use and reloads it once when a name is missing, so descriptions
	 * added after the first load are still found. A name that is still missing after the reload
	 * yields -1, which callers bind straight into their query as the property key.
	 */
	private Integer getPropertyId(String propName) {
		if (propMap == null) {
			initializeProperties();
		}
		Property p = propMap.get(propName);
		if (p == null) {
			initializeProperties();
			p = propMap.get(propName);
		}
		if (p == null) {
			return -1;
		}
		return p.getKey();
	}
	
	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#readMetadataByKey(int)
	 */
	@Override
	public MD readMetadataByKey(int key) throws DocNotFoundException, DataLayerException {
		// A null result from the key lookup is reported as DocNotFoundException, so callers never
		// receive null.
		MD md = em.find(MD.class, key);
		if (md == null) {
			throw new DocNotFoundException("No such document - key: " + key);
		}
		return md;
	}
	
	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#queryMetadata(com.hp.ods.service.PropertyQuery[], java.lang.Integer[], boolean, boolean, java.util.Date, int, com.hp.ods.util.PMRelations)
	 */
	@Override
	public List<MD> queryMetadata(PropertyQuery pqs[], Integer[] oids, boolean ancestors, boolean descendants,
			Date updateTimestamp, int maxResults, PMRelations pmRel) {

		// Ancestors are looked up only when requested and at least one OID is given. A null or
		// empty lookup result leaves ancestorOIDs null, so the builder gets no ancestor filter.
		Integer ancestorOIDs[] = null;
		if (ancestors && oids != null && oids.length > 0) {
			Collection <Integer> aoids = taxo.readAncestorOids(Arrays.asList(oids), pmRel);
			if (aoids != null && !aoids.isEmpty()) {
				ancestorOIDs = aoids.toArray(new Integer[aoids.size()]);
			}
		}

		// Views are loaded per row only when at least one query term is a ViewsPropertyQuery.
		boolean hasViews = false;
		if (pqs != null) {
			for (PropertyQuery propertyQuery : pqs) {
				if (propertyQuery instanceof ViewsPropertyQuery) {
					hasViews = true;
				}
			}
		}

		// Page through the result set in chunks of numResults.
		List<MD> mdAll = new ArrayList<MD>();
		// Pages start at row 0 and advance by numResults. Each page asks for maxResults rows when
		// maxResults is positive and below 1000, otherwise 1000. For example, maxResults 2500
		// reads pages at offsets 0, 1000 and 2000, stopping at the 500th row of the third page;
		// maxResults 300 reads a single page of 300.
		int firstResult = 0;
		final int numResults = 1000;
		boolean done = false;
		while (true) {
			// The query is rebuilt for every page. A null pqs is replaced by an empty array here,
			// whereas queryDocIDs passes pqs on unchanged.
			Query query = MDNativeQueryBuilder.build(em, pqs != null ? pqs : new PropertyQuery[0], oids, descendants,
					ancestorOIDs, updateTimestamp, pmRel, true);
			query.setFirstResult(firstResult);
			query.setMaxResults(maxResults > 0 && numResults > maxResults ? maxResults : numResults);
			List<MD> mds = (List<MD>)query.getResultList();
			if (mds == null || mds.isEmpty()) {
				break;
			}
			for (MD md: mds) {
				// Force properties to get loaded.
				md.getProps();
				// Force views to get loaded if needed.
				if (hasViews) {
					md.getViews();
				}
				mdAll.add(md);
				// The cap is checked after each row, so the list never grows past maxResults even
				// in the middle of a page; done also ends the outer loop.
				if (maxResults > 0 && mdAll.size() >= maxResults) {
					done = true;
					break;
				}
			}

			// A page shorter than numResults means the results are used up, which saves one more
			// query that would return nothing.
			if (done || mds.size() < numResults) {
				break;
			}
			firstResult += numResults;
		}
		log.debug("# of results: " + mdAll.size());
		return mdAll;
	}
	
	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#queryDocIDs(com.hp.ods.service.PropertyQuery[], java.lang.Integer[], boolean, boolean, java.util.Date, int, com.hp.ods.util.PMRelations)
	 */
	@Override
	public List<String> queryDocIDs(PropertyQuery pqs[], Integer[] oids, boolean ancestors, boolean descendants,
			Date updateTimestamp, int maxResults, PMRelations pmRel) {

		// Same ancestor expansion as queryMetadata: it applies only when OIDs are given, and an
		// empty lookup result means no ancestor filter.
		Integer ancestorOIDs[] = null;
		if (ancestors) {
			if (oids != null && oids.length > 0) {
				Collection <Integer> aoids = taxo.readAncestorOids(Arrays.asList(oids), pmRel);
				if (aoids != null && !aoids.isEmpty()) {
					ancestorOIDs = aoids.toArray(new Integer[aoids.size()]);
				}
			}
		}

		// With the last flag false, rows come back as Object arrays rather than MD instances; the
		// loop below reads the second column of each as the doc id.
		Query query = MDNativeQueryBuilder.build(em, pqs, oids, descendants, ancestorOIDs, updateTimestamp, pmRel, false);

		// Without a positive maxResults, every match is returned from a single query; there is no
		// paging here.
		if (maxResults > 0) {
			query.setMaxResults(maxResults);
		}

		List<Object[]> rl = (List<Object[]>)query.getResultList();
		
		List<String> docIDs = new ArrayList<String>();
		for (Object[] res : rl) {
			docIDs.add((String)(res[1]));
		}

		return docIDs;
	}
	
	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#readPropsByDocId(java.lang.String)
	 */
	@Override
	public List<MDProp> readPropsByDocId(String docId) throws DocNotFoundException {
		// An empty result is treated as a missing document, so a document stored with zero
		// property rows also raises DocNotFoundException.
		Query query = em.createNamedQuery("MDProp.findByDocId");
		query.setParameter("docId", docId);
		List<MDProp> props = (List<MDProp>)query.getResultList();
		if (props == null || props.isEmpty()) {
			throw new DocNotFoundException("No such document: " + docId);
		}
		return props;
	}
	
	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#readPayload(java.lang.String)
	 */
	@Override
	public PL readPayload(String docId) throws DocNotFoundException {
		Query query = em.createNamedQuery("PL.findByDocId");

		String id = docId;

		// Check for PHP doc id range.
		if (id.startsWith("ods_na-php")) {
			// Ids in the ods_na-php range are first resolved by findPhpId to the doc id of the
			// matching document. The error message below still shows the caller's original id.
			id = findPhpId(id);
		}

		query.setParameter("docId", id);
		// If several payload rows match, only the first one returned is used.
		query.setMaxResults(1);
		List<PL> pls = (List<PL>)query.getResultList();
		if (pls.isEmpty()) {
			throw new DocNotFoundException("No such document: " + docId);
		}
		return pls.get(0);
	}

	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#readPayloadSize(java.lang.String)
	 */
	@Override
	public Long readPayloadSize(String docId) {
		// Returns null rather than throwing when no payload row exists. If several rows match, the
		// length from the first row is used; the numeric column arrives as BigDecimal.
		Query query = em.createNativeQuery("select PYLD_LENGTH_NR from DOC_PYLD where DOC_ID = ?1");
		query.setParameter(1, docId);
		List<BigDecimal> l = (List<BigDecimal>)query.getResultList();
		if (l == null || l.isEmpty()) {
			return null;
		}

		return l.iterator().next().longValue();
	}


	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#readMetadataByDocId(java.lang.String)
	 */
	@Override
	public MD readMetadataByDocId(String docId) throws DocNotFoundException, DataLayerException {
		String id = docId;

		// A component id is cut down to its main part, so looking up a component returns the
		// metadata of the document that contains it.
		if (IDUtil.isComponentID(docId)) {
			id = IDUtil.getMainPart(docId);
		}

		// Check for PHP doc id range.
		if (id.startsWith("ods_na-php")) {
			// findPhpId can throw DocNotFoundException itself when the numeric tail is invalid or
			// no PHP matches.
			id = findPhpId(id);
			log.info("Doc Id for PHP: " + id);
		}

		Query query = null;
		// A partial id gets a dash and a wildcard appended and uses MD.findByDocIdLikeDesc, so any
		// stored id that starts with the partial id plus a dash matches. Only the first row
		// returned is kept.
		if(IDUtil.isPartialID(id)) {
			query =	em.createNamedQuery("MD.findByDocIdLikeDesc");
			id = id + "-%";
		} else {
			query =	em.createNamedQuery("MD.findByDocId");
		}
		
		query.setParameter("docId", id);
		query.setMaxResults(1);
		List<MD> mds = (List<MD>) query.getResultList();
		if (mds.isEmpty()) {
			throw new DocNotFoundException("No such document: " + docId);
		}
		return mds.get(0);
	}

	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#readMetadataRevisionsByDocId(java.lang.String)
	 */
	@Override
	public List<MD> readMetadataRevisionsByDocId(String docId) throws DocNotFoundException, DataLayerException {
		// All revisions share the getSI prefix. The native query returns their keys ordered by
		// vers_nr, and each key is then loaded through readMetadataByKey, so n revisions cost n+1
		// queries.
		String idPattern = IDUtil.getSI(docId) + "-%";

		Query query = em.createNativeQuery("select md_doc_ky from md where doc_id like ?1 order by vers_nr", Integer.class);
		query.setParameter(1, idPattern);
		List<Integer> keys = query.getResultList();
		if (keys.isEmpty()) {
			throw new DocNotFoundException("No such document: " + docId);
		}

		List<MD> mds = new ArrayList<MD>();
		for (Integer key: keys) {
			mds.add(readMetadataByKey(key.intValue()));
		}

		return mds;
	}


	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#findPhpId(java.lang.String)
	 */
	@Override
	public String findPhpId(String id) throws DocNotFoundException {

		Integer[] oids = new Integer[1];
		try {
			// The prefix ods_na-php is 10 characters long, so everything after it must parse as an
			// integer. An empty or non-numeric tail becomes DocNotFoundException.
			oids[0] = new Integer(id.substring(10));	// ods_na-php3214028 ==> 3214028
		} catch (NumberFormatException e) {
			throw new DocNotFoundException("Not a valid PHP document ID: " + id);
		}

		PropertyQuery[] pqs = new PropertyQuery[1];
		// Searches for at most one document tagged with that OID whose document_type_details is
		// the PHP type, with no ancestor or descendant expansion.
		pqs[0] = new CvPropertyQuery("document_type_details", PHP_DOC_TYPE_OID);

		List<MD> mds = queryMetadata(pqs, oids, false, false, null, 1, PMRelations.PM_ALL);
		if (mds.isEmpty()) {
			throw new DocNotFoundException("No PHP found for OID: " + oids[0]);
		}

		return mds.get(0).getDocId();
	}

	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#readMetaDataByTextProp(java.lang.String, java.lang.String)
	 */
	@Override
	public List<MD> readMetaDataByTextProp(String propName, String text) {

		Query query = em.createNamedQuery("MD.findByTextProp");
		// An unknown property name resolves to key -1 in getPropertyId, and that value is bound as
		// the query parameter.
		Integer propKey = getPropertyId(propName);

		query.setParameter("propKey", propKey);
		query.setParameter("text", text);

		return query.getResultList();
	}
	
	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#readMetaDataByCvProp(java.lang.String, java.lang.Integer)
	 */
	@Override
	public List<MD> readMetaDataByCvProp(String propName, Integer cvKey) throws DataLayerException {

		Query query = em.createNamedQuery("MD.findByCvProp");
		// The property name is resolved the same way as for text properties; the CV key is matched
		// as given.
		Integer propKey = getPropertyId(propName);

		query.setParameter("propKey", propKey);
		query.setParameter("cvKey", cvKey);

		return query.getResultList();
	}
	
	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#deleteDocument(java.lang.String)
	 */
	@Override
	public void deleteDocument(String docId) throws DocNotFoundException, DataLayerException {
		// The warning is logged before the lookup, so failed deletes also leave a log line. The id
		// goes through readMetadataByDocId, so component, PHP and partial ids resolve as they do
		// for reads.
		log.warn("Deleting doc for docId=" + docId);
		MD md = readMetadataByDocId(docId);
		em.remove(md);
	}

	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#storeMetadata(com.hp.ods.data.MD)
	 */
	@Override
	public void storeMetadata(MD md) {
		em.persist(md);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#refreshMView(java.lang.String)
	 */
	@Override
	public void refreshMView(String mview) throws DataLayerException {
		Connection con = null;
		CallableStatement s = null;
		try {
			con = ds.getConnection();
			// The view name is bound as a parameter rather than concatenated into the call text.
			s = con.prepareCall("call dbms_mview.refresh(?)");
			s.setString(1, mview);
			s.execute(); 
		} catch (SQLException e) {
			// The cause is logged with its stack trace, but the DataLayerException thrown to the
			// caller carries only the message.
			log.error("Refresh failed for MView: " + mview, e);
			throw new DataLayerException("Refresh failed for MView: " + mview);
		} finally {
			// The statement is closed before the connection. Close failures are only logged, so
			// they cannot replace an exception already on its way out.
			if (s != null) {
				try { s.close(); } catch (SQLException e) { log.warn("failed to close statement after refreshing MView: " + mview, e); }
			}
			if (con != null) {
				try { con.close(); } catch (SQLException e) { log.warn("failed to close connection after refreshing MView: " + mview, e); }
			}
		}
	}

	
	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#isPMDeltaProcessDisabled()
	 */
	@Override
	public Boolean isPMDeltaProcessDisabled() {
		Boolean retVal = null;
		// The result has three states: null when there is no PROC_DISABLED row, false when
		// int_value equals zero, and true for any other value.
		Query query = em.createNativeQuery("select int_value from TBL_PMCV_PARAMETERS where param_name = 'PROC_DISABLED'");
		List<BigDecimal> l = (List<BigDecimal>)query.getResultList();
		if (l != null && !l.isEmpty()) {
			retVal = !l.get(0).equals(new BigDecimal(0));
		}

		return retVal;
	}

	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#runPMDeltaProcess(java.lang.String)
	 */
	@Override
	public void runPMDeltaProcess(String process) throws DataLayerException {
		Connection con = null;
		CallableStatement s = null;
		try {
			// The process name is part of the call, so it must be a plain procedure name.
			if (process == null || !process.matches("\\w+(\\(\\))?")) {
				throw new DataLayerException("Invalid PM delta process: " + process);
			}
			con = ds.getConnection();
			// The procedure name is concatenated into the call text, so only names that passed the
			// check above can reach it. For example, process step1 becomes {call
			// pm_delta_pkg_new.step1}. The DataLayerException from that check is not a
			// SQLException, so it skips the handler and reaches finally with nothing to close.
			s = con.prepareCall("{call pm_delta_pkg_new." + process + "}");
			s.execute(); 
		} catch (SQLException e) {
			log.error("Failed to run PM delta process: " + process, e);
			throw new DataLayerException("Failed to run PM delta process: " + process);
		} finally {
			if (s != null) {
				try { s.close(); } catch (SQLException e) { log.warn("failed to close statement after running PM delta process: " + process, e); }
			}
			if (con != null) {
				try { con.close(); } catch (SQLException e) { log.warn("failed to close connection after running PM delta process: " + process, e); }
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#lastProcessStatus()
	 */
	@Override
	public String lastProcessStatus() throws DataLayerException {
		Connection con = null;
		CallableStatement s = null;
		String retValue = null;
		try {
			con = ds.getConnection();
			// JDBC escape syntax for a function call: the first placeholder receives the VARCHAR
			// return value, which is read back after execute.
			s = con.prepareCall("{? = call pm_delta_pkg_new.sf_lastProcessStatus()}");
			s.registerOutParameter(1, Types.VARCHAR);
			s.execute(); 
			retValue = s.getString(1); 
		} catch (SQLException e) {
			// Only the exception's text is logged here, with no stack trace, and the caller gets a
			// fixed message.
			log.error("Failed to get process status: " + e);
			throw new DataLayerException("Failed to get process status");
		} finally {
			if (s != null) {
				try { s.close(); } catch (SQLException e) { log.warn("failed to close statement after getting process status: " + e); }
			}
			if (con != null) {
				try { con.close(); } catch (SQLException e) { log.warn("failed to close connection after getting process status: " + e); }
			}
		}

		return retValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.hp.ods.data.Data#loadDocument(java.lang.String, java.lang.String, java.lang.String, com.hp.ods.data.PL, com.hp.ods.data.PL[])
	 */
	@Override
	@TransactionAttribute(value=TransactionAttributeType.REQUIRED)
	public String loadDocument(String origSystem, String origDocId, String metadata, PL payload,
			PL components[]) throws LoaderException, ValidationException, IOException, DataLayerException {

		// The id built without a version is what readMetadataByDocId looks up and what index
		// events are queued under. The value returned at the end is md's own, versioned doc id.
		String docId = IDUtil.buildID(origSystem, origDocId);

		log.debug("loadDocument(enter): " + docId);
		MD md = null;
		MD mdTmp = null;

		try {
			// A missing document is not an error: md stays null, which selects the new-document
			// path below.
			md = readMetadataByDocId(docId);
		} catch (DocNotFoundException ex) {
			log.debug("Document NOT in DB, docId = " + docId);
		}

		// Parse the metadata XML to a property HashMap.
		Document doc = null;
		SAXBuilder builder = new SAXBuilder();
		// External general entities, external parameter entities and external DTD loading are
		// turned off, so the parse uses only the bytes of the metadata string.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			// The metadata is encoded as UTF-8 before parsing. Any parse failure becomes a
			// LoaderException that carries only the original message.
			doc = builder.build(new ByteArrayInputStream(metadata.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new LoaderException("Failed to parse metadata: " + e.getMessage());
		}

		PropsBuilder  propsBuilder = PropsBuilderFactory.getBuilder();

		// Maps each property name to all of its values; repeating properties can carry several
		// entries.
		Map<String, String[]> props = propsBuilder.buildProps(doc.getRootElement());

		// Add original system and docid to the property list.
		props.put("original_system", MonkeyWrench.toArray(origSystem));
		// These two are put after parsing, so they always override any values of the same name
		// that came from the XML.
		props.put("original_docid", MonkeyWrench.toArray(origDocId));

		// Add default document_status if missing
		if(!props.containsKey("document_status")) {
			// Defaults are added only when the key is absent. The locale default is skipped if
			// either locale or language_code was supplied.
			props.put("document_status", MonkeyWrench.toArray("final"));
		}
		if(!props.containsKey("locale") && ! props.containsKey("language_code")) {
			props.put("locale", MonkeyWrench.toArray("en_US"));
		}
		try {
			if (md == null) {

			/* 
			 * Scenario 1) Only new document insert.
			 */

			log.info("Scenario 1 - new document: " + docId);
			// Built with oids=false, so no OID collections are attached. Target and path OIDs are
			// written below through storeOIDs instead.
			md = buildDoc(origSystem, origDocId, 1, props, payload, components, false);
			em.persist(md);
			// The flush writes the new row before storeOIDs inserts target and path rows that
			// carry md.getKey().
			em.flush();

			// Target OIDs come from the integer products values, and path OIDs are their ancestors
			// under PM_ALL.
			List<Integer> toids = parseIntTargetOIDs(props);
			List<Integer> poids = lookupIntPathOIDs(toids);

			storeOIDs(md.getKey(), toids, poids);
			// Read the stored target OIDs back for the PHP mapping.
			em.refresh(md);

			log.debug("Loading new document to DB, docId = " + docId);

		} else {
			// Doc is in DB - process possible version roll, disclosure level changes and updates.

			if (rollVersion(md, props)) {
				// Version roll
				int version = md.getVersion();
				log.info("Scenario 2 - new version: " + docId + ", version: " + (version+1));

				// Move the current doc to the new version id.
				md.setVersion(version + 1);
				// The existing record keeps its key and children but takes the new version number
				// and id, so the newest revision stays on the same record. The previous revision
				// is rebuilt below as a separate REPLACED record. For example, at version 2 the
				// record becomes version 3, and mdOld gets version 2.
				md.setDocId(IDUtil.buildID(origSystem, origDocId, version + 1));

				// Flush the new doc id to the DB.
				em.merge(md);
				// The new doc id is written before mdOld, which carries the old id, is persisted
				// later in this branch.
				em.flush();

				// Build a new md object for the new revision.
				mdTmp = buildDoc(origSystem, origDocId, version + 1, props, payload, components, true);

				log.debug("Loading new revision document to DB, docId = " + docId);

				// Build another md for the old doc revision.
				MD mdOld = new MD();
				mdOld.setVersion(version);
				mdOld.setDocId(IDUtil.buildID(origSystem, origDocId, version));
				mdOld.setOdsTouchTimestamp(new Timestamp(System.currentTimeMillis()));
				mdOld.setOdsUpdateTimestamp(new Timestamp(System.currentTimeMillis()));
				mdOld.setStatus(Status.REPLACED);
				// mdOld is marked REPLACED and not indexed. Its properties exist only as the XML
				// in HistMDProp, not as property rows.
				mdOld.setIndexed(false);

				// Store XML that represents props.
				HistMDProp histMdProp = new HistMDProp();

				// Build the props for the old version from the current md contents.
				String xml = MDPropXmlUtil.toXml(md.getProps(), true, em);

				// The XML comes from md's current properties, which are not replaced until after
				// this branch, so it records the previous revision.
				histMdProp.setData(xml.getBytes("UTF-8"));
				histMdProp.setMd(mdOld);
				mdOld.setHistMdProp(histMdProp);

				// Build the pl rows for the old version from the current md contents.
				Collection<PL> mdPls = md.getPayloads();
				// Each payload is copied field by field into a new PL owned by mdOld, keeping its
				// old doc id. The originals are then removed and the removal is flushed.
				if (mdPls != null) {
					// Make copies of the pl rows.
					ArrayList<PL> oldPls = new ArrayList<PL>();
					for (PL p: mdPls) {
						PL pl = new PL();
						pl.setData(p.getData());
						pl.setDocId(p.getDocId());
						pl.setEncoding(p.getEncoding());
						pl.setLength(p.getLength());
						pl.setMimetype(p.getMimetype());
						pl.setType(p.getType());
						pl.setXmlDoctype(p.getXmlDoctype());
						pl.setZipped(p.getZipped());
						pl.setMd(mdOld);
						oldPls.add(pl);
					}

					// Store the copied PLs in the old doc md.
					mdOld.setPayloads(oldPls);

					// Remove PLs from the current (new version) doc md.
					EntityHelper.remove(em, mdPls);
					// md has no payloads until the ones from mdTmp are attached below.
					md.setPayloads(null);
					em.flush();
				}

				// mdOld is persisted only after its history XML and payload copies have been
				// attached.
				em.persist(mdOld);
			} else {
				// Update to existing version.
				log.info("Scenario 3 - update: " + docId);
				// Same version: the record's id and version stay as they are, and only its content
				// is replaced below.
				mdTmp = buildDoc(origSystem, origDocId, md.getVersion(), props, payload, components, true);

				log.debug("Loading same revision document to DB, docId = " + docId);
			}


			// Remove old props from the doc.
			int c = EntityHelper.removeProps(em, md);
			log.debug("Removed Props collection: " + c);

			// Merge new props.
			md.setProps(mdTmp.getProps());
			log.debug("Persisting Props collection.");
			// Both update paths now run the same steps: old property rows are removed, mdTmp's
			// properties are attached to md and persisted, the OID collections are merged, and
			// then the payloads are swapped.
			EntityHelper.persist(em, md.getProps());

			// Merge new OIDs.
			EntityHelper.mergeTgtOIDs(em, md, mdTmp);
			// Target OIDs are merged before path OIDs, and both come from mdTmp.
			EntityHelper.mergePathOIDs(em, md, mdTmp);

			// Remove old payloads from the doc.
			c = EntityHelper.removePLs(em, md);
			log.debug("Removed PLs collection: " + c);

			// Attach new payloads to the doc.
			md.setPayloads(mdTmp.getPayloads());

			// Merge new payloads.
			log.debug("Persisting PLs collection.");
			// Payloads already carry their final doc ids, lengths and zipped data from buildDoc.
			EntityHelper.persist(em, md.getPayloads());

			// Reset touch timestamp.
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			md.setOdsTouchTimestamp(ts);
			// One timestamp fills both the touch and update fields. indexed is set true here
			// whatever buildDoc chose, and the status comes from mdTmp, which buildDoc always sets
			// to AVAILABLE.
			md.setOdsUpdateTimestamp(ts);
			md.setIndexed(true);
			md.setStatus(mdTmp.getStatus());

			log.debug("Merging documents");
			// Merge md.
			em.merge(md);
			log.debug("Documents were merged, docId = " + docId);
		}

		// One add event is queued per distinct language and indexer, all at the metadata priority
		// (default 5). For example, locales en_US, en_GB and zh_CN queue events for en and zh_CN.
		// Only locale values are read, so metadata with just language_code falls back to en.
		int priority = getDocPriority(props);
		Set<String> langs = getDocLangs(props);
		for(String lang : langs) {
			addInxQueueEvent(docId, true, lang, priority);
		}

		// This runs on every path but returns at once unless the document is a PHP. Its
		// LoaderException is logged and rethrown by the matching catch below.
		updatePhpMapping(md);
		return md.getDocId();

		} catch (LoaderException e) {
			log.error("Loader error: docId = " + docId, e);
			throw e;
		} catch (ValidationException e) {
			log.error("Validation error: docId = " + docId, e);
			throw e;
		} catch (IOException e) {
			log.error("IO error: docId = " + docId, e);
			throw e;
		} catch (Throwable e) {
			// Anything other than the three rethrown types, including a NumberFormatException from
			// a non-numeric products value, is wrapped in a RuntimeException.
			log.error("Error: docId = " + docId, e);
			throw new RuntimeException(e);
		}
	}

	/*
	 *  Store target and path OIDS.
	 */
	private void storeOIDs(Integer key, List<Integer> toids, List<Integer> poids) throws DataLayerException {
		// With no target OIDs nothing is written, not even path OIDs.
		if (toids == null || toids.isEmpty()) {
			return;
		}

		Connection con = null;
		PreparedStatement stmtTgtInsert = null;
		PreparedStatement stmtPathInsert = null;
		try {
			con = ds.getConnection();

			// Each row takes its key from SEQ_PRODMSTR_TGT. The document key is bound once, and
			// only the OID changes between batch entries.
			stmtTgtInsert = con.prepareStatement("insert into pm_tgt (PM_TGT_KY, MD_DOC_KY, PM_OID) values (SEQ_PRODMSTR_TGT.nextval, ?, ?)");
			stmtTgtInsert.setInt(1, key);

			for (Integer oid: toids) {
				stmtTgtInsert.setInt(2, oid);
				stmtTgtInsert.addBatch();
			}

			stmtTgtInsert.executeBatch();

			if (poids != null && ! poids.isEmpty()) {
				// Path rows are inserted the same way, with keys from SEQ_PRODMSTR_PATH, and only
				// when there is at least one ancestor OID.
				stmtPathInsert = con.prepareStatement("insert into pm_path (PM_PATH_KY, MD_DOC_KY, PM_OID) values (SEQ_PRODMSTR_PATH.nextval, ?, ?)");
				stmtPathInsert.setInt(1, key);

				for (Integer oid: poids) {
					stmtPathInsert.setInt(2, oid);
					stmtPathInsert.addBatch();
				}

				stmtPathInsert.executeBatch();
			}

		} catch (SQLException e) {
			log.error("Failed to insert OIDs.", e);
			throw new DataLayerException("Failed to insert OIDs.");
		} finally {
			// The statements are closed before the connection, and close failures are only logged.
			if (stmtTgtInsert != null) {
				try { stmtTgtInsert.close(); } catch (SQLException e) { log.warn("Failed to close target OID insert statement.", e); }
			}
			if (stmtPathInsert != null) {
				try { stmtPathInsert.close(); } catch (SQLException e) { log.warn("Failed to close path OID insert statement.", e); }
			}
			if (con != null) {
				try { con.close(); } catch (SQLException e) { log.warn("failed to close connection.", e); }
			}
		}
	}
	
	/*
	 * Determines whether loading the new metadata rolls the version of the
	 * already loaded document. If no version_label is supplied in the new
	 * metadata, the version is rolled. Otherwise the version is rolled when
	 * either the version label or the disclosure level differs from the
	 * loaded metadata.
	 */
	protected boolean rollVersion(MD md, Map<String, String[]> props) throws DataLayerException {
		// Only the first value of version_label and of disclosure_level is compared. For example,
		// a stored label 2.0 with a new label 2.0 and an unchanged disclosure level returns false,
		// while a new label 2.1 returns true.
		if (! props.containsKey("version_label")) {
			// No version label in the new metadata.
			return true;
		}
		String[] l = props.get("version_label");
		String p = md.textProp("version_label");
		if (p == null || ! p.equals(l[0])) {
			// A new version label is in the new metadata.
			return true;	
		}

		l = props.get("disclosure_level");
		Integer key = md.cvProp("disclosure_level");
		try {
			// The stored disclosure level is a CV key, so it is turned back into its tagging value
			// text and compared case-sensitively with the new first value.
			String tv = taxo.readTaggingValue(key);
			if (tv.equals(l[0])) {
				// Disclosure level staus has not changed. No version roll needed.
				return false;
			}
		} catch (NodeNotFoundException e) {
			throw new DataLayerException("Node not fould for existing disclosure level - key: " + key);

		}
		return true;
	}

	/*
	 * Returns a set of doc languages as provided in parsed metadata.
	 */
	private static Set<String> getDocLangs(Map < String, String[] > props) {
		// Chinese locales keep their country, so zh_CN and zh_TW stay distinct; all other locales
		// are cut down to their language. The set removes duplicates, and with no locale values
		// the result is just en.
		Set<String> retLangs = new HashSet<String>();

		String[] languageCodes = props.get("locale");
		if (languageCodes != null && languageCodes.length > 0) {
			for(String languageCode : languageCodes) {
				Locale l = LocaleUtil.parseLocale(languageCode);
				if("zh".equals(l.getLanguage()))
					retLangs.add(l.toString());
				else
					retLangs.add(l.getLanguage());
			}
		} else {
			retLangs.add(Locale.ENGLISH.getLanguage());
		}

		return retLangs;
	}

	/*
	 * Returns the priority of the doc as provided in parsed metadata.
	 */
	private static int getDocPriority(Map<String, String[]> props) {
		// The first priority value is trimmed and parsed; for example, " 3 " gives 3. A missing or
		// non-numeric value gives the default 5.
		int retVal = 5;

		String[] vals = props.get("priority");
		if (vals != null && vals.length > 0) {
			try {
				retVal = Integer.parseInt(vals[0].trim());
			} catch (NumberFormatException ex) {
				retVal = 5;
			}
		}

		return retVal;
	}

	/**
	 * Builds an unsaved MD for the given version. It decides indexing, adds the default
	 * entitlement, converts props into typed property rows, optionally builds OID collections, and
	 * sets ids, lengths and zipping on the payloads.
	 */
	private MD buildDoc(String origSystem, String origDocId, Integer version, Map < String, String[] > props,
			PL payload, PL components[], boolean oids
			) throws LoaderException, ValidationException, IOException {

		MD md = new MD();

		md.setVersion(version);
		md.setDocId(IDUtil.buildID(origSystem, origDocId, version));
		md.setOdsTouchTimestamp(new Timestamp(System.currentTimeMillis()));
		md.setOdsUpdateTimestamp(new Timestamp(System.currentTimeMillis()));
		md.setStatus(Status.AVAILABLE);
		md.setIndexed(true);

		// Check to see if docs from this system should be indexed.
		List<String> noIndexSystems = readAppParamsLike("load.noIndex.system.%");
		// Each value returned for parameters named like load.noIndex.system.% is compared for
		// exact equality with origSystem; a match turns indexing off.
		for (String system: noIndexSystems) {
			if (origSystem.equals(system)) {
				md.setIndexed(false);
				break;
			}
		}

		// Check entitlement value.
		entitlementCheck(props);

		// Get metadata properties from DB.
		Collection <Property> propDescr = readAllPropertyDescriptions();

		// Fill metadata properties from the parsed metadata.
		Collection <MDProp> mdProps = parseProps(md, propDescr, props);
		// This count includes one row for each value of a repeating property.
		log.debug("# of properties: " + mdProps.size());
		md.setProps(mdProps);

		// When oids is true, the OID collections are attached only if they are non-empty, so an
		// empty result leaves md's collection as it was.
		if (oids) {
			// Store target OIDs.
			Collection<TargetOID> targetOIDs = parseTargetOIDs(md, props);
			log.debug("# of target OIDs: " + targetOIDs.size());
			if (! targetOIDs.isEmpty()) {
				md.setTargetOIDs(targetOIDs);
			}

			// Look up and store path OIDs.
			Collection<PathOID> pathOIDs = lookupPathOIDs(md, targetOIDs);
			log.debug("# of path OIDs: " + pathOIDs.size());
			if (! pathOIDs.isEmpty()) {
				md.setPathOIDs(pathOIDs);
			}
		}

		// Set and store primary payload.
		payload.setLength((long)payload.getData().length);
		// The primary payload's length was recorded before any zipping, so it is the unzipped
		// size. The payload takes the versioned doc id unchanged.
		payload.setDocId(md.getDocId());
		md.addPayload(payload);

		// Set and store component payloads.
		if (components != null) {
			for (PL pl: components) {
				// Component ids become the document id, a slash, and the masked original id. Each
				// component's length is recorded before zipping, and components are zipped at
				// once, while the primary payload waits until after link replacement.
				pl.setDocId(md.getDocId() + "/" + IDUtil.mask(pl.getDocId()));
				pl.setLength((long)pl.getData().length);
				if (zipThreshold > 0 && pl.getData().length > zipThreshold) {
					pl.setZipped(true);
					pl.setData(Zipper.zip(pl.getData()));
				} else {
					pl.setZipped(false);
				}
				// Components are always marked with encoding n/a, whether or not they were zipped.
				pl.setEncoding("n/a");
				md.addPayload(pl);
			}
		}

		// Replace links in the primary payload.
		if ("html".equals(payload.getXmlDoctype())) {
			// This runs after all payloads are attached, so every payload on md is already in
			// place when links are replaced.
			linkUtil.replaceLinks(md);
		}

		// Zip the primary payload after its links are replaced.
		if (zipThreshold > 0 && payload.getData().length > zipThreshold) {
			payload.setZipped(true);
			payload.setData(Zipper.zip(payload.getData()));
		} else {
			payload.setZipped(false);
		}

		log.debug("buildDoc(exit) " + IDUtil.buildID(origSystem, origDocId));
		return md;
	}

	/*
	 * This method checks for missing entitlement on public content and adds
	 * entitlement=free to that content.
	 */
	private void entitlementCheck(Map < String, String[] > props) {
		// Find the disclosure level and add entitlement if it is missing.
		String dl[] = props.get("disclosure_level");
		// This applies only when the first disclosure_level value is Public (in any case) and
		// there is no entitlement key. props is changed in place, so the added entitlement is then
		// parsed as an ordinary property.
		if (dl == null || ! "Public".equalsIgnoreCase(dl[0])) {
			return;
		}

		String[] vals = props.get("entitlement");
		if (vals != null) {
			return;
		}

		props.put("entitlement", MonkeyWrench.toArray("free"));
	}

	/**
	 * Each products value is parsed with Integer.parseInt. A non-numeric value throws
	 * NumberFormatException, which loadDocument wraps in a RuntimeException.
	 */
	private List<Integer> parseIntTargetOIDs(Map<String, String[]> props) {
		List <Integer> oids = new ArrayList <Integer> ();

		log.debug("Parsing integer target OIDs");
		String[] products = props.get("products");
		if (products != null) {
			for (String product: products) {
				oids.add(Integer.parseInt(product));
			}
		}

		return oids;
	}

	/**
	 * Same parsing as parseIntTargetOIDs, but each OID becomes a TargetOID owned by md.
	 */
	private Collection<TargetOID> parseTargetOIDs(MD md, Map<String, String[]> props) {
		Collection <TargetOID> oids = new ArrayList <TargetOID> ();

		log.debug("Parsing target OIDs");
		String[] products = props.get("products");
		if (products != null) {
			for (String product: products) {
				TargetOID toid = new TargetOID();
				toid.setOid(Integer.parseInt(product));
				toid.setMd(md);
				oids.add(toid);
			}
		}

		return oids;
	}

	/**
	 * The ancestors of all target OIDs under PM_ALL become PathOIDs owned by md. A null target
	 * collection gives an empty result without a lookup.
	 */
	private Collection<PathOID> lookupPathOIDs(MD md, Collection<TargetOID> targetOIDs) {
		Collection <PathOID> oids = new ArrayList <PathOID> ();

		log.debug("Looking up path OIDs");
		List <Integer> toids = new ArrayList <Integer> ();
		if (targetOIDs != null) {
			for (TargetOID toid: targetOIDs) {
				toids.add(toid.getOid());
			}
			Collection<Integer> poids = taxo.readAncestorOids(toids, PMRelations.PM_ALL);
			for (Integer oid: poids) {
				PathOID poid = new PathOID();
				poid.setOid(oid);
				poid.setMd(md);
				oids.add(poid);
			}

		}

		return oids;
	}

	private List<Integer> lookupIntPathOIDs(List <Integer> toids) {
		List <Integer> oids = new ArrayList <Integer> ();

		log.debug("Looking up integer path OIDs");
		// A null or empty target list skips the taxonomy lookup and returns an empty list.
		if (toids != null && ! toids.isEmpty()) {
			Collection <Integer> poids = taxo.readAncestorOids(toids, PMRelations.PM_ALL);
			for (Integer oid: poids) {
				oids.add(oid);
			}
		}

		return oids;
	}


	/**
	 * The loop walks the property descriptions rather than the parsed map, so metadata names that
	 * match no description are dropped silently.
	 */
	private Collection<MDProp> parseProps(MD md, Collection<Property> propDescr, Map<String, String[]> props)
			throws ValidationException, LoaderException {

		Collection<MDProp> mdprops = new ArrayList<MDProp>();

		List<String> propBlackList = readAppParamsLike("property.blacklist.%");

		for (Property descr : propDescr) {

			// Blacklisted names are skipped before validation, so a blacklisted property that is
			// marked required can still be absent.
			if (propBlackList != null && propBlackList.contains(descr.getName())) {
				log.debug("Skipping black listed property: " + descr.getName());
				continue;
			}

			log.debug("Parsing property: " + descr.getName());
			String[] values = props.get(descr.getName());
			if(values != null) {
				log.debug("values: (" + values.length + ")");
				if(log.isTraceEnabled())
					for(int i = 0; i < values.length; i++)
						log.trace("\t" + values[i]);
			}

			// false means the property has no values and is optional, so no row is created for it.
			if (! validateProperty(values, descr)) {
				continue;
			}

			// At this point we know there is at least one value for this property.

			// Add multi-valued property instances.
			int n = 1;
			// n numbers the values of one property from 1, in the order the parsed array gives
			// them.
			for (String value : values) {
				MDProp mdprop = new MDProp();
				mdprop.setPropertyKey(descr.getKey());
				mdprop.setProperty(descr);
				mdprop.setMd(md);
				mdprop.setN(n++);

				switch (descr.getType()) {

				case CV:
					// Get the taxonomy key from property.
					Integer tkey = descr.getTaxoKey();

					// Get the taxonomy level from property.
					Integer tlevel = descr.getTaxoLevel();

					// Read all OIDs for that taxonomy from DB.
					int oid = -1;
					try {
						// The full node list of the taxonomy is read for each CV value. The value
						// must match a node's tagging value at the property's level, ignoring case
						// and surrounding spaces.
						Collection <CVNode> nodes = taxo.readCVNodes(tkey);

						// Find OID of property value for that taxonomy at that level.
						oid = findOID(nodes, value, tlevel);
						if (oid < 0) {
							throw new ValidationException("OID not found for tagging value: '" + value +
									"', property: " + descr.getName() + ", taxonomy: " + tkey + ", level: " + tlevel);
						}
					} catch (NodeNotFoundException e) {
						// A missing taxonomy is a LoaderException, whereas a value with no
						// matching node is a ValidationException.
						throw new LoaderException("Could not find nodes for taxonomy: " + descr.getTaxoKey());
					}

					// Store OID in the property.
					mdprop.setCvValueKey(oid);

					break;

				case TEXT:
					// Length is counted in chars: with a max length of 10, an 11-character value
					// is rejected.
					if (value.length() > descr.getMaxLength()) {
						throw new ValidationException("Property '" + descr.getName() + "' exceeds max length of " + descr.getMaxLength());
					}
					mdprop.setText(value);
					break;

				case DATE:
					try {
						// The value is parsed with the shared sdf, so it must follow its pattern
						// exactly up to the seconds.
						mdprop.setTimestamp(new Timestamp(sdf.parse(value).getTime()));
					} catch (ParseException e) {
						throw new ValidationException("Bad XML date found for property: " + descr.getName());
					}
					break;

				case INT:
					try {
						mdprop.setIntValue(Integer.parseInt(value));
					} catch (NumberFormatException e) {
						throw new ValidationException("Bad integer value found for property: " + descr.getName());
					}
					break;

				case DOUBLE:
					try {
						mdprop.setDoubleValue(Double.parseDouble(value));
					} catch (NumberFormatException e) {
						throw new ValidationException("Bad double value found for property: " + descr.getName());
					}
					break;

				case BOOLEAN:
					// Anything other than true (in any case) stores false, so a boolean value
					// never causes a validation error.
					mdprop.setBoolValue(Boolean.parseBoolean(value));
					break;
				}

				mdprops.add(mdprop);
			}
		}

		return mdprops;
	}

	/**
	 * Returns the OID of the first node whose level and tagging value match, or -1 when none does.
	 * Only the input value is trimmed; the node's tagging value is compared as stored.
	 */
	private int findOID(Collection <CVNode> nodes, String value, int level) throws ValidationException {
		for (CVNode node: nodes) {
			if (node.getLevel() == level &&					// Level matches AND
					value.trim().equalsIgnoreCase(node.getTaggingValue())) {	// textual value matches
				return node.getOid();						// Return the oid.
			}
		}
		return -1;
	}

	/**
	 * A null array for a required property throws. A null or empty array is otherwise skipped, so
	 * an empty array passes even when the property is required. More than one value for a
	 * non-repeating property throws.
	 */
	private boolean validateProperty(String[] values, Property descr) throws ValidationException {
		if (values == null && descr.getRequired()) {
			throw new ValidationException("Missing required property: " + descr.getName());
		}
		if (values == null || values.length == 0) {
			return false;
		}

		if (values.length > 1 && ! descr.getRepeating()) {
			throw new ValidationException("Found multiple values for non-repeating property: " + descr.getName());
		}

		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#readAllPropertyDescriptions()
	 */
	@Override
	public Collection <Property> readAllPropertyDescriptions() {
		Query query = em.createNamedQuery("findAllPropertyDescriptions");
		return (Collection <Property>) query.getResultList();
	}

	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#deleteDocument(int)
	 */
	@Override
	public void deleteDocument(int key) throws DocNotFoundException, DataLayerException {
		log.warn("Deleting doc for key=" + key);
		// The key lookup throws DocNotFoundException before anything is removed.
		MD md = readMetadataByKey(key);
		em.remove(md);
	}

	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#logicalDelete(java.lang.String)
	 */
	@Override
	public void logicalDelete(String docId) throws DocNotFoundException, DataLayerException {
		MD md = readMetadataByDocId(docId);

		// Deleting an already deleted document is a no-op: it logs and returns without touching
		// timestamps or queueing events.
		if (Status.DELETED.equals(md.getStatus())) {
			log.info("Attempt to delete document that is already deleted: " + docId);
			return;
		}

		md.setStatus(Status.DELETED);
		md.setIndexed(false);

		// The locale properties are read before the property collection is cleared below, because
		// the removal events are queued from them.
		Collection<MDProp> langs = md.props("locale");

		// The document record is kept with status DELETED, but every collection is emptied.
		if (md.getProps() != null) {
			md.getProps().clear();
		}
		if (md.getPayloads() != null) {
			md.getPayloads().clear();
		}
		if (md.getReferences() != null) {
			md.getReferences().clear();
		}
		if (md.getTargetOIDs() != null) {
			md.getTargetOIDs().clear();
		}
		if (md.getPathOIDs() != null) {
			md.getPathOIDs().clear();
		}

		Timestamp ts = new Timestamp(System.currentTimeMillis());
		md.setOdsTouchTimestamp(ts);
		md.setOdsUpdateTimestamp(ts);

		em.merge(md);
		// The flush writes the cleared state before the removal events and the PHP update run.
		em.flush();

		// Queue removal events for each of the document's languages.
		for(MDProp lang : langs) {
			// Removals are queued at priority 0, one for each locale text. Component and no-index
			// checks apply as they do for additions.
			addInxQueueEvent(docId, false, lang.getText(), 0);
		}

		try {
			// md is refreshed so updatePhpMapping sees the state that was just written. A
			// LoaderException from the PHP update is ignored, so the logical delete still stands.
			em.refresh(md);
			updatePhpMapping(md);
		} catch (LoaderException ignore) { }
	}

	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#readAndLockNewEvents(java.lang.String, int)
	 */
	@Override
	public Collection<IdxEvent> readAndLockNewEvents(String indexer, int max) {
		Collection <IdxEvent> events = new ArrayList <IdxEvent> ();

		Query query = em.createNamedQuery("IdxEvent.findIdxEventsByIndexerStatus");

		query.setParameter("indexer", indexer);
		query.setParameter("status", IdxEventStatus.N);
		// At most max events are fetched; which ones depends on the ordering of the named query.
		query.setMaxResults(max);

		List<IdxEvent> l = query.getResultList();
		if (l != null && ! l.isEmpty()) {
			for (IdxEvent e : l) {
				// Each fetched event is switched from N to P with a fresh update stamp, so a later
				// call for status N does not return it again.
				e.setStatus(IdxEventStatus.P);
				e.setUpdateStamp(new Timestamp(new Date().getTime()));
				em.merge(e);
				events.add(e);
			}
		}

		return events;
	}


	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#readEvents(java.lang.String)
	 */
	@Override
	public Collection<IdxEvent> readEvents(String docId) {

		Query query = em.createNamedQuery("IdxEvent.findIdxEventsByDocId");

		// Events are stored under the getSI form of the id, so the id is cut down the same way
		// before matching.
		query.setParameter("docId", IDUtil.getSI(docId));

		return query.getResultList();
	}

	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#readEvents(java.lang.String, com.hp.ods.data.IdxEventStatus, int)
	 */
	@Override
	public Collection<IdxEvent> readEvents(String indexer, IdxEventStatus status, int max) {

		Query query = em.createNamedQuery("IdxEvent.findIdxEventsByIndexerStatus");

		query.setParameter("indexer", indexer);
		query.setParameter("status", status);
		query.setMaxResults(max);

		return query.getResultList();
	}

	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#updateEvent(java.lang.Integer, com.hp.ods.data.IdxEventStatus, java.lang.String)
	 */
	@Override
	public void updateEvent(Integer id, IdxEventStatus status, String message) throws IdxEventNotFoundException {
		// A missing event id throws rather than being ignored. The message replaces any earlier
		// error text, including with null.
		IdxEvent e = em.find(IdxEvent.class, id);
		if (e == null) {
			throw new IdxEventNotFoundException("No such event: " + id);
		}
		e.setStatus(status);
		e.setUpdateStamp(new Timestamp(new Date().getTime()));
		e.setErrorMessage(message);
		em.merge(e);
	}

	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#store(com.hp.ods.data.MD)
	 */
	@Override
	public void store(MD md) {
		em.persist(md);
	}

	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#clearImpactedOIDs()
	 */
	@Override
	public void clearImpactedOIDs() {
		// Deletes every row, whatever its process_flag.
		Query query = em.createNativeQuery("delete from tbl_pm_impacted_oids");
		int c = query.executeUpdate();
		log.info("# of impacted OIDs deleted: " + c);
	}

	/*
	 * (non-Javadoc)
	 * @see com.hp.ods.data.Data#impactedDocs()
	 */
	@Override
	public Collection<String> impactedDocs() {
		// Returns the doc ids of AVAILABLE documents that have any target OID listed in
		// tbl_pm_impacted_oids with process_flag N. distinct makes a document hit by several OIDs
		// appear once.
		Query q = em.createNativeQuery("select distinct m.doc_id from md m" + 
				" where m.stat_cd = 'AVAILABLE' and m.md_doc_ky in (select t.md_doc_ky from pm_tgt t" + 
				" where m.md_doc_ky = t.md_doc_ky and t.pm_oid in (select pm_oid from tbl_pm_impacted_oids where process_flag = 'N'))");

		return (List <String>)q.getResultList();
	}
		
	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#reprovision(java.lang.String)
	 */
	@Override
	public void reprovision(String id) throws DocNotFoundException, DataLayerException {
		MD md = readMetadataByDocId(id);
		
		Collection<TargetOID> toids = md.getTargetOIDs();
		// Path OIDs are recomputed from the ancestors of the current target OIDs, and the old path
		// rows are then removed and replaced.
		Collection<PathOID> poids = lookupPathOIDs(md, toids);

		EntityHelper.remove(em, md.getPathOIDs());
		md.setPathOIDs(poids);

		em.merge(md);
		em.flush();

		Collection <String> langs = md.textProps("locale");
		for (String lang: langs) {
			// Add events are queued at the fixed priority 5, one for each locale text, under the
			// document's own id.
			addInxQueueEvent(md.getDocId(), true, lang, 5);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#referenceSet(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public int referenceSet(String docId, String sysId, String refId) throws DocNotFoundException, DisclosureException, ReferenceException, DataLayerException {


			MD md = readMetadataByDocId(docId);

			Collection<Reference> refs = md.getReferences();
			if (refs == null) {
				refs = new ArrayList<Reference> ();
			}

			Reference ref = new Reference();
			ref.setMd(md);
			ref.setCreateTimestamp(new Timestamp(new Date().getTime()));

			// The system is looked up by name, and its key column comes back as BigDecimal and is
			// narrowed to int. Duplicates are not checked, so repeating a call with the same ids
			// adds a second reference and returns a larger count.
			Object refSys[] = refSysLookup(sysId);
			if (refSys == null) {
				throw new ReferenceException("Reference system not found, sysId = " + sysId);
			}
			ref.setSystemKey(((BigDecimal)refSys[0]).intValue());
			ref.setReferenceId(refId);

			em.persist(ref);
			refs.add(ref);

			md.setReferences(refs);
			em.merge(md);

			refs = md.getReferences();
			// The returned count includes the new reference.
			return refs.size();

	}

	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#referenceRelease(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public int referenceRelease(String docId, String sysId, String refId) throws DocNotFoundException, DisclosureException, ReferenceException, DataLayerException {

		MD md = readMetadataByDocId(docId);

		Collection<Reference> refs = md.getReferences();
		if (refs == null) {
			// A document whose reference collection is null is reported the same way as a
			// reference that does not match.
			throw new ReferenceException("No such reference.");
		}

		Object refSys[] = refSysLookup(sysId);
		if (refSys == null) {
			throw new ReferenceException("Reference system not found, sysId = " + sysId);
		}
		Integer systemKey = ((BigDecimal)refSys[0]).intValue();


		boolean foundReference = false;
		for (Reference ref : refs) {
			if (ref.getSystemKey().equals(systemKey) && ref.getReferenceId().equals(refId)) {
				// Only the first matching reference is removed. The loop breaks right after the
				// removal, so iteration does not continue over the collection it just changed.
				refs.remove(ref);
				em.remove(ref);
				foundReference = true;
				break;
			}
		}

		// md is merged even when nothing matched, and only then is the not-found exception thrown.
		em.merge(md);

		if (! foundReference) {
			throw new ReferenceException(
					"Reference not found: DocID: " + docId + "; Reference System: " + sysId + "; Reference ID: " + refId);
		}


			refs = md.getReferences();
			return refs.size();

	}


	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#storeViewedDoc(java.lang.String, java.lang.String, java.util.Date)
	 */
	@Override
	public void storeViewedDoc(String docId, String portalId, Date timestamp) throws DocNotFoundException, DataLayerException {

		// The id is cut down by getSI before the lookup, and the view row stores the document's
		// numeric key rather than its id string.
		MD md = readMetadataByDocId(IDUtil.getSI(docId));
		ViewedDoc vd = new ViewedDoc();
		vd.setDocId(md.getKey());
		vd.setPortalId(portalId);
		vd.setTimestamp(new Timestamp(timestamp.getTime()));

		em.persist(vd);

	}

	/*
	 * This method returns single row from reference system table if successful.
	 */
	private Object[] refSysLookup(String sysName) {
		Object[] retVal = null;

		// A null or empty name returns null without running a query; otherwise the first matching
		// row is returned.
		if(sysName != null && sysName.length() > 0) {
			Query q = em.createNativeQuery("SELECT ref_sys_ky, ref_sys_nm FROM ref_sys WHERE ref_sys_nm = ?1");
			q.setParameter(1, sysName);
			List <Object[]> result = q.getResultList();

			if(!result.isEmpty()) {
				retVal = result.get(0);
			}
		}

		return retVal;
	}

	/* (non-Javadoc)
	 * @see com.hp.ods.data.Data#addInxQueueEvent(java.lang.String, boolean, java.lang.String, int)
	 */
	@Override
	public void addInxQueueEvent(String docId, boolean addFlag, String langCode, int priority) {
		log.debug("addInxQueueEvent(enter)");

		// No indexing on component docids.
		if (IDUtil.isComponentID(docId)) {
			return;
		}

		// Check to see if docs from this system should be indexed.
		List<String> noIndexSystems = readAppParamsLike("load.noIndex.system.%");
		// Here the no-index check tests whether the doc id starts with each system name, whereas
		// buildDoc compares origSystem for exact equality.
		for (String system: noIndexSystems) {
			if (docId.startsWith(system)) {
				log.debug("Not indexing docs from: " + system);
				return;
			}
		}

		// One event is queued for each row in dest_indx, so an empty table queues nothing. Every
		// event uses the getSI form of the id.
		Query q = em.createNativeQuery("SELECT dest_indx_nm FROM dest_indx", String.class);
		List <String> idexerList = q.getResultList();

		if(idexerList != null && !idexerList.isEmpty()) {
			for(String indexer : idexerList) {
				log.debug("Indexer: " + indexer);
				addInxQueueEvent(indexer, IDUtil.getSI(docId), addFlag, langCode, priority);
			}
		}

		log.debug("addInxQueueEvent(exit)");
	}

	/**
	 * Creates a new N event with retry count 0 and matching creation and update stamps. The
	 * language code is normalised the same way as in getDocLangs, so zh keeps its country.
	 */
	private void addInxQueueEvent(String indexer, String docId, boolean addFlag, String langCode, int priority) {
		Date currentTime = new Date();
		IdxEvent event = new IdxEvent();

		event.setCreationStamp(new Timestamp(currentTime.getTime()));
		event.setDocId(docId);
		event.setIndexed(addFlag);
		event.setIndexer(indexer);
		Locale l = LocaleUtil.parseLocale(langCode);
		event.setLanguageCode("zh".equals(l.getLanguage()) ? l.toString() : l.getLanguage());
		event.setPriority(priority);
		event.setStatus(IdxEventStatus.N);
		event.setUpdateStamp(new Timestamp(currentTime.getTime()));

		event.setErrorMessage(null);
		event.setRetryCount(0);

		em.persist(event);

		log.debug("added N event: " + event);
	}


	/**
	 * Keeps the PhpInfo rows, keyed by OID, in step with a PHP document. For each target OID found
	 * in tbl_pm_nodes, any existing row is deleted, and when the document is AVAILABLE a new row
	 * holding its disclosure level key is written. A PHP with no target OIDs only logs a warning,
	 * while one whose target OIDs are all unknown throws LoaderException.
	 */
	private void updatePhpMapping(MD md) throws LoaderException {
		Collection<TargetOID> targetOIDs = md.getTargetOIDs();
		Integer dlKey = null;

		boolean php = false;
		Collection <MDProp> props = md.getProps();
		if (props == null || props.isEmpty()) {
			return;
		}
		for (MDProp prop : props) {
			if (prop.getProperty() == null) {
				continue;
			}

			if ("disclosure_level".equals(prop.getProperty().getName())) {
				// If several disclosure_level rows exist, the last one seen supplies the key.
				dlKey = prop.getCvValueKey();
			}

			if ("document_type_details".equals(prop.getProperty().getName())
					&& prop.getCvValueKey().intValue() == PHP_DOC_TYPE_OID) {
				php = true;
			}
		}

		// Process PHP documents only.
		if (! php) {
			log.debug("Not a PHP.");
			return;
		}

		if (targetOIDs == null || targetOIDs.isEmpty()) {
			log.warn("No target OIDs on a PHP.");
			return;
		}

		List <Integer> oids = new ArrayList <Integer> ();
		for (TargetOID targetOID : targetOIDs) {
			// Each target OID is checked on its own; a NoResultException means the OID is absent
			// from tbl_pm_nodes, and it is skipped with a warning.
			Query q = em.createNativeQuery("select 1 from tbl_pm_nodes where pm_oid = ?1");
			q.setParameter(1, targetOID.getOid());
			try {
				q.getSingleResult();
				oids.add(targetOID.getOid());
			} catch (NoResultException ignore) {
				log.warn("PHP tagged to non-existant OID: " + targetOID.getOid());
			}	
		}

		if (oids.isEmpty()) {
			// At least one OID must exist in TBL_PM_NODES.
			throw new LoaderException("No valid target OID on PHP.");
		}

		// Delete existing PHP info for the valid OIDs.
		for (Integer oid: oids) {
			// Existing rows are looked up by OID and removed one at a time, with a flush after
			// each removal.
			PhpInfo phpInfo = em.find(PhpInfo.class, oid);
			if (phpInfo != null) {
				em.remove(phpInfo);
				em.flush();
			}
		}

		log.debug("PHP document status:" + md.getStatus());

		// Only AVAILABLE documents get new rows, so a REPLACED or DELETED PHP ends up with its
		// rows removed.
		if (Status.AVAILABLE.equals(md.getStatus())) {
			// Store PHP info for each valid target OID.
			for (Integer oid : oids) {

				log.debug("Saving PHP info for target OID " + oid + " (disclosure level: " + dlKey + ")");

				PhpInfo phpInfo = new PhpInfo();
				phpInfo.setOid(oid);
				phpInfo.setDisclosureLevelKey(dlKey);
				em.persist(phpInfo);
				em.flush();
			}
		}
	}

}
