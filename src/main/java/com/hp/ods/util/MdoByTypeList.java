/*
 * Sorts MDO objects into buckets by their document type detail string and returns them as one
 * list, ordered bucket by bucket. add picks the bucket, getList joins the buckets in a fixed
 * order, and clear empties them all so the instance can be reused.
 */
package com.hp.ods.util;

import com.hp.ods.data.MDO;

import java.util.ArrayList;
import java.util.List;

public class MdoByTypeList
{
  private ArrayList<MDO> propertyOwnerList = new ArrayList<>();
  private ArrayList<MDO> propertyTypeList = new ArrayList<>();

  private ArrayList<MDO> propertyChildlessList = new ArrayList<>();
  private ArrayList<MDO> valueChildlessList = new ArrayList<>();

  private ArrayList<MDO> propertyBusinessDefinedList = new ArrayList<>();
  private ArrayList<MDO> valueBusinessDefinedList = new ArrayList<>();

  private ArrayList<MDO> propertyParentList = new ArrayList<>();
  private ArrayList<MDO> valueParentList = new ArrayList<>();

  private ArrayList<MDO> valueChildList = new ArrayList<>();
  private ArrayList<MDO> propertyChildList = new ArrayList<>();

  private ArrayList<MDO> othersList = new ArrayList<>();

  /**
   * Exact, case-sensitive match on the detail text; a null or unrecognised detail goes to
   * othersList, and a null mdo throws NullPointerException. Duplicates are kept.
   */
  public void add(MDO mdo)
  {
    if ("property-owner".equals(mdo.getDocumentTypeDetail()))
      this.propertyOwnerList.add(mdo);
    else if ("property-type".equals(mdo.getDocumentTypeDetail()))
      this.propertyTypeList.add(mdo);
    else if ("property-childless".equals(mdo.getDocumentTypeDetail()))
      this.propertyChildlessList.add(mdo);
    else if ("value-childless".equals(mdo.getDocumentTypeDetail()))
      this.valueChildlessList.add(mdo);
    else if ("property-business-defined".equals(mdo.getDocumentTypeDetail()))
      this.propertyBusinessDefinedList.add(mdo);
    else if ("value-business-defined".equals(mdo.getDocumentTypeDetail()))
      this.valueBusinessDefinedList.add(mdo);
    else if ("property-parent".equals(mdo.getDocumentTypeDetail()))
      this.propertyParentList.add(mdo);
    else if ("value-parent".equals(mdo.getDocumentTypeDetail()))
      this.valueParentList.add(mdo);
    else if ("value-child".equals(mdo.getDocumentTypeDetail()))
      this.valueChildList.add(mdo);
    else if ("property-child".equals(mdo.getDocumentTypeDetail())) {
      this.propertyChildList.add(mdo);
    }
    else this.othersList.add(mdo);
  }

  public void clear()
  {
    this.propertyOwnerList.clear();
    this.propertyTypeList.clear();
    this.propertyChildlessList.clear();
    this.valueChildlessList.clear();
    this.propertyBusinessDefinedList.clear();
    this.valueBusinessDefinedList.clear();
    this.propertyParentList.clear();
    this.valueParentList.clear();
    this.valueChildList.clear();
    this.propertyChildList.clear();
    this.othersList.clear();
  }

  /**
   * Returns a new list on each call, so changing it leaves the buckets untouched, though the MDO
   * objects are shared. Order is owner, type, childless, business-defined and parent entries, then
   * value-child before property-child, then others, with insertion order kept inside each bucket;
   * adding a value-child and then a property-owner returns the owner first.
   */
  public List<MDO> getList()
  {
    List<MDO> returnList = new ArrayList<>();
    returnList.addAll(this.propertyOwnerList);
    returnList.addAll(this.propertyTypeList);
    returnList.addAll(this.propertyChildlessList);
    returnList.addAll(this.valueChildlessList);
    returnList.addAll(this.propertyBusinessDefinedList);
    returnList.addAll(this.valueBusinessDefinedList);
    returnList.addAll(this.propertyParentList);
    returnList.addAll(this.valueParentList);
    returnList.addAll(this.valueChildList);
    returnList.addAll(this.propertyChildList);
    returnList.addAll(this.othersList);
    return returnList;
  }

  @Override
  public String toString()
  {
    // The bracketed bucket lists are joined with no separator, so two owners and nothing else
    // print as [a, b] followed by ten [].
    return this.propertyOwnerList.toString() + 
      this.propertyTypeList.toString() + 
      this.propertyChildlessList.toString() + 
      this.valueChildlessList.toString() + 
      this.propertyBusinessDefinedList.toString() + 
      this.valueBusinessDefinedList.toString() + 
      this.propertyParentList.toString() + 
      this.valueParentList.toString() + 
      this.valueChildList.toString() + 
      this.propertyChildList.toString() + 
      this.othersList.toString();
  }
}
