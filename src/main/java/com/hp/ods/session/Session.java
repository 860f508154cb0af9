package com.hp.ods.session;

import java.io.IOException;

/**
 * Contract for storing opaque byte data under an int handle. The handle from newSession is the
 * only key for loading, storing or expiring that data.
 */
public interface Session {
   /**
    * Create a new session.
    * @param data Data to be associated with the session.
    * @return Session handle.
    */
   public int newSession(byte[] data) throws IOException;

   /**
    * Retrieve the data associated with a given session.
    * @param sessionHandle Session handle.
    * @return Session data.
    */
   public byte[] loadSessionData(int sessionHandle) throws IOException;

   /**
    * Store the data associated with an existing session.
    * @param sessionHandle Session handle.
    * @param newData Data to be associated with the session.
    */
   public void storeSessionData(int sessionHandle, byte[] newData) throws IOException;

   /**
    * Delete all sessions that have not been accessed in specified number of days.
    * @param days Number of days to keep the sessions for before deleting them.
    */
   public void deleteOldSessionData(int days);
}
