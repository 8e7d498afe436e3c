/*
 * Sends one "reconnected" notice to each user whose OSHI systems carry this daemon's unique ID, on
 * a thread of its own. run() first groups the daemon's systems by owner user. It then loads each
 * such user's alert groups that have a disconnect alert type other than "no alert". For each user
 * it gathers the distinct active email, mobile companion and SMS devices assigned to those groups
 * and builds one text listing the systems. The three transmit methods then format that text per
 * channel and hand the message to the server context. Failures are logged per user, so one user's
 * error does not stop the others.
 */
package com.galnemex.oshialertprocessor.product;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.EndlessIncCounters;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceEmail;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceMobileCompanion;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceSms;
import com.galnemex.oshialertprocessor.db.OshiSystem;
import com.galnemex.oshialertprocessor.db.SystemMonitoringSMSBilling;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceEmailTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceMobileCompanionTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceSmsTable;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.oshialertprocessor.email.UserEmail;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.internal.UserDirAndFileLib;
import com.galnemex.oshialertprocessor.mobilecompanion.PushNotification;
import com.galnemex.oshialertprocessor.sms.SMS;
import com.galnemex.server.oshi.SystemMonitoringAlertGroup;
import com.galnemex.server.oshi.SystemMonitoringAlertGroupDeviceAssigner;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

public class NotifyReconnectedOshiDaemonThread extends Thread
{
   private final ServerContext serverContext;
   private final QAHTTPdContext httpdContext;
   private final HTTPdLogAdapterInterface log;
   /**
    * Taken when the thread object is built, not when run() starts, so it shows how long the thread
    * has existed including any wait before start().
    */
   private final long threadCreateTimestamp;
   private final String oshiDaemonUniqueId;

   //---

   public NotifyReconnectedOshiDaemonThread(ServerContext serverContext, String oshiDaemonUniqueId)
   {
      this.serverContext       = serverContext;
      this.httpdContext        = serverContext.getHttpdContext();
      this.log                 = httpdContext.getLogAdapter();
      this.threadCreateTimestamp = System.currentTimeMillis();
      this.oshiDaemonUniqueId    = oshiDaemonUniqueId;
   }

   //---

   public long getThreadCreateTimestamp()
   {
      return threadCreateTimestamp;
   }

   public String getOshiDaemonUniqueId()
   {
      return oshiDaemonUniqueId;
   }

   //---

   @Override
   public void run()
   {
      try
      {
         // get all OSHI systems and alert groups for OSHI daemon
         // by user
         HashMap<Long, HashSet<Long>> userIdOshiSystemIdsMap = new HashMap<>();
         // A user with several systems on this daemon ends up with one set holding all their
         // system IDs, so each user is notified once and not once per system.
         for (OshiSystemTable.Data oshiSystem : OshiSystem.getAllOshiSystemsByUniqueId(httpdContext, oshiDaemonUniqueId, true))
         {
            if (userIdOshiSystemIdsMap.containsKey(oshiSystem.ownerUserId) == false)
            {
               userIdOshiSystemIdsMap.put(oshiSystem.ownerUserId, new HashSet<>());
            }
            userIdOshiSystemIdsMap.get(oshiSystem.ownerUserId).add(oshiSystem.oshiSystemId);
         }
         // No systems for this daemon means nobody to notify, so the thread ends without touching
         // any user configuration.
         if (userIdOshiSystemIdsMap.size() == 0)  return;
         HashMap<Long, ArrayList<SystemMonitoringAlertGroup>> userIdAlertGroupsListMap = new HashMap<>();
         for (long userId : userIdOshiSystemIdsMap.keySet())
         {
            userIdAlertGroupsListMap.put(userId, new ArrayList<>());
            // The same per-user lock object is taken while the user's alert group configuration is
            // read, so the groups are not read halfway through a change made under that lock.
            ReentrantLock configurationLock = UserConfigurationLockMap.getUserIdLockObject(userId);
            try
            {
               configurationLock.lock();
               for (SystemMonitoringAlertGroup alertGroup : UserDirAndFileLib.getAllOshiAlertGroupsOfUser(serverContext.getAlertProcessorProperties(), userId, true))
               {
                  // Every returned group of the user with a disconnect alert type other than "no
                  // alert" is kept. The groups are not matched here against the user's systems on
                  // this daemon.
                  if (alertGroup.getOnActiveOshiSystemsDisconnectAlertType().compareTo("no alert") != 0)
                  {
                     // on disconnect alert enabled for group
                     userIdAlertGroupsListMap.get(userId).add(alertGroup);
                  }
               }
            }
            finally
            {
               configurationLock.unlock();
            }
         }

         //---

         // notify all users about reconnected OSHI systems
         for (long userId : userIdOshiSystemIdsMap.keySet())
         {
            // Fetched before the try so the per-user catch block can write the failure into this
            // user's log.
            UserAlertProcessorCircularLog userLog = UserAlertProcessorLogMap.getUserCircularLog(userId);
            try
            {
               ArrayList<SystemMonitoringAlertGroup> alertGroupsList = userIdAlertGroupsListMap.get(userId);
               // A user whose groups all have "no alert" gets no notice, and the loop moves on to
               // the next user.
               if (alertGroupsList.size() == 0)
               {
                  // no on disconnect alert groups containing OSHI systems assigned
                  continue;
               }

               // get all unique assigned alert devices
               // done by user
               HashSet<String> alertDeviceIdSet              = new HashSet<>();
               ArrayList<MonitoringAlertDeviceEmailTable.Data>           emailAlertDeviceList            = new ArrayList<>();
               ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> mobileCompanionDeviceList       = new ArrayList<>();
               ArrayList<MonitoringAlertDeviceSmsTable.Data>             smsAlertDeviceList              = new ArrayList<>();
               for (SystemMonitoringAlertGroup alertGroup : alertGroupsList)
               {
                  for (SystemMonitoringAlertGroupDeviceAssigner alertDeviceAssigner : alertGroup.getAlertDeviceAssignerList())
                  {
                     long   alertDeviceId   = alertDeviceAssigner.getAlertDeviceId();
                     String alertDeviceType = alertDeviceAssigner.getAlertDeviceType();
                     String alertDeviceKey  = alertDeviceType + ":" + alertDeviceId;
                     // Devices listed in several groups are notified once. The set holds the IDs
                     // of all three device types together, keyed by type and ID, so equal IDs of
                     // different types count as distinct. An ID is only recorded once its device
                     // is found active. An unknown type matches no case and is never recorded.
                     if (alertDeviceIdSet.contains(alertDeviceKey))
                     {
                        // ID already processed
                        continue;
                     }

                     // map by alert device type
                     switch (alertDeviceType)
                     {
                     case "email":
                        // The continue inside this switch moves on to the next device assigner,
                        // not the next case. A missing or inactive device is therefore not
                        // recorded, and it is looked up again if another group lists it.
                        MonitoringAlertDeviceEmailTable.Data emailAlertDevice = MonitoringAlertDeviceEmail.getEmailAlertDevice(httpdContext, userId, alertDeviceId);
                        if ((emailAlertDevice == null) || (emailAlertDevice.deviceActive.longValue() != 1))
                        {
                           // null or inactive device cant be processed
                           continue;
                        }
                        emailAlertDeviceList.add(emailAlertDevice);
                        alertDeviceIdSet.add(alertDeviceKey);
                        break;
                     case "mobileCompanion":
                        MonitoringAlertDeviceMobileCompanionTable.Data mobileCompanionAlertDevice = MonitoringAlertDeviceMobileCompanion.getMobileCompanionAlertDevice(httpdContext, userId, alertDeviceId);
                        if ((mobileCompanionAlertDevice == null) || (mobileCompanionAlertDevice.deviceActive.longValue() != 1))
                        {
                           // null or inactive device cant be processed
                           continue;
                        }
                        mobileCompanionDeviceList.add(mobileCompanionAlertDevice);
                        alertDeviceIdSet.add(alertDeviceKey);
                        break;
                     case "sms":
                        MonitoringAlertDeviceSmsTable.Data smsAlertDevice = MonitoringAlertDeviceSms.getSmsAlertDevice(httpdContext, userId, alertDeviceId);
                        if ((smsAlertDevice == null) || (smsAlertDevice.deviceActive.longValue() != 1))
                        {
                           // null or inactive device cant be processed
                           continue;
                        }
                        smsAlertDeviceList.add(smsAlertDevice);
                        alertDeviceIdSet.add(alertDeviceKey);
                        break;
                     }  // end switch()
                  }  // end for(all assigned alert devices)
               }  // end for(all alert groups)

               //---

               // get all OSHI system descriptions and build OSHI system list string for notifications
               // done by user
               ArrayList<OshiSystemTable.Data> oshiSystemsList = new ArrayList<>();
               // Systems are looked up again by ID, and any that no longer resolve are left out of
               // the list text.
               for (long oshiSystemId : userIdOshiSystemIdsMap.get(userId))
               {
                 OshiSystemTable.Data oshiSystem = OshiSystem.getOshiSystemById(httpdContext, oshiSystemId);
                 if (oshiSystem != null)  oshiSystemsList.add(oshiSystem);
               }
               // The text follows the order set by the comparator from OshiSystem, so every device
               // of a user gets the same system order.
               oshiSystemsList.sort(new OshiSystem.SystemDescriptionComparator());
               // For two systems described "A" and "B" in that order, the result is "A | B". With
               // no systems it stays empty, and each transmit method then leaves out its "OSHI
               // system:" line.
               String oshiSystemsListText = "";
               for (OshiSystemTable.Data oshiSystem : oshiSystemsList)
               {
                  if (oshiSystemsListText.length() > 0)
                  {
                     oshiSystemsListText += " | ";
                  }
                  oshiSystemsListText += oshiSystem.systemDescription;
               }

               // enqueue notifications to unique assigned alert devices
               for (MonitoringAlertDeviceEmailTable.Data emailAlertDevice : emailAlertDeviceList)
               {
                  // All emails go out first, then push notifications, then SMS. An exception from
                  // any transmit skips the remaining devices of this user and jumps to the catch
                  // below.
                  transmitEmailNotification(userId, emailAlertDevice, oshiSystemsListText);
               }
               for (MonitoringAlertDeviceMobileCompanionTable.Data mobileCompanionAlertDevice : mobileCompanionDeviceList)
               {
                  transmitMobileCompanionNotification(userId, mobileCompanionAlertDevice, oshiSystemsListText);
               }
               for (MonitoringAlertDeviceSmsTable.Data smsAlertDevice : smsAlertDeviceList)
               {
                  transmitSmsNotification(userId, smsAlertDevice, oshiSystemsListText);
               }
            }
            catch (Exception ex)
            {
               // The failure is written to both the server log and the user's own log with -1 for
               // group and rule, because it is not tied to a single monitoring group or rule.
               log.message(9, "Failed to notify userId = " + userId + " about reconnected OSHI daemon " + oshiDaemonUniqueId, ex);
               userLog.addLogEntry(-1, -1, UserAlertProcessorLogEntry.LOG_ERROR, "Failed to notify about reconnected OSHI daemon " + oshiDaemonUniqueId, ex);
            }
         }  // end for(all users with OSHI systems of OSHI daemon)
      }
      catch (Exception ex)
      {
         // Reached only for errors outside the per-user loop, such as the system or alert group
         // lookups, so no user log is written here.
         log.message(9, "Failed to notify users about reconnected OSHI daemon", ex);
      }
   }

   private void transmitEmailNotification(long                                   userId,
                                          MonitoringAlertDeviceEmailTable.Data   emailAlertDevice,
                                          String                                 oshiSystemsListText)
   throws Exception
   {
      // prepare email
      String toEmailAddress = emailAlertDevice.emailAddress;

      String emailSubject = "RealLoad SysMon: success: OSHI daemon " + oshiDaemonUniqueId + " reconnected to alert processor";
      String emailBody = "";
      if (oshiSystemsListText.length() > 0)
      {
         // Lines are separated by CRLF. The timestamp line below is raw epoch milliseconds, unlike
         // the formatted UTC time used in the push notification.
         emailBody = "OSHI system: " + oshiSystemsListText + "\r\n\r\n";
      }
      emailBody +=
            "This is an automatically generated email, please do not reply." + "\r\n"
          + "Timestamp = " + System.currentTimeMillis() + "\r\n"
          + "\r\n";

      // transmit
      UserEmail userEmail = new UserEmail
      (
            httpdContext,
            userId,
            toEmailAddress,
            emailSubject,
            emailBody
      );
      serverContext.transmitUserEmail(userEmail);
   }

   private void transmitMobileCompanionNotification(long                                            userId,
                                                    MonitoringAlertDeviceMobileCompanionTable.Data  mobileCompanionlAlertDevice,
                                                    String                                          oshiSystemsListText)
   throws Exception
   {
      // prepare push message for mobile companion app
      String notificationTitle = "System Monitoring: OSHI daemon " + oshiDaemonUniqueId + " reconnected to alert processor";
      String notificationBody = "";
      if (oshiSystemsListText.length() > 0)
      {
         notificationBody =  "OSHI system: " + oshiSystemsListText;
      }
      Date currentUtcTime = Date.from(Instant.now());
      SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss z");
      // The zone is set explicitly so the formatted time and its "z" zone label show UTC whatever
      // the server's default zone is. A new formatter is made per call, so no formatter instance
      // is shared between threads.
      sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
      if (notificationBody.length() > 0)
      {
         notificationBody += "\r\n";
      }
      notificationBody += sdf.format(currentUtcTime);

      //---

      // transmit
      long newNotificationId =  EndlessIncCounters.atomicIncAndGetCounter(httpdContext, "mobileCompanionPushNotificationIdCounter");
      // Each push notification gets a fresh ID from the shared persistent counter before it is
      // built.
      PushNotification pushNotification = new PushNotification
      (
         newNotificationId,
         userId,
         mobileCompanionlAlertDevice.mobileCompanionDeviceId,
         "SystemMonitoring",
         "Success",
         notificationTitle,
         notificationBody
      );
      serverContext.transmitMobileCompanionPushNotification(pushNotification);
   }

   private void transmitSmsNotification(long                            userId,
                                        MonitoringAlertDeviceSmsTable.Data  smsAlertDevice,
                                        String                          oshiSystemsListText)
   throws Exception
   {
      // prepare SMS
      String smsText = "RealLoad SysMon: success: OSHI daemon " + oshiDaemonUniqueId + " reconnected to alert processor";
      if (oshiSystemsListText.length() > 0)
      {
         smsText += "\n" + "OSHI system: " + oshiSystemsListText;
      }

      // transmit
      long smsId = EndlessIncCounters.atomicIncAndGetCounter(httpdContext, "smsIdCounter");
      SMS sms = new SMS
      (
         smsId,
         userId,
         smsAlertDevice.smsPhoneNumber,
         smsText,

        (smsTransmitCallback) ->
        {
        	// count the SMS for billing when the transmit state is 2
         if (smsTransmitCallback.getTransmitState() == SMS.TRANSMIT_STATE_SENT)
         {
            // Billing runs in the transmit callback and only when the reported state equals
            // SMS.TRANSMIT_STATE_SENT. It uses the account ID from the callback rather than this
            // method's userId.
            SystemMonitoringSMSBilling.incrementSmsCountOfUser(httpdContext, smsTransmitCallback.getUserAccountId());
         }
        }
      );
      // The method returns once the SMS is handed over, so billing happens later when the callback
      // runs.
      serverContext.transmitSMS(sms);
   }
}
