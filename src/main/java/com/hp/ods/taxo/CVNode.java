/*
 * Holds one immutable taxonomy node: the constructor hands the oid, level and level metadata name
 * to TaxoNode and keeps a tagging value and multi-value and active flags in final fields.
 */
package com.hp.ods.taxo;

/**
 * Immutable class which represents a master CVI taxonomy.
 * 
 */
public final class CVNode extends TaxoNode {

    private static final long serialVersionUID = 1L;

    private final String taggingValue;
    private final boolean multiValue;
    private final boolean active;

    public CVNode(final int oid, final int level, final String kmLevelMetaDataName,
            final String taggingValue, final boolean multiValue, final boolean active) {
        super(oid, level, kmLevelMetaDataName);
        this.taggingValue = taggingValue;
        this.multiValue = multiValue;
        this.active = active;
    }

    public String getTaggingValue() {
        return taggingValue;
    }

    public boolean isMultiValue() {
        return multiValue;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        // Prints only the oid and the tagging value, so oid 42 with value X gives CVNode[42, X],
        // and a null tagging value appears as null.
        final StringBuilder sb = new StringBuilder("CVNode[");
        sb.append(oid);
        sb.append(", ");
        sb.append(taggingValue);
        sb.append("]");
        return sb.toString();
    }

}
