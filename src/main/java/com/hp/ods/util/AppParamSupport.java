package com.hp.ods.util;

import com.hp.ods.data.AppParam;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * Superclass for session EJBs requiring access to the application parameters.
 */
public abstract class AppParamSupport {
  /**
   * The container injects this for the "ods" unit. Outside injection it stays null and every
   * helper below throws a NullPointerException.
   */
  @PersistenceContext(unitName="ods")
  protected EntityManager em;

  /**
   * Returns the names of the application parameters matching the provided string.
   * 
   * @param s The name pattern of an application parameter.
   * @return A list of strings representing the names of the application parameters.
   */
  protected List<String> readAppParamsLike(String s) {
    Query query = em.createNamedQuery("AppParam.findByNameLike");
    query.setParameter("name", s);
    return query.getResultList();
  }
  
  /**
   * Returns the value of an application parameter.  The application parameter must exist or 
   * this method will return null.
   * 
   * @param s The name of the application parameter.
   * @return The string value of the application parameter or null if this application parameter
   * does not exist.
   */
  protected String readAppParam(String s) {
    // find looks up by primary key and returns null when no row exists, and this method passes
    // that null on.
    AppParam appParam = em.find(AppParam.class, s);
    if (appParam != null) {
      return appParam.getValue();
    }
    return null;
  }

  /**
   * Reads an integer value of an application parameter.  If the application parameter does not 
   * exist or it's string value cannot be converted to an integer, this method will return the 
   * provided default value.
   * 
   * @param s The name of the application parameter.
   * @param defaultVal The default integer value.
   * @return An integer value of the application parameter.
   */
  protected int readIntAppParam(String s, int defaultVal) {
    try {
      // A missing parameter yields null, and parseInt rejects null with NumberFormatException. So
      // absent and non-numeric values, including padded ones like " 5", both fall back to
      // defaultVal.
      return Integer.parseInt(readAppParam(s));
    }
    catch (NumberFormatException e) {
      return defaultVal;
    }
  }

}
