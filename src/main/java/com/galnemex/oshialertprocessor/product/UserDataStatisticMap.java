/*
 * Builds, in one constructor pass, a per-user snapshot of counts gathered from database lookups
 * and from the users' data directories, merged into one UserDataStatistic per user id. Each source
 * supplies its own list of user ids; a user appears if any source lists them, and counts from
 * sources that do not list the user stay at zero. The sources are OSHI systems, four alert device
 * types, monitoring groups and rules read from disk, rule contexts, alert contexts and SMS billing
 * records. toJsonArray then emits one object per user in ascending id order. The snapshot is never
 * refreshed, and an SQLException from any source aborts construction.
 */
package com.galnemex.oshialertprocessor.product;

import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.AlertContext;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceEmail;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceMobileCompanion;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceSms;
import com.galnemex.oshialertprocessor.db.OshiMonitoringAlertDeviceWebhook;
import com.galnemex.oshialertprocessor.db.OshiSystem;
import com.galnemex.oshialertprocessor.db.RuleContext;
import com.galnemex.oshialertprocessor.db.SystemMonitoringSMSBilling;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.internal.UserDirAndFileLib;
import com.galnemex.server.oshi.SystemMonitoringGroup;
import com.galnemex.tools.json.eclipsesource.JsonArray;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class UserDataStatisticMap {
    /**
     * Filled only by the constructor; toJsonArray only reads it. A plain HashMap with no locking.
     */
    private HashMap<Long, UserDataStatistic> statisticMap = new HashMap<Long, UserDataStatistic>();

    public UserDataStatisticMap(final ServerContext serverContext) throws SQLException {
        // One HTTP daemon context is reused for every database lookup below.
        final QAHTTPdContext httpdContext = serverContext.getHttpdContext();

        // replicated OSHI systems.
        for (final long userId : OshiSystem.getDistinctOwnerUserIdList(httpdContext)) {
            // The map is still empty in this first loop, so each id gets a fresh entry without a
            // lookup.
            final UserDataStatistic userDataStatistic = new UserDataStatistic(userId);
            userDataStatistic.setNumReplicatedOshiSystems(OshiSystem.getCountOfOshiSystemsOfOwnerUserId(httpdContext, userId));
            this.statisticMap.put(Long.valueOf(userId), userDataStatistic);
        }

        // replicated alert device Email.
        for (final long userId : MonitoringAlertDeviceEmail.getDistinctOwnerUserIdList(httpdContext)) {
            // Get-or-create, repeated in every later loop: reuse the entry an earlier source made,
            // else add an all-zero one. Example: user 5 with email devices but no OSHI system gets
            // an entry here, and its numReplicatedOshiSystems stays 0.
            UserDataStatistic userDataStatistic;
            if (this.statisticMap.containsKey(Long.valueOf(userId))) {
                userDataStatistic = this.statisticMap.get(Long.valueOf(userId));
            } else {
                userDataStatistic = new UserDataStatistic(userId);
                this.statisticMap.put(Long.valueOf(userId), userDataStatistic);
            }
            // One count call per listed user on top of the single distinct-id call, so a source
            // with N users makes N+1 calls.
            userDataStatistic.setNumReplicatedAlertDeviceEmail(MonitoringAlertDeviceEmail.getCountOfEmailAlertDevicesOfOwnerUserId(httpdContext, userId));
        }

        // replicated alert device Sms.
        for (final long userId : MonitoringAlertDeviceSms.getDistinctOwnerUserIdList(httpdContext)) {
            UserDataStatistic userDataStatistic;
            if (this.statisticMap.containsKey(Long.valueOf(userId))) {
                userDataStatistic = this.statisticMap.get(Long.valueOf(userId));
            } else {
                userDataStatistic = new UserDataStatistic(userId);
                this.statisticMap.put(Long.valueOf(userId), userDataStatistic);
            }
            userDataStatistic.setNumReplicatedAlertDeviceSms(MonitoringAlertDeviceSms.getCountOfSmsAlertDevicesOfOwnerUserId(httpdContext, userId));
        }

        // replicated alert device Mobile Companion.
        for (final long userId : MonitoringAlertDeviceMobileCompanion.getDistinctOwnerUserIdList(httpdContext)) {
            UserDataStatistic userDataStatistic;
            if (this.statisticMap.containsKey(Long.valueOf(userId))) {
                userDataStatistic = this.statisticMap.get(Long.valueOf(userId));
            } else {
                userDataStatistic = new UserDataStatistic(userId);
                this.statisticMap.put(Long.valueOf(userId), userDataStatistic);
            }
            userDataStatistic.setNumReplicatedAlertDeviceMobileCompanion(MonitoringAlertDeviceMobileCompanion.getCountOfMobileCompanionAlertDevicesOfOwnerUserId(httpdContext, userId));
        }

        // replicated alert device Webhook.
        for (final long userId : OshiMonitoringAlertDeviceWebhook.getDistinctOwnerUserIdList(httpdContext)) {
            UserDataStatistic userDataStatistic;
            if (this.statisticMap.containsKey(Long.valueOf(userId))) {
                userDataStatistic = this.statisticMap.get(Long.valueOf(userId));
            } else {
                userDataStatistic = new UserDataStatistic(userId);
                this.statisticMap.put(Long.valueOf(userId), userDataStatistic);
            }
            userDataStatistic.setNumReplicatedAlertDeviceWebhook(OshiMonitoringAlertDeviceWebhook.getCountOfOshiMonitoringWebhookAlertDevicesOfOwnerUserId(httpdContext, userId));
        }

        // replicated monitoring groups.
        for (final long userId : UserDirAndFileLib.getFromUsersDataRootDirectoryAllUserIds(serverContext.getAlertProcessorProperties())) {
            UserDataStatistic userDataStatistic;
            if (this.statisticMap.containsKey(Long.valueOf(userId))) {
                userDataStatistic = this.statisticMap.get(Long.valueOf(userId));
            } else {
                userDataStatistic = new UserDataStatistic(userId);
                this.statisticMap.put(Long.valueOf(userId), userDataStatistic);
            }
            // Reset for each user so counts from one user never carry over into the next.
            long totalMonitoringGroups = 0;
            long enabledMonitoringGroups = 0;
            // Path is the user's OSHI monitoring top directory plus "MonitoringGroups"; if it does
            // not exist, the listing is skipped and both counts are stored as 0.
            final File oshiMonitoringAllGroupsDirectory = new File(UserDirAndFileLib.getUserOshiMonitoringTopDirectory(serverContext.getAlertProcessorProperties(), userId).getPath() + File.separator + "MonitoringGroups");
            if (oshiMonitoringAllGroupsDirectory.exists()) {
                for (final SystemMonitoringGroup monitoringGroup : UserDirAndFileLib.getAllOshiMonitoringGroupsOfUser(serverContext.getAlertProcessorProperties(), userId, false)) {
                    totalMonitoringGroups++;
                    // Enabled is counted inside the same loop as total, so enabled never exceeds
                    // total; three groups with one enabled store total 3 and enabled 1.
                    if (monitoringGroup.isGroupExecutionEnabled()) {
                        enabledMonitoringGroups++;
                    }
                }
            }
            // Both setters run even when the directory is missing, writing explicit zeros.
            userDataStatistic.setNumReplicatedMonitoringGroupsTotal(totalMonitoringGroups);
            userDataStatistic.setNumReplicatedMonitoringGroupsEnabled(enabledMonitoringGroups);
        }

        // replicated monitoring rules.
        for (final long userId : UserDirAndFileLib.getFromUsersDataRootDirectoryAllUserIds(serverContext.getAlertProcessorProperties())) {
            UserDataStatistic userDataStatistic;
            if (this.statisticMap.containsKey(Long.valueOf(userId))) {
                userDataStatistic = this.statisticMap.get(Long.valueOf(userId));
            } else {
                userDataStatistic = new UserDataStatistic(userId);
                this.statisticMap.put(Long.valueOf(userId), userDataStatistic);
            }
            // Unlike the group count, this is not gated on the MonitoringGroups directory
            // existing; the helper alone decides the value.
            userDataStatistic.setNumReplicatedMonitoringRules(UserDirAndFileLib.getNumberOfOshiMonitoringRulesOfUser(serverContext.getAlertProcessorProperties(), userId));
        }

        // rule contexts.
        for (final long userId : RuleContext.getDistinctOwnerUserIdList(httpdContext)) {
            UserDataStatistic userDataStatistic;
            if (this.statisticMap.containsKey(Long.valueOf(userId))) {
                userDataStatistic = this.statisticMap.get(Long.valueOf(userId));
            } else {
                userDataStatistic = new UserDataStatistic(userId);
                this.statisticMap.put(Long.valueOf(userId), userDataStatistic);
            }
            userDataStatistic.setNumRuleContexts(RuleContext.getCountOfRuleContextsOfOwnerUserId(httpdContext, userId));
        }

        // alert contexts.
        for (final long userId : AlertContext.getDistinctOwnerUserIdList(httpdContext)) {
            UserDataStatistic userDataStatistic;
            if (this.statisticMap.containsKey(Long.valueOf(userId))) {
                userDataStatistic = this.statisticMap.get(Long.valueOf(userId));
            } else {
                userDataStatistic = new UserDataStatistic(userId);
                this.statisticMap.put(Long.valueOf(userId), userDataStatistic);
            }
            userDataStatistic.setNumAlertContexts(AlertContext.getCountOfAlertContextsOfOwnerUserId(httpdContext, userId));
        }

        // sent SMS overall number.
        for (final long userId : SystemMonitoringSMSBilling.getDistinctUserIdList(httpdContext)) {
            UserDataStatistic userDataStatistic;
            if (this.statisticMap.containsKey(Long.valueOf(userId))) {
                userDataStatistic = this.statisticMap.get(Long.valueOf(userId));
            } else {
                userDataStatistic = new UserDataStatistic(userId);
                this.statisticMap.put(Long.valueOf(userId), userDataStatistic);
            }
            // The stored value is the total count of SMS billing records returned for the user.
            userDataStatistic.setNumSentSms(SystemMonitoringSMSBilling.getTotalNumOfSmsBillingRecordsOfUser(httpdContext, userId));
        }

    }

    /**
     * Sorting the boxed keys makes the output order independent of HashMap iteration order.
     * Example: keys {42, 7, 19} produce objects for 7, 19 and 42 in that order.
     */
    public JsonArray toJsonArray() {
        final JsonArray resultArray = new JsonArray();

        final ArrayList<Long> userIdList = new ArrayList<Long>(this.statisticMap.keySet());
        Collections.sort(userIdList);

        for (final long userId : userIdList) {
            // Each element is a fresh JsonObject from toJsonObject, so changing the array leaves
            // the map's statistics unchanged.
            resultArray.add(this.statisticMap.get(Long.valueOf(userId)).toJsonObject());
        }

        return resultArray;

    }

}
