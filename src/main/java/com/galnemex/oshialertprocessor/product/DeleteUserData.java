/*
 * Deletes a chosen subset of one user's data, both files under the user directories and database
 * records, for the userId given at construction. Callers turn on categories with the setter
 * methods and then call executeDelete. setDeleteAllUserData covers every category and also removes
 * SMS billing records and the user root directory. executeDelete runs the categories in a fixed
 * order with the root directory removed last, and an exception from any unguarded step ends the
 * run, leaving the later steps undone.
 */
package com.galnemex.oshialertprocessor.product;

import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.AlertContext;
import com.galnemex.oshialertprocessor.db.MobileCompanionUserDevice;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceEmail;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceMobileCompanion;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceSms;
import com.galnemex.oshialertprocessor.db.OshiMonitoringAlertDeviceWebhook;
import com.galnemex.oshialertprocessor.db.OshiSystem;
import com.galnemex.oshialertprocessor.db.RuleContext;
import com.galnemex.oshialertprocessor.db.SystemMonitoringSMSBilling;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.internal.UserDirAndFileLib;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

public class DeleteUserData
{
   private final ServerContext serverContext;
   private final long userId;

   /**
    * The flags start false and are never reset, so calling executeDelete again repeats the same
    * selection.
    */
   private boolean deleteAllUserData = false;
   private boolean deleteAllOshiSystems = false;
   private boolean deleteAllMonitoringGroupsAndMonitoringRules = false;
   private boolean deleteAllAlertGroupsAndAlertDevices = false;
   private boolean deleteAllRuleContexts = false;
   private boolean deleteAllAlertContexts = false;

   public DeleteUserData(ServerContext serverContext, long userId)
   {
      this.serverContext = serverContext;
      this.userId = userId;
   }

   public void setDeleteAllUserData()
   {
      this.deleteAllUserData = true;
   }

   public void setDeleteAllOshiSystems()
   {
      this.deleteAllOshiSystems = true;
   }

   public void setDeleteAllMonitoringGroupsAndMonitoringRules()
   {
      this.deleteAllMonitoringGroupsAndMonitoringRules = true;
   }

   public void setDeleteAllAlertGroupsAndAlertDevices()
   {
      this.deleteAllAlertGroupsAndAlertDevices = true;
   }

   public void setDeleteAllRuleContexts()
   {
      this.deleteAllRuleContexts = true;
   }

   public void setDeleteAllAlertContexts()
   {
      this.deleteAllAlertContexts = true;
   }

   /**
    * With no flag set, nothing is deleted. For example, when only setDeleteAllRuleContexts was
    * called, just the rule context delete runs.
    */
   public void executeDelete() throws IOException, SQLException
   {
      Properties alertProcessorProperties = this.serverContext.getAlertProcessorProperties();
      QAHTTPdContext httpdContext = this.serverContext.getHttpdContext();

      if ( deleteAllUserData == true || deleteAllMonitoringGroupsAndMonitoringRules == true )
      {
         if ( deleteAllUserData == true )
         {
            // A failure of this first root directory delete is swallowed so that the database
            // deletes still run. The same delete at the end of executeDelete is not guarded, and
            // its exception reaches the caller.
            try
            {
               UserDirAndFileLib.deleteUserRootDirectory(alertProcessorProperties, this.userId);
            }
            catch (Exception ex)
            {
               // Ignored here; the user root directory is deleted again at the end.
            }
         }
         else
         {
            // When only monitoring groups and rules are selected, just these two directories are
            // removed here. An exception from either one aborts executeDelete before the later
            // categories run.
            UserDirAndFileLib.deleteUserAllOshiMonitoringGroupsDirectory(alertProcessorProperties, this.userId);
            UserDirAndFileLib.deleteUserOshiMonitoringRulesDirectory(alertProcessorProperties, this.userId);
         }
      }

      if ( deleteAllUserData == true || deleteAllOshiSystems == true )
      {
         OshiSystem.deleteAllOshiSystemsOfUser(httpdContext, this.userId);
      }

      if ( deleteAllUserData == true || deleteAllAlertGroupsAndAlertDevices == true )
      {
         // In a full deletion the separate alert groups directory delete is skipped, and only the
         // root directory deletes run in that mode.
         if ( deleteAllUserData == false )
         {
            UserDirAndFileLib.deleteUserOshiAlertGroupsDirectory(alertProcessorProperties, this.userId);
         }

         // Removes every kind of alert device the user has (email, SMS, mobile companion and
         // webhook) plus the user's mobile companion devices.
         MonitoringAlertDeviceEmail.deleteAllEmailAlertDevicesOfUser(httpdContext, this.userId);
         MonitoringAlertDeviceSms.deleteAllSmsAlertDevicesOfUser(httpdContext, this.userId);
         MonitoringAlertDeviceMobileCompanion.deleteAllMobileCompanionAlertDevicesOfUser(httpdContext, this.userId);
         MobileCompanionUserDevice.deleteAllDevicesOfUser(httpdContext, this.userId);
         OshiMonitoringAlertDeviceWebhook.deleteAllOshiMonitoringWebhookAlertDevicesOfUser(httpdContext, this.userId);
      }

      if ( deleteAllUserData == true || deleteAllRuleContexts == true )
      {
         RuleContext.deleteAllRuleContextsOfUser(httpdContext, this.userId);
      }

      if ( deleteAllUserData == true || deleteAllAlertContexts == true )
      {
         AlertContext.deleteAllAlertContextsOfUser(httpdContext, this.userId);
      }

      // SMS billing records are deleted only in a full deletion, never through a single category
      // flag.
      if ( deleteAllUserData == true )
      {
         SystemMonitoringSMSBilling.deleteAllSmsBillingRecordsOfUser(httpdContext, this.userId);
         
         UserDirAndFileLib.deleteUserRootDirectory(alertProcessorProperties, this.userId);
      }
   }
}
