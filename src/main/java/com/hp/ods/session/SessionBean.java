/*
 * Stores opaque session byte payloads as SessionData rows through the injected JPA entity manager.
 * Payloads longer than zipThreshold are compressed with Zipper, and the entity's zipped flag
 * records this so loads know whether to unzip. Every create, load and store stamps the access
 * time, and deleteOldSessionData removes rows whose stamp is older than a number of days, so
 * reading a session also keeps it from being removed.
 */
package com.hp.ods.session;

import com.hp.ods.util.Zipper;

import java.io.IOException;
import java.sql.Timestamp;

import javax.annotation.Resource;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Stateless(name="SessionBean", mappedName="ods.3.0.Session")
@Remote(Session.class)
@Local(SessionLocal.class)
public class SessionBean implements Session, SessionLocal {
   static Log log = LogFactory.getLog(SessionBean.class);

   @PersistenceContext(unitName="ods")
   private EntityManager em;

   private static final long ONE_DAY = 24*60*60*1000;

   /**
    * Container resource that can replace the 4096 default. Only payloads strictly longer than it
    * are zipped: a 4096-byte payload is stored raw, a 5000-byte one compressed.
    */
   @Resource(name="zipThreshold")
   private int zipThreshold = 4096;

   public byte[] loadSessionData(int sessionId) throws IOException {
      try {
         // A missing key raises EntityNotFoundException, either here or when the reference is
         // first read, and the catch turns it into an IOException.
         SessionData data = em.getReference(SessionData.class, sessionId);
         byte[] ba = data.getData();
         if( data.isZipped() ) {
            ba = Zipper.unzip(ba);
         }
         // Changing the managed entity is enough, with no explicit merge; the new stamp is written
         // with the container's transaction.
         data.setAccessTimestamp(new java.sql.Timestamp(new java.util.Date().getTime()));
         return(ba);
      } catch(EntityNotFoundException enfex) {
         log.info("EJB Exception while retrieving session ID " + sessionId, enfex);
         throw new IOException(enfex.getMessage());
      }
   }

   public int newSession(byte[] bytes) throws IOException {
      byte[] ba = bytes;
      boolean zipped = false;
      if( ba.length > zipThreshold ) {
         ba = Zipper.zip(ba);
         zipped = true;
      }

      SessionData data = new SessionData();
      data.setData(ba);
      data.setZipped(zipped);
      data.setAccessTimestamp(new java.sql.Timestamp(new java.util.Date().getTime()));
      em.persist(data);
      return(data.getSessionKey());
   }

   public void storeSessionData(int sessionKey, byte[] bytes) throws IOException {
      SessionData data = em.getReference(SessionData.class, sessionKey);

      if( bytes.length > zipThreshold ) {
         data.setData(Zipper.zip(bytes));
         data.setZipped(true);
      } else {
         data.setData(bytes);
         data.setZipped(false);
      }
      data.setAccessTimestamp(new java.sql.Timestamp(new java.util.Date().getTime()));
   }

   public void deleteOldSessionData(int days) {
      // ONE_DAY is a long, so the product is computed in long; days=7 puts the cutoff 604,800,000
      // ms before now.
      Timestamp cutoff = new Timestamp(System.currentTimeMillis() - days * ONE_DAY);
      Query q = em.createNamedQuery("sessionDeleteOld");
      q.setParameter("aDate", cutoff);
      int n = q.executeUpdate();
      log.debug("Deleted rows: " + n);
   }
}

/* Local Variables:  */
/* c-basic-offset: 3 */
/* End:              */
