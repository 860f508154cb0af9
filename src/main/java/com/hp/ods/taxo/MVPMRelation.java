package com.hp.ods.taxo;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityResult;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;

/**
 * Object representing relation between OID & parent OID of a Product Master node.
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
@SqlResultSetMapping(name = "relationMapping", 
        entities = {
                        @EntityResult(
                                entityClass = MVPMRelation.class) 
                        } 
)
@Entity
@IdClass(MVPMAbst.RelationId.class)
@Table(name = "MV_PM_NODES_RELATIONS")
public class MVPMRelation extends MVPMAbst {

    // There is one row per node and parent pair, so a node with two parents appears twice. The
    // relationMapping mapping lets native queries return this type, and their select list must
    // supply PM_OID and PARENT_OID.
    private static final long serialVersionUID = 1L;

    // These are primitive ints, so a NULL column cannot be loaded; both columns are declared
    // non-null.
    private int oid;
    private int parentOid;

    /**
     * Instantiates new slim OID - parent OID pair.
     */
    public MVPMRelation() {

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

    /**
     * @return string representing "[oid, parent_oid]".
     */
    @Override
    public String toString() {
        // For example, OID 12 with parent 5 prints [12, 5].
        return "[" + oid + ", " + parentOid + "]";
    }
}
