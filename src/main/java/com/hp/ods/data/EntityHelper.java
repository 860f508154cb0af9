package com.hp.ods.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains helper functions to assist with database operations related to entities and their
 * dependent classes. For example, this helper contains bulk operations to single-step the 
 * deletion of dependent classes for an entity.
 */
public class EntityHelper
{
    static Log log = LogFactory.getLog(EntityHelper.class);
    
    /**
     * Deletes all payloads from the given metadata record.
     * @param em Persist manager (already initialized) to use for database operations.
     * @param md The persisted metadata record for which to remove payloads from.
     * @return Number of payloads that were removed.
     */
    public static int removePLs(EntityManager em, MD md)
    {
        // Bulk JPQL delete runs straight against the database; PL entities already loaded and the
        // md's in-memory collection are not updated. Returns 0 when md has no payloads.
        final Query q = em.createQuery("DELETE FROM com.hp.ods.data.PL AS p "
                                       + "WHERE p.md IN ("
                                       + "SELECT x FROM com.hp.ods.data.MD x "
                                       + "WHERE x.key = :key)");
        q.setParameter("key", md.getKey());
        final int c = q.executeUpdate();
        // Flush so any pending changes in this persistence context are written before the caller
        // continues.
        em.flush();
        return c;
    }
    
    /**
     * Deletes all metadata properties from the given metadata record.
     * @param em Persist manager (already initialized) to use for database operations.
     * @param md The persisted metadata record for which to remove properties for.
     * @return Number of property records that were removed.
     */
    public static int removeProps(EntityManager em, MD md)
    {
        // Same bulk-delete pattern as removePLs, applied to MDProp rows of this md.
        final Query q = em.createQuery("DELETE FROM com.hp.ods.data.MDProp AS p "
                                       + "WHERE p.md IN ("
                                       + "SELECT x FROM com.hp.ods.data.MD x "
                                       + "WHERE x.key = :key)");
        q.setParameter("key", md.getKey());
        final int c = q.executeUpdate();
        em.flush();
        return c;
    }
    
    /**
     * Deletes all target object IDs from the given metadata record.
     * @param em Persist manager (already initialized) to use for database operations.
     * @param md The persisted metadata record for which to remove target object IDs for.
     * @return Number of target object ID records that were removed.
     */
    public static int removeTgtOIDs(EntityManager em, MD md)
    {
        // Same bulk-delete pattern as removePLs, applied to TargetOID rows; mergeTgtOIDs uses it
        // when the source list is empty.
        final Query q = em.createQuery("DELETE FROM com.hp.ods.data.TargetOID AS t "
                                       + "WHERE t.md IN ("
                                       + "SELECT x FROM com.hp.ods.data.MD x "
                                       + "WHERE x.key = :key)");
        q.setParameter("key", md.getKey());
        final int c = q.executeUpdate();
        em.flush();
        return c;
    }
    
    /**
     * Deletes all path target OIDs from the given metadata record.
     * @param em Persist manager (already initialized) to use for database operations.
     * @param md The persisted metadata record for which to remove path target OIDs for.
     * @return Number of path target OID records that were removed.
     */
    public static int removePathOIDs(EntityManager em, MD md)
    {
        // Same bulk-delete pattern as removePLs, applied to PathOID rows; mergePathOIDs uses it
        // when the source list is empty.
        final Query q = em.createQuery("DELETE FROM com.hp.ods.data.PathOID AS p "
                                       + "WHERE p.md IN ("
                                       + "SELECT x FROM com.hp.ods.data.MD x "
                                       + "WHERE x.key = :key)");
        q.setParameter("key", md.getKey());
        final int c = q.executeUpdate();
        em.flush();
        return c;
    }
    
    /**
     * Removes a generic list of persisted objects from an entity manager to delete from database.
     * @param em Persist manager (already initialized) to use for database operations.
     * @param p A collection of persisted objects to remove from database.
     */
    public static void remove(EntityManager em, Collection<?> p)
    {
        // A null collection is a no-op and nothing is flushed.
        if(p != null)
        {
            for(Object o : p)
            {
                em.remove(o);
            }
            // One flush after the loop, so all removals reach the database together before
            // returning.
            em.flush();
        }
    }
    
    /**
     * Persists a generic list of transient objects to an entity manager to 
     * be inserted as new records in database.
     * @param em Persist manager (already initialized) to use for database operations.
     * @param p A collection of transient objects to persist to the database.
     */
    public static void persist(EntityManager em, Collection<?> p)
    {
        // A null collection is a no-op; an empty one still triggers a flush.
        if(p != null)
        {
            for(Object o : p)
                em.persist(o);
            em.flush();
        }
    }
    
    /**
     * Merges the destination metadata records target OIDs with the source list of target OIDs.
     * Destination list will have OIDs removed that do not exist in source list,
     * and destination list will have OIDs added from source list that do not exist in destination list.
     * @param em Persist manager (already initialized) to use for database operations.
     * @param dstMd The persisted destination metadata to merge
     * @param srcMd The persisted source metadata to merge source target OIDs from
     */
    public static void mergeTgtOIDs(EntityManager em, MD dstMd, MD srcMd)
    {
        log.debug("Merging target OIDs.");
        final Collection<TargetOID> sList = srcMd.getTargetOIDs();
        
        // A null or empty source clears the destination through the bulk delete, which leaves
        // dstMd.getTargetOIDs() in memory as it was.
        if((sList == null) || sList.isEmpty())
        {
            removeTgtOIDs(em, dstMd);
            return;
        }
        
        //Rebuild the OID list from source into destination as necessary.
        if (dstMd.getTargetOIDs() == null)
        {
            dstMd.setTargetOIDs(new ArrayList<TargetOID>());
        }
        final Collection<TargetOID>dList = dstMd.getTargetOIDs();
        // Used as a set: only the keys matter, every value is null.
        final HashMap<Integer,Object> map = new HashMap<Integer,Object>();
        
        //If we have a list of OIDs on destination, deleting the OIDs that
        //do not exist on source.
        if (dList != null)
        {
            // Create a map of just source target OIDs
            for (final TargetOID oid : sList)
            {
                // Duplicate OIDs in the source collapse to a single key here.
                map.put(oid.getOid(), null);
            }
        
            //Iterate through list and remove values that dont exist in map
            for (Iterator<TargetOID> it = dList.iterator(); it.hasNext();)
            {
                final TargetOID dOID = it.next();
                if (!map.containsKey(dOID.getOid()))
                {
                    log.debug("Removing target OID: " + dOID);
                    // Removing through the iterator keeps the loop valid; removing from dList
                    // directly would throw ConcurrentModificationException on standard
                    // collections.
                    it.remove();
                    map.remove(dOID.getOid());
                    // it.remove only changes the in-memory collection; em.remove schedules the row
                    // delete.
                    em.remove(dOID);
                }
            }
        }
        
        // Only the surviving destination OIDs are left in dList, so after the rebuild the map
        // holds exactly the kept ones.
        map.clear();
        //Recreate the map with destination list of OIDs (OIDs that might not be deleted)
        for(final TargetOID oid : dList)
        {
            map.put(oid.getOid(),  null);
        }
        
        //Add any missing items from source to destination, keeping destination items intact where they match.
        final ArrayList<Integer> missingOIDs = new ArrayList<Integer>();
        // Example: destination {1,2,3}, source {2,3,4}. 1 was removed above, 4 is collected here,
        // and 2 and 3 keep their existing rows.
        for(final TargetOID sOID : sList)
        {
            if(!map.containsKey(sOID.getOid()))
            {
                missingOIDs.add(sOID.getOid());
            }
        }
        
        // Each new TargetOID is linked to dstMd and added to dList, so the in-memory collection
        // matches what gets persisted.
        for(final Integer newOID : missingOIDs)
        {
            log.debug("Adding target OID: " + newOID);
            final TargetOID toid = new TargetOID();
            toid.setOid(newOID);
            toid.setMd(dstMd);
            dList.add(toid);
            em.persist(toid);
        }

        // Flush so the removals and inserts reach the database before the caller continues.
        em.flush();
    }
    
    /**
     * Merges the destination metadata records path target OIDs with the source list of path target OIDs.
     * Destination list will have OIDs removed that do not exist in source list,
     * and destination list will have OIDs added from source list that do not exist in destination list.
     * @param em Persist manager (already initialized) to use for database operations.
     * @param dstMd The persisted destination metadata to merge
     * @param srcMd The persisted source metadata to merge source path target OIDs from
     */
    public static void mergePathOIDs(EntityManager em, MD dstMd, MD srcMd)
    {
        // Same algorithm as mergeTgtOIDs, applied to PathOID rows.
        log.debug("Merging path OIDs.");
        final Collection<PathOID> sList = srcMd.getPathOIDs();
        
        // A null or empty source clears the destination through the bulk delete, which leaves
        // dstMd.getPathOIDs() in memory as it was.
        if((sList == null) || sList.isEmpty())
        {
            removePathOIDs(em, dstMd);
            return;
        }
        
        //Rebuild the OID list from source into destination as necessary.
        if (dstMd.getPathOIDs() == null)
        {
            dstMd.setPathOIDs(new ArrayList<PathOID>());
        }
        final Collection<PathOID>dList = dstMd.getPathOIDs();
        final HashMap<Integer,Object> map = new HashMap<Integer,Object>();
        
        //If we have a list of OIDs on destination, deleting the OIDs that
        //do not exist on source.
        if (dList != null)
        {
            // Create a map of just source path OIDs
            for (final PathOID oid : sList)
            {
                map.put(oid.getOid(), null);
            }
        
            //Iterate through list and remove values that dont exist in map
            for (Iterator<PathOID> it = dList.iterator(); it.hasNext();)
            {
                final PathOID dOID = it.next();
                if (!map.containsKey(dOID.getOid()))
                {
                    log.debug("Removing path OID: " + dOID);
                    // Iterator removal keeps the loop valid while the row delete is scheduled
                    // below.
                    it.remove();
                    map.remove(dOID.getOid());
                    em.remove(dOID);
                }
            }
        }
        
        map.clear();
        //Recreate the map with destination list of OIDs (OIDs that might not be deleted)
        for(final PathOID oid : dList)
        {
            map.put(oid.getOid(),  null);
        }
        
        //Add any missing items from source to destination, keeping destination items intact where they match.
        final ArrayList<Integer> missingOIDs = new ArrayList<Integer>();
        // Example: destination {7,8}, source {8,9}. 7 was removed above, and only 9 becomes a new
        // PathOID.
        for(final PathOID sOID : sList)
        {
            if(!map.containsKey(sOID.getOid()))
            {
                missingOIDs.add(sOID.getOid());
            }
        }
        
        for(final Integer newOID : missingOIDs)
        {
            log.debug("Adding path OID: " + newOID);
            final PathOID toid = new PathOID();
            toid.setOid(newOID);
            toid.setMd(dstMd);
            dList.add(toid);
            em.persist(toid);
        }

        em.flush();
    }
}
