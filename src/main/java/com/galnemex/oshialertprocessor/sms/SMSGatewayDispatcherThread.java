/*
 * Runs an endless loop that takes the next queued SMS and hands it to the first registered
 * gateway. It then records the outcome on the SMS, through its callback and in a per-user JSON
 * file. Success and failure follow the same sequence of stamping the time, setting the state,
 * running the callback and writing the file. They differ only in the state and the stored error
 * text.
 */
package com.galnemex.oshialertprocessor.sms;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.internal.UserDirAndFileLib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class SMSGatewayDispatcherThread extends Thread
{
  private final ServerContext serverContext;
  private final HTTPdLogAdapterInterface log;
  private final ArrayList<SMSGatewayInterface> smsGatewayList;
  private final SMSOutboundTransmitQueue smsOutboundTransmitQueue;


  public SMSGatewayDispatcherThread(ServerContext serverContext,
                                    ArrayList<SMSGatewayInterface> smsGatewayList,
                                    SMSOutboundTransmitQueue smsOutboundTransmitQueue )
  {
    this.serverContext = serverContext;
    this.log = serverContext.getHttpdContext().getLogAdapter();

    // The list is the dispatcher's own instance passed by reference, so gateways added later are
    // seen here, and only element 0 is used for sending.
    this.smsGatewayList = smsGatewayList;
    this.smsOutboundTransmitQueue = smsOutboundTransmitQueue;
  }


  @Override
  public void run()
  {
    log.message(7,"Thread started");

    try
    {
      while (true)
      {
        SMS sms = null;
        try
        {
          // Blocks until an SMS is available. If the wait is interrupted, sms stays null and the
          // catch below does nothing, so the loop simply waits again.
          sms = smsOutboundTransmitQueue.getNextSMS(); // wait for next available SMS

          // *** transmit SMS to SMS gateway module ***
          smsGatewayList.get(0).transmitSMS(sms);

          sms.setTransmitTimestamp(System.currentTimeMillis());
          sms.setTransmitState(SMS.TRANSMIT_STATE_SENT);
        
          // *** run transmit callback processing ***
          SMSTransmitCallbackInterface smsTransmitCallback = sms.getTransmitCallback();
          if (smsTransmitCallback != null)
          {
            try
            {
              // Callback errors are logged and swallowed, so they cannot turn a sent SMS into a
              // failed one.
              smsTransmitCallback.onSMSTransmit(sms);
            }
            catch (Exception ex)
            {
              log.message(9,"SMSTransmitCallbackInterface implementation error",ex);
            }
          }
        
          // *** write SMS to user log file ***
          try
          {
            writeSmsToUserLog(sms);
          }
          catch (IOException iex)
          {
            log.message(9,"I/0 error",iex);
          }
          
          log.message(7,"SMS " + sms.toString());
        }
        catch (Exception ex)
        {
          if (sms != null)
          {
            sms.setTransmitTimestamp(System.currentTimeMillis());
            sms.setTransmitState(SMS.TRANSMIT_STATE_FAILED);
            // The exception's toString, such as the class name followed by its message, becomes
            // the stored error text.
            sms.setTransmitFailedErrorText("" + ex);

            // *** run transmit callback processing ***
            SMSTransmitCallbackInterface smsTransmitCallback = sms.getTransmitCallback();
            if (smsTransmitCallback != null)
            {
              try
              {
                smsTransmitCallback.onSMSTransmit(sms);
              }
              catch (Exception ex2)
              {
                log.message(9,"SMSTransmitCallbackInterface implementation error",ex2);
              }
            }

            // *** write SMS to user log file ***
            try
            {
              writeSmsToUserLog(sms);
            }
            catch (IOException iex)
            {
              log.message(9,"I/0 error",iex);
            }
          
            log.message(9,"SMS " + sms.toString(),ex);
          }
        }
      }
    }
    finally
    {
      // Reached only if something escapes the loop, such as an Error or an exception thrown while
      // handling a failure.
      log.message(9,"Thread unexpectedly terminated");
    }
  }
  
  
  private void writeSmsToUserLog(SMS sms) throws IOException
  {
    File userNotificationSmsLogDirectory = UserDirAndFileLib.getUserNotificationSmsLogDirectory(serverContext.getAlertProcessorProperties(),sms.getUserAccountId());
    // For example, SMS id 42 is written as sms_42.json in the user's SMS log directory, and
    // writing again for the same id replaces that file.
    File smsFile = new File(userNotificationSmsLogDirectory.getPath() + File.separator + "sms_" + sms.getSmsId() + ".json");
    FileUtils.writeStringToFile(smsFile,sms.toJsonObject(false).toString(),StandardCharsets.UTF_8);
  }
}
