/*
 * Stateless loader service that forwards document loading, logical deletion, reprovisioning, GTS
 * mapping updates and impacted-document tracking to the injected DataLocal and TaxonomyLocal
 * beans. Every business call first passes through the three class-level interceptors and then
 * through bizLog, which times the call and logs its outcome with the caller's name.
 */
package com.hp.ods.service;

import com.hp.ods.data.DataLayerException;
import com.hp.ods.data.DataLocal;
import com.hp.ods.data.DocNotFoundException;
import com.hp.ods.data.PL;
import com.hp.ods.taxo.TaxonomyLocal;
import com.hp.ods.util.DLErrorInterceptor;
import com.hp.ods.util.IDUtil;
import com.hp.ods.util.RELogInterceptor;
import com.hp.ods.util.log.LogIdInterceptor;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptors;
import javax.interceptor.InvocationContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.NDC;

/**
 * Implementation of the ODS loader service.
 */
@Stateless(name = "LoaderBean", mappedName = "ods.3.0.Loader")
@Remote({Loader.class})
@Local({LoaderLocal.class})
@Interceptors({LogIdInterceptor.class, DLErrorInterceptor.class, RELogInterceptor.class})
public class LoaderBean implements Loader, LoaderLocal {
   
   static Log log = LogFactory.getLog(LoaderBean.class);
   
   @EJB private DataLocal data;
   @EJB private TaxonomyLocal taxo;
   @Resource private SessionContext sessionCtx;
   
   
   /* ---------------------------------- Document operations --------------------- */
   
   public String loadDocument(String source, String id, String metadata, PL payload, PL[] components) throws LoaderException, ValidationException, DataLayerException, IOException {
      return data.loadDocument(source, id, metadata, payload, components);
   }
   
   // The document ID is built from source and local id; a missing document is only logged, so
   // deleting one that does not exist completes without an error.
   public void deleteDocument(String source, String id) throws LoaderException, DataLayerException {
      String docId = IDUtil.buildID(source, id);
      try {
          data.logicalDelete(docId);
      } catch (DocNotFoundException e) {
          log.info("Attempt to delete no-existing document: " + docId);
      }
   }
   
   public Collection<Integer> updateGtsMapping(Map gtsMap) {
       return taxo.updateGtsMapping(gtsMap);
   }
   
   public Collection<String> impactedDocs() {
       return data.impactedDocs();
   }
   
   public void clearImpactedOIDs() {
    data.clearImpactedOIDs();    
   }
   
   public void reprovision(String id) throws DocNotFoundException, DataLayerException {
       data.reprovision(id);
   }
   
   /* ------------------------------------- AOP interceptors ------------------------- */

   @AroundInvoke
   public Object bizLog(InvocationContext ctx) throws Exception {
      // The start time is handed to the log calls, together with the method, its parameters and
      // the caller.
      long t1 = System.currentTimeMillis();
      // Pushes an entry onto the log4j nested diagnostic context for this thread; the finally
      // block pops it on both success and failure, so the thread's context does not keep growing.
      NDC.push("ods " );
      
      String caller = sessionCtx.getCallerPrincipal().getName();
      
      try {
         Object result = ctx.proceed();
         com.log.ods.util.log.Log.bizInfo(ctx.getMethod(), ctx.getParameters(), caller, t1, result);
         return result;
         
      } catch (Exception e) {
         // Failures are logged and rethrown unchanged, so callers and the other interceptors still
         // see the original exception.
         com.log.ods.util.log.Log.bizError(ctx.getMethod(), ctx.getParameters(), caller, t1, e);
         throw e;
         
      } finally {
         NDC.pop();
      }
   }
   
}
