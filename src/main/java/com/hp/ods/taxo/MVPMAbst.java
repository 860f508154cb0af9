package com.hp.ods.taxo;

import java.io.Serializable;

/**
 * In these queries the start row is LEVEL 1, so ?2 = 2 returns the start OID and its direct
 * children.
 */
public abstract class MVPMAbst implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Query to get descendant nodes.
     * Parameter ?1 is the PM OID, parameter ?2 the tree depth.
     */
    public static final String SQL_MV_DESCANDATS_PHP =
        "SELECT r.pm_oid from MV_PM_NODES_PHP_RELATIONS r "
        + "START WITH r.pm_oid = ?1 CONNECT BY PRIOR r.pm_oid = r.parent_oid AND LEVEL <= ?2";
    
    /**
     * Query to get descendant nodes.
     * Parameter ?1 is the PM OID, parameter ?2 the tree depth.
     */
    public static final String SQL_MV_DESCANDATS =
        "SELECT r.pm_oid from MV_PM_NODES_RELATIONS r "
        + "START WITH r.pm_oid = ?1 CONNECT BY PRIOR r.pm_oid = r.parent_oid AND LEVEL <= ?2";

    /**
     * Identity of a relation row. A node has one row per parent, so the pair is the key.
     */
    public static class RelationId implements Serializable {

        private static final long serialVersionUID = 1L;

        private int oid;
        private int parentOid;

        public int getOid() {
            return oid;
        }

        public void setOid(final int oid) {
            this.oid = oid;
        }

        public int getParentOid() {
            return parentOid;
        }

        public void setParentOid(final int parentOid) {
            this.parentOid = parentOid;
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof RelationId && ((RelationId) o).oid == oid && ((RelationId) o).parentOid == parentOid;
        }

        @Override
        public int hashCode() {
            return 31 * oid + parentOid;
        }
    }
}
