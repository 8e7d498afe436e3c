/*
 * Drives the alert processor end to end through a portal connection for user 601. It replicates
 * the user's system, devices, rule, alert group and a disabled monitoring group, and connects a
 * daemon. It then checks what the notification server receives over smtp, twilio, push and smsto,
 * and also checks the notification logs and the database. The tests run in @Order sequence and
 * share the portal client, the daemon and the server's list of received messages, so later tests
 * build on what earlier ones sent and on the device setup they leave behind. Most waits poll with
 * a bounded count or deadline.
 */
package com.galnemex.oshialertprocessor;

import static org.junit.jupiter.api.Assertions.*;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.OshiDaemonStandIn;

/**
 * User 601 has OSHI system 6010 with its daemon stand-in, an e-mail (6011), SMS (6012), push (6013) and webhook (6014)
 * alert device, and a monitoring group whose rule returns the alert status of its configuration.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AlertDeliveryTest
{
    /**
     * The script logs the alert type, the status and the title of the rule from its context and
     * returns true; the tests look for that log line in the execution log and in the webhook
     * notification log.
     */
    static final String HOOK = "function hook(alertContext, webhookContext) {\n"
            + "  console.log('webhook ' + alertContext.alertType + ' ' + alertContext.alertStatus + ' of rule ' + webhookContext.monitoringRule.ruleTitle);\n  return true;\n}";
    /**
     * Opened once in the setup, used by every test and closed after all of them.
     */
    static TestServer.Client portal;
    /**
     * Replaced when the disconnect test reconnects, so the close after all tests acts on the
     * current connection.
     */
    static OshiDaemonStandIn daemon;

    /**
     * Builds the device replication request for user 601 with one device of each kind, inserting
     * the given e-mail address and phone number into the e-mail and SMS devices. Tests call it
     * again to switch the SMS device to an invalid or different number and then back. The push
     * device points to mobile companion device dev-601, and the webhook device carries the HOOK
     * script encoded with Base64.
     */
    static String devices(String email, String phone) throws Exception
    {
        return "{\"action\":\"receiveReplicatedMonitoringAlertDevicesOfUser\",\"userId\":601,\"receiveEmailAlertDevices\":true,\"receiveSmsAlertDevices\":true,"
                + "\"receiveMobileCompanionAlertDevices\":true,\"receiveOshiMonitoringWebhookAlertDevices\":true,"
                + "\"emailAlertDevicesArray\":[{\"alertDeviceId\":6011,\"ownerUserId\":601,\"deviceDescription\":\"mail\",\"deviceActive\":true,\"emailAddress\":\"" + email + "\",\"flagEmailContentHtml\":false}],"
                + "\"smsAlertDevicesArray\":[{\"alertDeviceId\":6012,\"ownerUserId\":601,\"deviceDescription\":\"sms\",\"deviceActive\":true,\"smsPhoneNumber\":\"" + phone + "\"}],"
                + "\"mobileCompanionUserDevicesArray\":[{\"deviceId\":\"dev-601\",\"userId\":601,\"subUserId\":0,\"deviceDescription\":\"phone\",\"devicePhoneNumber\":\"\",\"lastSignInTimestamp\":0,\"lastSignInRemoteIpAddress\":\"127.0.0.1\"}],"
                + "\"mobileCompanionAlertDevicesArray\":[{\"alertDeviceId\":6013,\"ownerUserId\":601,\"deviceDescription\":\"push\",\"deviceActive\":true,\"mobileCompanionDeviceId\":\"dev-601\"}],"
                + "\"oshiMonitoringWebhookAlertDevicesArray\":[{\"alertDeviceId\":6014,\"ownerUserId\":601,\"deviceDescription\":\"hook\",\"deviceActive\":true,\"javaScriptFunctionName\":\"hook\","
                + "\"javaScriptCodeB64\":\"" + PortalApiTest.b64(HOOK) + "\",\"javaScriptLibrariesJsonArray\":[],\"flagAuthWithClientCertificate\":false,"
                + "\"clientCertificateContentB64\":\"\",\"clientCertificatePasswordB64\":\"\",\"clientCertificateFileName\":\"\"}]}";
    }

    /**
     * Builds alert group 66. It reports errors but not warnings, does not repeat alerts and
     * assigns one device of each kind. The SMS assignment takes its id as a parameter so the
     * same-id test can point it at 6011.
     */
    static String alertGroups(long smsAlertDeviceId)
    {
        return "{\"action\":\"receiveReplicatedOshiAlertGroupsOfUser\",\"systemMonitoringAlertGroupsArray\":[{\"alertGroupId\":66,\"alertGroupEnabled\":true,\"delayRuleAlertsRepeatCount\":0,"
                + "\"repeatRuleAlerts\":false,\"reportRuleWarnings\":false,\"reportRuleErrors\":true,\"onActiveOshiSystemsDisconnectAlertType\":\"warning\",\"alertDeviceAssignerArray\":["
                + "{\"alertDeviceId\":6011,\"alertDeviceType\":\"email\"},{\"alertDeviceId\":" + smsAlertDeviceId + ",\"alertDeviceType\":\"sms\"},"
                + "{\"alertDeviceId\":6013,\"alertDeviceType\":\"mobileCompanion\"},{\"alertDeviceId\":6014,\"alertDeviceType\":\"oshiMonitoringWebhook\"}]}]}";
    }

    /**
     * Uploads monitoring group 60 with rule 65 on system 6010, run every 2 seconds, with status as
     * the rule's configuration value. An empty status also sets groupExecutionEnabled to false, so
     * configureGroup("") stops the rule, while configureGroup("error") enables it with the value
     * error.
     */
    static void configureGroup(String status) throws Exception
    {
        String group = "{\"monitoringGroupId\":60,\"monitoringGroupTitle\":\"Delivery\",\"groupExecutionEnabled\":" + !status.isEmpty() + ",\"executionIntervalSeconds\":2,"
                + "\"assignedOshiSystemsArray\":[{\"assignedOshiSystemId\":6010,\"enabled\":true}],\"assignedRulesArray\":[{\"assignerId\":61,\"assignedRuleId\":65,\"enabled\":true,"
                + "\"executionTarget\":\"onAlertProcessor\",\"configurationInputFieldsArray\":[{\"variableName\":\"status\",\"dataType\":\"string\",\"currentValue\":\"" + status + "\"}],"
                + "\"assignedAlertGroupsArray\":[{\"assignedAlertGroupId\":66,\"enabled\":true}]}],\"assignedAlertGroupsArray\":[{\"assignedAlertGroupId\":66,\"enabled\":true}]}";
        // Replaces the group file MonitoringGroup_60.json each time, so every call overrides the
        // previous configuration.
        portal.call("{\"action\":\"uploadReplicatedOshiMonitoringGroupsOfUser\",\"userId\":601,\"uploadGroupFilesArray\":[{\"fileName\":\"MonitoringGroup_60.json\",\"fileContentB64\":\"" + PortalApiTest.b64(group) + "\"}]}");
    }

    /** Waits until a service has received a message that matches. */
    static JsonObject received(String service, Predicate<String> match) throws Exception
    {
        // Polls every 100 ms for up to 90 s over every message the notification server has
        // received, not only new ones. A match left by an earlier test also counts, so the
        // predicates include text unique to the case, such as the alert id or the returned message
        // text.
        for (long deadline = System.currentTimeMillis() + 90000; System.currentTimeMillis() < deadline; Thread.sleep(100))
            for (JsonObject message : TestServer.NOTIFICATIONS.getReceived())
                if (message.getString("service", "").equals(service) && match.test(message.toString()))
                    return message;
        // Reached only after the 90 s deadline passes without a match.
        throw new AssertionError("nothing received by " + service);
    }

    /**
     * Counts received messages of any service whose JSON text contains the given text; the tests
     * use it to show that a message was not sent, or was sent just once.
     */
    static long count(String text)
    {
        return TestServer.NOTIFICATIONS.getReceived().stream().filter(message -> message.toString().contains(text)).count();
    }

    /**
     * Connects as daemon-6010 over the secured DaemonApi with the server's keystore, and passes a
     * JavaScript processor address and token so the processor can run this user's rule.
     */
    static OshiDaemonStandIn startDaemon() throws Exception
    {
        return new OshiDaemonStandIn("wss://localhost:" + TestServer.PORT + "/DaemonApi", TestServer.DIR.resolve("keystore.jks").toString(), "changeit", "daemon-6010", "1.0.9",
                "ws://127.0.0.1:" + TestServer.JAVASCRIPT_PROCESSOR_PORT + "/api", "SampleJavaScriptProcessorToken");
    }

    @BeforeAll
    static void replicate() throws Exception
    {
        // The setup order matters: server settings, system, devices, rule, alert group and the
        // disabled monitoring group are replicated before the daemon connects, and no test starts
        // until the JavaScript processor is connected for user 601.
        portal = new TestServer.Client(PortalApiTest.PORTAL + "&userId=601");
        // Enables the mobile companion API with the push endpoint of the notification server, so
        // push messages land among its received messages; the push test expects the portal id
        // portal-6 as the prefix of the device id, as in portal-6-dev-601.
        portal.call("{\"action\":\"uploadPortalServerSettings\",\"uploadPortalServerId\":true,\"portalServerUniqueId\":\"portal-6\",\"uploadMobileCompanionApiSettings\":true,"
                + "\"mobileCompanionApiEnabled\":true,\"mobileCompanionApiAuthenticationToken\":\"" + TestServer.PUSH_API_KEY + "\","
                + "\"mobileCompanionApiSendPushNotificationUrl\":\"http://127.0.0.1:" + TestServer.NOTIFICATIONS_HTTP_PORT + "/push\"}");
        portal.call("{\"action\":\"receiveReplicatedOshiSystemsConfigurationOfUser\",\"userId\":601,\"oshiSystemsArray\":[" + PortalApiTest.oshiSystem(6010, 601, "daemon-6010") + "]}");
        // isError defaults to true here, so an answer without that field fails as well.
        assertFalse(portal.call(devices("ops601@example.com", "+41790006012")).getBoolean("isError", true));
        // Rule 65 runs the shared rule script with one library and a CPU snapshot parameter, under
        // a 10 s execution timeout.
        String rule = "{\"ruleId\":65,\"ruleTitle\":\"Status rule\",\"ruleExecutionTimeoutMillis\":10000,\"javaScriptFunctionName\":\"rule\",\"javaScriptCodeB64\":\"" + PortalApiTest.b64(MonitoringTest.RULE_SCRIPT)
                + "\",\"javaScriptLibrariesArray\":[" + MonitoringTest.library("libraryFileName") + "],\"javaScriptFunctionParametersArray\":[{\"oshiParameterType\":\"CpuSnapshot\"}]}";
        portal.call("{\"action\":\"uploadReplicatedOshiMonitoringRulesOfUser\",\"userId\":601,\"uploadRuleFilesArray\":[{\"fileName\":\"MonitoringRule_65.json\",\"fileContentB64\":\"" + PortalApiTest.b64(rule) + "\"}]}");
        portal.call(alertGroups(6012));
        // Starts disabled so no alert is raised before the delivery test turns the group on.
        configureGroup("");
        daemon = startDaemon();
        TestServer.awaitJavaScriptProcessorConnection(601);
    }

    @AfterAll
    static void disconnect()
    {
        daemon.close();
        portal.close();
    }

    @Test
    @Order(1)
    void eachKindOfAlertDeviceIsTested() throws Exception
    {
        // The test action returns the subject it used; the smtp message must carry that same
        // subject and the device's address.
        String subject = portal.call("{\"action\":\"testEmailAlertDevice\",\"alertDeviceId\":6011}").getString("emailSubject", "");
        assertEquals("localhost | Test Email Alert Device", subject);
        assertEquals(subject, received("smtp", message -> message.contains("ops601@example.com") && message.contains(subject)).getString("subject", ""));

        // The SMS sent must contain the returned message text and go to the device's number.
        String messageText = portal.call("{\"action\":\"testSmsAlertDevice\",\"alertDeviceId\":6012}").getString("messageText", "");
        assertEquals("+41790006012", received("twilio", message -> message.contains(messageText)).getString("to", ""));
        // Polls the billing statistic up to 50 times, 100 ms apart, until it shows one SMS; the
        // assertion after it checks that a billing record for user 601 exists.
        for (int i = 0; i < 50 && !portal.call("{\"action\":\"getSmsBillingStatisticOfUser\"}").get("smsBillingRecordsArray").toString().contains("\"smsCount\":1"); i++)
            Thread.sleep(100);
        assertTrue(portal.call("{\"action\":\"getSmsBillingStatisticOfUser\"}").get("smsBillingRecordsArray").toString().contains("{\"userId\":601,\"year\":"));

        JsonObject push = portal.call("{\"action\":\"testMobileCompanionAlertDevice\",\"alertDeviceId\":6013}");
        assertFalse(push.getBoolean("hasProcessingException", true), push.toString());
        // A test push is of type Info and is addressed to the portal id joined with the device id.
        assertEquals("Info", received("push", message -> message.contains("\"deviceid\":\"portal-6-dev-601\"")).getString("type", ""));

        // Runs the webhook directly for a new error after ok. The execution log must show the
        // script's console line, including Status rule, the title of the rule behind assigner 61.
        JsonObject webhook = portal.call("{\"action\":\"testOshiMonitoringAlertDeviceWebhook\",\"hasClientCertificate\":false,\"javaScriptLibrariesArray\":[],\"javaScriptFunctionName\":\"hook\","
                + "\"javaScriptCodeB64\":\"" + PortalApiTest.b64(HOOK) + "\",\"processingTimeoutMillis\":10000,\"alertContext\":{\"ownerUserId\":601,\"ruleAssignerId\":61,"
                + "\"alertContextKey\":\"cpu\",\"alertType\":\"newAlert\",\"alertStatus\":\"error\",\"previousAlertStatus\":\"ok\",\"alertId\":1,\"alertMessage\":\"m\",\"oshiSystemId\":6010}}");
        assertTrue(webhook.getBoolean("webhookExecuted", false), webhook.toString());
        assertTrue(webhook.get("executionLog").toString().contains("webhook newAlert error of rule Status rule"));
        // A new alert whose status is ok is refused with a generic error text.
        JsonObject refused = portal.call("{\"action\":\"testOshiMonitoringAlertDeviceWebhook\",\"hasClientCertificate\":false,\"javaScriptLibrariesArray\":[],\"javaScriptFunctionName\":\"hook\","
                + "\"javaScriptCodeB64\":\"" + PortalApiTest.b64(HOOK) + "\",\"alertContext\":{\"ownerUserId\":601,\"ruleAssignerId\":61,\"alertContextKey\":\"cpu\","
                + "\"alertType\":\"newAlert\",\"alertStatus\":\"ok\",\"previousAlertStatus\":\"ok\"}}");
        assertTrue(refused.getString("genericErrorText", "").contains("cannot be 'ok' for 'new alert'"));
    }

    @Test
    @Order(2)
    void anInvalidAddressOrNumberOrAGatewayErrorIsNotDelivered() throws Exception
    {
        // Switches to an address without @ and a two-digit number. Testing either device then
        // makes the server close the connection with code 1011 instead of answering, so each test
        // runs on its own client and the shared portal stays open.
        portal.call(devices("not-an-address", "12"));
        try (TestServer.Client client = new TestServer.Client(PortalApiTest.PORTAL + "&userId=601"))
        {
            client.send("{\"action\":\"testEmailAlertDevice\",\"alertDeviceId\":6011}");
            assertEquals(1011, client.standIn.closeCode.get(10, TimeUnit.SECONDS));
        }
        try (TestServer.Client client = new TestServer.Client(PortalApiTest.PORTAL + "&userId=601"))
        {
            client.send("{\"action\":\"testSmsAlertDevice\",\"alertDeviceId\":6012}");
            assertEquals(1011, client.standIn.closeCode.get(10, TimeUnit.SECONDS));
        }
        // Twilio refuses a message to the number it is sent from.
        portal.call(devices("ops601@example.com", "+15005550006"));
        // The failed send shows up only in the user's SMS notification log. The loop lists the
        // files every 100 ms, up to 100 times, and keeps the text of the first one that mentions
        // the number, until that text contains 21266.
        portal.call("{\"action\":\"testSmsAlertDevice\",\"alertDeviceId\":6012}");
        Path smsLog = TestServer.DIR.resolve("users/User_601/OshiMonitoring/Logs/NotificationLogs/SMS");
        String failed = "";
        for (int i = 0; i < 100 && !failed.contains("21266"); i++, Thread.sleep(100))
            try (var files = Files.list(smsLog))
            {
                failed = files.map(file -> { try { return Files.readString(file); } catch (Exception ex) { return ""; } }).filter(text -> text.contains("+15005550006")).findFirst().orElse("");
            }
        // The failure text must record the HTTP 400 status of the gateway's answer.
        assertTrue(failed.contains("HTTP status code = 400"), failed);
        // The notification server must hold no message to that number.
        assertEquals(0, count("\"to\":\"+15005550006\""));
        // Restores the valid devices for the tests that follow.
        portal.call(devices("ops601@example.com", "+41790006012"));
    }

    @Test
    @Order(3)
    void monitoringAlertsReachEachDeviceUnderTheAlertGroupsSettings() throws Exception
    {
        // Enabling the group with status error raises a new alert, which is then delivered to all
        // four devices.
        configureGroup("error");
        JsonObject email = received("smtp", message -> message.contains("SysMon: new error alert["));
        // Takes the alert id from the e-mail subject; a subject containing SysMon: new error
        // alert[12] yields alert[12], and that text then picks out the SMS, push and webhook
        // messages of the same alert.
        String alert = email.getString("subject", "").replaceAll(".*SysMon: new error (alert\\[\\d+\\]).*", "$1");
        assertTrue(received("twilio", message -> message.contains("new error " + alert)).getString("to", "").equals("+41790006012"));
        assertEquals("Error", received("push", message -> message.contains("new error " + alert)).getString("type", ""));
        Path webhookLog = TestServer.DIR.resolve("users/User_601/OshiMonitoring/Logs/NotificationLogs/Webhook");
        // The webhook log directory may not exist yet, so this waits up to 10 s for it before
        // Files.list is called; the next loop rereads the files until one for a new alert contains
        // call executed.
        for (int i = 0; i < 100 && !webhookLog.toFile().exists(); i++)
            Thread.sleep(100);
        String webhook = "";
        for (int i = 0; i < 100 && !webhook.contains("call executed"); i++, Thread.sleep(100))
            try (var files = Files.list(webhookLog))
            {
                webhook = files.map(file -> { try { return Files.readString(file); } catch (Exception ex) { return ""; } }).filter(text -> text.contains("\"alertType\":\"new\"")).findFirst().orElse("");
            }
        assertTrue(webhook.contains("webhook newAlert error of rule Status rule"), webhook);

        // repeatRuleAlerts false: repeated errors are not sent; reportRuleWarnings false: the warning is not sent
        Thread.sleep(5000);
        configureGroup("warning");
        // Polls AlertContextTable up to 100 times until user 601's alert is stored as warning, so
        // the switch to ok that follows starts from the warning state.
        for (int i = 0; i < 100 && !"warning".equals(TestServer.query("SystemMonitoring", "SELECT alertStatus FROM AlertContextTable WHERE ownerUserId=601")); i++)
            Thread.sleep(100);
        configureGroup("ok");
        // Returning to ok cancels the alert, and the cancellation is e-mailed to the device's
        // address.
        assertTrue(received("smtp", message -> message.contains("SysMon: cancelled " + alert)).getString("to", "").equals("ops601@example.com"));
        // Disables the group again so the later tests see no further rule runs.
        configureGroup("");
        assertEquals(0, count("repeated error " + alert));
        assertEquals(0, count("modified warning " + alert));
        // Exactly one SMS for the new error, although the rule kept reporting the error during the
        // wait.
        assertEquals(1, TestServer.NOTIFICATIONS.getReceived().stream().filter(message -> message.getString("service", "").equals("twilio") && message.toString().contains("new error " + alert)).count());
    }

    @Test
    @Order(4)
    void theNotificationHistoriesAndTheUserLogAreListedAndDeleted() throws Exception
    {
        // Asks for all four histories; each must already hold entries from earlier tests, and the
        // first e-mail entry, the newest, is the cancellation from the alert test.
        JsonObject history = portal.call("{\"action\":\"getUserAlertNotificationsHistory\",\"includeEmailNotifications\":true,\"includeMobileCompanionNotifications\":true,"
                + "\"includeSmsNotifications\":true,\"includeWebhookNotifications\":true}").get("alertNotificationsHistory").asObject();
        for (String kind : new String[] {"email", "mobileCompanion", "sms", "webhook"})
            assertFalse(history.get(kind + "NotificationsArray").asArray().isEmpty(), kind);
        assertTrue(history.get("emailNotificationsArray").asArray().get(0).toString().contains("cancelled"), "newest first");
        // Deletes only the e-mail and SMS histories, so the webhook history must stay.
        portal.call("{\"action\":\"deleteUserAlertNotificationsHistory\",\"deleteEmailNotifications\":true,\"deleteSmsNotifications\":true}");
        history = portal.call("{\"action\":\"getUserAlertNotificationsHistory\",\"includeEmailNotifications\":true,\"includeMobileCompanionNotifications\":true,"
                + "\"includeSmsNotifications\":true,\"includeWebhookNotifications\":true}").get("alertNotificationsHistory").asObject();
        assertTrue(history.get("emailNotificationsArray").asArray().isEmpty());
        assertTrue(history.get("smsNotificationsArray").asArray().isEmpty());
        assertFalse(history.get("webhookNotificationsArray").asArray().isEmpty());

        // The INFO log must record rule runs before clearing, and no longer after it.
        String log = portal.call("{\"action\":\"getUserAlertProcessorLog\",\"logLevel\":\"INFO\"}").get("logEntriesArray").toString();
        assertTrue(log.contains("Rule execution done"), log);
        portal.call("{\"action\":\"clearUserAlertProcessorLog\"}");
        assertFalse(portal.call("{\"action\":\"getUserAlertProcessorLog\",\"logLevel\":\"INFO\"}").get("logEntriesArray").toString().contains("Rule execution done"));
    }

    @Test
    @Order(5)
    void devicesOfTwoKindsWithTheSameIdAreBothAlerted() throws Exception
    {
        // from here on the SMS device has the e-mail device's id; the disconnect and reconnect notices reach both too
        portal.call(devices("ops601@example.com", "+41790006012").replace("\"alertDeviceId\":6012", "\"alertDeviceId\":6011"));
        // Re-replicates group 66 so that its SMS assignment uses id 6011; the e-mail and SMS
        // assignments now have the same id and differ only in type.
        portal.call(alertGroups(6011));
        configureGroup("error");
        Object alertId = null;
        // Reads the new alert's id from the database, polling up to 300 times, so the messages of
        // this alert can be told apart from those of the earlier one.
        for (int i = 0; i < 300 && alertId == null; i++, Thread.sleep(100))
            alertId = TestServer.query("SystemMonitoring", "SELECT alertId FROM AlertContextTable WHERE ownerUserId=? AND alertStatus=?", 601, "error");
        // Disables the group again; the checks then wait for both the e-mail and the SMS of the
        // alert.
        configureGroup("");
        String alert = "new error alert[" + alertId + "]";
        received("smtp", message -> message.contains(alert));
        assertEquals("+41790006012", received("twilio", message -> message.contains(alert)).getString("to", ""));
    }

    @Test
    @Order(6)
    void aDisconnectedDaemonIsNoticedAndItsReconnectToo() throws Exception
    {
        // Closing the daemon must bring a disconnect warning by e-mail, SMS and push, and a new
        // connection under the same id must bring a reconnect notice.
        daemon.close();
        String disconnected = "SysMon: warning: OSHI daemon daemon-6010 disconnected from alert processor";
        assertEquals("ops601@example.com", received("smtp", message -> message.contains(disconnected)).getString("to", ""));
        assertEquals("+41790006012", received("twilio", message -> message.contains(disconnected)).getString("to", ""));
        received("push", message -> message.contains("OSHI daemon daemon-6010 disconnected"));
        // The new connection becomes the shared daemon, so the close after all tests ends it.
        daemon = startDaemon();
        String reconnected = "SysMon: success: OSHI daemon daemon-6010 reconnected to alert processor";
        assertEquals("ops601@example.com", received("smtp", message -> message.contains(reconnected)).getString("to", ""));
        received("twilio", message -> message.contains(reconnected));
    }

    @Test
    @Order(7)
    void anotherConfigurationSendsSmsThroughSmsTo() throws Exception
    {
        // Starts a second alert processor in a temporary directory on a free port with its own
        // copy of the keystore. Its JavaScript processor connection is off and its SMS gateway
        // class list is reversed, so SmsTo comes first.
        Path dir = Files.createTempDirectory("alertprocessor-smsto");
        int port = TestServer.freePort();
        Files.copy(TestServer.DIR.resolve("keystore.jks"), dir.resolve("keystore.jks"));
        // The replaced text must match the prepared properties exactly; otherwise replace leaves
        // them unchanged.
        TestServer.prepare(dir, port, properties -> properties.replace("ConnectToJavaScriptProcessor=true", "ConnectToJavaScriptProcessor=false")
                .replace("smsGatewaysClassNames=com.galnemex.oshialertprocessor.sms.twilio.TwilioSMSGateway, com.galnemex.oshialertprocessor.sms.smsto.SmsToSMSGateway",
                        "smsGatewaysClassNames=com.galnemex.oshialertprocessor.sms.smsto.SmsToSMSGateway, com.galnemex.oshialertprocessor.sms.twilio.TwilioSMSGateway"));
        Process other = TestServer.startAndWait(dir);
        // The second processor starts without this user's devices, so they are replicated to it
        // first; its messages still reach the shared notification server.
        try (TestServer.Client client = new TestServer.Client(port, PortalApiTest.PORTAL + "&userId=601"))
        {
            client.call(devices("ops601@example.com", "+41790006099"));
            String messageText = client.call("{\"action\":\"testSmsAlertDevice\",\"alertDeviceId\":6012}").getString("messageText", "");
            JsonObject sms = received("smsto", message -> message.contains(messageText));
            assertEquals("+41790006099", sms.getString("to", ""));
            // The SMS must go to the new number with OSHI as its sender id.
            assertEquals("OSHI", sms.getString("sender_id", ""));
        }
        finally
        {
            // Ends the second process even when an assertion fails.
            other.destroy();
        }
    }
}
