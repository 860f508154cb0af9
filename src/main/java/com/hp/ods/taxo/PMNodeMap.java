/*
 * Turns raw query rows into an in-memory set of PM nodes with parent/child links. addNodes makes
 * one PMNode per distinct oid and adds one locale display name per row, so repeated rows for an
 * oid only add names. Nodes are held both in a map for lookup by oid and in a list in first-seen
 * order. Level names and metadata come from the shared PMNodeCache. Call addNodes before
 * addRelations, because relations only attach to nodes already in the map.
 */
package com.hp.ods.taxo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PMNodeMap {
	
	static Log log = LogFactory.getLog(PMNodeMap.class);
	
	/**
	 * Caps new distinct nodes per instance; the exception fires when the count passes it, on the
	 * 10001st new node.
	 */
	private static final int MAX_NODES_READ = 10000;

	private PMNodeCache pmCache = PMNodeCache.getInstance();       // singleton approach
	private Map<Integer, PMNode> nodeMap = new HashMap<Integer, PMNode>();
	/**
	 * Holds each node once, since a node is added only when its oid is not yet in the map.
	 */
	private List<PMNode> nodeList = new ArrayList<PMNode>();
	
	public Map<Integer,PMNode> getMap() {
		return nodeMap;
	}
	
	public List<PMNode> getList() {
		return nodeList;
	}
	
	public PMNode get(Integer oid) {
		return nodeMap.get(oid);
	}
	
	public Set<Integer> getOIDs() {
		return nodeMap.keySet();
	}
	
	/**
	 * Rows hold oid, level, name, two dates, four strings, language, country and two optional
	 * numbers, in that order. Returns only new nodes, so rows for oid 5 in en, de and fr give one
	 * node with three names and a count of 1.
	 */
	public int addNodes(List<Object[]> rl) throws TooManyResultsException {
		int c = 0;
		for (Object[] r : rl) {
			Integer oid = ((BigDecimal) r[0]).intValue();
			if (oid.intValue() == -1)
				continue;
			Integer level = ((BigDecimal) r[1]).intValue();
			String displayName = (String) r[2];
			Date l6wrd = (Date) r[3];
			Date l7wrd = (Date) r[4];
			String hla =  (String) r[5];
			String platformId = (String) r[6];
			String productLineCode = (String) r[7];
			String productLineName = (String) r[8];
			Locale locale = new Locale((String) r[9], (String) r[10]);
			// These two columns may be null and stay null on the node; the other numeric columns
			// are cast without a null check.
			Integer phpDL =  r[11] == null ? null : Integer.valueOf(((BigDecimal) r[11]).intValue());
			Integer gtsDL =  r[12] == null ? null : Integer.valueOf(((BigDecimal) r[12]).intValue());
			PMNode node = nodeMap.get(oid);
			if (node == null) {
				node = new PMNode(oid, level, kmLevelMetadataName(level), l6wrd, l7wrd, hla, platformId
				                 , productLineCode, productLineName, phpDL, gtsDL);
				node.setKmLevelDisplayNames(kmLevelDisplayName(level));
				nodeMap.put(oid, node);
				nodeList.add(node);
				if (++c > MAX_NODES_READ)  // hard limiting
					throw new TooManyResultsException();
			}
			// Applies to new and existing nodes alike; a second row with the same locale
			// overwrites the earlier name.
			node.setOidDisplayName(displayName, locale);
		}
		return c;
	}
	
	/**
	 * Counts every row whose two oids are not -1, even when neither node is in the map.
	 */
	public int addRelations(List<Object[]> rrl) {
		int c = 0;
		for (Object[] r : rrl) {
			Integer oid = ((BigDecimal) r[0]).intValue();
			Integer parentOid = ((BigDecimal) r[1]).intValue();
			if (oid.intValue() == -1 || parentOid.intValue() == -1)
				continue;
			PMNode node = nodeMap.get(oid);
			// A missing end is left unlinked; addParent and addChild ignore duplicates, so
			// repeated rows add no extra links.
			if (node != null)
				node.addParent(parentOid);
			node = nodeMap.get(parentOid);
			if (node != null)
				node.addChild(oid);
			c++;
		}
		return c;
	}
	
	private Map<Locale, String> kmLevelDisplayName(int level) {
		return pmCache.kmLevelDisplayNames(level);
	}
	
	private String kmLevelMetadataName(int level) {
		return pmCache.kmLevelMetadataName(level);
	}

	public boolean isEmpty() {
		return nodeMap.isEmpty();
	}

}
