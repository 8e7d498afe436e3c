/*
 * Drives the alert processor's monitoring loop end to end for user 501 through its portal
 * websocket API. Setup replicates one OSHI system and connects an OshiDaemonStandIn for it. It
 * then uploads a rule with one library and an alert group, and subscribes to alert-context pushes.
 * The tests run in a fixed order because they share the portal client, the daemon and the server's
 * stored alert contexts: test 3 starts from the two contexts test 1 leaves behind. configureGroup
 * switches the group on or off and sets the status the rule returns, and nextAlertContext waits
 * for the push that follows.
 */
package com.galnemex.oshialertprocessor;

import static org.junit.jupiter.api.Assertions.*;

import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.OshiDaemonStandIn;

/**
 * User 501 has OSHI system 5010, whose daemon stand-in is connected with the JavaScript processor stand-in, and a
 * monitoring group that runs a rule every 2 seconds on the alert processor (assigner 51) and on the OSHI system
 * (assigner 52); the rule returns the alert status of its configuration.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MonitoringTest
{
    /**
     * The rule calls cpuText from this library, so an alertMessage starting with "CPU load " shows
     * the library was loaded together with the rule code.
     */
    static final String LIBRARY = "function cpuText(cpu) { return 'CPU load ' + cpu.systemCpuLoadPercent + ' %'; }";
    /**
     * The rule receives config and context first, then one argument for each entry of
     * javaScriptFunctionParametersArray (CpuSnapshot as cpu, CurrentTimestamp as now). Its log
     * line carries the execution counter and the daemon id, which the tests look for in execution
     * logs. It returns one alert context, keyed "cpu", whose status is the configured "status"
     * value.
     */
    static final String RULE_SCRIPT = "function rule(config, context, cpu, now) {\n"
            + "  console.log('run ' + context.executionCounter + ' on ' + context.oshiSystem.oshiDaemonUniqueId);\n"
            + "  return {alertContextArray: [{alertContextKey: 'cpu', alertContextDescription: 'CPU', alertMessage: cpuText(cpu), alertStatus: config.status}]};\n}";
    /**
     * Opened once for user 501 and shared by every test; its messages list gathers the pushed
     * messages that nextAlertContext and later assertions read.
     */
    static TestServer.Client portal;
    /**
     * Kept connected for the whole class so that assignments targeted at the OSHI system can run;
     * closed in disconnect.
     */
    static OshiDaemonStandIn daemon;

    /**
     * nameKey is the field that holds the file name; the MD5 hex and the Base64 are both taken
     * from LIBRARY, so the checksum always matches the content sent.
     */
    static String library(String nameKey) throws Exception
    {
        return "{\"" + nameKey + "\":\"cpu.js\",\"librarySourceCodeMD5\":\"" + PortalApiTest.md5(LIBRARY) + "\",\"librarySourceCodeB64\":\"" + PortalApiTest.b64(LIBRARY) + "\"}";
    }

    /**
     * Uploads group 50 as MonitoringGroup_50.json over the copy left by the previous call, so each
     * call sets a new status for the next runs. The group runs every 2 seconds on system 5010 with
     * two assignments of rule 55: assigner 51 on the alert processor and assigner 52 on the OSHI
     * systems. enabled=false stops the runs, which the tests use to freeze contexts before
     * checking or deleting them.
     */
    static void configureGroup(boolean enabled, String status) throws Exception
    {
        // The status string becomes the rule's config.status, and the results go to alert group
        // 56, created in replicateAndConnect.
        String assignedRule = "{\"assignerId\":51,\"assignedRuleId\":55,\"enabled\":true,\"executionTarget\":\"onAlertProcessor\","
                + "\"configurationInputFieldsArray\":[{\"variableName\":\"status\",\"dataType\":\"string\",\"currentValue\":\"" + status + "\"}],"
                + "\"assignedAlertGroupsArray\":[{\"assignedAlertGroupId\":56,\"enabled\":true}]}";
        // The second assignment is made by text replacement: "51" occurs only as the assigner id
        // in assignedRule, so it becomes 52, and the target becomes onOshiSystems.
        String group = "{\"monitoringGroupId\":50,\"monitoringGroupTitle\":\"Test group\",\"groupExecutionEnabled\":" + enabled + ",\"executionIntervalSeconds\":2,"
                + "\"assignedOshiSystemsArray\":[{\"assignedOshiSystemId\":5010,\"enabled\":true}],\"assignedRulesArray\":[" + assignedRule + ","
                + assignedRule.replace("51", "52").replace("onAlertProcessor", "onOshiSystems") + "],"
                + "\"assignedAlertGroupsArray\":[{\"assignedAlertGroupId\":56,\"enabled\":true}]}";
        portal.call("{\"action\":\"uploadReplicatedOshiMonitoringGroupsOfUser\",\"userId\":501,\"uploadGroupFilesArray\":[{\"fileName\":\"MonitoringGroup_50.json\",\"fileContentB64\":\"" + PortalApiTest.b64(group) + "\"}]}");
    }

    /** The next pushed alert context of this assigner, new or updated. */
    static JsonObject nextAlertContext(long ruleAssignerId, String status) throws Exception
    {
        // A 60-second limit with a 2-second run interval leaves room for many runs before the
        // waiting test fails.
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline)
        {
            JsonObject push = null;
            // The list is searched and the match removed under the list's monitor, so both steps
            // happen as one. A new or update push that then fails the assigner or status check is
            // dropped, not put back, so stale pushes are consumed while waiting.
            synchronized (portal.messages)
            {
                for (JsonObject message : portal.messages)
                    if (message.getString("action", "").matches("onAlertContextNew|onAlertContextUpdate"))
                    {
                        push = message;
                        break;
                    }
                portal.messages.remove(push);
            }
            // No matching push yet: poll again after 50 ms.
            if (push == null)
            {
                Thread.sleep(50);
                continue;
            }
            // One push kind carries the context under alertContextData, the other under
            // newAlertContextData; taking whichever is present lets one check handle both.
            JsonObject data = push.get(push.get("alertContextData") != null ? "alertContextData" : "newAlertContextData").asObject();
            // The defaults -1 and "" make a push that lacks either field never match.
            if (data.getLong("ruleAssignerId", -1) == ruleAssignerId && data.getString("alertStatus", "").equals(status))
                return data;
        }
        // Reaching the deadline fails the calling test and names the assigner and status it waited
        // for.
        throw new AssertionError("no alert context " + ruleAssignerId + " " + status);
    }

    /**
     * The OSHI system is replicated before the daemon connects as "daemon-5010". The rule and
     * alert group 56 exist before any test uploads a group that refers to them. The subscription
     * is confirmed before any push is awaited.
     */
    @BeforeAll
    static void replicateAndConnect() throws Exception
    {
        // Actions without a userId field, such as the alert group and alert-context calls, act for
        // the user given in this query.
        portal = new TestServer.Client(PortalApiTest.PORTAL + "&userId=501");
        portal.call("{\"action\":\"receiveReplicatedOshiSystemsConfigurationOfUser\",\"userId\":501,\"oshiSystemsArray\":[" + PortalApiTest.oshiSystem(5010, 501, "daemon-5010") + "]}");
        // The daemon connects over TLS to /DaemonApi with the server's keystore and to the
        // JavaScript processor with its token; test 4 finds the same "1.0.9" as the productVersion
        // of the processor's pong.
        daemon = new OshiDaemonStandIn("wss://localhost:" + TestServer.PORT + "/DaemonApi", TestServer.DIR.resolve("keystore.jks").toString(), "changeit", "daemon-5010", "1.0.9",
                "ws://127.0.0.1:" + TestServer.JAVASCRIPT_PROCESSOR_PORT + "/api", "SampleJavaScriptProcessorToken");
        // The 10-second timeout and the two declared parameters fix how the processor calls
        // rule(config, context, cpu, now).
        String rule = "{\"ruleId\":55,\"ruleTitle\":\"Status\",\"ruleExecutionTimeoutMillis\":10000,\"javaScriptFunctionName\":\"rule\",\"javaScriptCodeB64\":\"" + PortalApiTest.b64(RULE_SCRIPT)
                + "\",\"javaScriptLibrariesArray\":[" + library("libraryFileName") + "],\"javaScriptFunctionParametersArray\":[{\"oshiParameterType\":\"CpuSnapshot\"},{\"oshiParameterType\":\"CurrentTimestamp\"}]}";
        portal.call("{\"action\":\"uploadReplicatedOshiMonitoringRulesOfUser\",\"userId\":501,\"uploadRuleFilesArray\":[{\"fileName\":\"MonitoringRule_55.json\",\"fileContentB64\":\"" + PortalApiTest.b64(rule) + "\"}]}");
        // Alert group 56, named by both assignments, reports rule warnings and errors.
        portal.call("{\"action\":\"receiveReplicatedOshiAlertGroupsOfUser\",\"systemMonitoringAlertGroupsArray\":[{\"alertGroupId\":56,\"alertGroupEnabled\":true,\"reportRuleWarnings\":true,\"reportRuleErrors\":true}]}");
        portal.call("{\"action\":\"subscribeToAlertContexts\"}");
        portal.next("onAlertContextStartSubscription");
    }

    @AfterAll
    static void disconnect()
    {
        daemon.close();
        portal.close();
    }

    /**
     * Follows one alert through its life by changing only the configured status. The first error
     * opens a context with a positive alertId and repeat count 0, and a later run with the same
     * status keeps the alertId and raises the count. Warning keeps the alertId and resets the
     * count to 0, ok cancels the context (alertId -1), and a new error opens a higher alertId.
     */
    @Test
    @Order(1)
    void theMonitoringLoopRunsTheRuleAndItsResultsChangeTheAlertContexts() throws Exception
    {
        configureGroup(true, "error");
        JsonObject opened = nextAlertContext(51, "error");
        assertTrue(opened.getLong("alertId", -1) > 0);
        assertEquals(5010, opened.getLong("oshiSystemId", -1));
        assertTrue(opened.getString("alertMessage", "").startsWith("CPU load "));
        assertEquals(0, opened.getLong("lastAlertStatusChangedRepeatCount", -1));
        // The same rule on assigner 52 runs on the OSHI system and opens its own context.
        assertTrue(nextAlertContext(52, "error").getLong("alertId", -1) > 0, "the rule also runs on the OSHI system");
        JsonObject repeated = nextAlertContext(51, "error");
        assertEquals(opened.getLong("alertId", -1), repeated.getLong("alertId", -2));
        assertTrue(repeated.getLong("lastAlertStatusChangedRepeatCount", -1) >= 1);

        configureGroup(true, "warning");
        JsonObject modified = nextAlertContext(51, "warning");
        assertEquals(opened.getLong("alertId", -1), modified.getLong("alertId", -2));
        assertEquals(0, modified.getLong("lastAlertStatusChangedRepeatCount", -1));
        configureGroup(true, "ok");
        assertEquals(-1, nextAlertContext(51, "ok").getLong("alertId", 0), "canceled");
        configureGroup(true, "error");
        assertTrue(nextAlertContext(51, "error").getLong("alertId", -1) > opened.getLong("alertId", -1), "a new alert");
        // "nonsense" is not taken as a status: after 5 seconds, covering at least two 2-second
        // runs, the stored status is still "error".
        configureGroup(true, "nonsense");
        Thread.sleep(5000);
        assertEquals("error", TestServer.query("SystemMonitoring", "SELECT alertStatus FROM AlertContextTable WHERE ownerUserId=501 AND ruleAssignerId=51"));

        // The rule context is stored as JSON per assigner; an executionCounter of at least 5 after
        // the runs above shows it is kept between runs, and it records the OSHI system the rule
        // ran on.
        JsonObject ruleContext = Json.parse((String) TestServer.query("SystemMonitoring", "SELECT ruleContextObject FROM RuleContextTable WHERE ownerUserId=501 AND ruleAssignerId=51")).asObject();
        assertTrue(ruleContext.getLong("executionCounter", 0) >= 5, "the rule context is kept between runs: " + ruleContext);
        assertEquals("daemon-5010", ruleContext.get("oshiSystem").asObject().getString("oshiDaemonUniqueId", ""));
        String statistic = portal.call("{\"action\":\"getMonitoringGroupsLastExecutedStatisticOfUser\"}").get("monitoringGroupsLastExecutedStatistic").toString();
        assertTrue(statistic.contains("{\"monitoringGroupId\":50,\"lastExecutedTimestamp\":"), statistic);
        // Disabling the group freezes the contexts of assigners 51 and 52 for test 3.
        configureGroup(false, "error");
    }

    /**
     * Runs the rule once on each target through testOshiMonitoringRule, without a group, using
     * status "warning" and an empty rule context. A successful run returns the function's value
     * under javaScriptFunctionResult.functionCallResult.value and the console output in
     * executionLog, which includes the daemon id on both targets. A rule that throws gives
     * executionSuccessful false and the thrown text in the log.
     */
    @Test
    @Order(2)
    void rulesAreTestedOnTheAlertProcessorAndOnTheOshiSystem() throws Exception
    {
        for (String target : new String[] {"onAlertProcessor", "onOshiSystem"})
        {
            JsonObject answer = portal.call("{\"action\":\"testOshiMonitoringRule\",\"executionTarget\":\"" + target + "\",\"testMonitoringRuleObject\":{\"oshiSystemId\":5010,"
                    + "\"ruleExecutionTimeoutMillis\":10000,\"javaScriptLibrariesArray\":[" + library("libraryFileName").replace("cpu.js", "cpu-test.js") + "],"
                    + "\"javaScriptCodeB64\":\"" + PortalApiTest.b64(RULE_SCRIPT) + "\",\"javaScriptFunctionName\":\"rule\","
                    + "\"configurationInputFieldsArray\":[{\"variableName\":\"status\",\"dataType\":\"string\",\"currentValue\":\"warning\"}],"
                    + "\"ruleContextArray\":[],\"javaScriptFunctionParametersArray\":[{\"oshiParameterType\":\"CpuSnapshot\"},{\"oshiParameterType\":\"CurrentTimestamp\"}]}}");
            // Default false, so a missing flag also fails.
            assertTrue(answer.getBoolean("executionSuccessful", false), answer.toString());
            JsonObject result = answer.get("javaScriptFunctionResult").asObject().get("functionCallResult").asObject();
            assertEquals("warning", result.get("value").asObject().get("alertContextArray").asArray().get(0).asObject().getString("alertStatus", ""));
            assertTrue(answer.get("executionLog").toString().contains("on daemon-5010"));
        }
        JsonObject broken = portal.call("{\"action\":\"testOshiMonitoringRule\",\"executionTarget\":\"onAlertProcessor\",\"testMonitoringRuleObject\":{\"oshiSystemId\":5010,"
                + "\"ruleExecutionTimeoutMillis\":10000,\"javaScriptLibrariesArray\":[],\"javaScriptCodeB64\":\"" + PortalApiTest.b64("function rule() { throw 'broken'; }")
                + "\",\"javaScriptFunctionName\":\"rule\",\"configurationInputFieldsArray\":[],\"ruleContextArray\":[],\"javaScriptFunctionParametersArray\":[]}}");
        // Default true, so a missing flag also fails.
        assertFalse(broken.getBoolean("executionSuccessful", true));
        assertTrue(broken.get("executionLog").toString().contains("broken"));
    }

    /**
     * Starts from the two contexts of test 1. Deleting by key removes only assigner 51's "cpu"
     * context, and a 1-hour cutoff or an unknown system id 9999 delete nothing. System 5010
     * removes the rest, and later a 0-hour cutoff or a delete-all empties fresh contexts. After
     * unsubscribing, running rules push nothing.
     */
    @Test
    @Order(3)
    void alertContextsAreListedAndDeleted() throws Exception
    {
        JsonArray contexts = portal.call("{\"action\":\"getAllAlertContextsOfUser\"}").get("alertContextsArray").asArray();
        assertEquals(2, contexts.size());
        portal.call("{\"action\":\"deleteAlertContextOfUser\",\"ruleAssignerId\":51,\"alertContextKey\":\"cpu\"}");
        // Deleting one context is pushed as onAlertContextDelete with the deleted context's data.
        assertEquals(51, portal.next("onAlertContextDelete").get("alertContextData").asObject().getLong("ruleAssignerId", -1));
        portal.call("{\"action\":\"deleteAllAlertContextsOfUserWithOutdatedUpdateTimestamp\",\"olderThanHours\":1}");
        assertEquals(1, portal.call("{\"action\":\"getAllAlertContextsOfUser\"}").get("alertContextsArray").asArray().size());
        portal.call("{\"action\":\"deleteAllAlertContextsOfUserOshiSystemId\",\"oshiSystemId\":9999}");
        assertEquals(1, portal.call("{\"action\":\"getAllAlertContextsOfUser\"}").get("alertContextsArray").asArray().size());
        portal.call("{\"action\":\"deleteAllAlertContextsOfUserOshiSystemId\",\"oshiSystemId\":5010}");
        assertEquals(0, portal.call("{\"action\":\"getAllAlertContextsOfUser\"}").get("alertContextsArray").asArray().size());

        configureGroup(true, "error");
        nextAlertContext(51, "error");
        nextAlertContext(52, "error");
        configureGroup(false, "error");
        // With the group stopped, 3 seconds pass without updates, so the cutoff of 0 hours finds
        // both contexts outdated and deletes them.
        Thread.sleep(3000);
        portal.call("{\"action\":\"deleteAllAlertContextsOfUserWithOutdatedUpdateTimestamp\",\"olderThanHours\":0}");
        assertEquals(0, portal.call("{\"action\":\"getAllAlertContextsOfUser\"}").get("alertContextsArray").asArray().size());
        configureGroup(true, "error");
        nextAlertContext(51, "error");
        configureGroup(false, "error");
        portal.call("{\"action\":\"deleteAllAlertContextsOfUser\"}");
        assertEquals(501, portal.next("onAllAlertContextDeleteOfUserId").getLong("userId", -1));
        assertEquals(0, ((Number) TestServer.query("SystemMonitoring", "SELECT COUNT(*) FROM AlertContextTable WHERE ownerUserId=501")).intValue());

        portal.call("{\"action\":\"unsubscribeFromAlertContexts\"}");
        // Earlier pushes are cleared so that only messages received after unsubscribing are
        // checked.
        portal.messages.clear();
        configureGroup(true, "error");
        // 8 seconds cover several 2-second runs, which would push contexts if the subscription
        // were still active.
        Thread.sleep(8000);
        configureGroup(false, "error");
        assertTrue(portal.messages.stream().noneMatch(message -> message.getString("action", "").startsWith("onAlertContext")));
    }

    /**
     * The about answer reports the processor connection, its pong and per-user thread counts. The
     * processor log lists user 501's connection. The browser API, reached with a login session
     * cookie, reports the watchdog thread and user 501's connection threads.
     */
    @Test
    @Order(4)
    void theJavaScriptProcessorLinkIsWatchedAndReported() throws Exception
    {
        JsonObject about = portal.call("{\"action\":\"getAboutRealLoadOshiAlertProcessor\"}");
        assertTrue(about.getBoolean("connectToJavaScriptProcessor", false));
        assertEquals("1.0.9", about.get("javaScriptProcessorPongResponse").asObject().getString("productVersion", ""));
        assertTrue(about.getLong("numJavaScriptProcessorUserThreads", 0) >= 1);
        String log = portal.call("{\"action\":\"getJavaScriptProcessorLog\"}").get("javaScriptProcessorResponse").toString();
        assertTrue(log.contains("Connection of user 501"), log);
        try (TestServer.Client browser = new TestServer.Client("/BrowserApi", "Cookie: " + TestServer.login()))
        {
            JsonObject summary = browser.call("{\"action\":\"getJavaScriptProcessorWatchdogSummary\"}");
            assertTrue(summary.getBoolean("javaScriptProcessorWatchdogThreadAlive", false));
            assertTrue(summary.get("connectionThreadsArray").toString().contains("{\"userId\":501,\"totalThreads\":"), summary.toString());
        }
    }
}
