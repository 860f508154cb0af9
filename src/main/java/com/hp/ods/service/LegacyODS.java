package com.hp.ods.service;

import com.hp.ods.data.DataLayerException;
import com.hp.ods.taxo.CVNode;
import com.hp.ods.taxo.NodeNotFoundException;
import com.hp.ods.util.CvNodeIdentifiers;

import java.util.Collection;
import java.util.List;

/**
 * Service interface for ODS 2.x compatible access to the controlled vocabulary.
 */
public interface LegacyODS {
    
    /**
     * Return the node identifiers for the given legacy ODS OID
     * @param legacyOid a 2.x ODS node OID
     * @return the node identifiers
     * @throws DataLayerException
     */
    public CvNodeIdentifiers getNodeByLegacyOid(int legacyOid) throws DataLayerException;
    
    /**
     * Return the node identifiers for the given NSM node key
     * @param concentraKey a concentra node key
     * @return the node identifiers
     * @throws DataLayerException
     */
    public CvNodeIdentifiers getNodeByConcentraKey(int concentraKey) throws DataLayerException;
    /**
     * Return the node identifiers for the given NSM node key and taxonomy key
     * @param concentraKey a concentra node key
     * @param taxoKey taxonomy key
     * @return the node identifiers
     * @throws DataLayerException
     */
    public CvNodeIdentifiers getNodeByConcentraKey(int concentraKey, int taxoKey) throws DataLayerException;
    
    /**
     * Return a collection of nodes matching the given name.
     * @param name name of subject
     * @return the matching node identifiers
     * @throws DataLayerException 
     */
    public Collection<CvNodeIdentifiers> getNodesByName(String name) throws DataLayerException;

    // -------------------- CV node/tree methods ---------------------------
    
    /**
     * Return a collection with the CV Node matching the given node id and all the immediate children of the node. 
     * @param legacyOid node ID
     * @return a collection of CV objects with the node matching the given node and its children
     * @throws NodeNotFoundException
     */
    Collection<CVNode> readCVNodes(int legacyOid) throws NodeNotFoundException;
    
    /**
     * Map the given collection of CVNode objects to legacy OIDs.
     * @param nodes
     * @return a list containing the given collection of nodes with the node identifiers mapped to ODS
     * 2.x node identifiers.
     */
    List<CVNode> map2Legacy(Collection<CVNode> nodes);
    
    /**
     * Map the given collection of CVNode objects, using the given taxoKey, to legacy OIDs.
     * @param nodes
     * @param taxoKey
     * @return a list containing the given collection of nodes with the node identifiers mapped to ODS 2.x node
     * identifiers.
     */
    List<CVNode> map2Legacy(Collection<CVNode> nodes, int taxoKey);
    
    /**
     * Map the given CVNode object, and all its relationships, to legacy OIDs.
     * @param node
     * @return a copy of the given CVNode with its ID mapped to an ODS 2.x ID, or null if the node is null.
     */
    CVNode map2Legacy(CVNode node);    
    /**
     * Map the given CVNode object, and all its relationships, using the given taxoKey, to legacy OIDs.
     * @param node
     * @param taxoKey
     * @return a copy of the given CV node with its ID mapped to an ODS 2.x ID, or null if the node is null.
     */
    CVNode map2Legacy(CVNode node, int taxoKey);

    /**
     * Map an oid to an NSM key.
     */
    Integer map2NSM(int oid);
    
}
