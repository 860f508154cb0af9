package com.hp.ods.taxo;

import java.util.Date;

/**
 * Immutable class which represents a Product Master taxonomy node, which is or will be stored in the
 * KM as a document.
 * 
 */
public final class PMNode extends TaxoNode {

    private static final long serialVersionUID = 1L;

    private final Date pnumWebReleaseDate;
    private final Date pnameWebReleaseDate;
    /**
     * Strings are stored as given, and null is accepted for every one of them.
     */
    private final String highLevelAudience;
    private final String platformId;
    private final String productLineCode;
    private final String productLineName;
    
    /**
     * Null means no access, and any value, including 0, means access; hasPhp and hasGts test only
     * for null.
     */
    private final Integer phpDiscLevel;  // null - no access, 0 or higher - access
    private final Integer gtsDiscLevel;  // null - no access, 0 or higher - access
    

    public PMNode(final int oid, final int level, final String kmLevelMetaDataName,
            final Date pnumWebReleaseDate,
            final Date pnameWebReleaseDate,
            final String highLevelAudience,
            final String platformId,
            final String productLineCode,
            final String productLineName,
            final Integer phpDiscLevel,
            final Integer gtsDiscLevel) {
        super(oid, level, kmLevelMetaDataName);
        // Dates are copied here and in the getters, so no caller can change a node's dates through
        // a shared Date object.
        this.pnumWebReleaseDate = (pnumWebReleaseDate == null ? null : (Date) pnumWebReleaseDate.clone());
        this.pnameWebReleaseDate = (pnameWebReleaseDate == null ? null : (Date) pnameWebReleaseDate.clone());
        this.highLevelAudience = highLevelAudience;
        this.platformId = platformId;
        this.productLineCode = productLineCode;
        this.productLineName = productLineName;
        this.phpDiscLevel = phpDiscLevel;
        this.gtsDiscLevel = gtsDiscLevel;
    }

    public String getHighLevelAudience() {
        return highLevelAudience;
    }

    public Integer getPhpDiscLevel() {
        return phpDiscLevel;
    }

    /**
     * This is true for disclosure level 0 as well.
     */
    public boolean hasPhp() {
        return (phpDiscLevel != null);
    }

    public Integer getGtsDiscLevel() {
        return gtsDiscLevel;
    }

    public boolean hasGts() {
        return (gtsDiscLevel != null);
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getProductLineCode() {
        return productLineCode;
    }

    public String getProductLineName() {
        return productLineName;
    }

    public Date getPnameWebReleaseDate() {
        return (pnameWebReleaseDate == null ? null : (Date) pnameWebReleaseDate.clone());
    }

    public Date getPnumWebReleaseDate() {
        return (pnumWebReleaseDate == null ? null : (Date) pnumWebReleaseDate.clone());
    }

    /**
     * Give the user the ability to unsafely make a shallow copy of a taxonomy node for local use.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
