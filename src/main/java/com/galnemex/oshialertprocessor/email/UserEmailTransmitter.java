/*
 * Holds one shared UserEmailQueue and a pool of UserEmailTransmitterThread workers built from the
 * same SMTP settings. Callers get the queue to add emails, and startThreads creates the workers,
 * giving each one that queue, the settings and the server context. Each call to the count methods
 * adds up the success and error counts across the workers.
 */
package com.galnemex.oshialertprocessor.email;

import com.dkfqa.qahttpd.QAHTTPdContext;

import java.util.ArrayList;

public class UserEmailTransmitter 
{  
   private String mailServerHost;
   private String mailFrom;
   private String mailServerAuthUser;
   private String mailServerAuthPassword;
   private int numTransmitterThreads;
   
   private boolean debugSMTP = false;
   
   private boolean startTLS = false;
   private int serverPort = 25;
   
   /**
    * Created once per transmitter, and every worker started later shares this same instance.
    */
   private volatile UserEmailQueue userEmailQueue = new UserEmailQueue();
   
   private ArrayList<UserEmailTransmitterThread> transmitterThreadList = new ArrayList<UserEmailTransmitterThread>();
  
   public UserEmailTransmitter(final String mailServerHost, final String mailFrom, final String mailServerAuthUser, final String mailServerAuthPassword, final int numTransmitterThreads, final boolean debugSMTP, final int mailServerPort, final boolean startTLS)
   {
      this.mailServerHost = mailServerHost;
      this.mailFrom = mailFrom;
      this.mailServerAuthUser = mailServerAuthUser;
      this.mailServerAuthPassword = mailServerAuthPassword;
      this.numTransmitterThreads = numTransmitterThreads;
      
      this.debugSMTP = debugSMTP;
      this.serverPort = mailServerPort;
      this.startTLS = startTLS;
   }
   
   public UserEmailQueue getUserEmailQueue()
   {
      return(userEmailQueue);
   }
   
   /**
    * Until startThreads has run, the list is empty and both counts are 0.
    */
   public long getSuccessCount()
   {
      long successCount = 0L;
      
      for (UserEmailTransmitterThread transmitterThread : transmitterThreadList)
      {
         successCount += transmitterThread.getSuccessCount();
      }
      
      return(successCount);
   }
   
   public long getErrorCount()
   {
      long errorCount = 0L;
      
      for (UserEmailTransmitterThread transmitterThread : transmitterThreadList)
      {
         errorCount += transmitterThread.getErrorCount();
      }
      
      return(errorCount);
   }
 
   public void startThreads(final QAHTTPdContext httpdContext) 
   {
      // Each call adds numTransmitterThreads more threads, and a count of zero or less starts
      // none.
      for (int x = 0; x < numTransmitterThreads; x++)
      {
         UserEmailTransmitterThread emailTransmitterThread = 
            new UserEmailTransmitterThread(
               httpdContext,
               userEmailQueue,
               mailServerHost,
               mailFrom,
               mailServerAuthUser,
               mailServerAuthPassword,
               debugSMTP,
               serverPort,
               startTLS);
      
         // The names run EMAIL-1, EMAIL-2 and so on, one per thread.
         emailTransmitterThread.setName("EMAIL-" + (x + 1));
         // Daemon threads do not keep the JVM running on their own, so shutdown does not wait for
         // them.
         emailTransmitterThread.setDaemon(true);
         emailTransmitterThread.start();
         
         transmitterThreadList.add(emailTransmitterThread);
      }
   }
  
}
