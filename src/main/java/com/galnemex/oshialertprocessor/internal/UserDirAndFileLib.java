package com.galnemex.oshialertprocessor.internal;

import com.galnemex.oshialertprocessor.email.UserEmail;
import com.galnemex.oshialertprocessor.mobilecompanion.PushNotification;
import com.galnemex.oshialertprocessor.oshimonitoringwebhook.WebhookNotificationLogEntry;
import com.galnemex.oshialertprocessor.sms.SMS;
import com.galnemex.server.oshi.SystemMonitoringAlertGroup;
import com.galnemex.server.oshi.SystemMonitoringGroup;
import com.galnemex.server.oshi.SystemMonitoringRule;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * Static helpers that map a user id to the on-disk layout under UsersDataRootDirectory:
 * User_<id>/OshiMonitoring/ with MonitoringRules, MonitoringGroups, AlertGroups and Logs beneath
 * it. Most getters create missing directories as a side effect, so even read operations can change
 * the disk.
 */
public class UserDirAndFileLib
{
    /**
     * getFromUsersDataRootDirectoryAllUserIds recognizes user directories by this prefix and
     * expects a numeric id directly after it.
     */
    private static final String USER_ROOT_DIR_PREFIX = "User_";                                // All users directories must begin with this prefix
    private static final String USER_OSHI_MONITORING_TOP_DIR_NAME = "OshiMonitoring";          // User Oshi Monitoring root directory

	// No class instances allowed, static methods only
	private UserDirAndFileLib()
	{
	}

    //================================================================================================================
    // ALL USERS
    //================================================================================================================

    /**
     * Returns the root directory for all users files. It must always be set in the
     * properties file with the key "UsersDataRootDirectory".
     * @param alertProcessorProperties
     * @return
     */
    public static File getAllUsersDataRootDirectory(Properties alertProcessorProperties)
    {
        // The key must be present. Without it getProperty returns null and new File(null) throws
        // NullPointerException, so every path method in this class fails the same way.
        return(new File(alertProcessorProperties.getProperty("UsersDataRootDirectory", null)));
    }

    /**
     * Reads from disk all found users data directories and get their user IDs
     * from the name of their data directory name.
     * @param alertProcessorProperties
     * @return
     */
    public static List<Long> getFromUsersDataRootDirectoryAllUserIds(Properties alertProcessorProperties)
    {
        File allUsersDataRootDirectory = UserDirAndFileLib.getAllUsersDataRootDirectory(alertProcessorProperties);
        // A missing root yields an empty list and, unlike the per-user getters, creates nothing.
        if (allUsersDataRootDirectory.exists() == false)
        {
            return(new ArrayList<Long>());
        }

        // Build a list of all found user IDs
        ArrayList<Long> resultList = new ArrayList<Long>();
        for (File file : allUsersDataRootDirectory.listFiles())
        {
            if (file.isDirectory() && file.getName().startsWith(USER_ROOT_DIR_PREFIX)) {
                // The id is the text between the first underscore and any second one, e.g.
                // "User_42" gives 42. Every directory starting with User_ must carry a plain
                // numeric id there. Any other name throws from parseLong or the array index and
                // ends the whole scan.
                long userId = Long.parseLong(file.getName().split("_")[1]);
                resultList.add(userId);
            }
        }
        // Sorted ascending by numeric id. For example, User_10 and User_9 give [9, 10], not the
        // string order of the names.
        Collections.sort(resultList);
        return(resultList);
    }

    //================================================================================================================
    // USER ROOT DIRECTORY
    //================================================================================================================

    /**
     * Returns and/or creates a directory for user data (user root directory). If it does not exists it will be created.
     *
     * @param alertProcessorProperties
     * @param userId
     * @return
     */
    public static File getUserRootDirectory(Properties alertProcessorProperties, long userId)
   {
       // Negative ids are rejected and 0 is a valid id. The id becomes part of the name, e.g. 7
       // gives User_7.
       if (userId < 0)
       {
           throw(new IllegalArgumentException("Invalid user id = " + userId));
       }

      // Example: a root of /data gives /data/User_7.
      File userRootDirectory = new File(UserDirAndFileLib.getAllUsersDataRootDirectory(alertProcessorProperties).getPath() + File.separator + USER_ROOT_DIR_PREFIX + userId);
      if (userRootDirectory.exists() == false)
      {
          // mkdir creates one level only, so the users data root directory must already exist. If
          // it does not, mkdir returns false and this throws. Each deeper getter relies on its
          // parent getter having created the level above.
          if (userRootDirectory.mkdir() == false)
          {
              throw(new RuntimeException("Failed to create directory " + userRootDirectory.getPath()));
          }
      }

      return(userRootDirectory);
   }

    /**
     * Deletes an user root directory from disk.
     */
    public static void deleteUserRootDirectory(Properties alertProcessorProperties, long userId) throws IOException
    {
        if (userId < 0)
        {
            throw(new IllegalArgumentException("Invalid user id = " + userId));
        }

        // The path is built directly instead of through getUserRootDirectory, because that getter
        // would create the directory just before it is deleted. A missing directory is not an
        // error.
        File userRootDirectory = new File(UserDirAndFileLib.getAllUsersDataRootDirectory(alertProcessorProperties).getPath() + File.separator + USER_ROOT_DIR_PREFIX + userId);
        if (userRootDirectory.exists() == false)
        {
            return;
        }

        FileUtils.deleteDirectory(userRootDirectory);
    }

    //================================================================================================================
    // OSHI MONITORING TOP DIRECTORY
    //================================================================================================================

    /**
     * Returns the user's Oshi Monitoring top directory. It is created if it does not exist.
     *
     * @param alertProcessorProperties
     * @param userId
     * @return
     */
    public static File getUserOshiMonitoringTopDirectory(Properties alertProcessorProperties, long userId)
    {
        // Calling getUserRootDirectory first ensures User_<id> exists, so the single-level mkdir
        // below has a parent. This directory is the base of every per-user subtree.
        File userOshiMonitoringTopDirectory = new File(UserDirAndFileLib.getUserRootDirectory(alertProcessorProperties, userId).getPath() + File.separator + USER_OSHI_MONITORING_TOP_DIR_NAME);
        if (userOshiMonitoringTopDirectory.exists() == false)
        {
            if (userOshiMonitoringTopDirectory.mkdir() == false)
            {
                throw(new RuntimeException("Failed to create directory " + userOshiMonitoringTopDirectory.getPath()));
            }
        }

        return(userOshiMonitoringTopDirectory);
    }

    //================================================================================================================
    // OSHI MONITORING RULES
    //================================================================================================================

    /**
     * Returns (and/or creates) the user's Oshi monitoring rules directory
     * @param alertProcessorProperties
     * @param userId
     * @return
     */
    public static File getUserOshiMonitoringRulesDirectory(Properties alertProcessorProperties, long userId)
    {
        File oshiMonitoringRulesDirectory = new File(UserDirAndFileLib.getUserOshiMonitoringTopDirectory(alertProcessorProperties, userId).getPath() + File.separator + "MonitoringRules");
        if (oshiMonitoringRulesDirectory.exists() == false)
        {
            if (oshiMonitoringRulesDirectory.mkdir() == false)
            {
                throw(new RuntimeException("Failed to create directory " + oshiMonitoringRulesDirectory.getPath()));
            }
        }

        return(oshiMonitoringRulesDirectory);
    }

    /**
     * Deletes the user monitoring rules directory and all it's contents.
     * @param alertProcessorProperties
     * @param userId
     * @throws IOException
     */
    public static void deleteUserOshiMonitoringRulesDirectory(Properties alertProcessorProperties, long userId) throws IOException
    {
        // Resolving the top directory creates User_<id> and OshiMonitoring if they are missing,
        // even though this method only deletes. Only MonitoringRules itself is not created first.
        File oshiMonitoringRulesDirectory = new File(UserDirAndFileLib.getUserOshiMonitoringTopDirectory(alertProcessorProperties, userId).getPath() + File.separator + "MonitoringRules");
        if (oshiMonitoringRulesDirectory.exists() == false)
        {
            return;
        }

        FileUtils.deleteDirectory(oshiMonitoringRulesDirectory);
    }

    /**
     * Returns the number of monitoring rules of an user.
     */
    public static long getNumberOfOshiMonitoringRulesOfUser(Properties alertProcessorProperties, long userId)
    {
        // The path is built directly rather than through getUserOshiMonitoringRulesDirectory, so
        // counting does not create MonitoringRules. The user root and OshiMonitoring directories
        // are still created. Returns 0 when the rules directory is absent.
        File oshiMonitoringRulesDirectory = new File(UserDirAndFileLib.getUserOshiMonitoringTopDirectory(alertProcessorProperties, userId).getPath() + File.separator + "MonitoringRules");
        if (oshiMonitoringRulesDirectory.exists() == false)
        {
            return(0);
        }

        long numMonitoringRules = 0;

        for (File file : oshiMonitoringRulesDirectory.listFiles())
        {
            if (file.isDirectory())
            {
                continue;
            }
            // Counts by file name only, without parsing. A malformed MonitoringRule_*.json is
            // counted here but skipped by getAllOshiMonitoringRulesOfUser, so the two results can
            // differ.
            if (file.getName().startsWith("MonitoringRule_") && file.getName().endsWith(".json"))
            {
                numMonitoringRules++;
            }
        }

        return(numMonitoringRules);
    }

    /**
     * Returns all Oshi monitoring rules of the given user's ID.
     *
     * @param alertProcessorProperties
     * @param userId
     * @param includeJavaScriptLibrariesSourceCodeB64
     * @return
     */
    public static List<SystemMonitoringRule> getAllOshiMonitoringRulesOfUser(Properties alertProcessorProperties, long userId, boolean includeJavaScriptLibrariesSourceCodeB64)
    {
        File oshiMonitoringRulesDirectory = UserDirAndFileLib.getUserOshiMonitoringRulesDirectory(alertProcessorProperties, userId);
        ArrayList<SystemMonitoringRule> resultList = new ArrayList<SystemMonitoringRule>();

        // The rules directory is created if absent, so an unknown user gets an empty list, and
        // that user's directories now exist on disk.
        for (File file : oshiMonitoringRulesDirectory.listFiles())
        {
            // Only accept files that conform to a certain format
            if (file.isDirectory())
            {
                continue;
            }
            if (file.getName().startsWith("MonitoringRule_") && file.getName().endsWith(".json"))
            {
                try
                {
                    String fileContent = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                    JsonObject jsonObject = Json.parse(fileContent).asObject();
                    // A file that fails to read, parse or construct is printed and skipped. The
                    // result can therefore hold fewer rules than
                    // getNumberOfOshiMonitoringRulesOfUser reports.
                    SystemMonitoringRule systemMonitoringRule = new SystemMonitoringRule(jsonObject, includeJavaScriptLibrariesSourceCodeB64);
                    resultList.add(systemMonitoringRule);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        // The order is the natural ordering of SystemMonitoringRule, not the directory listing
        // order, which File.listFiles does not guarantee.
        Collections.sort(resultList);

        return(resultList);
    }

    /**
     * Returns a HashMap of all monitoring rule files and their MD5 of any user.
     */
    public static HashMap<String,String> getAllOshiMonitoringRuleFilesMD5OfUser(Properties alertProcessorProperties, long userId) throws IOException
    {
        HashMap<String,String> resultMap = new HashMap<String,String>();

        // Rule directory
        File oshiMonitoringRulesDirectory = UserDirAndFileLib.getUserOshiMonitoringRulesDirectory(alertProcessorProperties, userId);
        for (File file : oshiMonitoringRulesDirectory.listFiles())
        {
            // Only accept files that conform to a certain format
            if (file.isDirectory())
            {
                continue;
            }
            if (file.getName().startsWith("MonitoringRule_") && file.getName().endsWith(".json"))
            {
                // The key is the bare file name, e.g. "MonitoringRule_15.json", and the value is
                // the 32-character hex MD5 of the content read as UTF-8. A read error here
                // propagates as IOException, while the group variant catches it and omits the
                // entry.
                String md5 = DigestUtils.md5Hex(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
                resultMap.put(file.getName(), md5);
            }
        }

        return(resultMap);
    }

    /**
     * Writes a monitoring rule for any user ID
     */
    public static void writeOshiMonitoringRule(Properties alertProcessorProperties, long userId, SystemMonitoringRule monitoringRule) throws IllegalArgumentException, IOException
    {
        // Negative ids are rejected before any directory is created, and 0 is accepted. The id
        // alone names the file, e.g. rule 15 is MonitoringRule_15.json, so two rules with the same
        // id target the same file.
        if (monitoringRule.getRuleId() < 0)
        {
            throw(new IllegalArgumentException("Invalid rule id = " + monitoringRule.getRuleId()));
        }

        // User has a dedicated directory, which holds all monitoring rules of the user
        File oshiMonitoringRulesDirectory = UserDirAndFileLib.getUserOshiMonitoringRulesDirectory(alertProcessorProperties, userId);

        // Write the monitoring rule
        File ruleFile = new File(oshiMonitoringRulesDirectory.getPath() + File.separator + "MonitoringRule_" + monitoringRule.getRuleId() + ".json");
        monitoringRule.writeToFile(ruleFile);
    }

    /**
     * Returns requested Oshi monitoring rule of the given user's ID and rule ID.
     */
    public static SystemMonitoringRule getOshiMonitoringRule(Properties alertProcessorProperties, long userId, long ruleId) throws IOException
    {
        File oshiMonitoringRulesDirectory = UserDirAndFileLib.getUserOshiMonitoringRulesDirectory(alertProcessorProperties, userId);

        // Get the requested monitoring rule
        File ruleFile = new File(oshiMonitoringRulesDirectory.getPath() + File.separator + "MonitoringRule_" + ruleId + ".json");
        if (ruleFile.exists() == false)
        {
            return(null);
        }

        // Create the monitoring rule class from file
        String fileContent = FileUtils.readFileToString(ruleFile, StandardCharsets.UTF_8);
        JsonObject jsonObject = Json.parse(fileContent).asObject();
        // Unlike the list method, this uses the single-argument constructor and passes no flag for
        // JavaScript library source.
        return(new SystemMonitoringRule(jsonObject));
    }

    /**
     * Deletes requested Oshi monitoring rule of the given user's ID and rule ID.
     */
    public static void deleteOshiMonitoringRule(Properties alertProcessorProperties, long userId, long ruleId) throws IOException
    {
        File oshiMonitoringRulesDirectory = UserDirAndFileLib.getUserOshiMonitoringRulesDirectory(alertProcessorProperties, userId);

        // Get the requested monitoring rule
        File ruleFile = new File(oshiMonitoringRulesDirectory.getPath() + File.separator + "MonitoringRule_" + ruleId + ".json");
        if (ruleFile.exists() == false)
        {
            // A missing rule file is an error here. In the same case, deleteOshiAlertGroup returns
            // false and deleteOshiMonitoringGroup does nothing.
            throw (new IOException("Rule file no exists: " + ruleFile.getPath()));
        }

        // Delete the rule file
        if (ruleFile.delete() == false)
        {
            throw (new IOException("Filed to delete rule file: " + ruleFile.getPath()));
        }
    }

    //================================================================================================================
    // OSHI MONITORING GROUPS AND THEIR DATA
    //================================================================================================================

    /**
     * Returns (and/or creates) the user's Oshi all monitoring groups directory. The monitoring group
     * data direcotries are a subdirectory of this used to store the monitoring group data.
     * @param alertProcessorProperties
     * @param userId
     * @return
     */
    public static File getUserAllOshiMonitoringGroupsDirectory(Properties alertProcessorProperties, long userId)
    {
        File oshiMonitoringAllGroupsDirectory = new File(UserDirAndFileLib.getUserOshiMonitoringTopDirectory(alertProcessorProperties, userId).getPath() + File.separator + "MonitoringGroups");
        if (oshiMonitoringAllGroupsDirectory.exists() == false)
        {
            if (oshiMonitoringAllGroupsDirectory.mkdir() == false)
            {
                throw(new RuntimeException("Failed to create directory " + oshiMonitoringAllGroupsDirectory.getPath()));
            }
        }

        return(oshiMonitoringAllGroupsDirectory);
    }

    /**
     * Deletes the user monitoring groups directory and all it's contents.
     * @param alertProcessorProperties
     * @param userId
     * @throws IOException
     */
    public static void deleteUserAllOshiMonitoringGroupsDirectory(Properties alertProcessorProperties, long userId) throws IOException
    {
        File oshiMonitoringAllGroupsDirectory = new File(UserDirAndFileLib.getUserOshiMonitoringTopDirectory(alertProcessorProperties, userId).getPath() + File.separator + "MonitoringGroups");
        if (oshiMonitoringAllGroupsDirectory.exists() == false)
        {
            return;
        }

        FileUtils.deleteDirectory(oshiMonitoringAllGroupsDirectory);
    }

    /**
     * Returns (and/or creates) the given user's Oshi monitoring group data directory. This directory
     * is a subdirectory of the /MonitoringGroups/ directory.
     *
     * @param alertProcessorProperties
     * @param userId
     * @param monitoringGroupId
     * @return
     */
    public static File getOshiMonitoringGroupDataDirectory(Properties alertProcessorProperties, long userId, long monitoringGroupId)
    {
        File allOshiMonitoringGroupsDirectory = UserDirAndFileLib.getUserAllOshiMonitoringGroupsDirectory(alertProcessorProperties, userId);
        // The directory name has no .json suffix. The configuration file inside it repeats the
        // same name with .json added.
        File monitoringGroupDataDirectory = new File(allOshiMonitoringGroupsDirectory.getPath() + File.separator + "MonitoringGroup_" + monitoringGroupId);
        if (monitoringGroupDataDirectory.exists() == false)
        {
            if (monitoringGroupDataDirectory.mkdir() == false)
            {
                throw(new RuntimeException("Failed to create directory " + monitoringGroupDataDirectory.getPath()));
            }
        }
        return(monitoringGroupDataDirectory);
    }

    /**
     * Returns all Oshi monitoring groups IDs of the given user's ID.
     *
     * @param alertProcessorProperties
     * @param userId
     * @return
     */
    public static List<Long>getAllOshiMonitoringGroupIdsOfUser(Properties alertProcessorProperties, long userId)
    {
        ArrayList<Long> resultList = new ArrayList<Long>();

        File oshiMonitoringAllGroupsDirectory = UserDirAndFileLib.getUserAllOshiMonitoringGroupsDirectory(alertProcessorProperties, userId);
        for (File file : oshiMonitoringAllGroupsDirectory.listFiles())
        {
            // Only accept directories that conform to a certain format
            if (file.isDirectory() == false)
            {
                continue;
            }
            if (file.getName().startsWith("MonitoringGroup_"))
            {
                // Same naming rule as for user directories: "MonitoringGroup_3" gives 3, and a
                // non-numeric suffix throws out of this method.
                long monitoringGroupId = Long.parseLong(file.getName().split("_")[1]);

                // Monitoring group configuration file must also exists
                File monitoringGroupFile = new File(file.getPath() + File.separator + "MonitoringGroup_" + monitoringGroupId + ".json");
                // Only directories that also hold MonitoringGroup_<id>.json count, so an empty
                // group directory is left out.
                if (monitoringGroupFile.exists())
                {
                    resultList.add(monitoringGroupId);
                }
            }
        }

        // The result keeps listFiles order, which File.listFiles does not guarantee, and is not
        // sorted.
        return(resultList);
    }

    /**
     * Returns all Oshi monitoring groups of the given user's ID.
     *
     * @param alertProcessorProperties
     * @param userId
     * @param executionEnabledOnly
     * @return
     */
    public static List<SystemMonitoringGroup> getAllOshiMonitoringGroupsOfUser(Properties alertProcessorProperties, long userId, boolean executionEnabledOnly)
    {
        ArrayList<SystemMonitoringGroup> resultList = new ArrayList<SystemMonitoringGroup>();

        File oshiMonitoringAllGroupsDirectory = UserDirAndFileLib.getUserAllOshiMonitoringGroupsDirectory(alertProcessorProperties, userId);
        for (File file : oshiMonitoringAllGroupsDirectory.listFiles())
        {
            // Only accept directories that conform to a certain format
            if (file.isDirectory() == false)
            {
                continue;
            }
            if (file.getName().startsWith("MonitoringGroup_"))
            {
                // This parse is outside the try block. A badly named directory aborts the scan,
                // while a bad configuration file only drops that one group.
                long monitoringGroupId = Long.parseLong(file.getName().split("_")[1]);

                // Monitoring group configuration file must also exists
                File monitoringGroupFile = new File(file.getPath() + File.separator + "MonitoringGroup_" + monitoringGroupId + ".json");
                if (monitoringGroupFile.exists())
                {
                    try
                    {
                        String fileContent = FileUtils.readFileToString(monitoringGroupFile, StandardCharsets.UTF_8);
                        JsonObject jsonObject = Json.parse(fileContent).asObject();
                        SystemMonitoringGroup systemMonitoringGroup = new SystemMonitoringGroup(jsonObject);
                        if (executionEnabledOnly)
                        {
                            if (systemMonitoringGroup.isGroupExecutionEnabled())
                            {
                                resultList.add(systemMonitoringGroup);
                            }
                        }
                        else
                        {
                            resultList.add(systemMonitoringGroup);
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // The order is the natural ordering of SystemMonitoringGroup, applied after the enabled
        // filter.
        Collections.sort(resultList);

        return(resultList);
    }

    /**
     * Returns a HashMap of all monitoring group files and their MD5 of any user.
     */
    public static HashMap<String,String> getAllOshiMonitoringGroupFilesMD5OfUser(Properties alertProcessorProperties, long userId)
    {
        HashMap<String,String> resultMap = new HashMap<String,String>();

        // Group directories
        File oshiMonitoringAllGroupsDirectory = UserDirAndFileLib.getUserAllOshiMonitoringGroupsDirectory(alertProcessorProperties, userId);
        for (File file : oshiMonitoringAllGroupsDirectory.listFiles())
        {
            // Only accept directories that conform to a certain format
            if (file.isDirectory() == false)
            {
                continue;
            }
            if (file.getName().startsWith("MonitoringGroup_"))
            {
                // Get the monitoring group file path
                long monitoringGroupId = Long.parseLong(file.getName().split("_")[1]);
                File monitoringGroupFile = new File(file.getPath() + File.separator + "MonitoringGroup_" + monitoringGroupId + ".json");
                if (monitoringGroupFile.exists())
                {
                    try
                    {
                        String md5 = DigestUtils.md5Hex(FileUtils.readFileToString(monitoringGroupFile, StandardCharsets.UTF_8));
                        // Keyed by the configuration file name, e.g. "MonitoringGroup_3.json", not
                        // the directory name. A failed read is printed and that group is missing
                        // from the map.
                        resultMap.put(monitoringGroupFile.getName(), md5);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return(resultMap);
    }

    /**
     * Returns requested Oshi monitoring group of the given user's ID and group ID.
     *
     * @param alertProcessorProperties
     * @param userId
     * @param monitoringGroupId
     * @return
     */
    public static SystemMonitoringGroup getOshiMonitoringGroup(Properties alertProcessorProperties, long userId, long monitoringGroupId) throws IOException
    {
        // All monitoring group data is located in a dedicated directory named monitoringGroupId
        File monitoringGroupDataDirectory = UserDirAndFileLib.getOshiMonitoringGroupDataDirectory(alertProcessorProperties, userId, monitoringGroupId);

        // Get the requested monitoring group
        File monitoringGroupFile = new File(monitoringGroupDataDirectory.getPath() + File.separator + "MonitoringGroup_" + monitoringGroupId + ".json");
        // The group lookup above goes through getOshiMonitoringGroupDataDirectory, which creates
        // MonitoringGroup_<id> when absent. A query for an unknown id therefore returns null but
        // leaves an empty directory behind. The list and MD5 methods skip such a directory because
        // it holds no configuration file.
        if (monitoringGroupFile.exists() == false)
        {
            return(null);
        }

        // Create the monitoring group class from file
        String fileContent = FileUtils.readFileToString(monitoringGroupFile, StandardCharsets.UTF_8);
        JsonObject jsonObject = Json.parse(fileContent).asObject();
        return(new SystemMonitoringGroup(jsonObject));
    }

    /**
     * Writes a monitoring group for any user ID
     */
    public static void writeOshiMonitoringGroup(Properties alertProcessorProperties, long userId, SystemMonitoringGroup monitoringGroup) throws IllegalArgumentException, IOException
    {
        // Negative ids are rejected before any directory is created. The group id fixes both the
        // directory and the file name, e.g. 3 gives
        // MonitoringGroups/MonitoringGroup_3/MonitoringGroup_3.json.
        if (monitoringGroup.getMonitoringGroupId() < 0)
        {
            throw(new IllegalArgumentException("Invalid monitoring group id = " + monitoringGroup.getMonitoringGroupId()));
        }

        // All monitoring group data is located in a dedicated directory named monitoringGroupId
        File monitoringGroupDataDirectory = UserDirAndFileLib.getOshiMonitoringGroupDataDirectory(alertProcessorProperties, userId, monitoringGroup.getMonitoringGroupId());

        // Write the monitoring group configuration
        File oshiMonitoringGroupFile = new File(monitoringGroupDataDirectory.getPath() + File.separator + "MonitoringGroup_" + monitoringGroup.getMonitoringGroupId() + ".json");
        monitoringGroup.writeToFile(oshiMonitoringGroupFile);
    }

    /**
     * Deletes the given user and group ID, this deletes the whole group data directory including the configuration file.
     *
     * @param alertProcessorProperties
     * @param userId
     * @param monitoringGroupId
     * @throws IOException
     */
    public static void deleteOshiMonitoringGroup(Properties alertProcessorProperties, long userId, long monitoringGroupId) throws IOException
    {
        File allOshiMonitoringGroupsDirectory = UserDirAndFileLib.getUserAllOshiMonitoringGroupsDirectory(alertProcessorProperties, userId);
        // The path is built directly rather than through getOshiMonitoringGroupDataDirectory, so
        // deleting does not first create the group directory. The parent MonitoringGroups
        // directory is still created if absent. Deleting an unknown group id does nothing.
        File monitoringGroupDataDirectory = new File(allOshiMonitoringGroupsDirectory.getPath() + File.separator + "MonitoringGroup_" + monitoringGroupId);
        if (monitoringGroupDataDirectory.exists())
        {
            FileUtils.deleteDirectory(monitoringGroupDataDirectory);
        }
    }

    //================================================================================================================
    // OSHI ALERT GROUPS
    //================================================================================================================

    /**
     * Returns (and/or creates) the user's Oshi alert groups directory.
     *
     * @param alertProcessorProperties
     * @param userId
     * @return
     */
    public static File getUserOshiAlertGroupsDirectory(Properties alertProcessorProperties, long userId)
    {
        File oshiAlertGroupsDirectory = new File(UserDirAndFileLib.getUserOshiMonitoringTopDirectory(alertProcessorProperties, userId).getPath() + File.separator + "AlertGroups");
        if (oshiAlertGroupsDirectory.exists() == false)
        {
            if (oshiAlertGroupsDirectory.mkdir() == false)
            {
                throw(new RuntimeException("Failed to create directory " + oshiAlertGroupsDirectory.getPath()));
            }
        }
        return(oshiAlertGroupsDirectory);
    }

    /**
     * Deletes the user alert group directory and all it's contents.
     * @param alertProcessorProperties
     * @param userId
     * @throws IOException
     */
    public static void deleteUserOshiAlertGroupsDirectory(Properties alertProcessorProperties, long userId) throws IOException
    {
        File oshiAlertGroupsDirectory = new File(UserDirAndFileLib.getUserOshiMonitoringTopDirectory(alertProcessorProperties, userId).getPath() + File.separator + "AlertGroups");
        if (oshiAlertGroupsDirectory.exists() == false)
        {
            return;
        }

        FileUtils.deleteDirectory(oshiAlertGroupsDirectory);
    }

    /**
     * Returns all Oshi alert groups of the given user's ID.
     * @param alertProcessorProperties
     * @param userId
     * @param enabledOnly
     * @return
     */
    public static List<SystemMonitoringAlertGroup> getAllOshiAlertGroupsOfUser(Properties alertProcessorProperties, long userId, boolean enabledOnly) throws IOException
    {
        ArrayList<SystemMonitoringAlertGroup> resultList = new ArrayList<SystemMonitoringAlertGroup>();

        File oshiAlertGroupsDirectory = UserDirAndFileLib.getUserOshiAlertGroupsDirectory(alertProcessorProperties, userId);
        for (File file : oshiAlertGroupsDirectory.listFiles())
        {
            // Only accept files that conform to a certain format
            if (file.isDirectory())
            {
                continue;
            }
            if (file.getName().startsWith("AlertGroup_") && file.getName().endsWith(".json"))
            {
                // A file that cannot be read or parsed is not caught here, so one bad
                // AlertGroup_*.json makes the whole list call throw. The rule and monitoring group
                // lists instead print the error and leave that entry out.
                SystemMonitoringAlertGroup alertGroup = new SystemMonitoringAlertGroup(Json.parse(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).asObject());
                if (enabledOnly)
                {
                    if (alertGroup.isAlertGroupEnabled())
                    {
                        resultList.add(alertGroup);
                    }
                }
                else
                {
                    resultList.add(alertGroup);
                }
            }
        }
        Collections.sort(resultList);

        return(resultList);
    }

    /**
     * Writes the given alert group to file.
     * @param alertProcessorProperties
     * @param userId
     * @param alertGroup
     * @throws IOException
     */
    public static void writeOshiAlertGroup(Properties alertProcessorProperties, long userId, SystemMonitoringAlertGroup alertGroup) throws IOException
    {
        File oshiAlertGroupsDirectory = UserDirAndFileLib.getUserOshiAlertGroupsDirectory(alertProcessorProperties, userId);

        // The file name comes from the alert group id, e.g. 4 gives AlertGroup_4.json. It must
        // keep the AlertGroup_ prefix and .json suffix, or the list method will not find it.
        File alertGroupFile = new File(oshiAlertGroupsDirectory.getPath() + File.separator + "AlertGroup_" + alertGroup.getAlertGroupId() + ".json");
        alertGroup.writeToFile(alertGroupFile);
    }

    /**
     * Returns the requested Oshi alert group of the given user's ID and alert group ID. If requested alert group no exists returns null.
     * @param alertProcessorProperties
     * @param userId
     * @param alertGroupId
     * @return
     * @throws IOException
     */
    public static SystemMonitoringAlertGroup getOshiAlertGroup(Properties alertProcessorProperties, long userId, long alertGroupId) throws IOException
    {
        File oshiAlertGroupsDirectory = UserDirAndFileLib.getUserOshiAlertGroupsDirectory(alertProcessorProperties, userId);

        File alertGroupFile = new File(oshiAlertGroupsDirectory.getPath() + File.separator + "AlertGroup_" + alertGroupId + ".json");
        if (alertGroupFile.exists() == false)
        {
            return(null);
        }

        return(new SystemMonitoringAlertGroup(Json.parse(FileUtils.readFileToString(alertGroupFile, StandardCharsets.UTF_8)).asObject()));
    }

    /**
     * Deletes an Oshi alert group of the given user's ID and alert group ID.
     * @param alertProcessorProperties
     * @param userId
     * @param alertGroupId
     * @return
     */
    public static boolean deleteOshiAlertGroup(Properties alertProcessorProperties, long userId, long alertGroupId)
    {
        File oshiAlertGroupsDirectory = UserDirAndFileLib.getUserOshiAlertGroupsDirectory(alertProcessorProperties, userId);

        // File to delete
        File alertGroupFile = new File(oshiAlertGroupsDirectory.getPath() + File.separator + "AlertGroup_" + alertGroupId + ".json");
        if (alertGroupFile.exists() == false)
        {
            // Returns false both when the file is absent and when File.delete fails. It returns
            // true only after the file was removed.
            return(false);
        }

        return(alertGroupFile.delete());
    }

    //================================================================================================================
    // NOTIFICATION LOGS
    //================================================================================================================

    public static File getUserLogsTopDirectory(Properties alertProcessorProperties, long userId)
    {
        // Logs sit under OshiMonitoring, so for user 7 the email log path is
        // <root>/User_7/OshiMonitoring/Logs/NotificationLogs/Email. Each log getter creates any
        // missing level through its parent getter.
        File userLogsTopDirectory = new File(UserDirAndFileLib.getUserOshiMonitoringTopDirectory(alertProcessorProperties, userId).getPath() + File.separator + "Logs");
        if (userLogsTopDirectory.exists() == false)
        {
            if (userLogsTopDirectory.mkdir() == false)
            {
                throw(new RuntimeException("Failed to create directory " + userLogsTopDirectory.getPath()));
            }
        }
        return(userLogsTopDirectory);
    }

    public static File getUserNotificationLogsDirectory(Properties alertProcessorProperties, long userId)
    {
        File userNotificationLogsDirectory = new File(UserDirAndFileLib.getUserLogsTopDirectory(alertProcessorProperties, userId).getPath() + File.separator + "NotificationLogs");
        if (userNotificationLogsDirectory.exists() == false)
        {
            if (userNotificationLogsDirectory.mkdir() == false)
            {
                throw(new RuntimeException("Failed to create directory " + userNotificationLogsDirectory.getPath()));
            }
        }
        return(userNotificationLogsDirectory);
    }

    public static File getUserNotificationEmailLogDirectory(Properties alertProcessorProperties, long userId)
    {
        File userNotificationEmailLogDirectory = new File(UserDirAndFileLib.getUserNotificationLogsDirectory(alertProcessorProperties, userId).getPath() + File.separator + "Email");
        if (userNotificationEmailLogDirectory.exists() == false)
        {
            if (userNotificationEmailLogDirectory.mkdir() == false)
            {
                throw(new RuntimeException("Failed to create directory " + userNotificationEmailLogDirectory.getPath()));
            }
        }
        return(userNotificationEmailLogDirectory);
    }

    public static File getUserNotificationMobileCompanionLogDirectory(Properties alertProcessorProperties, long userId)
    {
        File userNotificationMobileCompanionLogDirectory = new File(UserDirAndFileLib.getUserNotificationLogsDirectory(alertProcessorProperties, userId).getPath() + File.separator + "MobileCompanion");
        if (userNotificationMobileCompanionLogDirectory.exists() == false)
        {
            if (userNotificationMobileCompanionLogDirectory.mkdir() == false)
            {
                throw(new RuntimeException("Failed to create directory " + userNotificationMobileCompanionLogDirectory.getPath()));
            }
        }
        return(userNotificationMobileCompanionLogDirectory);
    }

    public static File getUserNotificationSmsLogDirectory(Properties alertProcessorProperties, long userId)
    {
        File userNotificationSmsLogDirectory = new File(UserDirAndFileLib.getUserNotificationLogsDirectory(alertProcessorProperties, userId).getPath() + File.separator + "SMS");
        if (userNotificationSmsLogDirectory.exists() == false)
        {
            if (userNotificationSmsLogDirectory.mkdir() == false)
            {
                throw(new RuntimeException("Failed to create directory " + userNotificationSmsLogDirectory.getPath()));
            }
        }
        return(userNotificationSmsLogDirectory);
    }

    public static File getUserNotificationWebhookLogDirectory(Properties alertProcessorProperties, long userId)
    {
        File userNotificationWebhookLogDirectory = new File(UserDirAndFileLib.getUserNotificationLogsDirectory(alertProcessorProperties, userId).getPath() + File.separator + "Webhook");
        if (userNotificationWebhookLogDirectory.exists() == false)
        {
            if (userNotificationWebhookLogDirectory.mkdir() == false)
            {
                throw(new RuntimeException("Failed to create directory " + userNotificationWebhookLogDirectory.getPath()));
            }
        }
        return(userNotificationWebhookLogDirectory);
    }

    /**
     * Returns a list of EMail notification logs of an user. The list is sorted by create timestamp, newest first if sortTimestampReverse is set.
     *
     * @param alertProcessorProperties
     * @param userId
     * @param sortTimestampReverse
     * @return
     * @throws IOException
     */
    public static List<UserEmail> getUserNotificationsEmailList(Properties alertProcessorProperties, long userId, boolean sortTimestampReverse) throws IOException
    {
        ArrayList<UserEmail> resultList = new ArrayList<UserEmail>();

        File userNotificationEmailLogDirectory = UserDirAndFileLib.getUserNotificationEmailLogDirectory(alertProcessorProperties, userId);
        for (File file : userNotificationEmailLogDirectory.listFiles())
        {
            // Only accept files that conform to a certain format
            if (file.isDirectory())
            {
                continue;
            }
            if (file.getName().startsWith("email_") && file.getName().endsWith(".json"))
            {
                // Unlike the delete methods below, a file that fails to parse is not caught here.
                // One bad log file makes the whole list call throw.
                UserEmail userEmail = new UserEmail(Json.parse(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).asObject());
                resultList.add(userEmail);
            }
        }

        if (sortTimestampReverse)
        {
            // Both comparators order by create timestamp, and the reverse one puts the newest
            // first.
            resultList.sort(new UserEmail.CreateTimeStampReverseComparator());
        }
        else
        {
            resultList.sort(new UserEmail.CreateTimeStampComparator());
        }

        return(resultList);
    }

    /**
     * Returns the user's push notification logs, sorted by create timestamp, newest first when
     * sortTimestampReverse is set.
     */
    public static List<PushNotification> getUserMobileCompanionNotificationsList(Properties alertProcessorProperties, long userId, boolean sortTimestampReverse) throws IOException
    {
        ArrayList<PushNotification> resultList = new ArrayList<PushNotification>();

        File userNotificationMobileCompanionLogDirectory = UserDirAndFileLib.getUserNotificationMobileCompanionLogDirectory(alertProcessorProperties, userId);
        for (File file : userNotificationMobileCompanionLogDirectory.listFiles())
        {
            // Only accept files that conform to a certain format
            if (file.isDirectory())
            {
                continue;
            }
            if (file.getName().startsWith("pushNotification_") && file.getName().endsWith(".json"))
            {
                // As for email logs, a parse failure here aborts the whole list.
                PushNotification pushNotification = new PushNotification(Json.parse(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).asObject());
                resultList.add(pushNotification);
            }
        }

        if (sortTimestampReverse)
        {
            resultList.sort(new PushNotification.CreateTimeStampReverseComparator());
        }
        else
        {
            resultList.sort(new PushNotification.CreateTimeStampComparator());
        }

        return(resultList);
    }

    /**
     * Returns the user's SMS notification logs, sorted by create timestamp, newest first when
     * sortTimestampReverse is set.
     */
    public static List<SMS> getUserNotificationsSmsList(Properties alertProcessorProperties, long userId, boolean sortTimestampReverse) throws IOException
    {
        ArrayList<SMS> resultList = new ArrayList<SMS>();

        File userNotificationSmsLogDirectory = UserDirAndFileLib.getUserNotificationSmsLogDirectory(alertProcessorProperties, userId);
        for (File file : userNotificationSmsLogDirectory.listFiles())
        {
            // Only accept files that conform to a certain format
            if (file.isDirectory())
            {
                continue;
            }
            if (file.getName().startsWith("sms_") && file.getName().endsWith(".json"))
            {
                // A parse failure here aborts the whole list.
                SMS sms = new SMS(Json.parse(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).asObject());
                resultList.add(sms);
            }
        }

        if (sortTimestampReverse)
        {
            resultList.sort(new SMS.CreateTimeStampReverseComparator());
        }
        else
        {
            resultList.sort(new SMS.CreateTimeStampComparator());
        }

        return(resultList);
    }

    /**
     * Returns the user's webhook notification logs, sorted by create timestamp, newest first when
     * sortTimestampReverse is set.
     */
    public static List<WebhookNotificationLogEntry> getUserNotificationsWebhookList(Properties alertProcessorProperties, long userId, boolean sortTimestampReverse) throws IOException
    {
        ArrayList<WebhookNotificationLogEntry> resultList = new ArrayList<WebhookNotificationLogEntry>();

        File userNotificationWebhookLogDirectory = UserDirAndFileLib.getUserNotificationWebhookLogDirectory(alertProcessorProperties, userId);
        for (File file : userNotificationWebhookLogDirectory.listFiles())
        {
            // Only accept files that conform to a certain format
            if (file.isDirectory())
            {
                continue;
            }
            if (file.getName().startsWith("webhookNotification_") && file.getName().endsWith(".json"))
            {
                // A parse failure here aborts the whole list.
                WebhookNotificationLogEntry webhookNotificationLogEntry = new WebhookNotificationLogEntry(Json.parse(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).asObject());
                resultList.add(webhookNotificationLogEntry);
            }
        }

        if (sortTimestampReverse)
        {
            resultList.sort(new WebhookNotificationLogEntry.CreateTimeStampReverseComparator());
        }
        else
        {
            resultList.sort(new WebhookNotificationLogEntry.CreateTimeStampComparator());
        }

        return(resultList);
    }

    /**
     * Deletes all EMail notifications logs of an user which are older than the given timestamp.
     * @param alertProcessorProperties
     * @param userId
     * @param olderThanTimestamp
     */
    public static void deleteUserNotificationsEmailsByOlderThanTimestamp(Properties alertProcessorProperties, long userId, long olderThanTimestamp)
    {
        // To be deleted log EMail file
        ArrayList<File> fileDeleteList = new ArrayList<File>();

        // Stage 1 - Build a list of all log email files that may to be deleted
        File userNotificationEmailLogDirectory = UserDirAndFileLib.getUserNotificationEmailLogDirectory(alertProcessorProperties, userId);
        for (File file : userNotificationEmailLogDirectory.listFiles())
        {
            // Only accept files that conform to a certain format
            if (file.isDirectory())
            {
                continue;
            }
            if (file.getName().startsWith("email_") && file.getName().endsWith(".json"))
            {
                try
                {
                    UserEmail userEmail = new UserEmail(Json.parse(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).asObject());
                    // Strictly older: a log whose create timestamp equals olderThanTimestamp is
                    // kept. The argument must use the same unit as the stored create timestamp.
                    if (userEmail.getCreateTimeStamp() < olderThanTimestamp)
                    {
                        fileDeleteList.add(file);
                    }
                }
                catch(Exception ex)
                {
                    // Some error occurred. We must assume that the file may contain problematic data.
                    fileDeleteList.add(file);
                    ex.printStackTrace();
                }
            }
        }

        // Stage 2 - Delete all of the selected email log files
        for (File file : fileDeleteList)
        {
            // The result of delete is ignored. A file that cannot be removed stays and is tried
            // again on the next call. The whole directory is read before anything is removed.
            file.delete();
        }
    }

    /**
     * Deletes all mobile companion notifications logs of an user which are older than the given timestamp.
     * @param alertProcessorProperties
     * @param userId
     * @param olderThanTimestamp
     */
    public static void deleteUserMobileCompanionNotificationsByOlderThanTimestamp(Properties alertProcessorProperties, long userId, long olderThanTimestamp)
    {
        // To be deleted log mobile notification files
        ArrayList<File> fileDeleteList = new ArrayList<File>();

        // Stage 1 - Build a list of all log mobile notification files that may to be deleted
        File userNotificationMobileCompanionLogDirectory = UserDirAndFileLib.getUserNotificationMobileCompanionLogDirectory(alertProcessorProperties, userId);
        for (File file : userNotificationMobileCompanionLogDirectory.listFiles())
        {
            // Only accept files that conform to a certain format
            if (file.isDirectory())
            {
                continue;
            }
            if (file.getName().startsWith("pushNotification_") && file.getName().endsWith(".json"))
            {
                try
                {
                    PushNotification pushNotification = new PushNotification(Json.parse(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).asObject());
                    // Strictly older, as for email logs; an equal timestamp is kept.
                    if (pushNotification.getCreateTimestamp() < olderThanTimestamp)
                    {
                        fileDeleteList.add(file);
                    }
                }
                catch(Exception ex)
                {
                    // Some error occurred. We must assume that the file may contain problematic data.
                    fileDeleteList.add(file);
                    ex.printStackTrace();
                }
            }
        }

        // Stage 2 - Delete all of the selected mobile notification log files
        for (File file : fileDeleteList)
        {
            // The result of delete is ignored, so a file that cannot be removed is simply tried
            // again on the next call.
            file.delete();
        }
    }

    /**
     * Deletes all SMS notifications logs of an user which are older than the given timestamp.
     * @param alertProcessorProperties
     * @param userId
     * @param olderThanTimestamp
     */
    public static void deleteUserNotificationsSmsByOlderThanTimestamp(Properties alertProcessorProperties, long userId, long olderThanTimestamp)
    {
        // To be deleted log SMS files
        ArrayList<File> fileDeleteList = new ArrayList<File>();

        // Stage 1 - Build a list of all log sms files that may to be deleted
        File userNotificationSmsLogDirectory = UserDirAndFileLib.getUserNotificationSmsLogDirectory(alertProcessorProperties, userId);
        for (File file : userNotificationSmsLogDirectory.listFiles())
        {
            // Only accept files that conform to a certain format
            if (file.isDirectory())
            {
                continue;
            }
            if (file.getName().startsWith("sms_") && file.getName().endsWith(".json"))
            {
                try
                {
                    SMS sms = new SMS(Json.parse(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).asObject());
                    // Strictly older; an equal timestamp is kept.
                    if (sms.getCreateTimeStamp() < olderThanTimestamp)
                    {
                        fileDeleteList.add(file);
                    }
                }
                catch(Exception ex)
                {
                    // Some error occurred. We must assume that the file may contain problematic data.
                    fileDeleteList.add(file);
                    ex.printStackTrace();
                }
            }
        }

        // Stage 2 - Delete all of the selected sms log files
        for (File file : fileDeleteList)
        {
            file.delete();
        }
    }

    /**
     * Deletes all webhook notification logs of a user that are older than the given timestamp.
     * Files that cannot be read or parsed are deleted as well.
     */
    public static void deleteUserNotificationsWebhookByOlderThanTimestamp(Properties alertProcessorProperties, long userId, long olderThanTimestamp)
    {
        // To be deleted log Webhook file
        ArrayList<File> fileDeleteList = new ArrayList<File>();

        // Stage 1 - Build a list of all log webhook notification files that may to be deleted
        File userNotificationWebhookLogDirectory = UserDirAndFileLib.getUserNotificationWebhookLogDirectory(alertProcessorProperties, userId);
        for (File file : userNotificationWebhookLogDirectory.listFiles())
        {
            // Only accept files that conform to a certain format
            if (file.isDirectory())
            {
                continue;
            }
            if (file.getName().startsWith("webhookNotification_") && file.getName().endsWith(".json"))
            {
                try
                {
                    WebhookNotificationLogEntry webhookNotificationLogEntry = new WebhookNotificationLogEntry(Json.parse(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).asObject());
                    // Strictly older; an equal timestamp is kept.
                    if (webhookNotificationLogEntry.getCreateTimestamp() < olderThanTimestamp)
                    {
                        fileDeleteList.add(file);
                    }
                }
                catch(Exception ex)
                {
                    // Some error occurred. We must assume that the file may contain problematic data.
                    fileDeleteList.add(file);
                    ex.printStackTrace();
                }
            }
        }

        // Stage 2 - Delete all of the selected webhook notification log files
        for (File file : fileDeleteList)
        {
            // The result of delete is ignored, so a file that cannot be removed remains until a
            // later call.
            file.delete();
        }
    }
}
