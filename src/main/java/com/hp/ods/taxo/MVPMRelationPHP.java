package com.hp.ods.taxo;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.Table;

/**
 * Object representing relation between OID & parent OID of a Product Master node with PHP documents.
 * See also {@code MVPMAbst.SQL_MV_DESCANDATS_PHP}.
 * 
 * <ol>
 * <li>Parent nodes are computed; Result:
 * <ul>
 * <li>XXXX node1</li>
 * <li>XXXX node2</li>
 * <li>...</li>
 * </ul>
 * <li>Above nodes are joined so that 1st result column (descendant) is 2nd (parent), ordered by
 * PARENT_OID; Result:
 * <ul>
 * <li>Node1 parent1</li>
 * <li>Node1 parent2</li>
 * <li>...</li>
 * <li>Node2 parent1</li>
 * <li>...</li>
 * </ul>
 * 
 */@NamedNativeQueries({
     // The first half walks the full relation view from ?1 down to depth ?2. The second half adds
     // every full-view row whose parent is a node reached by the same walk in the PHP view, that
     // is, the direct children of PHP nodes. UNION removes pairs found by both halves. Each of ?1
     // and ?2 appears twice and takes one bound value.
     @NamedNativeQuery(name = "mvPMRelationsPHP", query =
          "SELECT distinct r.pm_oid, r.parent_oid FROM MV_PM_NODES_RELATIONS r "
         + "START WITH r.pm_oid = ?1 "
         + "CONNECT BY PRIOR r.pm_oid = r.parent_oid AND LEVEL <= ?2 "
         + "UNION "
         + "SELECT distinct a.pm_oid, a.parent_oid FROM MV_PM_NODES_RELATIONS a "
         + "WHERE a.parent_oid in "
         + "(SELECT r.pm_oid from MV_PM_NODES_PHP_RELATIONS r "
         + "START WITH r.pm_oid = ?1 "
         + "CONNECT BY PRIOR r.pm_oid = r.parent_oid AND LEVEL <= ?2)",
         resultClass = MVPMRelationPHP.class) 
     })
@Entity
@IdClass(MVPMAbst.RelationId.class)
@Table(name = "MV_PM_NODES_PHP_RELATIONS")
public class MVPMRelationPHP extends MVPMAbst {

    private static final long serialVersionUID = 1L;

    private int oid;
    private int parentOid;

    /**
     * Instantiates new slim OID - parent OID pair.
     */
    public MVPMRelationPHP() {

    }

    /**
     * @return OID of this object
     */
    @Id
    @Column(name = "PM_OID", nullable = false)
    public int getOid() {
        return oid;
    }

    public void setOid(final int oid) {
        this.oid = oid;
    }

    /**
     * @return OID of parent object
     */
    @Id
    @Column(name = "PARENT_OID", nullable = false)
    public int getParentOid() {
        return parentOid;
    }

    public void setParentOid(final int parentOid) {
        this.parentOid = parentOid;
    }
}
