/*
 * Tests the daemon side of the alert processor: a replicated daemon connects through the
 * DaemonApi, its data are cached and served to portal and browser clients, bad registrations are
 * refused, subscriptions deliver history and then live data, and availability is computed from the
 * connect history. The setup replicates systems 4010 and 4011 for user 401 but connects only
 * daemon-4010, which is shared by all tests along with the portal client. Two tests start their
 * own server process in a temporary directory, and one drives a CircularInfoList directly with two
 * racing threads.
 */
package com.galnemex.oshialertprocessor;

import static org.junit.jupiter.api.Assertions.*;

import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.oshi.AbstractInfo;
import com.galnemex.oshialertprocessor.oshi.CircularInfoList;
import com.galnemex.oshialertprocessor.oshi.CircularInfoListSubscriberInterface;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.OshiDaemonStandIn;

class DaemonApiTest
{
    static final String DAEMON_ID = "daemon-4010";
    static TestServer.Client portal;
    static OshiDaemonStandIn daemon;

    /**
     * Connects a daemon under the given id with the version that registration accepts, and with no
     * JavaScript processor.
     */
    static OshiDaemonStandIn startDaemon(String uniqueId) throws Exception
    {
        return new OshiDaemonStandIn("wss://localhost:" + TestServer.PORT + "/DaemonApi", TestServer.DIR.resolve("keystore.jks").toString(), "changeit", uniqueId, "1.0.9", null, null);
    }

    /**
     * Counts connect history rows of the daemon with the given flag; the tests expect 1 after a
     * connect and a 0-flag row after a disconnect.
     */
    static long connectHistoryRows(String uniqueId, int connectFlag) throws Exception
    {
        return ((Number) TestServer.query("SystemMonitoring", "SELECT COUNT(*) FROM OshiDaemonConnectHistoryTable WHERE oshiDaemonUniqueId=? AND connectFlag=?", uniqueId, connectFlag)).longValue();
    }

    @BeforeAll
    static void connectTheDaemonOfAReplicatedSystem() throws Exception
    {
        portal = new TestServer.Client(PortalApiTest.PORTAL + "&userId=401");
        portal.call("{\"action\":\"receiveReplicatedOshiSystemsConfigurationOfUser\",\"userId\":401,\"oshiSystemsArray\":["
                + PortalApiTest.oshiSystem(4010, 401, DAEMON_ID) + "," + PortalApiTest.oshiSystem(4011, 401, "daemon-4011") + "]}");
        daemon = startDaemon(DAEMON_ID);
        // The connect event reaches the portal client before any test runs, so the daemon is
        // registered by then.
        assertEquals(DAEMON_ID, portal.next("onConnectedOshiDaemon").getString("oshiDaemonUniqueId", ""));
    }

    @AfterAll
    static void disconnect()
    {
        daemon.close();
        portal.close();
    }

    @Test
    void aReplicatedDaemonIsRegisteredAndItsDataCollected() throws Exception
    {
        // Exactly one connect row, the one written when the setup connected.
        assertEquals(1, connectHistoryRows(DAEMON_ID, 1));
        assertTrue(portal.call("{\"action\":\"getAllConnectedOshiSystems\"}").get("connectedOshiSystemsArray").toString().contains("\"oshiDaemonUniqueId\":\"" + DAEMON_ID + "\""));
        String ofUser = portal.call("{\"action\":\"getConnectedOshiSystemsOfUser\",\"userId\":401}").get("connectedOshiSystemsArray").toString();
        // Only the system with a connected daemon is listed; 4011 is replicated but has no daemon.
        assertTrue(ofUser.contains("\"oshiSystemId\":4010") && !ofUser.contains("\"oshiSystemId\":4011"), ofUser);
        // the data collector thread asks the daemon for the operating system, disks, ... and file systems, 3 s apart
        String[][] fromCache = {{"getOperatingSystemInfoFromCache", "operatingSystemInfo", "OPERATING_SYSTEM"}, {"getDiskInfoFromCache", "diskInfo", "DISK"},
            {"getFileSystemInfoFromCache", "fileSystemInfo", "FILE_SYSTEM"}};
        for (String[] action : fromCache)
        {
            JsonObject cached = null;
            // Each action is polled once a second, up to 40 times, until its answer holds the data
            // field.
            for (int i = 0; i < 40 && (cached == null || cached.get(action[1]) == null); i++, Thread.sleep(1000))
                cached = portal.call("{\"action\":\"" + action[0] + "\",\"oshiDaemonUniqueId\":\"" + DAEMON_ID + "\",\"includeHistoricalData\":true,\"callerContext\":\"c\"}");
            assertEquals(action[2], cached.get(action[1]).asObject().getString("oshiSubject", ""), action[0]);
        }
    }

    @Test
    void registrationIsRefusedForAnUnknownIdAnOldVersionOrInvalidSubjects() throws Exception
    {
        // A separate client watches the live daemon's heartbeat, so the test can show afterwards
        // that the refused registrations leave that daemon alone.
        TestServer.Client watcher = new TestServer.Client(PortalApiTest.PORTAL + "&userId=401");
        watcher.send("{\"action\":\"subscribeToOshiDaemonHeartbeat\",\"oshiDaemonUniqueId\":\"" + DAEMON_ID + "\"}");
        assertEquals(DAEMON_ID, watcher.next("realtimeHeartbeat").getString("oshiDaemonUniqueId", ""));
        // A registration that would pass. Each refused variant changes one thing: an unknown id,
        // an older version, the live daemon's id with an older version, an unknown subject, a list
        // without NETWORK, an unknown excluded subject, or a zero interval.
        String valid = "{\"action\":\"registerOshiDaemon\",\"oshiDaemonUniqueId\":\"daemon-4011\",\"productVersion\":\"1.0.9\",\"javaScriptProcessorEnabled\":false,"
                + "\"collectOshiSubjectsArray\":[\"CPU\",\"MEMORY\",\"NETWORK\"],\"excludeOshiSubjectsArray\":[],\"collectOshiSubjectsIntervalSeconds\":5,\"collectOshiSubjectsMaxStorageTimeSeconds\":3600}";
        String[] refused = {
            valid.replace("daemon-4011", "daemon-unknown"),
            valid.replace("\"1.0.9\"", "\"1.0.8\""),
            valid.replace("daemon-4011", DAEMON_ID).replace("\"1.0.9\"", "\"1.0.8\""),
            valid.replace("\"NETWORK\"]", "\"DISKS\"]"),
            valid.replace(",\"NETWORK\"]", "]"),
            valid.replace("\"excludeOshiSubjectsArray\":[]", "\"excludeOshiSubjectsArray\":[\"X\"]"),
            valid.replace("\"collectOshiSubjectsIntervalSeconds\":5", "\"collectOshiSubjectsIntervalSeconds\":0")};
        // Sends every variant on its own connection before waiting for any close, then expects
        // close code 1003 on each within 20 s.
        TestServer.Client[] clients = new TestServer.Client[refused.length];
        for (int i = 0; i < refused.length; i++)
        {
            clients[i] = new TestServer.Client("/DaemonApi");
            clients[i].send(refused[i]);
        }
        for (TestServer.Client client : clients)
            assertEquals(1003, client.standIn.closeCode.get(20, TimeUnit.SECONDS));
        // None of the refused variants wrote a connect row for daemon-4011, although that id is
        // replicated.
        assertEquals(0, connectHistoryRows("daemon-4011", 1));
        // the refused registration under the live daemon's id leaves that daemon's subscribers alone
        watcher.messages.clear();
        assertEquals(DAEMON_ID, watcher.next("realtimeHeartbeat").getString("oshiDaemonUniqueId", ""));
        watcher.close();
    }

    @Test
    void thePortalGetsTheDaemonsLiveData() throws Exception
    {
        String daemonId = "\"oshiDaemonUniqueId\":\"" + DAEMON_ID + "\"";
        assertEquals(DAEMON_ID, portal.call("{\"action\":\"getAboutRealLoadOshiDaemon\"," + daemonId + "}").getString("oshiDaemonUniqueId", ""));
        assertEquals("OPERATING_SYSTEM", portal.call("{\"action\":\"getOperatingSystemInfo\"," + daemonId + "}").get("operatingSystemInfo").asObject().getString("oshiSubject", ""));
        assertEquals("DISK", portal.call("{\"action\":\"getDiskInfo\"," + daemonId + "}").get("diskInfo").asObject().getString("oshiSubject", ""));
        assertEquals("FILE_SYSTEM", portal.call("{\"action\":\"getFileSystemInfo\"," + daemonId + "}").get("fileSystemInfo").asObject().getString("oshiSubject", ""));
        assertNotNull(portal.call("{\"action\":\"getNetworkConnectionsListInfo\"," + daemonId + "}").get("networkConnectionsListInfo"));
        assertEquals("PROCESS_LIST", portal.call("{\"action\":\"getProcessListInfo\"," + daemonId + ",\"collectDataMillis\":200}").get("processListInfo").asObject().getString("oshiSubject", ""));
        // Asks for this JVM's own pid, and the same process id must come back.
        JsonObject process = portal.call("{\"action\":\"getProcessInfo\"," + daemonId + ",\"pid\":" + ProcessHandle.current().pid() + ",\"guiContext\":\"g\"}");
        assertEquals(ProcessHandle.current().pid(), process.get("processInfo").asObject().getLong("processId", -1));
        // daemon-4011 has no connected daemon, so a request for it is answered with isError.
        assertTrue(portal.call("{\"action\":\"getDiskInfo\",\"oshiDaemonUniqueId\":\"daemon-4011\"}").getBoolean("isError", false));

        portal.send("{\"action\":\"subscribeToOshiDaemonHeartbeat\"," + daemonId + "}");
        assertEquals(DAEMON_ID, portal.next("realtimeHeartbeat").getString("oshiDaemonUniqueId", ""));

        // Subscribing to CPU with history gives a historical array, live CPU info and an
        // availability message that lists this daemon.
        portal.call("{\"action\":\"subscribeToOshiInformation\"," + daemonId + ",\"subscribeToOshiSubjectsArray\":[\"CPU\"],\"includeHistoricalData\":true}");
        JsonObject history = portal.next("onReceiveOshiHistoricalInfo");
        assertEquals("CPU", history.getString("oshiSubject", ""));
        assertFalse(history.get("oshiInfoArray").asArray().isEmpty());
        assertEquals("CPU", portal.next("onReceiveOshiInfo").get("oshiInfo").asObject().getString("oshiSubject", ""));
        assertTrue(portal.next("computeOshiDaemonsAvailability").get("oshiDaemonsAvailabilityArray").toString().contains(DAEMON_ID));
        // After unsubscribing, messages already on their way get 500 ms and are cleared; over the
        // next 6 s no onReceiveOshiInfo may arrive, and other actions such as heartbeats are
        // removed before the check.
        portal.call("{\"action\":\"unsubscribeFromOshiInformation\"," + daemonId + "}");
        Thread.sleep(500);
        portal.messages.clear();
        Thread.sleep(6000);
        portal.messages.removeIf(message -> !message.getString("action", "").equals("onReceiveOshiInfo"));
        assertTrue(portal.messages.isEmpty());
    }

    @Test
    void aSubscriptionWithHistoricalDataWhileRecordsArriveEnds() throws Exception
    {
        // Builds a CircularInfoList outside the server with temporary directories, then races
        // 100000 additions against 100000 pairs of subscribe-with-history and unsubscribe. The
        // test passes when both threads finish within 60 s each.
        Properties properties = new Properties();
        properties.setProperty("InternalDataDirectory", Files.createTempDirectory("data").toString());
        CircularInfoList list = new CircularInfoList(new ServerContext(Files.createTempDirectory("config").toFile(), properties, 60), DAEMON_ID, "MEMORY", 60, 5);
        CircularInfoListSubscriberInterface subscriber = new CircularInfoListSubscriberInterface()
        {
            public void onReceiveOshiHistoricalInfo(String oshiDaemonUniqueId, String oshiSubject, List<AbstractInfo> abstractInfoList, long maxDataStorageTimeSeconds, long collectIntervalSeconds) {}
            public void onReceiveOshiInfo(String oshiDaemonUniqueId, String oshiSubject, AbstractInfo abstractInfo, long maxDataStorageTimeSeconds, long collectIntervalSeconds) {}
        };
        Thread daemonData = new Thread(() ->
        {
            for (int i = 0; i < 100000; i++)
                list.addLast(new AbstractInfo(Json.object().add("oshiSubject", "MEMORY").add("infoTimestamp", System.currentTimeMillis()))
                {
                    // Returning null is enough here because the subscriber ignores everything it
                    // receives.
                    public JsonObject toJsonObject() { return null; }
                }, false);
        });
        Thread portalSubscriptions = new Thread(() ->
        {
            for (int i = 0; i < 100000; i++)
            {
                try { list.subscribeToOshiInfo(subscriber, true); } catch (Exception ex) { throw new RuntimeException(ex); }
                list.unsubscribeFromOshiInfo(subscriber);
            }
        });
        for (Thread thread : List.of(daemonData, portalSubscriptions))
        {
            // Daemon threads let the JVM exit even if one of them never finishes.
            thread.setDaemon(true);
            thread.start();
        }
        daemonData.join(60000);
        portalSubscriptions.join(60000);
        assertFalse(daemonData.isAlive() || portalSubscriptions.isAlive());
    }

    @Test
    void availabilityIsCalculatedFromTheConnectHistory() throws Exception
    {
        // The same request fields serve the last-24-hours portal call and, with selectRange, the
        // browser call.
        String request = "\"oshiDaemonUniqueId\":\"" + DAEMON_ID + "\",\"timeRange\":\"last24hours\",\"timeZone\":\"UTC\"";
        JsonObject portalAnswer = portal.call("{\"action\":\"calculateOshiDaemonAvailability\",\"subAction\":\"s\"," + request + "}");
        assertEquals("s", portalAnswer.getString("subAction", ""));
        assertTrue(portalAnswer.getDouble("oshiDaemonAvailability", -1) > 0);
        // The alert processor's own availability must be exactly 100 for this range.
        assertEquals(100, portalAnswer.getDouble("alertProcessorAvailability", -1));
        try (TestServer.Client browser = new TestServer.Client("/BrowserApi", "Cookie: " + TestServer.login()))
        {
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            // The range runs from midnight yesterday to midnight tomorrow in UTC; on the 10th, for
            // example, from the 9th 00:00 to the 11th 00:00, which covers the setup's connect.
            String selectRange = "{\"action\":\"calculateOshiDaemonAvailability\"," + request.replace("last24hours", "selectRange")
                    + ",\"selectDateFrom\":\"" + today.minusDays(1) + "\",\"selectTimeFrom\":\"00:00\",\"selectDateTo\":\"" + today.plusDays(1) + "\",\"selectTimeTo\":\"00:00\"}";
            JsonObject browserAnswer = browser.call(selectRange);
            assertTrue(browserAnswer.getDouble("oshiDaemonAvailability", -1) > 0, browserAnswer.toString());
            assertTrue(browserAnswer.get("statisticElementsArray").asArray().size() > 0);
            // An unknown time zone id is refused with a generic error text.
            assertTrue(browser.call(selectRange.replace("UTC", "Nowhere/City")).getString("genericErrorText", "").startsWith("Invalid or unsupported Time Zone"));
        }
    }

    @Test
    void theAlertProcessorIsUnavailableOverARangeItWasDownThroughout() throws Exception
    {
        // Starts another server whose alive timestamp file already holds one old entry, so the
        // time between that entry and this start counts as downtime.
        Path dir = Files.createTempDirectory("alertprocessor-down");
        int port = TestServer.freePort();
        Files.copy(TestServer.DIR.resolve("keystore.jks"), dir.resolve("keystore.jks"));
        TestServer.prepare(dir, port, properties -> properties.replace("ConnectToJavaScriptProcessor=true", "ConnectToJavaScriptProcessor=false"));
        // its last alive timestamp before this start is three hours old
        Path aliveTimestamps = dir.resolve("data/AliveTimestampFile.dat");
        // The file holds one timestamp in milliseconds per line.
        Files.writeString(aliveTimestamps, (System.currentTimeMillis() - 3 * 3600000L) + "\n");
        Process other = TestServer.startAndWait(dir);
        try
        {
            // Waits up to 60 s until the new process has appended its own timestamp as a second
            // line, so the gap is in the file before the query.
            for (int i = 0; i < 600 && Files.readAllLines(aliveTimestamps).size() < 2; i++)
                Thread.sleep(100);
            try (TestServer.Client client = new TestServer.Client(port, PortalApiTest.PORTAL + "&userId=403"))
            {
                client.call("{\"action\":\"receiveReplicatedOshiSystemsConfigurationOfUser\",\"userId\":403,\"oshiSystemsArray\":[" + PortalApiTest.oshiSystem(4030, 403, "daemon-4030") + "]}");
                // The range is one hour with the seconds dropped; at 12:30 UTC it runs from 10:30
                // to 11:30, inside the gap, so the processor's availability must be 0.
                LocalDateTime from = LocalDateTime.now(ZoneOffset.UTC).minusHours(2);
                LocalDateTime to = from.plusHours(1);
                JsonObject answer = client.call("{\"action\":\"calculateOshiDaemonAvailability\",\"oshiDaemonUniqueId\":\"daemon-4030\",\"timeRange\":\"selectRange\",\"timeZone\":\"UTC\","
                        + "\"selectDateFrom\":\"" + from.toLocalDate() + "\",\"selectTimeFrom\":\"" + from.toLocalTime().withSecond(0).withNano(0)
                        + "\",\"selectDateTo\":\"" + to.toLocalDate() + "\",\"selectTimeTo\":\"" + to.toLocalTime().withSecond(0).withNano(0) + "\"}");
                assertEquals(0, answer.getDouble("alertProcessorAvailability", -1), answer.toString());
            }
        }
        finally
        {
            other.destroy();
        }
    }

    @Test
    void theBrowserApiShowsTheDaemonItsDataAndCache() throws Exception
    {
        try (TestServer.Client browser = new TestServer.Client("/BrowserApi", "Cookie: " + TestServer.login()))
        {
            // Through the browser API the connected daemon appears in the status, daemon and cache
            // lists, and its daemons entry carries the description of system 4010.
            assertTrue(browser.call("{\"action\":\"getAllOshiSystemsStatus\"}").get("oshiSystemsStatusArray").toString().contains("\"hasConnectedOshiDaemon\":true"));
            assertTrue(browser.call("{\"action\":\"getAllOshiDaemons\"}").get("oshiDaemonsArray").toString().contains("{\"oshiDaemonUniqueId\":\"" + DAEMON_ID + "\",\"oshiDaemonDescriptionArray\":[\"system 4010\"],\"oshiDaemonConnected\":true}"));
            assertTrue(browser.call("{\"action\":\"getAllConnectedOshiDaemons\"}").get("connectedOshiDaemonsArray").toString().contains(DAEMON_ID));
            assertTrue(browser.call("{\"action\":\"getAlertProcessorDataCacheSummary\"}").get("alertProcessorDataCacheSummaryArray").toString().contains("\"oshiDaemonUniqueId\":\"" + DAEMON_ID + "\""));
            // A subscription without history still brings live info for this daemon; it is
            // cancelled right after.
            browser.call("{\"action\":\"subscribeToOshiInformation\",\"oshiDaemonUniqueId\":\"" + DAEMON_ID + "\",\"includeHistoricalData\":false}");
            assertEquals(DAEMON_ID, browser.next("onReceiveOshiInfo").getString("oshiDaemonUniqueId", ""));
            browser.call("{\"action\":\"unsubscribeFromOshiInformation\",\"oshiDaemonUniqueId\":\"" + DAEMON_ID + "\"}");
        }
    }

    @Test
    void aDisconnectIsPushedAndRecorded() throws Exception
    {
        // Uses user 402 and daemon-4020, so the disconnect leaves the shared daemon connected; the
        // owner client receives connect and disconnect events carrying system id 4020.
        try (TestServer.Client owner = new TestServer.Client(PortalApiTest.PORTAL + "&userId=402"))
        {
            owner.call("{\"action\":\"receiveReplicatedOshiSystemsConfigurationOfUser\",\"userId\":402,\"oshiSystemsArray\":[" + PortalApiTest.oshiSystem(4020, 402, "daemon-4020") + "]}");
            OshiDaemonStandIn other = startDaemon("daemon-4020");
            assertEquals(4020, owner.next("onConnectedOshiDaemon").getLong("oshiSystemId", -1));
            other.close();
            assertEquals(4020, owner.next("onDisconnectedOshiDaemon").getLong("oshiSystemId", -1));
            // The short wait gives the server time to write the disconnect row before it is
            // counted.
            Thread.sleep(500);
            assertEquals(1, connectHistoryRows("daemon-4020", 0));
        }
    }
}
