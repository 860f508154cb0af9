package com.hp.ods.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * CollectionMerger - merges two Collections, where the first is assumed
 * to be the DB Collection and the second, the source Collection.
 * 
 */
public class CollectionMerger {
  /**
   * Null means the matching operation has not run since construction or clearResult; the has
   * methods test exactly this.
   */
  private Collection insertResult = null;
  private Collection mergeResult = null;
  private Collection deleteResult = null;
  
  /**
   * Returns true if merge was called and hasn't been cleared.
   * @return
   */
  public boolean hasMergeResult(){
    return mergeResult != null;
  }
  
  /**
   * Returns true if split was called and hasn't been cleared.
   * @return
   */
  public boolean hasDeleteResult(){
    return deleteResult != null;
  }
  /**
   * Returns true if split was called and hasn't been cleared.
   * @return
   */
  public boolean hasInsertResult(){
    return insertResult != null;
  }
  
  /**
   * Returns the set of objects that was built as a union of 
   * the set of database objects and the set of the source
   * objects present in the last call to merge().
   * @return
   */
  public Collection getMergeResult(){
    return mergeResult;
  }
  /**
   * Returns the set of objects that was 
   * the subset of the database objects minus the source objects 
   * present in the last call to split().
   * @return
   */
  public Collection getDeleteResult(){
    return deleteResult;
  }
  /**
   * Returns the subset of the source objects that was 
   * not present in the database objects present in the last 
   * call to split().
   * @return
   */
  public Collection getInsertResult(){
    return insertResult;
  }
  /**
   * Clears the result of the last merge and split call.
   */
  public void clearResult(){
    mergeResult = null;
    deleteResult = null;
    insertResult = null;
  }
  
  /**
   * Builds a union of the database collection and source collection 
   * and returns true if both sets were identical.  The algorithm is by no
   * means efficient but gets to have a correct answer:<br>
   * Operation overhead = 2*(|dbColl|*|srcColl|)<br>
   * Memory overhead = C*(|dbColl|+|srcColl|)
   * 
   * The result of this merge can be found from the getMergeResult() method 
   * which returns the union of the two sets provided. <br><br>
   * 
   * If a comparator is required, this should be provided to this class as
   * an implemention of the equals method within the object.
   * 
   * This method replaces the result of the previous merge call.
   * 
   * @param dbColl Collection from the Database i.e. first.
   * @param srcColl Collection from the remote source i.e. second.
   * @return See description.
   */
  public boolean merge(Collection dbColl, Collection srcColl){
    // The result is replaced on every call, including the early returns, so a previous merge
    // result is never kept.
    mergeResult = new ArrayList();
    boolean ret = true;
    if(dbColl==null||dbColl.size()==0){
      if(srcColl==null||srcColl.size()==0){
        // both are empty => identical
        return true;
      }
      else {
        // dbColl is empty. => srcColl has exactly srcColl.size more elements
        mergeResult.addAll(srcColl);
        return false;
      }
      
    }
    if(srcColl==null||srcColl.size()==0){
      // src is empty and db is not, so the return is false.
      return false;
    }

    // Membership uses equals through contains, costing up to |dbColl|*|srcColl| comparisons. A db
    // element missing from srcColl is left out of the result and marks the sets as different.
    for (Iterator i = dbColl.iterator(); i.hasNext();) {
      Object dbObj = i.next();
      if(srcColl.contains(dbObj)){
        mergeResult.add(dbObj);
      }
      else{
        ret = false;
      }
    }
    // Only source elements not yet in the result are added, so db duplicates found in srcColl
    // stay, e.g. db [a,a] and src [a] give [a,a] and return true.
    for (Iterator i = srcColl.iterator(); i.hasNext();) {
      Object srcObj = i.next();
      if(!mergeResult.contains(srcObj)){
        mergeResult.add(srcObj);
        ret = false;
      }
    }
    return ret;
  }

  /**
   * Builds a pair of collections; one that contains all the objects
   * that are no longer in the taxonomy (which result list can be found 
   * in deleteResult) and one that contains those objects that have been
   * added to the taxonomy (which result list can be found in insertResult).  
   * Returns true if both collections are empty.
   * <br><br>
   * 
   * If a comparator is required, this should be provided as an 
   * implemention of the equals method within the object.
   * 
   * This method replaces the result of the previous split call.
   * 
   * @param dbColl Collection from the Database i.e. first.
   * @param srcColl Collection from the remote source i.e. second.
   * @return See description.
   */
  public boolean split(Collection dbColl, Collection srcColl){
    // Both results are replaced together. The early branches leave the unused one as an empty
    // list, not null.
    deleteResult = new ArrayList();
    insertResult = new ArrayList();
    if(dbColl==null||dbColl.size()==0){
      if(srcColl==null||srcColl.size()==0){
        // both are empty => identical
      }
      else {
        // dbColl is empty. => srcColl has exactly srcColl.size more elements
        insertResult.addAll(srcColl);
      }
      
    }
    else if(srcColl==null||srcColl.size()==0){
      // src is empty and db is not, so nothing to insert and everything is deleted.
      deleteResult.addAll(dbColl);
    }
    else{
      // A db element not found in srcColl by equals is to be deleted, once per occurrence if
      // duplicated.
      for (Iterator i = dbColl.iterator(); i.hasNext();) {
        Object dbObj = i.next();
        if(!srcColl.contains(dbObj)){
          deleteResult.add(dbObj);
        }
      }
      // Source elements absent from dbColl are to be inserted, e.g. db [a,b] and src [b,c] give
      // delete [a], insert [c] and return false.
      for (Iterator i = srcColl.iterator(); i.hasNext();) {
        Object srcObj = i.next();
        if(!dbColl.contains(srcObj)){
          insertResult.add(srcObj);
        }
      }
    }
    return (deleteResult.size()==0)&&(insertResult.size()==0);
  }

}
