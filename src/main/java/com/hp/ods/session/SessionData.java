/*
 * JPA entity for one session row: a sequence-generated integer key, the last access time, the
 * payload bytes and a flag telling whether they are compressed. The mapping annotations sit on the
 * getters, so the provider reads and writes through the accessors. The payload accessors copy the
 * array both ways, so callers never share the stored array. The named query deletes every row last
 * accessed strictly before its aDate parameter.
 */
package com.hp.ods.session;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name="SESS_DATA")
@NamedQueries(
              @NamedQuery(name="sessionDeleteOld", query="DELETE FROM com.hp.ods.session.SessionData s WHERE s.accessTimestamp < :aDate")
              )

public class SessionData implements Serializable {
   private static final long serialVersionUID = 1L;

   private int sessionKey;
   private java.sql.Timestamp accessTimestamp;
   private byte[] data;
   private boolean zipped;

   /**
    * Keys are drawn from the database sequence SEQ_SESS_DATA through the SessionIdSequence
    * generator.
    */
   @Id
   @Column(name="SESS_DATA_KY")
   @SequenceGenerator(name="SessionIdSequence", sequenceName="SEQ_SESS_DATA")
   @GeneratedValue(strategy=GenerationType.SEQUENCE, generator="SessionIdSequence")
   public int getSessionKey() {
      return(sessionKey);
   }
   public void setSessionKey(int sessionKey) {
      this.sessionKey = sessionKey;
   }

   @Temporal(TemporalType.TIMESTAMP)
   @Column(name="LAST_ACCS_TS")
   public java.sql.Timestamp getAccessTimestamp() {
      return(accessTimestamp);
   }
   public void setAccessTimestamp(java.sql.Timestamp accessTimestamp) {
      this.accessTimestamp = accessTimestamp;
   }

   @Column(name="SESS_DATA_BN")
   public byte[] getData() {
      // Null stays null in both directions and is never turned into an empty array.
      if(null==data)
         return(null);
      byte[] retVal = new byte[data.length];
      System.arraycopy(data, 0, retVal, 0, retVal.length);
      return(retVal);
   }
   public void setData(byte[] data) {
      if(null==data) {
         this.data = null;
      } else {
         this.data = new byte[data.length];
         System.arraycopy(data, 0, this.data, 0, data.length);
      }
   }

   @Column(name="IS_CMPRS_FG")
   public boolean isZipped() {
      return(zipped);
   }
   public void setZipped(boolean zipped) {
      this.zipped = zipped;
   }
}

/* Local Variables:  */
/* c-basic-offset: 3 */
/* End:              */
