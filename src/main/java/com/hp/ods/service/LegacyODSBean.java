/*
 * Stateless bean serving ODS 2.x style lookups on the controlled vocabulary. Lookups by legacy
 * OID, concentra key or name go straight to the LegacyNodeMapper obtained for the injected
 * Taxonomy, while node reads go to Taxonomy itself. The map2Legacy methods build new CVNode copies
 * whose own, child and parent identifiers are translated by that mapper, with or without a
 * taxonomy key, and whose display names are copied over.
 */
package com.hp.ods.service;

import com.hp.ods.data.DataLayerException;
import com.hp.ods.taxo.CVNode;
import com.hp.ods.taxo.NodeNotFoundException;
import com.hp.ods.taxo.TaxoNode;
import com.hp.ods.taxo.Taxonomy;
import com.hp.ods.util.CvNodeIdentifiers;
import com.hp.ods.util.LegacyNodeMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The legacy version of the ODS taxonomy.
 */
@Stateless(name = "LegacyODSBean", mappedName = "ods.3.0.LegacyODS")
@Remote(LegacyODS.class)
@Local({LegacyODSLocal.class})
public class LegacyODSBean implements LegacyODS, LegacyODSLocal {
    
    static Log log = LogFactory.getLog(LegacyODSBean.class);
    
    @EJB private Taxonomy taxo;
    
    /* ------------------------------------ Subject Methods -------------------------- */
    
    public CvNodeIdentifiers getNodeByLegacyOid(int legacyOid) throws DataLayerException {
        return LegacyNodeMapper.getInstance(this.taxo).getNodeFromLegacyOdsOid(legacyOid);
    }
    
    public CvNodeIdentifiers getNodeByConcentraKey(int concentraKey) throws DataLayerException {
        // The one-argument form is the two-argument lookup with a taxonomy key of 0.
        return LegacyNodeMapper.getInstance(this.taxo).getNodeFromConcentraKey(concentraKey, 0);
    }
    
    public CvNodeIdentifiers getNodeByConcentraKey(int concentraKey, int taxoKey) throws DataLayerException {
        return LegacyNodeMapper.getInstance(this.taxo).getNodeFromConcentraKey(concentraKey, taxoKey);
    }
    
    public Collection<CvNodeIdentifiers> getNodesByName(String name) throws DataLayerException {
        return LegacyNodeMapper.getInstance(this.taxo).getNodesFromName(name);
    }
    
    /* ---------------------------------- Node Methods ----------------------- */
    
    public Collection<CVNode> readCVNodes(int oid) throws NodeNotFoundException {
       return taxo.readCVNodes(oid);
    }
    
    // Maps each node through the single-node overload in iteration order; a null entry yields a
    // null entry in the result, and the collection itself must not be null.
    public List<CVNode> map2Legacy(Collection<CVNode> nodes) {
        List<CVNode> newNodes = new ArrayList<CVNode>();
        for (CVNode node : nodes) {
            newNodes.add(map2Legacy(node));
        }
        return newNodes;        
    }
    
    public List<CVNode> map2Legacy(Collection<CVNode> nodes, int taxoKey) {
        List<CVNode> newNodes = new ArrayList<CVNode>();
        for (CVNode node : nodes) {
            newNodes.add(map2Legacy(node, taxoKey));
        }
        return newNodes;
    }
    
    public CVNode map2Legacy(CVNode node) {
        if (node == null) {
            return null;
        }
        
       // The copy keeps the level, metadata name, tagging value and the multi-value and active
       // flags; only the OID is translated.
       CVNode newNode = new CVNode(
             LegacyNodeMapper.getInstance(this.taxo).map2Legacy(node.getOid()), 
             node.getLevel(), 
             node.getKmLevelMetaDataName(), 
             node.getTaggingValue(), 
             node.isMultiValue(), 
             node.isActive());
       
       // Child and parent identifiers are handed to the mapper as whole lists rather than being
       // mapped node by node here.
       newNode.addChildren(LegacyNodeMapper.getInstance(this.taxo).map2Legacy(node.getChildren()));
       newNode.addParents(LegacyNodeMapper.getInstance(this.taxo).map2Legacy(node.getParents()));
       copyDisplayNames(node, newNode);
       
       return newNode;
    }
    
    public CVNode map2Legacy(CVNode node, int taxoKey) {
        if (node == null) {
            return null;
        }
                
        // Same as the one-argument copy, except that every OID translation goes through the
        // taxonomy-keyed mapper calls.
        int legacyOid = LegacyNodeMapper.getInstance(this.taxo).map2Legacy(node.getOid(), taxoKey);
        CVNode newNode = new CVNode(
            legacyOid, 
            node.getLevel(), 
            node.getKmLevelMetaDataName(), 
            node.getTaggingValue(), 
            node.isMultiValue(), 
            node.isActive());

        List<Integer> childOids = LegacyNodeMapper.getInstance(this.taxo).map2Legacy(node.getChildren(), taxoKey);
        newNode.addChildren(childOids);
        
        List<Integer> parentOids = LegacyNodeMapper.getInstance(this.taxo).map2Legacy(node.getParents(), taxoKey);
        newNode.addParents(parentOids);
        
        copyDisplayNames(node, newNode);
        
        return newNode;
    }
    
    // Copies display names locale by locale; a source with no name map leaves the destination's
    // names untouched.
    private void copyDisplayNames(TaxoNode src, TaxoNode dst) {
        Map<Locale, String> names = src.getOidDisplayNames();
        if (names != null) {
            for (Locale locale : names.keySet()) {
                dst.setOidDisplayName(src.getOidDisplayName(locale), locale);
            }
        }
    }
    
    // Reverse of the legacy mapping: when identifiers are found, their concentra key is returned;
    // when none are, the OID itself comes back, so an unmapped 7 yields 7 rather than null.
    public Integer map2NSM(int oid) {
       CvNodeIdentifiers nodeIds = LegacyNodeMapper.getInstance(this.taxo).getNodeFromLegacyOdsOid(oid);
       if (nodeIds == null) {
          return oid;
       } else {
          return nodeIds.getConcentraKey();
       }
    }
    
}
