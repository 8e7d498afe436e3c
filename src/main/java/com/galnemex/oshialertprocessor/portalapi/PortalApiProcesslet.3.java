package com.galnemex.oshialertprocessor.portalapi;
import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.HTTPdWebSocketProcessletInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.apilib.JsonApiResponse;
import com.galnemex.oshialertprocessor.db.AlertContextSubscriberInterface;
import com.galnemex.oshialertprocessor.db.OshiSystem;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.internal.UserDirAndFileLib;
import com.galnemex.oshialertprocessor.oshi.CircularInfoListSubscriberInterface;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemon;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemonsMapListenerInterface;
import com.galnemex.oshialertprocessor.product.UserConfigurationLockMap;
import com.galnemex.server.utils.VerifyBasicInput;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;

/**
 * Each replication handler follows the same pattern: take the user's configuration lock, apply the
 * received state, release the lock in finally, then queue exactly one reply. The only exception is
 * an early abort on an illegal file name, which queues its reply and returns.
 */
public class PortalApiProcesslet implements HTTPdWebSocketProcessletInterface,
                                            CircularInfoListSubscriberInterface, ConnectedOshiDaemonsMapListenerInterface,
                                            AlertContextSubscriberInterface {

    private HTTPdLogAdapterInterface log = null;
    private volatile ServerContext serverContext = null;
    /**
     * All handlers put replies at the head of this unbounded deque with putFirst, ahead of output
     * already pending there. putFirst is what declares InterruptedException.
     */
    private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<>();  // All pending output from this processlet.

    /**
     * This method receives all OSHI systems of a certain user from the portal.
     * If a received OSHI system already exists on the AlertProcessor server and its data
     * differs, the existing one is updated with the received data. If an
     * OSHI system is not existing on the AlertProcessor so far, it is added.
     * Existing OSHI systems on the AlertProcessor server which were not received from
     * the portal this time are deleted from the AlertProcessor.
     *
     * @param httpdContext: Context
     * @param inputObject: JsonObject received from the portal with the user's replicated OSHI systems
     */
    private void receiveReplicatedOshiSystemsConfigurationOfUser(QAHTTPdContext httpdContext, JsonObject inputObject)
            throws InterruptedException {
        // A missing userId yields -1, and that value is then used for the lock and all lookups.
        long userId = inputObject.getLong("userId", -1);
        // Exceptions here occur before the try block, so they propagate to the caller and no reply
        // is queued.
        JsonArray oshiSystemsArray = inputObject.get("oshiSystemsArray").asArray();

        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "receiveReplicatedOshiSystemsConfigurationOfUser");

        int numDeletedOshiSystems = 0;
        // One lock per user id serializes all five replication handlers for the same user.
        // Different users do not block each other.
        ReentrantLock configurationLock = UserConfigurationLockMap.getUserIdLockObject(userId);
        try {
            configurationLock.lock();
            // Create list of received OSHI systems from the portal which shall be replicated to the AlertProcessor server
            ArrayList<OshiSystemTable.Data> replicatedSystemsList = new ArrayList<>();
            // This instance serves only as a factory for Data objects.
            OshiSystemTable oshiSystemTableInstance = new OshiSystemTable(null);  // Do not use this instance for SQL queries
            for( JsonValue jsonValue : oshiSystemsArray ) {
                JsonObject oshiSystemObject = jsonValue.asObject();
                OshiSystemTable.Data dataInstance = oshiSystemTableInstance.getNewDataInstance();
                // Missing numeric fields default to -1 and missing strings to the empty string.
                dataInstance.oshiSystemId = oshiSystemObject.getLong("oshiSystemId", -1);
                dataInstance.ownerUserId = oshiSystemObject.getLong("ownerUserId", -1);
                boolean systemActive = oshiSystemObject.getBoolean("systemActive", false);
                // The received boolean is stored as 1 or 0 in the table's systemActive field.
                if( systemActive == true ) {
                    dataInstance.systemActive = 1;
                } else {
                    dataInstance.systemActive = 0;
                }
                dataInstance.systemDescription = oshiSystemObject.getString("systemDescription", "");
                dataInstance.oshiDaemonHost = oshiSystemObject.getString("oshiDaemonHost", "");
                dataInstance.oshiDaemonPort = oshiSystemObject.getLong("oshiDaemonPort", -1);
                dataInstance.oshiDaemonUniqueId = oshiSystemObject.getString("oshiDaemonUniqueId", "");
                dataInstance.oshiDaemonAuthToken = oshiSystemObject.getString("oshiDaemonAuthToken", "");
                replicatedSystemsList.add(dataInstance);
            }
            // Get all existing OSHI systems of the user
            Map<Long, OshiSystemTable.Data> existingSystemsMap = OshiSystem.getAllOshiSystemsOfUserMap(httpdContext, userId);

            // Process received data
            HashMap<Long, OshiSystemTable.Data> existingSystemsNonProcessedMap = new HashMap<>(existingSystemsMap);
            HashSet<OshiSystemTable.Data> deletedOshiDaemonsSet = new HashSet<>();
            // Removing each received id from the copy leaves only the stored systems the portal no
            // longer lists. existingSystemsMap stays unchanged, so the exists test still sees
            // every stored system.
            for( OshiSystemTable.Data replicatedOshiSystem : replicatedSystemsList ) {

                // Does already exist on AlertProcessor?
                existingSystemsNonProcessedMap.remove(replicatedOshiSystem.oshiSystemId);
                // An existing system is written only when isDataModified reports a difference, so
                // an unchanged system causes no update and no log line.
                if( existingSystemsMap.containsKey(replicatedOshiSystem.oshiSystemId) == true ) {
                    // Yes - replace existing data
                    if( OshiSystem.isDataModified(replicatedOshiSystem, existingSystemsMap.get(replicatedOshiSystem.oshiSystemId)) == true ) {
                        OshiSystem.updateOshiSystemOfUser(httpdContext, userId, replicatedOshiSystem);
                        // Log
                        log.message(7,
                                "OSHI system replication for user id = " + userId + " : OSHI system [" + replicatedOshiSystem.oshiSystemId +
                                        "] updated");
                    }
                } else {
                    // No - add new OSHI system
                    OshiSystem.addOshiSystemOfUser(httpdContext, userId, replicatedOshiSystem);
                    // Log
                    log.message(7,
                            "OSHI system replication for user id = " + userId + " : OSHI system [" + replicatedOshiSystem.oshiSystemId +
                                    "] added");
                }

            }
            // Go on with remaining entries to be deleted from the AlertProcessor
            for( Map.Entry<Long, OshiSystemTable.Data> entry : existingSystemsNonProcessedMap.entrySet() ) {
                long oshiSystemId = entry.getKey();
                OshiSystemTable.Data oshiSystem = entry.getValue();

                // Delete OSHI system from AlertProcessor database
                OshiSystem.deleteOshiSystemOfUser(httpdContext, oshiSystemId);
                // WebSockets are handled only after all deletions are done, so the count below
                // already excludes every system removed in this request.
                deletedOshiDaemonsSet.add(oshiSystem);
                // Log
                numDeletedOshiSystems++;
                log.message(7,
                        "OSHI system replication for user id = " + userId + " : OSHI system [" + oshiSystemId +
                                "] deleted");
            }
            // Disconnect the WebSockets of deleted OSHI systems whose daemon unique id is no longer referenced
            for( OshiSystemTable.Data oshiSystem : deletedOshiDaemonsSet ) {
                // The count takes no user id, so a daemon unique id still referenced by any
                // remaining OSHI system keeps its WebSocket open. Only when no system refers to it
                // any more is the connection closed.
                long countOfOshiSystemsWithUniqueId = OshiSystem.getCountOfOshiSystemsWithUniqueId(httpdContext, oshiSystem.oshiDaemonUniqueId);
                if( countOfOshiSystemsWithUniqueId == 0 ) {
                    // The OSHI system connection is not referenced anymore in the AlertProcessor -- cancel its WebSocket (if connected)
                    ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiSystem.oshiDaemonUniqueId);
                    if( connectedOshiDaemon != null ) {
                        try {
                            connectedOshiDaemon.getDaemonWebSocketContext().sendCloseFrame();
                            // The sleep runs while the user's configuration lock is held, so every
                            // other replication request for this user waits at least 2000 ms for
                            // each daemon closed here. An interrupt during the wait is caught
                            // below and logged like a close failure.
                            Thread.currentThread().sleep(2000);  // Wait for WebSocket close before doing further deletions
                        } catch( Exception ex) {
                            log.message(8,
                                    "OSHI system replication for user id = " + userId + " : OSHI system [" + oshiSystem.oshiSystemId +
                                            "] failed to close WebSocket connection", ex);
                        }
                    }
                    // Cancel already cached data of this OSHI system connection
                    serverContext.getAlertProcessorDataCache().removeCachedOshiDaemonData(oshiSystem.oshiDaemonUniqueId);
                }
            }
        } catch( Exception ex ) {
            // Database changes made before the error stay in place. The reply still goes out, with
            // the error text and the deletions counted up to that point.
            jsonApiResponse.setGenericErrorText("OSHI system replication error: " + ex.getMessage() );
        } finally {
            configurationLock.unlock();
        }
        // This is added after the finally block, so it appears in both success and error replies.
        jsonApiResponse.addPayload("numDeletedOshiSystems", numDeletedOshiSystems);

        // Send reply message to portal
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * This method receives a list of OSHI system monitoring rule file names from the portal with MD5 file hashes
     * of the files. If an existing file on the AlertProcessor wasn't received from
     * the portal this time, it is deleted. For each received file name the portal gets back whether the file
     * exists on the AlertProcessor server (fileExists) and, if so, whether its MD5 hash differs (fileOutdated).
     *
     * @param inputObject: JsonObject received from the portal with the user's replicated OSHI monitoring rule files
     */
    private void verifyReplicatedOshiMonitoringRulesOfUser(JsonObject inputObject) throws InterruptedException {
        long userId = inputObject.getLong("userId", -1);
        // The array must be present. A missing one throws before the lock is taken, and no reply
        // is queued.
        JsonArray ruleFilesArray = inputObject.get("ruleFilesArray").asArray();  // can be empty

        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "verifyReplicatedOshiMonitoringRulesOfUser");

        int numDeletedRules = 0;
        ReentrantLock configurationLock = UserConfigurationLockMap.getUserIdLockObject(userId);
        try {
            configurationLock.lock();
            HashMap<String, String> portalServerUserFilesMap = new HashMap<>();
            for( JsonValue jsonValue : ruleFilesArray ) {
                JsonObject o = jsonValue.asObject();
                String fileName = o.getString("fileName", "");
                String md5 = o.getString("md5", "");
                // Every name is checked before anything is deleted, so one bad name aborts the
                // whole request with no file removed. The return still runs the finally block,
                // which releases the lock.
                if( VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false ) {
                    jsonApiResponse.setGenericErrorText("Illegal file name received: " + fileName );
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;  // *** ABORT ***
                }
                // With a duplicate file name, the last md5 in the array wins.
                portalServerUserFilesMap.put(fileName, md5);
            }
            HashMap<String, String> alertProcessorUserFilesMap = UserDirAndFileLib.getAllOshiMonitoringRuleFilesMD5OfUser(serverContext.getAlertProcessorProperties(), userId);

            // Delete rule files from AlertProcessor server which don't exist on the portal server
            File oshiMonitoringRulesDirectory = UserDirAndFileLib.getUserOshiMonitoringRulesDirectory(serverContext.getAlertProcessorProperties(), userId);
            // An empty ruleFilesArray leaves the portal map empty, so every rule file of the user
            // found here is deleted.
            for( String fileName : alertProcessorUserFilesMap.keySet() ) {
                if( portalServerUserFilesMap.containsKey(fileName) == false ) {
                    File f = new File(oshiMonitoringRulesDirectory.getPath() + File.separator + fileName);
                    // A file that cannot be deleted is not counted and stays on disk. It is also
                    // absent from the reply, because the reply lists only received names.
                    if( f.delete() == false ) {
                        // Log
                        log.message(8,
                                getClass().getSimpleName() + ": Failed to delete monitoring rule file: " + f.getPath() );
                        continue;  // Continue with next file
                    }
                    // Log
                    numDeletedRules++;
                    log.message(7,
                            getClass().getSimpleName() + ": Monitoring rule file deleted: " + f.getPath() );
                }
            }
            // Build up result JSON array of received files
            // Return per file whether it exists here and, if so, whether its MD5 hash differs
            JsonArray verifiedRuleFilesArray = new JsonArray();
            // One entry per distinct received name, in HashMap order rather than input order.
            // fileOutdated is present only when fileExists is true.
            for( String portalServerFileName : portalServerUserFilesMap.keySet() ) {
                JsonObject o = new JsonObject();
                o.add("fileName", portalServerFileName);
                boolean fileExists = alertProcessorUserFilesMap.containsKey(portalServerFileName);
                o.add("fileExists", fileExists);
                if( fileExists == true ) {
                    String portalServerFileMD5 = portalServerUserFilesMap.get(portalServerFileName);
                    String alertProcessorFileMD5 = alertProcessorUserFilesMap.get(portalServerFileName);
                    // The comparison is exact and case sensitive. For example, "ABC" and "abc"
                    // count as outdated.
                    o.add("fileOutdated", (portalServerFileMD5.compareTo(alertProcessorFileMD5) != 0));
                }
                verifiedRuleFilesArray.add(o);
            }
            jsonApiResponse.addPayload("verifiedRuleFilesArray", verifiedRuleFilesArray);
            // The count is added only on the success path, so an error reply carries no
            // numDeletedRules.
            jsonApiResponse.addPayload("numDeletedRules", numDeletedRules);
        } catch( Exception ex ) {
            // Unexpected failures are logged at level 9, while individual delete failures use
            // level 8.
            log.message(9,
                    "OSHI monitoring rules replication error", ex);
            jsonApiResponse.setGenericErrorText("OSHI monitoring rules replication error: " + ex.getMessage() );
        } finally {
            configurationLock.unlock();
        }
        // Send reply message from AlertProcessor to portal
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * This method receives a list of monitoring rule files from the portal that the portal has decided to send to the AlertProcessor server.
     * The monitoring rule files are stored on the AlertProcessor server.
     *
     * @param inputObject: JsonObject received from the portal with the user's replicated OSHI monitoring rule files
     * @throws InterruptedException
     */
    private void uploadReplicatedOshiMonitoringRulesOfUser(JsonObject inputObject) throws InterruptedException {
        long userId = inputObject.getLong("userId", -1);
        JsonArray uploadRuleFilesArray = inputObject.get("uploadRuleFilesArray").asArray();  // can be empty

        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "uploadReplicatedOshiMonitoringRulesOfUser");

        ReentrantLock configurationLock = UserConfigurationLockMap.getUserIdLockObject(userId);
        try {
            configurationLock.lock();
            // Store uploaded monitoring files
            File oshiMonitoringRulesDirectory = UserDirAndFileLib.getUserOshiMonitoringRulesDirectory(serverContext.getAlertProcessorProperties(), userId);
            for( JsonValue jsonValue : uploadRuleFilesArray ) {
                JsonObject o = jsonValue.asObject();
                String fileName = o.getString("fileName", "");
                String fileContentB64 = o.getString("fileContentB64", "");
                // Names are checked one at a time inside the write loop. Files earlier in the
                // array are already written when a later name fails, and they stay on disk.
                if( VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false ) {
                    jsonApiResponse.setGenericErrorText("Illegal file name received: " + fileName );
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;  // *** ABORT ***
                }
                File f = new File(oshiMonitoringRulesDirectory.getPath() + File.separator + fileName);
                // Parent directories are created as needed and an existing file is overwritten. An
                // empty content string writes a zero-byte file. Invalid Base64 throws, which
                // produces an error reply, and earlier files are kept.
                FileUtils.writeByteArrayToFile(f, Base64.getDecoder().decode(fileContentB64));
            }
        } catch( Exception ex ) {
            log.message(9,
                    "OSHI monitoring rules replication error", ex);
            jsonApiResponse.setGenericErrorText("OSHI monitoring rules replication error: " + ex.getMessage() );
        } finally {
            configurationLock.unlock();
        }
        // Send reply message from AlertProcessor to portal
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * This method receives a list of OSHI system monitoring group file names from the portal with MD5 file hashes.
     * If a group file existing on the AlertProcessor wasn't received from the portal this time, the group data
     * directory named after it is deleted. For each received file name the portal gets back whether the file
     * exists on the AlertProcessor server (fileExists) and, if so, whether its MD5 hash differs (fileOutdated).
     *
     * @param inputObject: JsonObject received from the portal with the user's replicated OSHI monitoring group files
     */
    private void verifyReplicatedOshiMonitoringGroupsOfUser(JsonObject inputObject) throws InterruptedException {
        long userId = inputObject.getLong("userId", -1);
        JsonArray groupFilesArray = inputObject.get("groupFilesArray").asArray();  // can be empty

        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "verifyReplicatedOshiMonitoringGroupsOfUser");

        int numDeletedGroups = 0;
        ReentrantLock configurationLock = UserConfigurationLockMap.getUserIdLockObject(userId);
        try {
            configurationLock.lock();
            HashMap<String, String> portalServerUserFilesMap = new HashMap<>();
            for( JsonValue jsonValue : groupFilesArray ) {
                JsonObject o = jsonValue.asObject();
                String fileName = o.getString("fileName", "");
                String md5 = o.getString("md5", "");
                if( VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false ) {
                    jsonApiResponse.setGenericErrorText("Illegal file name received: " + fileName );
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;  // *** ABORT ***
                }
                portalServerUserFilesMap.put(fileName, md5);
            }
            HashMap<String, String> alertProcessorUserFilesMap = UserDirAndFileLib.getAllOshiMonitoringGroupFilesMD5OfUser(serverContext.getAlertProcessorProperties(), userId);

            // Delete monitoring group data directories from AlertProcessor server which don't exist on the portal server
            File oshiMonitoringAllGroupsDirectory = UserDirAndFileLib.getUserAllOshiMonitoringGroupsDirectory(serverContext.getAlertProcessorProperties(), userId);
            for( String fileName : alertProcessorUserFilesMap.keySet() ) {
                if( portalServerUserFilesMap.containsKey(fileName) == false ) {
                    // Group file on the AlertProcessor hasn't been received from the portal -- delete its data directory
                    String monitoringGroupDataDirectoryName = fileName.split("\\.")[0];
                    File monitoringGroupDataDirectory = new File(oshiMonitoringAllGroupsDirectory.getPath() + File.separator + monitoringGroupDataDirectoryName);
                    // A missing directory is neither counted nor logged, and it raises no error.
                    if( monitoringGroupDataDirectory.exists() == true ) {
                        try {
                            // A failed recursive delete is logged and skipped, so the loop
                            // continues with the next file and the count is not increased.
                            FileUtils.deleteDirectory(monitoringGroupDataDirectory);
                            // Log
                            numDeletedGroups++;
                            log.message(7,
                                    getClass().getSimpleName() + ": Monitoring group directory deleted: " + monitoringGroupDataDirectory.getPath());
                        } catch( Exception ex ) {
                            // Log
                            log.message(8,
                                    getClass().getSimpleName() + ": Failed to delete monitoring group directory: " + monitoringGroupDataDirectory.getPath());
                        }
                    }
                }
            }
            // Build up result JSON array of received files
            // Return per file whether it exists here and, if so, whether its MD5 hash differs
            JsonArray verifiedGroupFilesArray = new JsonArray();
            for( String portalServerFileName : portalServerUserFilesMap.keySet() ) {
                JsonObject o = new JsonObject();
                o.add("fileName", portalServerFileName);
                boolean fileExists = alertProcessorUserFilesMap.containsKey(portalServerFileName);
                o.add("fileExists", fileExists);
                if( fileExists == true ) {
                    String portalServerFileMD5 = portalServerUserFilesMap.get(portalServerFileName);
                    String alertProcessorFileMD5 = alertProcessorUserFilesMap.get(portalServerFileName);
                    o.add("fileOutdated", (portalServerFileMD5.compareTo(alertProcessorFileMD5) != 0));
                }
                verifiedGroupFilesArray.add(o);
            }
            jsonApiResponse.addPayload("verifiedGroupFilesArray", verifiedGroupFilesArray);
            // As with rules, the count is sent only when no exception occurred.
            jsonApiResponse.addPayload("numDeletedGroups", numDeletedGroups);
        } catch( Exception ex ) {
            log.message(9,
                    "OSHI monitoring groups replication error", ex);
            jsonApiResponse.setGenericErrorText("OSHI monitoring groups replication error: " + ex.getMessage() );
        } finally {
            configurationLock.unlock();
        }
        // Send reply message from AlertProcessor to portal
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * This method receives a list of monitoring group files from the portal that the portal has decided to send to the AlertProcessor server.
     * Each file is stored in the data directory of its monitoring group on the AlertProcessor server.
     *
     * @param inputObject: JsonObject received from the portal with the user's replicated OSHI monitoring group files
     * @throws InterruptedException
     */
    private void uploadReplicatedOshiMonitoringGroupsOfUser(JsonObject inputObject) throws InterruptedException {
        long userId = inputObject.getLong("userId", -1);
        JsonArray uploadGroupFilesArray = inputObject.get("uploadGroupFilesArray").asArray();  // can be empty

        JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "uploadReplicatedOshiMonitoringGroupsOfUser");

        ReentrantLock configurationLock = UserConfigurationLockMap.getUserIdLockObject(userId);
        try {
            configurationLock.lock();
            // Store uploaded monitoring payload files
            for( JsonValue jsonValue : uploadGroupFilesArray ) {
                JsonObject o = jsonValue.asObject();
                String fileName = o.getString("fileName", "");
                String fileContentB64 = o.getString("fileContentB64", "");
                if( VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false ) {
                    jsonApiResponse.setGenericErrorText("Illegal file name received: " + fileName );
                    jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;  // *** ABORT ***
                }
                // Extract group id from fileName
                String fileNameWithoutExtension = fileName.split("\\.")[0];
                // The id is the second underscore-separated part of the name before the first dot.
                // For example, "mg_12.json" gives 12, and "mg_12_x.json" also gives 12. A name
                // without an underscore or with a non-numeric part throws, which produces an error
                // reply, and files already written are kept.
                long monitoringGroupId = Long.parseLong(fileNameWithoutExtension.split("_")[1]);
                File monitoringGroupDataDirectory = UserDirAndFileLib.getOshiMonitoringGroupDataDirectory(serverContext.getAlertProcessorProperties(),
                        userId, monitoringGroupId);
                // Store received data in group data directory
                File f = new File(monitoringGroupDataDirectory.getPath() + File.separator + fileName);
                // Overwrites any existing file of that name in the group's directory and creates
                // missing parent directories.
                FileUtils.writeByteArrayToFile(f, Base64.getDecoder().decode(fileContentB64));
            }
        } catch( Exception ex ) {
            log.message(9,
                    "OSHI monitoring groups replication error", ex);
            jsonApiResponse.setGenericErrorText("OSHI monitoring groups replication error: " + ex.getMessage() );
        } finally {
            configurationLock.unlock();
        }
        // Send reply message from AlertProcessor to portal
        jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    }

}
