package com.hp.ods.taxo;

import com.hp.ods.util.PMRelations;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Only readPMNodes and searchPMNodes declare TooManyResultsException; the CV and ancestor reads
 * have no result limit in their signatures.
 */
public interface Taxonomy {
	
	/**
	 * Reads the PM nodes for the given oid and level, following the given relations
	 */
	public Collection<PMNode> readPMNodes(int oid, int level, PMRelations pmRelations) throws NodeNotFoundException,
			TooManyResultsException;
	
	/**
	 * Refreshes the materialized view with the given name
	 */
	public void refreshMView(String viewNm);
	/**
	 * 
	 *  get list of Marketing Nodes from PM Oid
	 * 
	 * @throws NodeNotFoundException - If node not found for given oid
	 * 
	 */
	public Collection<CVNode> readCVNodes(int oid) throws NodeNotFoundException;
	
	/**
	 * 
	 *  get list of Marketing Nodes from PM name
	 * 
	 * @param name - Name String for finding node Oid 
	 * 
	 * @throws NodeNotFoundException - If node not found
	 * 
	 */
	public Collection<CVNode> readCVNodes(String name) throws NodeNotFoundException;
	
	/**
	 * 
	 *  read all Marketing Nodes
	 * 
	 * @throws NodeNotFoundException - If no node is found
	 * 
	 */
	public Collection<CVNode> readCVNodes() throws NodeNotFoundException;
	
	/**
	 * Returns the ancestors of an oid
	 * 
	 * @param pmOid - oid for which parents list is required
	 * @param pmRelations - Parent relations to be used for lookup
	 * 
	 */
	public Collection<Integer> readAncestorOids(int pmOid, PMRelations pmRelations);
	
	/**
	 * Returns the ancestors for all given PM OIDs
	 * 
	 * @param oids - Search oids
	 * 
	 */
	public Collection<Integer> readAncestorOids(List<Integer> oids, PMRelations pmRelations);
	
	public Integer[] lookupSupportOIDs(Integer[] servicePMOids);
	
	public Integer[] lookupMarketingOIDs(Integer[] pmOids);
	
	public Collection<Integer> readOIDs(String query, List<Integer> levels);


	/**
	 * Text based search.
	 * @param level If -1 all levels will be searched
     * @param maxResults Limit for search results. If more would be returned an exception will occur
	 */
	public List<PMNode> searchPMNodes(String text, int level, boolean belowLevel, int maxResults,
								   Locale locale, PMRelations pmRels) throws TooManyResultsException;

	
	/**
	 * Retrieves a display name list for a PM node
	 * 
	 * @param level The home level 
	 * @return Collection of display names
	 */
	public Collection<String> readPMDisplayNames(int oid, int level, Locale locale);
	
	
	public void updateCacheStamp(String cacheName);
	public void checkCache();
	public void loadLevelNames();

	public Collection<Integer> updateGtsMapping(Map<Integer, Integer> mappings);
	public String readTaggingValue(Integer interfaceOid) throws NodeNotFoundException;
	
	public Double pmCacheHitRate();
}
