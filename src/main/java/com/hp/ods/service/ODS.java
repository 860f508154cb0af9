/*
 * Declares the ODS service contract that remote clients call and that ODSLocal reuses for local
 * callers; ODSBean implements both. The methods fall into groups for session data, product
 * taxonomy, document metadata, indexing events, references, controlled vocabularies, payloads,
 * stored processes and application parameters. In ODSBean most calls go straight to a session,
 * taxonomy or data bean. Results that hold documents or taxonomy nodes are then checked, filtered
 * or masked against the caller's disclosure level.
 */
package com.hp.ods.service;

import com.hp.ods.data.DataLayerException;
import com.hp.ods.data.DocNotFoundException;
import com.hp.ods.data.IdxEvent;
import com.hp.ods.data.IdxEventNotFoundException;
import com.hp.ods.data.IdxEventStatus;
import com.hp.ods.data.MD;
import com.hp.ods.data.MDProp;
import com.hp.ods.data.PL;
import com.hp.ods.data.Property;
import com.hp.ods.data.ReferenceException;
import com.hp.ods.taxo.CVNode;
import com.hp.ods.taxo.NodeNotFoundException;
import com.hp.ods.taxo.PMNode;
import com.hp.ods.taxo.TooManyResultsException;
import com.hp.ods.util.PMRelations;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public interface ODS {
	
	// ---------------------------------------
	// session data support
	// ---------------------------------------
	public int newSession(byte[] sessionData) throws IOException;
	
	/**
	 * The id passed here and to storeSessionData is the one newSession returned; ODSBean forwards
	 * all three session calls to the session bean unchanged.
	 */
	public byte[] loadSessionData(int sessionId) throws IOException;
	
	public void storeSessionData(int sessionId, byte[] sessionData) throws IOException;
	

	// ---------------------------------------
	// taxonomy/metadata support
	// ---------------------------------------
	
	public Collection<Integer> readOIDs(String displayName, List levels);
	
	public Collection<Integer> readAncestorOids(int oid, PMRelations pmRel);
	
	/**
	 * List form of the ancestor lookup; readPathOidsForPNumber in ODSBean calls it with the oids
	 * of its search hits and PM_ALL.
	 */
	public Collection<Integer> readAncestorOids(List oids, PMRelations pmRel);
	
	public Collection<String> readPMDisplayNames(int oid, int level, Locale locale);
	
	/**
	 * In ODSBean, returned nodes that carry a PHP or GTS disclosure level come back as copies,
	 * with that level set to null when the caller may not see it.
	 */
	public Collection<PMNode> readPMNodes(int oid, int levels, PMRelations pmRel) throws NodeNotFoundException, TooManyResultsException, DataLayerException;
	
	public List<PMNode> searchPMNodes(String searchStr, int level, boolean belowLevel, int maxResults, Locale locale, PMRelations pmRel) throws TooManyResultsException, DataLayerException;
	
	/**
	 * In ODSBean, this and readMetadataByKey throw DisclosureException in three cases: the
	 * document has no disclosure level, its stored properties can't be read, or the caller lacks
	 * the level.
	 */
	public MD readMetadataByDocId(String docId) throws DocNotFoundException, DisclosureException, DataLayerException;
	
	public MD readMetadataByKey(int key) throws DocNotFoundException, DisclosureException, DataLayerException;
	
	/**
	 * With complete set, ODSBean also reads payloads, references, views, target oids and path oids
	 * on the MD before returning it.
	 */
	public MD readMetadataByDocId(String docId, boolean complete) throws DocNotFoundException, DisclosureException, DataLayerException;
	
	/**
	 * Splits the complete flag: complete covers payloads, references and views, and readPM covers
	 * target and path oids.
	 */
	public MD readMetadataByDocId(String docId, boolean complete, boolean readPM) throws DocNotFoundException, DisclosureException, DataLayerException;
	
	/**
	 * ODSBean leaves out revisions above the caller's disclosure level instead of failing the
	 * whole call.
	 */
	public List<MD> readMetadataRevisionsByDocId(String docId) throws DocNotFoundException, DisclosureException, DataLayerException;
	
	/**
	 * ODSBean performs this as a logical delete in the data layer.
	 */
	public void deleteDocument(String docId) throws DocNotFoundException, DataLayerException;
	
	
	// ---------------------------------------
	// indexing event support
	// ---------------------------------------
	
	public Collection<IdxEvent> readAndLockNewEvents(String indexer, int max);
	
	public Collection<IdxEvent> readEvents(String docId);
	
	public Collection<IdxEvent> readEvents(String indexer, IdxEventStatus status, int max);
	
	public void updateEvent(Integer id, IdxEventStatus status, String message) throws IdxEventNotFoundException;
	

	// ---------------------------------------
	// reference support
	// ---------------------------------------

	public int referenceSet(String docId, String sysId, String refId) throws DocNotFoundException, DisclosureException, ReferenceException, DataLayerException;
	
	public int referenceRelease(String docId, String sysId, String refId) throws DocNotFoundException, DisclosureException, ReferenceException, DataLayerException;
	
	
	// ---------------------------------------
	// controlled vocabulary support
	// ---------------------------------------
	
	public Collection<CVNode> readCVNodes(int oid) throws NodeNotFoundException;
	
	public Collection<CVNode> readCVNodes(String cvName) throws NodeNotFoundException;
	
	
	// ---------------------------------------
	// corporate taxonomy support
	// ---------------------------------------	
	
	public Integer[] lookupSupportOIDs(Integer[] oids);
	
	public Integer[] lookupMarketingOIDs(Integer[] oids);
	
	/**
	 * @param pnumber product number to search for
	 * @return oids of the matching nodes together with their ancestors, or an empty collection if none match
	 */
	public Collection<Integer> readPathOidsForPNumber(String pnumber) throws TooManyResultsException, DataLayerException;

	
	// ---------------------------------------
	// metadata properties support
	// ---------------------------------------	
	
	public List<MD> readMetaDataByCollectionId(String collId);
	
	/**
	 * Returns documents, while queryDocIDs takes the same filters and returns only doc ids; in
	 * ODSBean the MD list is cut to the documents the caller may see.
	 */
	public List<MD> queryMetadata(PropertyQuery[] pqs, Integer[] oids, boolean ancestors, boolean descendants, Date updateTimestamp, int maxResults, PMRelations pmRel);
	
	public List<String> queryDocIDs(PropertyQuery[] pqs, Integer[] oids, boolean ancestors, boolean descendants, Date updateTimestamp, int maxResults, PMRelations pmRel);
	
	public Collection<Property> readAllPropertyDescriptions();
	
	
	// ---------------------------------------
	// payload support
	// ---------------------------------------
	
	public PL readPayload(String docId)	throws DocNotFoundException, DisclosureException;
	
	public Long readPayloadSize(String docId);

	/**
	 * ODSBean passes the view name straight to the data layer's refresh.
	 */
	public void refreshMView(String name) throws DataLayerException;

	public void runPMDeltaProcess(String process) throws DataLayerException;
	public Boolean isPMDeltaProcessDisabled();
	public String lastProcessStatus() throws DataLayerException;
	
	// ---------------------------------------
	// more metadata properties support
	// ---------------------------------------	
	
	public List<MDProp> readPropsByDocId(String docId) throws DocNotFoundException;
	
	// ---------------------------------------
	// app param support
	// ---------------------------------------
	public String readAppParam( String paramName);
	
	/**
	 * For applications params which specify a number, return the int value, while
	 * using the passed value as a default.
	 */
	int readIntAppParam( String paramName, int defaultValue);
	
	
}
