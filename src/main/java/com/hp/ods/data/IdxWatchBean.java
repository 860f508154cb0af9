package com.hp.ods.data;

import com.hp.ods.util.AppParamSupport;
import com.hp.ods.util.log.ErrorLogInterceptor;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SLSB background maintenance for the in-db index queue table INDX_QUE.
 * 
 * <p>
 * Resets stuck and error'ed out index events and deletes old ones.
 */
@Stateless(name = "IdxWatch", mappedName = "ods.3.0.IdxWatch")
@Remote(IdxWatch.class)
@Local(IdxWatchLocal.class)
@Interceptors({ErrorLogInterceptor.class})
public class IdxWatchBean extends AppParamSupport implements IdxWatch, IdxWatchLocal {

  /** one day in milliseconds */
  private static final long DAY = 1000L*60*60*24;
  
  static Log log = LogFactory.getLog(IdxWatchBean.class);

  /** Default retry threshold */
  int retryThreshold = 3;
  
  /** One hour default */
  long stuckTimeout = 60L*60*1000;
  
  /** Statuses */
  private final List<IdxEventStatus> stuckStatuses = new ArrayList<IdxEventStatus>();

  // Runs once per bean instance after construction, so the stuck statuses are P then I. check()
  // drains them in that order.
  @PostConstruct
  public void init() {
    stuckStatuses.add(IdxEventStatus.P);
    stuckStatuses.add(IdxEventStatus.I);
  }

  // Re-reads the parameters on every call, so changed values apply on the next run. The stuck
  // timeout is given in seconds, e.g. 3600 becomes 3,600,000 ms.
  public void check() {
    log.debug("Reading parameters.");
    retryThreshold = readIntAppParam("idxEventWatch.retryThreshold", 3);
    stuckTimeout = 1000L * readIntAppParam("idxEventWatch.stuckTimeout", 60*60);
    
    log.debug("Checking for stuck index events - statuses: " + stuckStatuses);
    for (IdxEventStatus status : stuckStatuses) {
      // Each batch holds at most 100 events, and the loop ends only when a batch comes back empty.
      // It therefore relies on reset() moving every returned event to status N.
      while (checkStuck(status) > 0) {
        /* nop*/
      }
    }

    log.debug("Checking for error'ed out index events.");
    // Ends only when a batch is empty, so each returned event must leave the result, either
    // through reset() to N or through countOut() setting the retry count to -1.
    while (checkError() > 0) {
      /* nop*/
    }
    
  }
  
  /**
   * Find 'E'rrors that are not counted out.
   * 
   * @return number of events found.
   */
  private int checkError() {
    final Query query = em.createNamedQuery("IdxEvent.findByStatusRetryUpdate"); 
    query.setParameter("status", IdxEventStatus.E);
    query.setParameter("retryCount", Integer.valueOf(retryThreshold));
    // Only events whose last update is older than the timeout qualify, e.g. with 3600 s nothing
    // touched within the last hour.
    query.setParameter("updateStamp", new Timestamp(System.currentTimeMillis() - stuckTimeout));
    query.setMaxResults(100);

    @SuppressWarnings("unchecked")
    final List<IdxEvent> events = query.getResultList();
    
    if (events.isEmpty()) {
      log.debug("No more error'ed out events found.");
      return 0;
    }

    // Patterns are read once per batch, not per event. With no pattern parameters every event in
    // the batch is counted out.
    final List<Pattern> patterns = buildPatterns();
    
    log.debug("Found " + events.size() + " events.");
    for (IdxEvent event : events) {
      if (matches(patterns, event)) {
        reset(event);
      } else {
        countOut(event);
      }      
    }
    return events.size();
  }

  /**
   * @param patterns
   * @param event
   * @return true if error message matches any of the patterns.
   */
  private boolean matches(List<Pattern> patterns, IdxEvent event) {
    if (patterns.isEmpty()) {
      log.debug("No patterns.");
      return false;
    }
    
    String errMsg = event.getErrorMessage();
    if (errMsg == null || errMsg.length() == 0) {
      log.debug("Empty or null error message.");
      // TODO return true?
    }
    
    for (Pattern pattern : patterns) {
      log.debug("Checking for pattern: " + pattern.toString());
      // A null message is tested as the empty string. Matcher.matches() needs the whole message to
      // match, so a pattern that should match part of a message must be wrapped in .* on both
      // sides.
      Matcher m = pattern.matcher(errMsg == null ? "" : errMsg);
      if (m.matches()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Create the event error message patterns.
   * 
   * @return compiled patterns from the app params.
   */
  private List<Pattern> buildPatterns() {
    List<Pattern> l = new ArrayList<Pattern>();
    log.debug("Reading Patterns.");
    // The % is a LIKE wildcard, so every parameter under this prefix counts. One invalid
    // expression makes Pattern.compile throw and aborts the whole batch.
    List<String> patternParams = readAppParamsLike("idxEventWatch.pattern.%");
    for (String patterParam : patternParams) {
      log.debug("Compiling pattern: " + patterParam);
      l.add(Pattern.compile(patterParam));
    }
    return l;
  }

  /**
   * Reset events stuck in the given status.
   * 
   * @return number of events reset.
   */
  private int checkStuck(IdxEventStatus status) {
    log.debug("Checking for stuck events in status: " + status);
    
    final Query query = em.createNamedQuery("IdxEvent.findByStatusRetryUpdate"); 
    query.setParameter("status", status);
    query.setParameter("retryCount", Integer.valueOf(retryThreshold));
    query.setParameter("updateStamp", new Timestamp(System.currentTimeMillis() - stuckTimeout));
    query.setMaxResults(100);

    @SuppressWarnings("unchecked")
    final List<IdxEvent> events = query.getResultList();
    
    if (events.isEmpty()) {
      log.debug("No more stuck events found is status: " + status);
      return 0;
    }

    log.debug("Resetting " + events.size() + " stuck events.");
    
    for (IdxEvent event : events) {
      reset(event);      
    }
    return events.size();
  }

  /**
   * Put the event back to 'N' and count the retry.
   * 
   * @param event
   */
  private void reset(IdxEvent event) {
    log.debug("Resting event: " + event.getKey());
    event.setStatus(IdxEventStatus.N);
    // A fresh stamp keeps the event out of the stuck and error queries until the timeout passes
    // again.
    event.setUpdateStamp(new Timestamp(System.currentTimeMillis()));
    // This overwrites the stored error text, so the original message is gone after a reset.
    event.setErrorMessage("Reset to 'N'.");
    event.setRetryCount(event.getRetryCount()+1);
    em.merge(event);
  }

  /**
   * Mark the event as counted out.
   * 
   * @param event
   */
  private void countOut(IdxEvent event) {
    log.debug("Counting out event: " + event.getKey());
    // -1 marks the event as counted out and it is not retried. Its status stays unchanged.
    event.setRetryCount(-1);
    em.merge(event);
  }

  /**
   * Delete old 'I' and 'U' events, then events of any status older than
   * the general retention period.
   */
  public void clean() {
    // get indexing log days to keep 
    long t = System.currentTimeMillis() - DAY * readIntAppParam("idxEventClean.I", 7);
    int c = removeOld(IdxEventStatus.I, t);
    log.info("Deleted " + c + " events of status: " + IdxEventStatus.I);
    
    // get indexing log days to keep 
    t = System.currentTimeMillis() - DAY * readIntAppParam("idxEventClean.U", 7);
    c = removeOld(IdxEventStatus.U, t);
    log.info("Deleted " + c + " events of status: " + IdxEventStatus.U);

    t = System.currentTimeMillis() - DAY * readIntAppParam("idxEventClean", 90);
    c = removeOld(t);
    log.info("Deleted " + c + " events of any status oder than " + new Date(t));
  }


  /**
   * Delete all events whose updateStamp is older than the given time.
   * @param updateStamp
   * @return number of records deleted.
   */
  private int removeOld(long updateStamp) {
    Query q = em.createQuery("DELETE FROM com.hp.ods.data.IdxEvent AS i WHERE i.updateStamp < :updateStamp");
    q.setParameter("updateStamp", new Timestamp(updateStamp));
    int c = q.executeUpdate();
    // Flushing makes the bulk delete's effect visible before the next step runs in the same
    // transaction.
    em.flush();
    return c;
  }

  /**
   * Delete all events in status, that were updated before the given time.
   * @param status
   * @param updateStamp
   * @return number of records deleted.
   */
  private int removeOld(IdxEventStatus status, long updateStamp) {
    Query q = em.createQuery("DELETE FROM com.hp.ods.data.IdxEvent AS i WHERE i.status = :status AND i.updateStamp < :updateStamp");
    q.setParameter("status", status);
    q.setParameter("updateStamp", new Timestamp(updateStamp));
    int c = q.executeUpdate();
    em.flush();
    return c;
  }

  /**
   * Count the in-db indexing queue events per status.
   * @return event count per status.
   */
  @SuppressWarnings("unchecked")
  public Map<IdxEventStatus,Integer> idxQueueStats() {
    HashMap<IdxEventStatus,Integer> m = new HashMap<IdxEventStatus,Integer>(); 
    // Native SQL on the queue table. A status code that IdxEventStatus does not know makes valueOf
    // throw. The count column is read as BigDecimal.
    Query q = em.createNativeQuery("select indx_stat_cd, count(indx_stat_cd) from indx_que group by indx_stat_cd");
    List<Object[]> rl = q.getResultList();
    for (Object[] res : rl) {
      m.put(IdxEventStatus.valueOf((String)res[0]), ((BigDecimal)res[1]).intValue());
    }
    return m;
  }
}
