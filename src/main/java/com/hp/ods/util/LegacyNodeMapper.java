package com.hp.ods.util;

import com.hp.ods.taxo.CVNode;
import com.hp.ods.taxo.NodeNotFoundException;
import com.hp.ods.taxo.Taxonomy;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class that maps/migrates between legacy ODS Convectra OIDs and Concentra OIDs.
 */
public class LegacyNodeMapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(LegacyNodeMapper.class);
	
	// Singleton instance 
	private static volatile LegacyNodeMapper instance = null;
	
	// Map between legacy O-number Convectra nodes and MSM equivalents
	private Map<Integer, CvNodeIdentifiers> oldNodeOIDs = new HashMap<Integer, CvNodeIdentifiers>();
	
	// Map between new node OID and Convectra node
	private Map<Integer, CvNodeIdentifiers> newNodeOIDs = new HashMap<Integer, CvNodeIdentifiers>();

	/**
	 * Legacy OIDs of the region and country nodes. Their subtrees get context-sensitive maps
	 * because the same Concentra key can stand for different legacy OIDs there.
	 */
	public static final int LEGACY_REGION_OID = 1617;
	public static final int LEGACY_COUNTRY_OID = 1625;
	
	// Legacy OIDs under the legacy region OID
	private HashSet<Integer> legacyRegionOids = new HashSet<Integer>();
	
	// Legacy OIDs under the legacy country OID
	private HashSet<Integer> legacyCountryOids = new HashSet<Integer>();
	
	// Context sensitive map for regions
	private Map<Integer, CvNodeIdentifiers> newNodeOIDs_region = new HashMap<Integer, CvNodeIdentifiers>();
	
	// Context sensitive map for countries
	private Map<Integer, CvNodeIdentifiers> newNodeOIDs_country = new HashMap<Integer, CvNodeIdentifiers>();
	
	// Mappings for new PHP nodes
	private static Map<String, Integer> phpReferenceMaterialOids = new HashMap<String, Integer>();
	private static Map<String, Integer> phpNavigationDetailOids = new HashMap<String, Integer>();
	private static Map<String, Integer> phpDiagnosticsOids = new HashMap<String, Integer>();
	static {
		// Keys are compared with child tagging values exactly, so spelling, case and spacing must
		// match the taxonomy.
		phpReferenceMaterialOids.put("Diagnostics & Utilities", 2403);
		phpReferenceMaterialOids.put("Drivers/Firmware/Patches", 2404);
		phpReferenceMaterialOids.put("Error Messages", 2405);
		phpReferenceMaterialOids.put("FAQ", 2406);
		phpReferenceMaterialOids.put("Indicators", 2407);
		phpReferenceMaterialOids.put("Jumpers/Switches", 2408);
		phpReferenceMaterialOids.put("Overview", 2409);
		phpReferenceMaterialOids.put("Parts - Options", 2410);
		phpReferenceMaterialOids.put("Parts - Spares", 2411);
		phpReferenceMaterialOids.put("Shipping Contents", 2412);
		phpReferenceMaterialOids.put("Specifications", 2413);
		phpReferenceMaterialOids.put("Standard Models", 2414);
		phpReferenceMaterialOids.put("Supported Configurations", 2415);
		phpReferenceMaterialOids.put("System Views", 2416);
		phpReferenceMaterialOids.put("Theory of Operation", 2417);
		phpReferenceMaterialOids.put("Troubleshooting", 2418);
		phpReferenceMaterialOids.put("Useful Links", 2419);
		phpReferenceMaterialOids.put("Warranty", 2420);
		
		phpNavigationDetailOids.put("Adjusting", 2380);
		phpNavigationDetailOids.put("Cabling", 2381);
		phpNavigationDetailOids.put("Cleaning", 2382);
		phpNavigationDetailOids.put("Configuring", 2383);
		phpNavigationDetailOids.put("Identifying", 2384);
		phpNavigationDetailOids.put("Inserting", 2385);
		phpNavigationDetailOids.put("Installing", 2386);
		phpNavigationDetailOids.put("Maintaining", 2387);
		phpNavigationDetailOids.put("Managing", 2388);
		phpNavigationDetailOids.put("Monitoring", 2389);
		phpNavigationDetailOids.put("Operating", 2390);
		phpNavigationDetailOids.put("Ordering", 2391);
		phpNavigationDetailOids.put("Planning", 2392);
		phpNavigationDetailOids.put("Removing", 2393);
		phpNavigationDetailOids.put("Replacing", 2394);
		phpNavigationDetailOids.put("Restoring", 2395);
		phpNavigationDetailOids.put("Starting", 2396);
		phpNavigationDetailOids.put("Stopping", 2397);
		phpNavigationDetailOids.put("Testing", 2398);
		phpNavigationDetailOids.put("Tuning ", 2399);
		phpNavigationDetailOids.put("Troubleshooting", 2400);
		phpNavigationDetailOids.put("Uninstalling", 2401);
		phpNavigationDetailOids.put("Updating", 2402);
		

		phpDiagnosticsOids.put("Insight Diagnostics", 2432);
		phpDiagnosticsOids.put("ISEE", 2433);
		phpDiagnosticsOids.put("ISPE", 2434);
		phpDiagnosticsOids.put("LTT Library & tape tool", 2435);
		phpDiagnosticsOids.put("MCA Analyzer", 2436);
		phpDiagnosticsOids.put("Navigator", 2437);
		phpDiagnosticsOids.put("ODE", 2438);
		phpDiagnosticsOids.put("OSEM", 2439);
		phpDiagnosticsOids.put("PrinterNet", 2440);
		phpDiagnosticsOids.put("SIM", 2441);
		phpDiagnosticsOids.put("STM", 2442);
		phpDiagnosticsOids.put("SysFault Mgr", 2443);
		phpDiagnosticsOids.put("Survey", 2444);
		phpDiagnosticsOids.put("WEBES CCAT", 2445);
		phpDiagnosticsOids.put("WEBES/SEA", 2446);
	}
	
	/**
	 * Get the singleton instance.
	 * 
	 * @return
	 */
	public static LegacyNodeMapper getInstance() {
	
		Taxonomy taxo = null;
		
		log.trace("LegacyNodeMapper.initializeTaxoBean - finding JNDI reference ods.3.0.Taxonomy#com.hp.ods.taxo.Taxonomy");
		try {
			log.debug("Instiatiating legacy node mapper");
			InitialContext ctx = new InitialContext();
			taxo = (Taxonomy) ctx.lookup("ods.3.0.Taxonomy#com.hp.ods.taxo.Taxonomy");
		} catch (NamingException e) {
			throw new RuntimeException("Failed to obtain Taxo EJB.");
		}
		
		return getInstance(taxo);
	}
	
	/**
	 * Get the singleton instance. The instance will be initialized (loading the legacy taxonomy XML) using
	 * the specified taxo instance.
	 * 
	 * @param taxo
	 * @return
	 */
	public static synchronized LegacyNodeMapper getInstance(Taxonomy taxo) {
		// Only the first call's taxo is used. Later calls return the existing instance whatever is
		// passed.
		if (instance == null)
			instance = new LegacyNodeMapper(taxo);
		return instance;
	}

	/**
	 * Rebuilds the singleton instance.
	 */
	public static void rebuild() {
		try {
			log.debug("Rebuilding legacy node mapper");
			InitialContext ctx = new InitialContext();
			Taxonomy taxo = (Taxonomy)ctx.lookup("ods.3.0.Taxonomy#com.hp.ods.taxo.Taxonomy");
			// The new instance is fully built before it replaces the old one. A naming failure is
			// logged and the old instance stays in place.
			instance = new LegacyNodeMapper(taxo);
		} catch (NamingException e) {
			log.error("Failed to rebuild LegacyNodeMapper instance", e);
		}
	}
	
	/**
	 * Private constructor. Initializes the maps.
	 * 
	 * @param taxo
	 */
	private LegacyNodeMapper(Taxonomy taxo) {
		init(taxo);
	}
	
	/**
	 * Initialize the maps.
	 * 
	 * @param taxo
	 */
	private void init(Taxonomy taxo) {
		try {
			initCvMap(taxo);
		} catch (Exception e) {
			// Parse, I/O and taxonomy errors become unchecked. The instance field is assigned only
			// after the constructor returns, so a failed getInstance leaves it null and the next
			// call tries again.
			throw new RuntimeException("Failed to inititalize legagy node mapper.", e);
		}
	}

	/**
	 * Build the maps mapping legacy ODS taxo nodes to the new MSM taxo nodes
	 * 
	 * @param taxo
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws NodeNotFoundException 
	 */
	private void initCvMap(Taxonomy taxo) throws ParserConfigurationException,
			SAXException, IOException, NodeNotFoundException {
		try {
			log.debug("loading extract of legacy ODS nodes.");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    InputStream is = LegacyNodeMapper.class.getClassLoader().getResourceAsStream("legacy-cv.xml");
		    if (is == null) {
		    	log.error("failed to find resource legacy-cv.xml");
		    	throw new RuntimeException("Unable to locate legacy taxo extract resource legacy-cv.xml");
		    }
		    Document doc = db.parse(is);
		    is.close();
		    // Reads the whole CV taxonomy once and indexes it by OID for the tree walk.
		    Map<Integer, CVNode> nodes = toMap(taxo.readCVNodes());
		    
		    log.debug("loading Conectra label name map.");
			is = LegacyNodeMapper.class.getClassLoader().getResourceAsStream("legacy-node-names.properties");
			if (is == null) {
		    	log.error("failed to find resource legacy-node-names.properties");
		    	throw new RuntimeException("Unable to locate legacy taxo extract resource legacy-node-names.properties");
		    }
			Properties props = new Properties();
			props.load(is);
			is.close();
			// The root CV node is expected under OID 0. Without it buildMap returns at once and
			// adds nothing.
			buildMap(doc.getDocumentElement(), nodes.get(0), nodes, props);
			
			// The three PHP passes find their parent nodes by name among the entries buildMap has
			// just put in newNodeOIDs, so they must run after it.
			addPhpNavigationDetailsMapping(nodes);
			addPhpReferenceMaterialsMapping(nodes);
			// Runs after the reference material pass, which may add the "Diagnostics & Utilities"
			// entry to newNodeOIDs that this pass then looks up by name.
			addPhpDiagnosticsAndUtilitiesMapping(nodes);
			
		} catch (RuntimeException rex) {
			log.error("Exception loading legacy node mapper", rex);
			throw rex;
		}
	}

	/**
	 * Map the new PHP navigation details. This requires finding the MSM nodes by name, as the old
	 * nodes are no longer available.
	 * 
	 * @param nodes
	 */
	private void addPhpNavigationDetailsMapping(Map<Integer, CVNode> nodes) {
		// Legacy OID given to the single node with the tag below. Its children get legacy OIDs
		// from phpNavigationDetailOids.
		final int PHP_NAV_DETAIL_OID = 2330;
		final String PHP_NAV_DETAIL_TAG = "Firmware/BIOS";
		
		// check if legacy OID is already mapped
		CvNodeIdentifiers nodeIDs = getNodeFromLegacyOdsOid(PHP_NAV_DETAIL_OID);
		// Skips only when the legacy OID already points to a nonzero Concentra key other than
		// itself. An entry mapped to 0 or to the same number is remapped by name.
		if (nodeIDs != null && nodeIDs.getConcentraKey() != 0 && nodeIDs.getConcentraKey() != PHP_NAV_DETAIL_OID) {
			log.debug("No mapping necessary for PHP Navigation Details (legacy OID " + 
						PHP_NAV_DETAIL_OID + ") - already mapped to " + nodeIDs.getConcentraKey());		
			return;
		} 
				
		List<CvNodeIdentifiers> phpNavigationDetailNodes = getNodesFromName(PHP_NAV_DETAIL_TAG);
		// Only set the mapping if there's exactly one match. 
		if (phpNavigationDetailNodes == null || phpNavigationDetailNodes.size() != 1) {
			log.debug("Too many matches to set PHP navigation details mapping.");
			return;
		}
		
		log.debug("Setting PHP Navigation Detail node mapping");
		nodeIDs = phpNavigationDetailNodes.get(0);
		nodeIDs.setLegacyOdsOid(PHP_NAV_DETAIL_OID);
		oldNodeOIDs.put(PHP_NAV_DETAIL_OID, nodeIDs);
		// The matched Concentra key must be present in nodes; otherwise parent is null and the
		// loop below throws NullPointerException.
		CVNode parent = nodes.get(nodeIDs.getConcentraKey());
		
		// Set the children OIDs
		for (Integer childId : parent.getChildren()) {
			CVNode child = nodes.get(childId);
			
			if (child != null) {
				// set the OID 
				if (phpNavigationDetailOids.containsKey(child.getTaggingValue())) {
					Integer legacyOid = phpNavigationDetailOids.get(child.getTaggingValue());
					// With context 0 this reads newNodeOIDs. An entry found there keeps its
					// Concentra key and only gains the new legacy OID.
					CvNodeIdentifiers childNodeIds = getNodeFromConcentraKey(childId);
					if (childNodeIds == null)  {
						// phpNavigationDetail does not have an OID mapping, create new CvNodeIdentifiers
						childNodeIds = new CvNodeIdentifiers(child.getTaggingValue(), child.getOid(), legacyOid);
						oldNodeOIDs.put(legacyOid, childNodeIds);
						newNodeOIDs.put(child.getOid(), childNodeIds);
						
					} else {
						// set the legacy OID for existing phpNavigationDetail node
						childNodeIds.setLegacyOdsOid(legacyOid);
						oldNodeOIDs.put(legacyOid, childNodeIds);
					}
				} else {
					log.debug("No legacy OID found for PHP navigation detail OID " + child.getTaggingValue());
				}
			} else {
				log.debug("No child node found");
			}
		} 
	}

	
	/**
	 * Map the Diagnostics & Utilities PHP nodes.
	 * @param nodes
	 */
	private void addPhpDiagnosticsAndUtilitiesMapping(Map<Integer, CVNode> nodes) {
		final int PHP_DIAGNOSTICS_OID = 2431; 
		final String PHP_DIAGNOSTICS_TAG = "Diagnostics & Utilities";

		// check if legacy OID is already mapped
		CvNodeIdentifiers nodeIDs = getNodeFromLegacyOdsOid(PHP_DIAGNOSTICS_OID);
		if (nodeIDs != null && nodeIDs.getConcentraKey() != 0 && nodeIDs.getConcentraKey() != PHP_DIAGNOSTICS_OID) {
			log.debug("No mapping necessary for PHP Navigation Details (legacy OID " + 
						PHP_DIAGNOSTICS_OID + ") - already mapped to " + nodeIDs.getConcentraKey());		
			return;
		} 
				
		List<CvNodeIdentifiers> phpDiagnosticsNodes = getNodesFromName(PHP_DIAGNOSTICS_TAG);
		// Only set the mapping if there's exactly one match. 
		if (phpDiagnosticsNodes != null && phpDiagnosticsNodes.size() == 1) {
			log.debug("Setting PHP Diagnostics & Utilities node mapping.");
			nodeIDs = phpDiagnosticsNodes.get(0);
			nodeIDs.setLegacyOdsOid(PHP_DIAGNOSTICS_OID);
			oldNodeOIDs.put(PHP_DIAGNOSTICS_OID, nodeIDs);
			CVNode parent = nodes.get(nodeIDs.getConcentraKey());
			log.trace("child count: " + parent.getChildren().size());
			
			// Set the children OIDs
			for (Integer childId : parent.getChildren()) {
				CVNode child = nodes.get(childId);
				log.trace("child OID: " + childId + "; node: " + child);
				if (child != null) {
					// set the OID 
					if (phpDiagnosticsOids.containsKey(child.getTaggingValue())) {
						Integer legacyOid = phpDiagnosticsOids.get(child.getTaggingValue());
						CvNodeIdentifiers childNodeIds = getNodeFromConcentraKey(childId);
						if (childNodeIds == null)  {
							// child node does not have an OID mapping, create new CvNodeIdentifiers
							childNodeIds = new CvNodeIdentifiers(child.getTaggingValue(), child.getOid(), legacyOid);
							oldNodeOIDs.put(legacyOid, childNodeIds);
							newNodeOIDs.put(child.getOid(), childNodeIds);
							
						} else {
							// set the legacy OID for existing child node
							childNodeIds.setLegacyOdsOid(legacyOid);
							oldNodeOIDs.put(legacyOid, childNodeIds);
						}
						log.trace("Mapped legacy oid " + legacyOid + " for node '" + child.getTaggingValue() + "' to Concentra OID " + childNodeIds.getConcentraKey());
					} else {
						log.debug("No legacy OID found for PHP Diagnostics OID " + child.getTaggingValue());
					}
				} else {
					log.debug("No child node found");
				}
			} 
		} else {
			log.debug("Too many matches to set PHP navigation details mapping.");
		}
		
	}
		
	/**
	 * Map the Reference Material PHP nodes.
	 * @param nodes
	 */
	private void addPhpReferenceMaterialsMapping(Map<Integer, CVNode> nodes) {
		final int REFERENCE_MATERIAL_LEGACY_OID = 2331; 
		final String REFERNCE_MATERIAL_TAG = "Reference Material";
		final String REFERNCE_MATERIAL_TAG_2 = "php_reference_material";
		
		// check if legacy OID is already mapped
		CvNodeIdentifiers nodeIDs = getNodeFromLegacyOdsOid(REFERENCE_MATERIAL_LEGACY_OID);
		if (nodeIDs != null && nodeIDs.getConcentraKey() != 0 && nodeIDs.getConcentraKey() != REFERENCE_MATERIAL_LEGACY_OID) {
			log.debug("No mapping necessary for PHP Reference Materials (legacy OID " + 
						REFERENCE_MATERIAL_LEGACY_OID + ") - already mapped to " + nodeIDs.getConcentraKey());		
			return;
		} 
				
		// The second tag is tried only when the first finds nothing. Several matches on the first
		// tag still skip the mapping.
		List<CvNodeIdentifiers> refMaterialNodes = getNodesFromName(REFERNCE_MATERIAL_TAG);
		if ( refMaterialNodes == null || refMaterialNodes.size() == 0) {
			refMaterialNodes = getNodesFromName(REFERNCE_MATERIAL_TAG_2);
		}
		// Only set the mapping if there's exactly one match. 
		if (refMaterialNodes == null || refMaterialNodes.size() != 1) {
			log.debug("Too many matches to set PHP reference material mapping.");
			return;
		}
		
		log.debug("Setting PHP Reference Material node mapping");
		nodeIDs = refMaterialNodes.get(0);
		nodeIDs.setLegacyOdsOid(REFERENCE_MATERIAL_LEGACY_OID);
		oldNodeOIDs.put(REFERENCE_MATERIAL_LEGACY_OID, nodeIDs);
		CVNode parent = nodes.get(nodeIDs.getConcentraKey());
		// Set the children OIDs
		for (Integer childId : parent.getChildren()) {
			CVNode child = nodes.get(childId);
			
			if (child != null) {
				// set the OID 
				if (phpReferenceMaterialOids.containsKey(child.getTaggingValue())) {
					Integer legacyOid = phpReferenceMaterialOids.get(child.getTaggingValue());
					CvNodeIdentifiers childNodeIds = getNodeFromConcentraKey(childId);
					if (childNodeIds == null)  {
						// child node does not have an OID mapping, create new CvNodeIdentifiers
						childNodeIds = new CvNodeIdentifiers(child.getTaggingValue(), child.getOid(), legacyOid);
						oldNodeOIDs.put(legacyOid, childNodeIds);
						newNodeOIDs.put(child.getOid(), childNodeIds);
						
					} else {
						// set the legacy OID for existing child node
						childNodeIds.setLegacyOdsOid(legacyOid);
						oldNodeOIDs.put(legacyOid, childNodeIds);
					}
					log.trace("Mapped legacy oid " + legacyOid + " for node '" + child.getTaggingValue() + "' to Concentra OID " + childNodeIds.getConcentraKey());
				} else {
					log.debug("No legacy OID found for PHP reference material OID " + child.getTaggingValue());
				}
			} else {
				log.debug("No child node found");
			}
		} 
	}
	
	/**
	 * Hand a DOM element representing a CV node; look up the equiv node in the new CV taxonomy; find
	 * the map and build the new list
	 * 
	 * @param e
	 * @param node
	 * @param allNodeMap
	 * @param nodeNameMappings
	 */
	private void buildMap(Element e, CVNode node, Map<Integer, CVNode> allNodeMap, Properties nodeNameMappings) {
		// Stops at a missing Concentra node or element. This is how unmatched legacy subtrees are
		// skipped.
		if (node == null || e == null)
			return;

		if ((node.getLevel() <= 0) && (node.getLevel() <= 2)) {
		}

		NodeList childElements = e.getChildNodes();

		List<CVNode> childNodes = getNodes(node.getChildren(), allNodeMap);

		// Child elements are in parsed order 
		for (int i = 0; i < childElements.getLength(); i++)  {
			Node xmlNode = childElements.item(i);
			
			if (xmlNode instanceof Element) {
				Element element = (Element)xmlNode;
		
				// A missing or non-numeric oid attribute throws NumberFormatException, which
				// aborts construction of the mapper.
				Integer oid = Integer.parseInt(element.getAttribute("oid"));
				String tagVal = element.getAttribute("name");

				// A null key makes allNodeMap.get(key) null, so the recursive call below returns
				// at once and the whole legacy subtree under this element stays unmapped.
				Integer key = findKeyByTagVal(childNodes, tagVal, nodeNameMappings);

				if (oid == LEGACY_REGION_OID)
				{
					legacyRegionOids.add(LEGACY_REGION_OID);
					// Region and country subtrees are walked twice. This call fills only the
					// context map, and the buildMap call below fills the general maps. That lets
					// one Concentra key resolve to a different legacy OID depending on context.
					buildMap_region(element, allNodeMap.get(key), allNodeMap, nodeNameMappings);
				}
				else if (oid == LEGACY_COUNTRY_OID)
				{
					legacyCountryOids.add(LEGACY_COUNTRY_OID);
					buildMap_country(element, allNodeMap.get(key), allNodeMap, nodeNameMappings);
				}

				StringBuilder indent = new StringBuilder();
				
				// Indent of level plus one spaces, used only in the trace output.
				for (int j = 0; j <= node.getLevel(); j++)
				{
					indent.append(" ");
				}
				
				log.trace(indent.toString() + "OID: " + oid + ", key: " + key + ", tagVal: " + tagVal);

				if (key == null) {
					log.debug("No mapping found for OID: " + oid);
				} else {
					CvNodeIdentifiers ids = new CvNodeIdentifiers(tagVal, key, oid);
					// Entries are keyed both ways. When two legacy elements match the same
					// Concentra key, the one parsed last wins in newNodeOIDs.
					oldNodeOIDs.put(ids.getLegacyOdsOid(), ids);
					newNodeOIDs.put(ids.getConcentraKey(), ids);
					if (oid == LEGACY_REGION_OID)
					{
						newNodeOIDs_region.put(ids.getConcentraKey(), ids);
					}
					else if (oid == LEGACY_COUNTRY_OID)
					{
						newNodeOIDs_country.put(ids.getConcentraKey(), ids);
					}
				}

				buildMap(element, allNodeMap.get(key), allNodeMap, nodeNameMappings);
			}
		}

	}

	/**
	 * Finds the child whose tagging value or display name equals the legacy name, ignoring case.
	 * The first matching child in children order wins; returns null if none matches.
	 */
	private static Integer findKeyByTagVal(List<CVNode> cn, String tagVal, Properties props) {

		// The properties file renames legacy labels. A label without an entry is matched as it
		// stands.
		String legacyNodeName = props.getProperty(tagVal, tagVal);
		
		for (CVNode n : cn) {
			
			String taggingValue = n.getTaggingValue();
			// A null tagging value does not match, and the display name is tried next.
			if (legacyNodeName.equalsIgnoreCase(taggingValue))
			{
				return n.getOid();
			}
						
			String nodeName = n.getOidDisplayName();
			
			if (legacyNodeName.equalsIgnoreCase(nodeName)) {
				return n.getOid();
			}

		}

		return null;
	}

	private static List<CVNode> getNodes(List<Integer> children, Map<Integer, CVNode> allNodeMap) {
		ArrayList<CVNode> l = new ArrayList<CVNode>();

		for (Integer oid : children) {
			l.add(allNodeMap.get(oid));
		}

		return l;
	}
	
	/**
	 * A later node with the same OID replaces an earlier one.
	 */
	private static Map<Integer, CVNode> toMap(Collection<CVNode> nodes) {
		HashMap<Integer, CVNode> m = new HashMap<Integer, CVNode>();
		for (CVNode node : nodes) {
			m.put(node.getOid(), node);
		}
		return m;
	}
	
	/**
	 * Get the CVNodeIdentifiers for the specified obsoleteOdsOid.
	 * 
	 * @param obsoleteOdsOid
	 * @return CvNodeIdentifiers, or null if not found
	 */
	public CvNodeIdentifiers getNodeFromLegacyOdsOid(int obsoleteOdsOid) {
		return oldNodeOIDs.get(obsoleteOdsOid);
	}
	
	/**
	 * Gets the names and OIDs for the specified Concentra oid.
	 * 
	 * @param concentraOid
	 * @return
	 */
	public CvNodeIdentifiers getNodeFromConcentraKey(int concentraOid) {
		return getNodeFromConcentraKey(concentraOid, 0);
	}
	
	/**
	 * Context sensitive get.
	 * 
	 * @param concentraOid
	 * @param obsoleteOdsOid
	 * @return
	 */
	public CvNodeIdentifiers getNodeFromConcentraKey(int concentraOid, int obsoleteOdsOid) {
		
		// The context is a legacy OID. The region and country OIDs and every legacy OID under them
		// select the matching context map. The default context 0 reads the general map unless 0
		// itself was recorded under one of those nodes.
		if (legacyRegionOids.contains(obsoleteOdsOid))
		{
			return newNodeOIDs_region.get(concentraOid);
		}

		if (legacyCountryOids.contains(obsoleteOdsOid))
		{
			return newNodeOIDs_country.get(concentraOid);
		}
		
		return newNodeOIDs.get(concentraOid);
	}
	
	/**
	 * Gets the name and OIDs for nodes with the specified name.
	 * 
	 * @param nodeName 
	 * @return a list with 0 or more matches
	 */
	public List<CvNodeIdentifiers> getNodesFromName(String nodeName) {
		List<CvNodeIdentifiers> retVal = new ArrayList<CvNodeIdentifiers>();
		for (CvNodeIdentifiers ids : newNodeOIDs.values()) {
			if (ids.getName().equals(nodeName)) {
				retVal.add(ids);
			}
		}
		return retVal;
	}
	
	/**
	 * Map a MSM oid to an old ODS oid
	 * 
	 * @param key
	 * @return valid oid or, if key is not found, the passed value
	 */
	public int map2Legacy(int key) {
		CvNodeIdentifiers ids = newNodeOIDs.get(key);
		if (ids == null)
		{
			ids = getNodeFromConcentraKey(key);
		}
		
		// An unmapped key comes back unchanged, so the result cannot tell an unmapped key from one
		// mapped to the same number.
		int retVal = ids == null ? key : ids.getLegacyOdsOid();
		
		// If the general map gives a legacy OID recorded under the region or country node, the
		// lookup is redone in that context, which may give a different legacy OID for the same
		// key.
		if (legacyRegionOids.contains(retVal))
		{
			retVal = map2Legacy(key, LEGACY_REGION_OID);
		}
		else if (legacyCountryOids.contains(retVal))
		{
			retVal = map2Legacy(key, LEGACY_COUNTRY_OID);
		}
		
		log.debug("Mapped " + key + " to " + retVal + " with no context");
		
		return retVal;
	}

	/**
	 * We can't do a simple map because of conflicting CV node ids between the old and new system. The legacy_region 
	 * and legacy_country nodes help resolve this issue. 
	 * 
	 * @param key
	 * @param oid
	 * @return
	 */
	public int map2Legacy(int key, int oid) {
		
		// Stays 0 only when oid belongs to neither context. Both 0 and key mean "no context
		// mapping" and lead to the general map below. Example: key 5000 in region context, with no
		// region or country entry, falls through to newNodeOIDs.get(5000).
		int retVal = 0;
		
		if (legacyRegionOids.contains(oid))
		{
			retVal = map2Legacy_region(key); 
			
			// Getting the key itself back means the region map has no entry for it.
			if (retVal == key)
			{
				// Is there a mapping in country?
				retVal = map2Legacy_country(key);
			}
		}
		else if (legacyCountryOids.contains(oid))
		{
			retVal = map2Legacy_country(key);
		}
		
		if (retVal == 0 || retVal == key)
		{
			CvNodeIdentifiers ids = newNodeOIDs.get(key);
			if (ids == null)
			{
				ids = getNodeFromConcentraKey(key);
			}
			
			retVal = ids == null ? key : ids.getLegacyOdsOid();
		}
		
		return retVal;
 	}


	/**
	 * Map the old ODS oid to msm
	 * 
	 * @param oid
	 * @return the msm oid, or oid if not found
	 */
	public int map2MSM(int oid) {
		CvNodeIdentifiers ids = oldNodeOIDs.get(oid);
		// An unknown legacy OID comes back unchanged.
		return ids == null ? oid : ids.getConcentraKey();
	}

	/**
	 * Map a list of msm oids to old ODS oids
	 * 
	 * @param l
	 * @return the mapped oids, or l if it is null or empty
	 */
	public List<Integer> map2Legacy(List<Integer> l) {
		// Null or empty input is returned as the same reference, not a copy.
		if (l == null || l.isEmpty())
			return l;

		List<Integer> mapped = new ArrayList<Integer>();
		for (Integer key : l) {
			mapped.add(map2Legacy(key));
		}
		
		return mapped;
	}
	
	/**
	 * List version of "context" sensitive keys
	 * 
	 * @param l
	 * @param oid
	 * @return
	 */
	public List<Integer> map2Legacy(List<Integer> l, int oid) {
		if (l == null || l.isEmpty())
			return l;

		List<Integer> mapped = new ArrayList<Integer>();
		// Here the context oid is looked up as a Concentra key of the context maps, not as a
		// legacy OID as in map2Legacy(int, int). Elements with no context entry come back
		// unchanged instead of going through the general map.
		if (newNodeOIDs_region.containsKey(oid))
		{
			// Region context
			for (Integer key : l) {
				mapped.add(map2Legacy_region(key));
			}
			
			return mapped;
		}
		
		if (newNodeOIDs_country.containsKey(oid))
		{
			// Country context
			for (Integer key : l) {
				mapped.add(map2Legacy_country(key));
			}
			
			return mapped;
		}
		
		return map2Legacy(l);
	}
	
	/**
	 * Region context only. A key without a region entry is returned unchanged.
	 */
	public int map2Legacy_region(int key)
	{
		CvNodeIdentifiers ids = newNodeOIDs_region.get(key);
		return ids == null ? key : ids.getLegacyOdsOid();
	}
	
	public int map2Legacy_country(int key)
	{
		CvNodeIdentifiers ids = newNodeOIDs_country.get(key);
		return ids == null ? key : ids.getLegacyOdsOid();
	}
	
	/**
	 * Walks like buildMap but fills only newNodeOIDs_region, and records every legacy OID it
	 * visits as region context.
	 */
	private void buildMap_region(Element e, CVNode node, Map<Integer, CVNode> allNodeMap, Properties nodeNameMappings) {
		if (node == null || e == null)
			return;

		if ((node.getLevel() <= 0) && (node.getLevel() <= 2)) {
		}

		NodeList childElements = e.getChildNodes();
		
		List<CVNode> childNodes = getNodes(node.getChildren(), allNodeMap);

		// Child elements are in parsed order 
		for (int i = 0; i < childElements.getLength(); i++)  {
			Node xmlNode = childElements.item(i);
			if (xmlNode instanceof Element) {
				Element element = (Element)xmlNode;
		
				Integer oid = Integer.parseInt(element.getAttribute("oid"));
				// Every legacy OID under the region node joins the region context, even when no
				// Concentra node matches it.
				legacyRegionOids.add(oid);
				String tagVal = element.getAttribute("name");
				Integer key = findKeyByTagVal(childNodes, tagVal, nodeNameMappings);

				StringBuilder indent = new StringBuilder();
				
				for (int j = 0; j <= node.getLevel(); j++)
				{
					indent.append(" ");
				}
				
				log.trace(indent.toString() + "OID: " + oid + ", key: " + key + ", tagVal: " + tagVal);

				if (key == null) {
					log.debug("No mapping found for OID: " + oid);
				} else {
					CvNodeIdentifiers ids = new CvNodeIdentifiers(tagVal, key, oid);
					newNodeOIDs_region.put(ids.getConcentraKey(), ids);
				}

				buildMap_region(element, allNodeMap.get(key), allNodeMap, nodeNameMappings);
			}
		}
	}
	
	/**
	 * Walks like buildMap_region but for the country context, with a level limit and warnings on
	 * early stops.
	 */
	private void buildMap_country(Element e, CVNode node, Map<Integer, CVNode> allNodeMap, Properties nodeNameMappings) {
		if (node == null)
		{
			log.warn("Country node map: No country node in doc");
			return;
		}
		
		if (e == null)
		{
			log.warn("Country node map: No element");
			return;
		}

		// Only nodes at level 1 or 2 are mapped, so the country walk stops as soon as it reaches a
		// deeper node.
		if ((node.getLevel() <= 0) || (node.getLevel() > 2))
		{
			log.warn("Country node map: wrong level");
			return;
		}
		

		NodeList childElements = e.getChildNodes();
		
		List<CVNode> childNodes = getNodes(node.getChildren(), allNodeMap);

		// Child elements are in parsed order 
		for (int i = 0; i < childElements.getLength(); i++)  {
			Node xmlNode = childElements.item(i);
			if (xmlNode instanceof Element) {
				Element element = (Element)xmlNode;
		
				Integer oid = Integer.parseInt(element.getAttribute("oid"));
				// Every legacy OID under the country node joins the country context, even when no
				// Concentra node matches it.
				legacyCountryOids.add(oid);
				String tagVal = element.getAttribute("name");
				Integer key = findKeyByTagVal(childNodes, tagVal, nodeNameMappings);

				StringBuilder indent = new StringBuilder();
				
				for (int j = 0; j <= node.getLevel(); j++)
				{
					indent.append(" ");
				}
				
				log.trace(indent.toString() + "OID: " + oid + ", key: " + key + ", tagVal: " + tagVal);

				if (key == null) {
					log.debug("No mapping found for OID: " + oid);
				} else {
					CvNodeIdentifiers ids = new CvNodeIdentifiers(tagVal, key, oid);
					newNodeOIDs_country.put(ids.getConcentraKey(), ids);
				}

				buildMap_country(element, allNodeMap.get(key), allNodeMap, nodeNameMappings);
			}
		}

	}

}
