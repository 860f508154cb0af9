/*
 * Wraps EJB calls. If a transaction rollback traces back to an OpenJPA persistence exception, the
 * interceptor logs the original and throws a DataLayerException. Any other exception is rethrown
 * unchanged.
 */
package com.hp.ods.util;

import com.hp.ods.data.DataLayerException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBTransactionRolledbackException;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DLErrorInterceptor {

  static Log log = LogFactory.getLog(DLErrorInterceptor.class);
  
  Pattern pattern = Pattern.compile("org\\.apache\\.openjpa\\.persistence\\..*Exception");
  
  @AroundInvoke
  public Object inspect(InvocationContext ctx) throws Exception {
    try { 
      return ctx.proceed();
    }
    catch (EJBTransactionRolledbackException e){
      if(inspectThrowable(e)){
        log.error("Mapping " + e.getClass() + " to DataLayerException.", e);
        throw new DataLayerException();
      }
      else {
        throw e;
      }
    }
    catch (Exception e) {
      throw e;
    }
  }

  /**
   * Walks the cause chain recursively and stops with false at a null cause. A throwable matches
   * when its whole message or its full class name fits the pattern, because matches() needs the
   * entire string to match, so an OpenJPA exception wrapped in a message with extra text is found
   * only through its class name.
   */
  boolean inspectThrowable(Throwable t){
    if(t==null){
      return false;
    }
    if(t.getMessage()!=null){
      Matcher m = pattern.matcher(t.getMessage());
      if(m.matches()){
        return true;
      }
    }
    Matcher m = pattern.matcher(t.getClass().getName());
    if(m.matches()){
      return true;
    }
    return inspectThrowable(t.getCause());
  }

}
