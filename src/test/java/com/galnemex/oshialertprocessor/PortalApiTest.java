/*
 * Exercises the portal websocket API: token and address checks on connect, user id and heartbeat
 * from header or query, admin actions, and replication of OSHI systems, rule and group files,
 * alert devices and alert groups. Results are checked through API answers, files under each user's
 * directory and database queries. Each test uses its own user id (301–304, 555, 556), so
 * replicated data stays apart. The static helpers are also used by MonitoringTest.
 */
package com.galnemex.oshialertprocessor;

import static org.junit.jupiter.api.Assertions.*;

import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

import standin.PortalServerStandIn;

class PortalApiTest
{
    /**
     * Carries the configured auth token as a query parameter; callers append "&userId=..." or
     * other parameters.
     */
    static final String PORTAL = "/PortalApi?authToken=" + TestServer.AUTH_TOKEN;

    /**
     * Used for the fileContentB64 and javaScriptCodeB64 fields.
     */
    static String b64(String text)
    {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lowercase hex of the MD5 of the UTF-8 bytes, sent as md5 in verify requests and as
     * librarySourceCodeMD5.
     */
    static String md5(String text) throws Exception
    {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * For example, user 303 maps to users/User_303/OshiMonitoring below the server directory,
     * where replicated rules, groups and alert groups are stored.
     */
    static Path userDir(long userId)
    {
        return TestServer.DIR.resolve("users/User_" + userId + "/OshiMonitoring");
    }

    /**
     * With a wrong or missing token the connection is opened and then closed with code 1008,
     * awaited for up to 10 seconds.
     */
    @Test
    void aWrongTokenOrAnotherAddressIsRefused() throws Exception
    {
        try (TestServer.Client client = new TestServer.Client("/PortalApi?authToken=wrong"))
        {
            assertEquals(1008, client.standIn.closeCode.get(10, TimeUnit.SECONDS));
        }
        try (TestServer.Client client = new TestServer.Client("/PortalApi"))
        {
            assertEquals(1008, client.standIn.closeCode.get(10, TimeUnit.SECONDS));
        }
        // RestrictPortalApiRemoteIpAddresses=127.0.0.1: a connection from 127.0.0.2 is refused after the upgrade.
        SSLSocket socket = (SSLSocket) PortalServerStandIn.trustingSslContext(TestServer.DIR.resolve("keystore.jks").toString(), "changeit")
                .getSocketFactory().createSocket("localhost", TestServer.PORT, InetAddress.getByName("127.0.0.2"), 0);
        try (socket)
        {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + PORTAL + " HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // readAllBytes returns only when the server closes the connection, so the answer holds
            // both the 101 response and the close frame.
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(answer.startsWith("HTTP/1.1 101"));
            // The first frame starts after the blank line that ends the headers. 0x88 is a final
            // close frame, and after its one-byte length come the close code's two bytes, high
            // byte first: 0x03 and 0xF0 give 1008.
            int frame = answer.indexOf("\r\n\r\n") + 4;
            assertEquals(0x88, answer.charAt(frame));
            assertEquals(1008, answer.charAt(frame + 2) << 8 | answer.charAt(frame + 3));
            assertTrue(answer.contains("Access denied"));
        }
    }

    /**
     * The first client gives the token in the query, user 555 in a header, and turns on heartbeats
     * with subscribeToHeartbeat=true. The second gives user 556 in the query and the token in a
     * header, and subscribes by action with a 1000 ms interval. Its apiResponseAction "beat" names
     * the pushed message. numJavaScriptProcessorUserThreads appears only when a user id is known.
     */
    @Test
    void userIdAndHeartbeatAreTakenFromTheHeaderOrQuery() throws Exception
    {
        try (TestServer.Client client = new TestServer.Client(PORTAL + "&subscribeToHeartbeat=true", "userId: 555"))
        {
            assertTrue(client.next("realtimeHeartbeat").getLong("timestamp", 0) > 0);
            JsonObject about = client.call("{\"action\":\"getAboutRealLoadOshiAlertProcessor\"}");
            assertTrue(about.get("numJavaScriptProcessorUserThreads") != null, "user id taken: " + about);
        }
        try (TestServer.Client client = new TestServer.Client("/PortalApi?userId=556", "authToken: " + TestServer.AUTH_TOKEN))
        {
            client.send("{\"action\":\"subscribeToHeartbeat\",\"heartbeatIntervalMillis\":1000,\"apiResponseAction\":\"beat\"}");
            assertTrue(client.next("beat").getLong("timestamp", 0) > 0);
            assertNotNull(client.call("{\"action\":\"getAboutRealLoadOshiAlertProcessor\"}").get("numJavaScriptProcessorUserThreads"));
        }
    }

    /**
     * Without a user id, uploaded portal settings are read back through about with
     * includeReplicatedPortalServerSettings, and no user thread count is reported. The log
     * includes the server start. deleteUserData removes user 301's systems from the database and
     * from the statistics.
     */
    @Test
    void adminActions() throws Exception
    {
        try (TestServer.Client client = new TestServer.Client(PORTAL))
        {
            assertFalse(client.call("{\"action\":\"uploadPortalServerSettings\",\"uploadPortalServerId\":true,\"portalServerUniqueId\":\"portal-a\","
                    + "\"uploadMobileCompanionApiSettings\":true,\"mobileCompanionApiEnabled\":true,\"mobileCompanionApiAuthenticationToken\":\"push-token\","
                    + "\"mobileCompanionApiSendPushNotificationUrl\":\"http://127.0.0.1:1/push\"}").getBoolean("isError", true));
            JsonObject about = client.call("{\"action\":\"getAboutRealLoadOshiAlertProcessor\",\"includeReplicatedPortalServerSettings\":true}");
            assertEquals("portal-a", about.getString("replicatedPortalServerUniqueId", ""));
            assertEquals("1.0.7", about.getString("productVersion", ""));
            assertNull(about.get("numJavaScriptProcessorUserThreads"));
            assertTrue(about.get("replicatedPortalServerSettingsArray").toString().contains("{\"key\":\"textMobileCompanionApiAuthenticationToken\",\"value\":\"push-token\"}"));
            assertTrue(client.call("{\"action\":\"getAlertProcessorLog\"}").get("logLinesArray").toString().contains("HTTPS server starting"));

            client.call("{\"action\":\"receiveReplicatedOshiSystemsConfigurationOfUser\",\"userId\":301,\"oshiSystemsArray\":[" + oshiSystem(3010, 301, "daemon-3010") + "]}");
            String statistics = client.call("{\"action\":\"getUserDataStatistics\"}").get("userDataStatisticsArray").toString();
            assertTrue(statistics.contains("{\"userId\":301,\"numReplicatedOshiSystems\":1,"), statistics);
            assertFalse(client.call("{\"action\":\"deleteUserData\",\"userId\":301,\"deleteAllUserData\":true}").getBoolean("isError", true));
            assertEquals(0, ((Number) TestServer.query("UserReplication", "SELECT COUNT(*) FROM OshiSystemTable WHERE ownerUserId=?", 301)).intValue());
            assertFalse(client.call("{\"action\":\"getUserDataStatistics\"}").get("userDataStatisticsArray").toString().contains("\"userId\":301,"));
        }
    }

    /**
     * Only the id, owner and daemon unique id vary; MonitoringTest passes the same unique id to
     * its OshiDaemonStandIn.
     */
    static String oshiSystem(long oshiSystemId, long userId, String uniqueId)
    {
        return "{\"oshiSystemId\":" + oshiSystemId + ",\"ownerUserId\":" + userId + ",\"systemActive\":true,\"systemDescription\":\"system " + oshiSystemId
                + "\",\"oshiDaemonHost\":\"127.0.0.1\",\"oshiDaemonPort\":1,\"oshiDaemonUniqueId\":\"" + uniqueId + "\",\"oshiDaemonAuthToken\":\"t\"}";
    }

    /**
     * Each replication call replaces the user's whole set of systems. The second call lists only
     * 3020, so 3021 is deleted (numDeletedOshiSystems 1), and 3020 keeps its row with the new
     * unique id and systemActive stored as 0.
     */
    @Test
    void oshiSystemsAreAddedUpdatedAndDeleted() throws Exception
    {
        try (TestServer.Client client = new TestServer.Client(PORTAL))
        {
            client.call("{\"action\":\"receiveReplicatedOshiSystemsConfigurationOfUser\",\"userId\":302,\"oshiSystemsArray\":["
                    + oshiSystem(3020, 302, "daemon-3020") + "," + oshiSystem(3021, 302, "daemon-3021") + "]}");
            assertEquals(2, ((Number) TestServer.query("UserReplication", "SELECT COUNT(*) FROM OshiSystemTable WHERE ownerUserId=?", 302)).intValue());
            JsonObject answer = client.call("{\"action\":\"receiveReplicatedOshiSystemsConfigurationOfUser\",\"userId\":302,\"oshiSystemsArray\":["
                    + oshiSystem(3020, 302, "daemon-3020b").replace("\"systemActive\":true", "\"systemActive\":false") + "]}");
            assertEquals(1, answer.getLong("numDeletedOshiSystems", -1));
            assertEquals("daemon-3020b", TestServer.query("UserReplication", "SELECT oshiDaemonUniqueId FROM OshiSystemTable WHERE oshiSystemId=?", 3020));
            assertEquals(0, ((Number) TestServer.query("UserReplication", "SELECT systemActive FROM OshiSystemTable WHERE oshiSystemId=?", 3020)).intValue());
            assertNull(TestServer.query("UserReplication", "SELECT oshiSystemId FROM OshiSystemTable WHERE oshiSystemId=?", 3021));
        }
    }

    /**
     * A file missing on the server verifies as fileExists false. Upload stores the content
     * unchanged. After that, verifying with the same md5 reports fileOutdated false, a different
     * md5 reports true, and files absent from the verify list are deleted (16 gives
     * numDeletedRules 1). A name with ".." is refused and nothing is written. Groups follow the
     * same steps, but each lives in its own MonitoringGroup_N directory, which deletion removes.
     */
    @Test
    void rulesAndGroupsAreVerifiedAndUploaded() throws Exception
    {
        String rule = "{\"ruleId\":15,\"ruleTitle\":\"CPU\",\"javaScriptFunctionName\":\"f\",\"javaScriptCodeB64\":\"\"}";
        String group = "{\"monitoringGroupId\":3,\"groupExecutionEnabled\":false,\"executionIntervalSeconds\":60}";
        try (TestServer.Client client = new TestServer.Client(PORTAL))
        {
            String verifyRule = "{\"action\":\"verifyReplicatedOshiMonitoringRulesOfUser\",\"userId\":303,\"ruleFilesArray\":[{\"fileName\":\"MonitoringRule_15.json\",\"md5\":\"" + md5(rule) + "\"}]}";
            assertEquals("[{\"fileName\":\"MonitoringRule_15.json\",\"fileExists\":false}]", client.call(verifyRule).get("verifiedRuleFilesArray").toString());
            client.call("{\"action\":\"uploadReplicatedOshiMonitoringRulesOfUser\",\"userId\":303,\"uploadRuleFilesArray\":[{\"fileName\":\"MonitoringRule_15.json\",\"fileContentB64\":\"" + b64(rule) + "\"},"
                    + "{\"fileName\":\"MonitoringRule_16.json\",\"fileContentB64\":\"" + b64(rule.replace("15", "16")) + "\"}]}");
            assertEquals(rule, Files.readString(userDir(303).resolve("MonitoringRules/MonitoringRule_15.json")));
            JsonObject verified = client.call(verifyRule);
            assertEquals("[{\"fileName\":\"MonitoringRule_15.json\",\"fileExists\":true,\"fileOutdated\":false}]", verified.get("verifiedRuleFilesArray").toString());
            assertEquals(1, verified.getLong("numDeletedRules", -1));
            assertFalse(Files.exists(userDir(303).resolve("MonitoringRules/MonitoringRule_16.json")));
            assertTrue(client.call(verifyRule.replace(md5(rule), md5("other"))).get("verifiedRuleFilesArray").toString().contains("\"fileOutdated\":true"));
            JsonObject illegal = client.call("{\"action\":\"uploadReplicatedOshiMonitoringRulesOfUser\",\"userId\":303,\"uploadRuleFilesArray\":[{\"fileName\":\"../x.json\",\"fileContentB64\":\"" + b64(rule) + "\"}]}");
            assertTrue(illegal.getBoolean("isError", false));
            assertFalse(Files.exists(userDir(303).resolve("x.json")));

            String verifyGroup = "{\"action\":\"verifyReplicatedOshiMonitoringGroupsOfUser\",\"userId\":303,\"groupFilesArray\":[{\"fileName\":\"MonitoringGroup_3.json\",\"md5\":\"" + md5(group) + "\"}]}";
            assertEquals("[{\"fileName\":\"MonitoringGroup_3.json\",\"fileExists\":false}]", client.call(verifyGroup).get("verifiedGroupFilesArray").toString());
            client.call("{\"action\":\"uploadReplicatedOshiMonitoringGroupsOfUser\",\"userId\":303,\"uploadGroupFilesArray\":[{\"fileName\":\"MonitoringGroup_3.json\",\"fileContentB64\":\"" + b64(group) + "\"},"
                    + "{\"fileName\":\"MonitoringGroup_4.json\",\"fileContentB64\":\"" + b64(group.replace("3", "4")) + "\"}]}");
            assertEquals(group, Files.readString(userDir(303).resolve("MonitoringGroups/MonitoringGroup_3/MonitoringGroup_3.json")));
            verified = client.call(verifyGroup);
            assertEquals("[{\"fileName\":\"MonitoringGroup_3.json\",\"fileExists\":true,\"fileOutdated\":false}]", verified.get("verifiedGroupFilesArray").toString());
            assertEquals(1, verified.getLong("numDeletedGroups", -1));
            assertFalse(Files.exists(userDir(303).resolve("MonitoringGroups/MonitoringGroup_4")));
        }
    }

    /**
     * Alert devices report added and updated counts per type, and a device owned by another user
     * is refused. The device list shows each type, with the e-mail address as deviceSpecificInfo.
     * Alert groups are stored as files, and a later upload without group 6 deletes its file.
     */
    @Test
    void alertDevicesAndAlertGroupsAreReplicated() throws Exception
    {
        String email = "{\"alertDeviceId\":3041,\"ownerUserId\":304,\"deviceDescription\":\"mail\",\"deviceActive\":true,\"emailAddress\":\"ops@example.com\",\"flagEmailContentHtml\":false}";
        String sms = "{\"alertDeviceId\":3042,\"ownerUserId\":304,\"deviceDescription\":\"sms\",\"deviceActive\":true,\"smsPhoneNumber\":\"+41790000000\"}";
        try (TestServer.Client client = new TestServer.Client(PORTAL + "&userId=304"))
        {
            JsonObject answer = client.call("{\"action\":\"receiveReplicatedMonitoringAlertDevicesOfUser\",\"userId\":304,\"receiveEmailAlertDevices\":true,\"receiveSmsAlertDevices\":true,"
                    + "\"emailAlertDevicesArray\":[" + email + "],\"smsAlertDevicesArray\":[" + sms + "]}");
            assertEquals(1, answer.getLong("numAddedEmailAlertDevices", -1));
            assertEquals(1, answer.getLong("numAddedSmsAlertDevices", -1));
            // Only e-mail devices are sent this time; the changed address counts as one update.
            answer = client.call("{\"action\":\"receiveReplicatedMonitoringAlertDevicesOfUser\",\"userId\":304,\"receiveEmailAlertDevices\":true,"
                    + "\"emailAlertDevicesArray\":[" + email.replace("ops@", "team@") + "]}");
            assertEquals(1, answer.getLong("numUpdatedEmailAlertDevices", -1));
            assertEquals("team@example.com", TestServer.query("UserReplication", "SELECT emailAddress FROM MonitoringAlertDeviceEmailTable WHERE alertDeviceId=?", 3041));
            // ownerUserId 305 differs from the request's userId 304.
            JsonObject foreign = client.call("{\"action\":\"receiveReplicatedMonitoringAlertDevicesOfUser\",\"userId\":304,\"receiveEmailAlertDevices\":true,"
                    + "\"emailAlertDevicesArray\":[" + email.replace("\"ownerUserId\":304", "\"ownerUserId\":305") + "]}");
            assertTrue(foreign.getBoolean("isError", false));
            String devices = client.call("{\"action\":\"getReplicatedMonitoringAlertDevicesOfUser\"}").get("monitoringAlertDevicesArray").toString();
            assertTrue(devices.contains("\"alertDeviceType\":\"email\"") && devices.contains("\"deviceSpecificInfo\":\"team@example.com\""), devices);
            assertTrue(devices.contains("\"alertDeviceType\":\"sms\""), devices);

            String alertGroup = "{\"alertGroupId\":5,\"alertGroupEnabled\":true,\"onActiveOshiSystemsDisconnectAlertType\":\"warning\",\"alertDeviceAssignerArray\":[{\"alertDeviceId\":3041,\"alertDeviceType\":\"email\"}]}";
            // This action has no userId field and acts for user 304, given in the connection
            // query.
            answer = client.call("{\"action\":\"receiveReplicatedOshiAlertGroupsOfUser\",\"systemMonitoringAlertGroupsArray\":[" + alertGroup + "," + alertGroup.replace("\"alertGroupId\":5", "\"alertGroupId\":6") + "]}");
            assertEquals(2, answer.getLong("numUpdatedAlertGroups", -1));
            // The stored file is compared as parsed JSON rather than as text, so its formatting
            // does not matter.
            assertEquals(Json.parse(alertGroup), Json.parse(Files.readString(userDir(304).resolve("AlertGroups/AlertGroup_5.json"))));
            answer = client.call("{\"action\":\"receiveReplicatedOshiAlertGroupsOfUser\",\"systemMonitoringAlertGroupsArray\":[" + alertGroup + "]}");
            assertEquals(1, answer.getLong("numDeletedAlertGroups", -1));
            assertFalse(Files.exists(userDir(304).resolve("AlertGroups/AlertGroup_6.json")));
        }
    }
}
