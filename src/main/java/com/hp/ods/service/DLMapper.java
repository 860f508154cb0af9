/*
 * Lazily created singleton that turns a disclosure level key into a legacy ODS OID, passing small
 * keys through unchanged and looking larger ones up through LegacyNodeMapper.
 */
package com.hp.ods.service;

import com.hp.ods.util.CvNodeIdentifiers;
import com.hp.ods.util.LegacyNodeMapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DLMapper {
    static Log log = LogFactory.getLog(DLMapper.class);
    
    private static DLMapper instance = null;
    
    private DLMapper() {
    }
    
    public static synchronized DLMapper getInstance() {
        if (DLMapper.instance == null) {
            DLMapper.instance = new DLMapper();
        }
        return DLMapper.instance;
    }
    
    /**
     * Null gives null. A key of 5 is returned as 5. A key such as 42 is looked up, and if no
     * identifiers or a legacy OID of zero or less come back, a RuntimeException is thrown instead
     * of returning a default.
     */
    public Integer map(Integer dlKey) {
        if (dlKey == null) {
            return null;
        } else if (dlKey.intValue() < 10) {	//	Keys below 10 are already legacy keys, return them unmapped.
            log.debug("DL key is already a legacy key: " + dlKey);
            return dlKey;
        } else {
            CvNodeIdentifiers nodeIds = LegacyNodeMapper.getInstance().getNodeFromConcentraKey(dlKey.intValue());
            if (nodeIds != null && nodeIds.getLegacyOdsOid() > 0) {	//	Found a DL for this key
                return nodeIds.getLegacyOdsOid();
            } else {
                log.debug("No mapping found for key: " + dlKey);
                throw new RuntimeException("Unmappable disclosure level: " + dlKey);
            }
        }
    }
    
}
