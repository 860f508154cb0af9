/*
 * Stateful session bean that answers the Info queries by forwarding each one to an injected bean:
 * the cache hit rate to Taxonomy and the indexing queue counts to IdxWatch. It adds no logic of
 * its own.
 */
package com.hp.ods.service;

import com.hp.ods.data.IdxEventStatus;
import com.hp.ods.data.IdxWatch;
import com.hp.ods.taxo.Taxonomy;

import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateful;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Stateful(name = "InfoBean", mappedName = "ods.3.0.Info")
@Remote({Info.class})
@Local({InfoLocal.class})
public class InfoBean implements Info, InfoLocal {
   
   static Log log = LogFactory.getLog(InfoBean.class);
   
   @EJB private Taxonomy taxo;
   @EJB private IdxWatch idxWatch;

   
   public Double pmCacheHitRate() {
      return taxo.pmCacheHitRate();
   }
   
   public Map<IdxEventStatus, Integer> idxQueueStats() {
      return idxWatch.idxQueueStats();
   }
   
}
