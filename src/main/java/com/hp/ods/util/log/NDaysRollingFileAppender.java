package com.hp.ods.util.log;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Logs to DailyRollingFileAppender but only keeps up to keepDays of backup files.
 * The implementation examines the old log files every hour when writing to the
 * log. Files older than keepDays is deleted.
 */
public class NDaysRollingFileAppender extends DailyRollingFileAppender
{
   /**
    * 3,600,000 ms. ONE_DAY is 86,400,000 ms. Both are long, so keepDays*ONE_DAY is computed in
    * long arithmetic.
    */
   private static final long ONE_HOUR = 60*60*1000;
   private static final long ONE_DAY = ONE_HOUR * 24;
   /**
    * Starting one millisecond in the past makes the first appended event run a cleanup.
    */
   private long nextCheck=System.currentTimeMillis()-1;
   protected int keepDays=7;

   public NDaysRollingFileAppender()
   {
      super();
   }

   public NDaysRollingFileAppender( Layout layout, String filename, String datePattern ) 
                                                         throws IOException
   {
      super( layout, filename, datePattern );
   }

   /**
    * Appends the event as DailyRollingFileAppender does, then at most once an
    * hour deletes backup files older than keepDays.
    * */
   @Override
   protected void subAppend( LoggingEvent event )
   {
      // The event is written and any daily rollover happens before old backups are examined.
      super.subAppend( event );

      long now = System.currentTimeMillis(); // get current time
      if (now>=nextCheck)
      {
         // nextCheck is advanced before deleting, so cleanup runs at most once an hour. A file can
         // therefore outlive its limit by up to an hour.
         nextCheck=now + ONE_HOUR;
         deleteOldBackupFiles(now);
      }
   }
   /**
    * Deletes backup files.
    * 
    */
   private void deleteOldBackupFiles(long now)
   {  
      // fileName is the log file path inherited from the appender. Backups are searched for only
      // in its parent directory.
      File file = new File (fileName);
      File dir = file.getParentFile();
      if (keepDays==0)
      {
         LogLog.warn("KeepDays is 0 - keep all backup files.");
         return;
      }
      // A bare file name with no directory part has no parent, so nothing is deleted.
      if (dir==null)
      {
         LogLog.warn("Can't delete backup files on for: " + fileName + ": no parent.");
         return;
      }
      LogLog.debug("Checking backup files for: " + fileName);
      File[] backupFiles = dir.listFiles(new BackupFileFilter(fileName));
      for (File backupFile : backupFiles)
      {
         // With the default keepDays of 7, files last modified more than 604,800,000 ms ago are
         // deleted. The live file was just written, so it stays below this age.
         if (backupFile.lastModified()<now-keepDays*ONE_DAY)
         {
             LogLog.debug("Deleting backup file: " + backupFile.getName());
            // A failed delete is only warned about. The file is tried again at the next hourly
            // check.
            boolean deleted = backupFile.delete();
            if (!deleted)
            {
                LogLog.warn("Unable to delete backup file " + backupFile.getAbsolutePath());
            }
         }
      }
   }
   public int getKeepDays()
   {
       return keepDays;
   }

/**
 * @param keepDays
 *           number of days to keep backup files; 0 keeps all of them
 */
   public void setKeepDays(int keepDays)
   {
      this.keepDays = keepDays;
   }
   
}
