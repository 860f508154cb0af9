/*
 * A stateless session bean implements the ODS service by forwarding each call to one of three
 * injected local beans for session, taxonomy or data, and adds disclosure-level checks. The
 * dlCheck around-invoke method wraps every business method of the bean. It runs the call, then
 * rejects, filters or masks MD, PL, MDProp and PMNode results by whether the caller holds the role
 * for the document's disclosure level. Several metadata methods also touch related data on each MD
 * before returning it. The rule itself lives in the two private disclosureLevelCheck overloads:
 * they read the disclosure_level property and turn it into a dl_ role name via DLMapper.
 */
package com.hp.ods.service;

import com.hp.ods.data.DataLayerException;
import com.hp.ods.data.DataLocal;
import com.hp.ods.data.DocNotFoundException;
import com.hp.ods.data.HistMDProp;
import com.hp.ods.data.IdxEvent;
import com.hp.ods.data.IdxEventNotFoundException;
import com.hp.ods.data.IdxEventStatus;
import com.hp.ods.data.MD;
import com.hp.ods.data.MDProp;
import com.hp.ods.data.MDPropComparator;
import com.hp.ods.data.PL;
import com.hp.ods.data.Property;
import com.hp.ods.data.ReferenceException;
import com.hp.ods.session.SessionLocal;
import com.hp.ods.taxo.CVNode;
import com.hp.ods.taxo.NodeNotFoundException;
import com.hp.ods.taxo.PMNode;
import com.hp.ods.taxo.TaxonomyLocal;
import com.hp.ods.taxo.TooManyResultsException;
import com.hp.ods.util.AppParamSupport;
import com.hp.ods.util.DLErrorInterceptor;
import com.hp.ods.util.MDPropXmlUtil;
import com.hp.ods.util.PMRelations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptors;
import javax.interceptor.InvocationContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Stateless(name="ODSBean", mappedName="ods.3.0.ODS")
@Remote(ODS.class)
@Local(ODSLocal.class)
public class ODSBean extends AppParamSupport implements ODS, ODSLocal {

	static Log log = LogFactory.getLog(ODSBean.class);
	
	/**
	 * Container-injected local bean that all three session methods forward to.
	 */
	@EJB
	private SessionLocal session;

	/**
	 * Taxonomy bean behind the PM node, ancestor, controlled vocabulary and support/marketing oid
	 * lookups.
	 */
	@EJB
	private TaxonomyLocal taxo;

	/**
	 * Data bean behind the metadata, payload, event, reference, property and stored process calls.
	 */
	@EJB
	private DataLocal data;

	/**
	 * Supplies the caller's principal to bizLog and answers the dl_ role checks in
	 * disclosureLevelCheck.
	 */
	@Resource
	private SessionContext sessionCtx;
	
	// ----------------------------------------------------------
	// session support
	// ----------------------------------------------------------
	
	public byte[] loadSessionData(int sessionId) throws IOException {
		return session.loadSessionData(sessionId);
	}
	
	public int newSession(byte[] sessionData) throws IOException {
		return session.newSession(sessionData);
	}
	
	public void storeSessionData(int sessionId, byte[] sessionData) throws IOException {
		session.storeSessionData(sessionId, sessionData);
	}
	
	// ----------------------------------------------------------
	// taxonomy support
	// ----------------------------------------------------------
	
	public Collection<Integer> readAncestorOids(int oid, PMRelations pmRel) {
		return taxo.readAncestorOids(oid, pmRel);
	}
	
	public Collection<String> readPMDisplayNames(int oid, int level, Locale locale) {
		return taxo.readPMDisplayNames(oid, level, locale);
	}

	public List<MDProp> readPropsByDocId(String docId) throws DocNotFoundException {
		return data.readPropsByDocId(docId);
	}

	public Collection<Integer> readAncestorOids(List oids, PMRelations pmRel) {
		return taxo.readAncestorOids(oids, pmRel);
	}
	
	public Collection<Integer> readOIDs(String displayName, List levels) {
		return taxo.readOIDs(displayName, levels);
	}
	
	@Interceptors(DLErrorInterceptor.class)
	public Collection<PMNode> readPMNodes(int oid, int levels, PMRelations pmRel) throws NodeNotFoundException, TooManyResultsException, DataLayerException {
		return taxo.readPMNodes(oid, levels, pmRel);
	}
	
	@Interceptors(DLErrorInterceptor.class)
	public List<PMNode> searchPMNodes(String searchStr, int level, boolean belowLevel, int maxResults, Locale locale, PMRelations pmRel) throws TooManyResultsException, DataLayerException {
		return taxo.searchPMNodes(searchStr, level, belowLevel, maxResults, locale, pmRel);
	}
	
	// ----------------------------------------------------------
	// payload support
	// ----------------------------------------------------------
	
	public PL readPayload(String docId)	throws DocNotFoundException, DisclosureException {
		return data.readPayload(docId);
	}
	
	public Long readPayloadSize(String docId) {
		return data.readPayloadSize(docId);
	}
	
	// ----------------------------------------------------------
	// metadata support
	// ----------------------------------------------------------
	
	public MD readMetadataByKey(int key) throws DocNotFoundException, DisclosureException, DataLayerException {
		MD md = data.readMetadataByKey(key);
		// The returned value is dropped and the call is made for its effect on md;
		// disclosureLevelCheck falls back to this same history property when md has no direct
		// disclosure_level property.
		md.getHistMdProp();
		// Throws before the method returns; dlCheck repeats the same check on the returned MD.
		disclosureLevelCheck(md);
		return md;
	}
	
	public List<MD> readMetadataRevisionsByDocId(String docId) throws DocNotFoundException, DataLayerException {
		// No check in the loop: dlCheck filters the returned list afterwards and drops revisions
		// the caller may not see.
		List<MD> mds = data.readMetadataRevisionsByDocId(docId);
		for( MD md : mds) {
			md.getHistMdProp();
		}
		return mds;
	}

	@Interceptors(DLErrorInterceptor.class)
	public MD readMetadataByDocId(String docId) throws DocNotFoundException, DisclosureException, DataLayerException {
		MD md = data.readMetadataByDocId(docId);
		md.getHistMdProp();
		disclosureLevelCheck(md);
		return md;
	}

	@Interceptors(DLErrorInterceptor.class)
	public MD readMetadataByDocId(String docId, boolean complete) throws DocNotFoundException, DisclosureException, DataLayerException {
		// This is a plain call on this, not through the container, so DLErrorInterceptor and
		// dlCheck run only around the outer method; the inner body still performs its own
		// disclosure check.
		MD md = readMetadataByDocId(docId);
		// Each getter's result is ignored; the calls are made for their effect on md before it is
		// returned.
		if( complete ) {
			md.getPayloads();
			md.getReferences();
			md.getViews();
			md.getTargetOIDs();
			md.getPathOIDs();
		}
		
		return md;
	}

	@Interceptors(DLErrorInterceptor.class)
	public MD readMetadataByDocId(String docId, boolean complete, boolean readPM) throws DocNotFoundException, DisclosureException, DataLayerException {
		MD md = readMetadataByDocId(docId);
		if( complete ) {
			md.getPayloads();
			md.getReferences();
			md.getViews();
		}
		if( readPM ) {
			md.getTargetOIDs();
			md.getPathOIDs();
		}
		
		return md;
	}
	
	@Interceptors(DLErrorInterceptor.class)
	public void deleteDocument(String docId) throws DocNotFoundException, DataLayerException {
		data.logicalDelete(docId);
	}
	
	public List<MD> readMetaDataByCollectionId(String collId) {
		// A collection id is matched against the text property col_id.
		return data.readMetaDataByTextProp("col_id", collId);
	}
	
	// ----------------------------------------------------------
	// indexing event support
	// ----------------------------------------------------------
	
	public Collection<IdxEvent> readEvents(String indexer, IdxEventStatus status, int max) {
		return data.readEvents(indexer, status, max);
	}
	
	public Collection<IdxEvent> readAndLockNewEvents(String indexer, int max) {
		return data.readAndLockNewEvents(indexer, max);
	}
	
	public Collection<IdxEvent> readEvents(String docId) {
		return data.readEvents(docId);
	}
	
	public void updateEvent(Integer id, IdxEventStatus status, String message) throws IdxEventNotFoundException {
		data.updateEvent(id, status, message);
	}
	
	// ----------------------------------------------------------
	// reference support
	// ----------------------------------------------------------
	
	@Interceptors(DLErrorInterceptor.class)
	public int referenceSet(String docId, String sysId, String refId) throws DocNotFoundException, DisclosureException, ReferenceException, DataLayerException {
		return data.referenceSet(docId, sysId, refId);
	}
	
	@Interceptors(DLErrorInterceptor.class)
	public int referenceRelease(String docId, String sysId, String refId) throws DocNotFoundException, DisclosureException, ReferenceException, DataLayerException {
		return data.referenceRelease(docId, sysId, refId);
	}
	
	// ----------------------------------------------------------
	// controlled vocabulary support
	// ----------------------------------------------------------

	public Collection<CVNode> readCVNodes(int oid) throws NodeNotFoundException {
		return taxo.readCVNodes(oid);
	}
	
	public Collection<CVNode> readCVNodes(String cvName) throws NodeNotFoundException {
		return taxo.readCVNodes(cvName);
	}
	
	// ----------------------------------------------------------
	// corporate taxonomy support
	// ----------------------------------------------------------
	
	public Integer[] lookupSupportOIDs(Integer[] oids) {
		return taxo.lookupSupportOIDs(oids);
	}
	
	public Integer[] lookupMarketingOIDs(Integer[] oids) {
		return taxo.lookupMarketingOIDs(oids);
	}
	
	@Interceptors(DLErrorInterceptor.class)
	public Collection<Integer> readPathOidsForPNumber(String pnumber) throws TooManyResultsException, DataLayerException {
		// Starts empty, so a search with no hits returns an empty collection rather than null.
		Collection<Integer> oids = new ArrayList<Integer>();
		// Searches level 7 only (belowLevel false), with at most 10 results, the US locale and all
		// PM relations; TooManyResultsException is declared by this search.
		List<PMNode> srchNodes = taxo.searchPMNodes(pnumber, 7, false, 10, Locale.US, PMRelations.PM_ALL);
		if( !srchNodes.isEmpty()) {
			List<Integer> l = new ArrayList<Integer>();
			for( PMNode node : srchNodes )
				l.add(node.getOid());
			// Replaces the empty list with the taxonomy's ancestor collection, then appends the
			// hits themselves: hits 5 and 9 with ancestors 1 and 2 give a collection holding 1, 2,
			// 5 and 9.
			oids = taxo.readAncestorOids(l, PMRelations.PM_ALL);
			oids.addAll(l);
		}
		return oids;
	}

	public List<MD> queryMetadata(PropertyQuery[] pqs, Integer[] oids, boolean ancestors, boolean descendants, Date updateTimestamp, int maxResults, PMRelations pmRel) {
		return data.queryMetadata(pqs, oids, ancestors, descendants, updateTimestamp, maxResults, pmRel);
	}
	
	public List<String> queryDocIDs(PropertyQuery[] pqs, Integer[] oids, boolean ancestors, boolean descendants, Date updateTimestamp, int maxResults, PMRelations pmRel) {
		return data.queryDocIDs(pqs, oids, ancestors, descendants, updateTimestamp, maxResults, pmRel);
	}

	// ----------------------------------------------------------
	// property support
	// ----------------------------------------------------------

	public Collection<Property> readAllPropertyDescriptions() {
		Collection<Property> props = data.readAllPropertyDescriptions();
		// Touches each property's translations before the collection leaves the bean; the value
		// itself is not used.
		for( Property p : props) {
			p.getTranslations();
		}
		return props;
	}
	
	// ----------------------------------------------------------
	// materialized view / stored procedure support
	// ----------------------------------------------------------	
	public void refreshMView(String name) throws DataLayerException {
		data.refreshMView( name);
		
	}

	public void runPMDeltaProcess(String process) throws DataLayerException {
		data.runPMDeltaProcess( process);
		
	}

	public Boolean isPMDeltaProcessDisabled(){
		return data.isPMDeltaProcessDisabled(); 
	}
	
	public String lastProcessStatus() throws DataLayerException {
		return data.lastProcessStatus();
	}
	
	// ----------------------------------------------------------
	// application param support
	// ----------------------------------------------------------
	public String readAppParam(String name){
		// Forwards to AppParamSupport so that the inherited lookups are reachable through the ODS
		// business interface.
		return super.readAppParam(name);
	}
	public int readIntAppParam(String name, int defaultValue){
		return super.readIntAppParam(name, defaultValue);
	}
	// ----------------------------------------------------------
	// business logging and disclosure interceptors
	// ----------------------------------------------------------
	public Object bizLog(InvocationContext ctx) throws Exception {
		// The start time is taken before proceed and handed to both log calls, together with the
		// method, the arguments and the caller name.
		long t1 = System.currentTimeMillis();
		String caller = sessionCtx.getCallerPrincipal().getName();
		try {
			Object result = ctx.proceed();
			com.log.ods.util.log.Log.bizInfo(ctx.getMethod(), ctx.getParameters(), caller, t1, result);
			return result;
		} catch (Exception e) {
			com.log.ods.util.log.Log.bizError(ctx.getMethod(), ctx.getParameters(), caller, t1, e);
			throw e;
		}
		
	}

	/**
	 * Runs around every business method of this bean. MD and PL results throw DisclosureException
	 * when the caller lacks the level. A collection is judged by its first element only: MD lists
	 * are filtered, MDProp lists come back empty when the caller may not see their document, and
	 * PMNode lists have restricted levels blanked. All other results pass unchanged.
	 */
	@AroundInvoke
	public Object dlCheck(InvocationContext ctx) throws Exception {
		try {
			// The business method runs first; every check below looks only at its return value.
			Object result = ctx.proceed();

			// check for null
			if( result == null )
				return result;
			
			// check for MD return value
			if( result instanceof MD ) {
				disclosureLevelCheck((MD)result);
				return result;
			}
			
			// check for PL return value
			if( result instanceof PL ) {
				PL pl = (PL)result;
				disclosureLevelCheck(pl.getMd());
				return result;
			}

			// check for collection 
			if( !(result instanceof Collection) )
				return result;
			
			Collection<?> c = (Collection<?>)result;
			// An empty collection has no first element to classify, so it passes through.
			if( c.isEmpty() )
				return result;
			
			// check for collection of MD return values
			if( c.iterator().next() instanceof MD ) {
				// A new list is returned in iteration order, so the caller gets a List even if a
				// Set came back; for three MDs whose middle one fails the check, the result holds
				// the first and the third.
				List<MD> visible = new ArrayList<MD>();
				for( Object o : c ) {
					if( !(o instanceof MD) )
						continue;
					MD md = (MD)o;
					try {
						disclosureLevelCheck(md);
						visible.add(md);
					} catch( DisclosureException e ) {
						// documents above the caller's disclosure level are left out
					}
				}
				return visible;
			}
			
			// check for collection of MDProp return values
			if( c.iterator().next() instanceof MDProp ) {
				try {
					// Only the first property's document is checked, so the whole list stands or
					// falls with that one document.
					disclosureLevelCheck(((MDProp)c.iterator().next()).getMd());
					return result;
				} catch( DisclosureException e ) {
					return new ArrayList<MDProp>();
				}
			}
			
			// Other element types, such as Integer oids or Strings, are returned unchanged.
			if( !(c.iterator().next() instanceof PMNode))
				return result;
			
			Collection<PMNode> nodes = (Collection<PMNode>)c;
			List<PMNode> newNodes = new ArrayList<PMNode>();
			for( PMNode node : nodes ) {
				// Only nodes carrying a PHP or GTS level are copied. The copy keeps a level the
				// caller passes and sets it to null otherwise, and a null level stays null because
				// the Integer check returns false for it.
				if( node.hasPhp() || node.hasGts()) {
					PMNode newNode = new PMNode(
						node.getOid(), node.getLevel(), node.getKmLevelMetaDataName(), 
						node.getPnumWebReleaseDate(), node.getPnameWebReleaseDate(), 
						node.getHighLevelAudience(), node.getPlatformId(), 
						node.getProductLineCode(), node.getProductLineName(), 
						(disclosureLevelCheck(node.getPhpDiscLevel()) ? node.getPhpDiscLevel() : null), 
						(disclosureLevelCheck(node.getGtsDiscLevel()) ? node.getGtsDiscLevel() : null) );
					// The copy takes over children, parents, per-locale display names and level
					// display names, so its links and names match the original.
					newNode.addChildren(node.getChildren());
					newNode.addParents(node.getParents());
					copyDisplayNames(node,newNode);
					newNode.setKmLevelDisplayNames(node.getKmLevelDisplayNames());
					newNodes.add(newNode);
				} else {
					newNodes.add(node);
				}
			}
			
			return newNodes; 
			
		} catch (Exception e) {
			// Rethrown as is, so checked exceptions from the business method and
			// DisclosureException reach the caller unchanged.
			throw e;
		}
	}

	
	// ------------------------------------------------------------
	// internals
	// ------------------------------------------------------------
	
	private void copyDisplayNames(PMNode src, PMNode dst) {
		// A null map copies nothing; otherwise each locale's name is set on dst under the same
		// locale.
		Map<Locale,String> names = src.getOidDisplayNames();
		if( names != null ) {
			for( Locale locale : names.keySet()) {
				dst.setOidDisplayName(src.getOidDisplayName(locale), locale);
			}
		}
	}

	
	private void disclosureLevelCheck(MD md) throws DisclosureException {
		// The direct property wins; the serialized history copy is read only when that property is
		// missing and a HistMDProp exists.
		MDProp dlProp = md.prop("disclosure_level");
		if( dlProp == null && md.getHistMdProp() != null ) {
			HistMDProp histMdProp = md.getHistMdProp();
			try {
				// The history data is decoded as UTF-8 and parsed into MDProps of md; any failure
				// here, including a parse error, is logged and becomes a DisclosureException, so
				// unreadable properties deny access.
				Collection<MDProp> allProps = MDPropXmlUtil.toMDProp(MDPropXmlUtil.bytesToUTF8String(histMdProp.getData()), md); 
				if( allProps != null && !allProps.isEmpty()) {
					List<MDProp> dlProps = propsByName("disclosure_level",allProps);
					if( dlProps != null && !dlProps.isEmpty()) {
						// propsByName sorts with MDPropComparator, so this is the first
						// disclosure_level property in that order.
						dlProp = dlProps.get(0);
					}	
				}
			} catch( Exception e ) {
				log.error("Failed to deserialize properties for doc: "+md.getDocId(),e);
				throw new DisclosureException("Failed to deserialize properties for doc: "+md.getDocId());
			}
		}
		// A document with no disclosure level anywhere is refused, not treated as public.
		if( dlProp == null )
			throw new DisclosureException("Document without disclosure level: "+md.getDocId());
		if( !disclosureLevelCheck( dlProp.getCvValueKey()))
			throw new DisclosureException("Insufficient disclosure level.");
	}
	
	private boolean disclosureLevelCheck(Integer dlKey) {
		// A null key denies, a key of 0 or below allows any caller, and any other key needs the
		// role dl_ followed by DLMapper's mapping of that key; for example, key 0 passes without a
		// role lookup.
		if( dlKey == null )
			return false;
		if( dlKey <= 0 )
			return true;
		DLMapper mapper = DLMapper.getInstance();
		return sessionCtx.isCallerInRole("dl_"+mapper.map(dlKey));
	}
	
	private static List<MDProp> propsByName(String name, Collection<MDProp> allProps) {
		// Returns null for null input and otherwise a new list, leaving allProps unmodified;
		// properties with no Property descriptor are skipped.
		if( allProps == null )
			return null;
		List<MDProp> l = new ArrayList<MDProp>();
		l.addAll(allProps);
		// Sorting before filtering fixes which match comes first for callers that take get(0).
		Collections.sort(l, new MDPropComparator());
		ArrayList<MDProp> c = new ArrayList<MDProp>();
		for( MDProp p : l ) {
    		com.hp.ods.data.Property prop = p.getProperty();
			if( prop != null && name.equals(prop.getName()))
				c.add(p);
		}
		return c;
	}
	
	
}
