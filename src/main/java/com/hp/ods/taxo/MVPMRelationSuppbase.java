package com.hp.ods.taxo;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * Object representing relation between OID & parent OID of a Product Master node.
 * {@code MVPMRelation.SQL_MV_DESCANDATS} is fired, resulting in list of rows containing NODE &
 * NODE's PARENT oids, with each parent occuring in a separate row. Parent nodes may not have
 * corresponding database entry, they are not required to have their parents.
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
 */
@Entity
@IdClass(MVPMAbst.RelationId.class)
@Table(name = "MV_PM_NODES_SUPPBASE_RELATIONS")
public class MVPMRelationSuppbase {

    /**
     * This has the same layout as MVPMRelation over the support baseline view.
     * NativeQueryUtil.setRelMView maps PM_SUPPORT_BASELINE to this view name, so a rename must
     * change both.
     */
    private static final long serialVersionUID = 1L;

    private int oid;
    private int parentOid;

    /**
     * Instantiates new slim OID - parent OID pair.
     */
    public MVPMRelationSuppbase() {

    }

    /**
     * @return OID of this object
     */
    @Id
    @Column(name = "PM_OID", nullable = false)
    public int getOid() {
        return oid;
    }

    /**
     * The persistence provider fills rows through these setters; because the type is int, a NULL
     * column cannot be represented.
     */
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
