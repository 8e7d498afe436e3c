/*
 * Starts one alert processor for the whole test JVM in its static initializer, and gives the tests
 * ways to reach it. The initializer picks free ports, starts the JavaScript processor and
 * notification services classes, writes test.properties with prepare, then launches the server
 * with startAndWait, which returns only once the alive file exists. Tests reach the server over
 * HTTPS with get and over WebSocket with Client, authenticate with login's cookie, and read its
 * SQLite files with query.
 */
package com.galnemex.oshialertprocessor;

import static org.junit.jupiter.api.Assertions.*;

import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

import standin.JavaScriptProcessorStandIn;
import standin.NotificationServicesStandIn;
import standin.PortalServerStandIn;

/**
 * The alert processor, started once for all tests from its main with the sample configuration (folders, port and
 * settings of this run changed), after the README's setup step.
 */
public final class TestServer
{
    public static final String AUTH_TOKEN = "SampleToken123";
    public static final Path DIR;
    public static final int PORT;
    public static final int JAVASCRIPT_PROCESSOR_PORT;
    public static final Process PROCESS;
    /**
     * DIR/server.log, to which start appends the output of every process it launches, so it may
     * hold several runs.
     */
    public static final File LOG;

    public static final int NOTIFICATIONS_HTTP_PORT;
    public static final String PUSH_API_KEY = "SamplePushApiKey";
    public static final NotificationServicesStandIn NOTIFICATIONS;

    static
    {
        try
        {
            DIR = Files.createTempDirectory("alertprocessor");
            // prepare reads JAVASCRIPT_PROCESSOR_PORT and NOTIFICATIONS_HTTP_PORT, so both are
            // assigned before it runs; read any earlier during initialization they would still be
            // 0.
            PORT = freePort();
            JAVASCRIPT_PROCESSOR_PORT = freePort();
            NOTIFICATIONS_HTTP_PORT = freePort();
            int smtpPort = freePort();
            new JavaScriptProcessorStandIn(JAVASCRIPT_PROCESSOR_PORT, "SampleJavaScriptProcessorToken").start();
            // The change points the mail server port setting at smtpPort, the same port then
            // handed to NotificationServicesStandIn.
            prepare(DIR, PORT, properties -> properties.replace("UsersMailServerPort=2525", "UsersMailServerPort=" + smtpPort));
            NOTIFICATIONS = new NotificationServicesStandIn(DIR.toString(), NOTIFICATIONS_HTTP_PORT, smtpPort, PUSH_API_KEY);
            NOTIFICATIONS.start();
            // Assigned before startAndWait, whose wait loop reads LOG on every pass.
            LOG = DIR.resolve("server.log").toFile();
            PROCESS = startAndWait(DIR);
        }
        catch (Exception ex)
        {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Runs the setup step into the folder and writes there the sample configuration, with its folders, ports and the
     * given changes, and the SMS gateways' properties.
     */
    public static void prepare(Path dir, int port, UnaryOperator<String> change) throws Exception
    {
        assertEquals(0, new ProcessBuilder("config/setup.sh", dir.toString()).inheritIO().start().waitFor());
        // Each replace rewrites every occurrence: run/ paths move into dir, values beginning 8443
        // take the server port and those beginning 8081 the JavaScript processor port, and the
        // blacklist block time drops to 2. With port 40123, a line ending =8443 ends =40123.
        String properties = Files.readString(Path.of("config/oshiAlertProcessor.properties"))
                .replace("run/", dir + "/").replace("=8443", "=" + port).replace("=8081", "=" + JAVASCRIPT_PROCESSOR_PORT)
                .replace("SecurityIpBlacklistBlockTime=1800", "SecurityIpBlacklistBlockTime=2");
        // change sees the already rewritten text; an identity function keeps it as is.
        Files.writeString(dir.resolve("test.properties"), change.apply(properties));
        // Gateway URLs containing :8082/ are turned to the notification services' HTTP port.
        for (String gateway : List.of("twilio.properties", "sms-to.properties"))
            Files.writeString(dir.resolve(gateway), Files.readString(Path.of("config", gateway)).replace(":8082/", ":" + NOTIFICATIONS_HTTP_PORT + "/"));
    }

    /** Starts the alert processor with the configuration in the folder and waits until it runs. */
    public static Process startAndWait(Path dir) throws Exception
    {
        Process process = start("-DoshiAlertProcessorProperties=" + dir.resolve("test.properties"));
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long deadline = System.currentTimeMillis() + 60000;
        // Polls every 200 ms for up to 60 seconds; the assertion fails early once the process
        // dies, and its message, built on each pass, carries the whole log.
        while (!dir.resolve("data/AliveTimestampFile.dat").toFile().exists())
        {
            assertTrue(process.isAlive() && System.currentTimeMillis() < deadline, "server did not start: " + Files.readString(LOG.toPath()));
            Thread.sleep(200);
        }
        return process;
    }

    private TestServer()
    {
    }

    static int freePort() throws Exception
    {
        // Port 0 lets the OS choose; the socket closes on return, so the port is free but not held
        // for the caller.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /** Starts the alert processor's main with these JVM options; its output goes to LOG. */
    public static Process start(String... jvmOptions) throws Exception
    {
        // Uses the test JVM's own java binary and class path, so the server runs the classes under
        // test.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(jvmOptions));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "com.galnemex.oshialertprocessor.internal.StartOshiAlertProcessor"));
        // Standard error is merged into standard output and appended to DIR/server.log, even when
        // startAndWait was given another folder.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(DIR.resolve("server.log").toFile())).start();
    }

    public static String url(String path)
    {
        return "https://localhost:" + PORT + path;
    }

    public static HttpClient httpClient() throws Exception
    {
        return HttpClient.newBuilder().sslContext(PortalServerStandIn.trustingSslContext(DIR.resolve("keystore.jks").toString(), "changeit")).build();
    }

    public static HttpResponse<String> get(String path, String cookie) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)));
        if (cookie != null)
            request.header("Cookie", cookie);
        return httpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Logs in as the operator; the session cookie. */
    public static String login() throws Exception
    {
        HttpResponse<String> response = httpClient().send(HttpRequest.newBuilder(URI.create(url("/com/galnemex/oshialertprocessor/publicapi/AuthenticateBrowserWeblet")))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"authTokenValue\":\"" + AUTH_TOKEN + "\"}")).build(), HttpResponse.BodyHandlers.ofString());
        // Keeps only the name=value part: sid=abc; Path=/ gives sid=abc. With no Set-Cookie
        // header, orElseThrow throws NoSuchElementException.
        return response.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    public static boolean isListening()
    {
        // Only a TCP connect, with no TLS handshake; any failure reads as not listening.
        try (Socket socket = new Socket("127.0.0.1", PORT))
        {
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /** Waits until the JavaScript processor watchdog has connected the user. */
    public static void awaitJavaScriptProcessorConnection(long userId) throws Exception
    {
        try (Client browser = new Client("/BrowserApi", "Cookie: " + login()))
        {
            // Polls every 500 ms for up to 30 seconds, the sleep running after each failed check.
            for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline; Thread.sleep(500))
                if (browser.call("{\"action\":\"getJavaScriptProcessorWatchdogSummary\"}").get("connectionThreadsArray").toString()
                        .matches(".*\\{\"userId\":" + userId + ",\"totalThreads\":\\d+,\"numConnectedThreads\":[1-9].*"))
                    return;
        }
        throw new AssertionError("user " + userId + " not connected to the JavaScript processor");
    }

    /** One value of an SQL query on a database of the server. */
    public static Object query(String database, String sql, Object... params) throws Exception
    {
        // Opens a new connection to DIR/db/<database>.db on each call.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + DIR.resolve("db/" + database + ".db"));
             PreparedStatement statement = connection.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
                statement.setObject(i + 1, params[i]);
            try (ResultSet result = statement.executeQuery())
            {
                // The first column of the first row; null both for no rows and for an SQL NULL.
                return result.next() ? result.getObject(1) : null;
            }
        }
    }

    /** A WebSocket client of the server's APIs, keeping the messages that come back. */
    public static class Client implements AutoCloseable
    {
        /** The messages received and not yet taken by next(). */
        public final List<JsonObject> messages = Collections.synchronizedList(new ArrayList<>());
        public final PortalServerStandIn standIn;

        public Client(String path, String... headerLines) throws Exception
        {
            this(PORT, path, headerLines);
        }

        /** A client of a server on another port, which uses the same keystore. */
        public Client(int port, String path, String... headerLines) throws Exception
        {
            standIn = new PortalServerStandIn("wss://localhost:" + port + path, DIR.resolve("keystore.jks").toString(), "changeit", List.of(headerLines),
                    text -> messages.add(Json.parse(text).asObject()));
        }

        public void send(String json) throws Exception
        {
            standIn.send(json);
        }

        /** Takes the first message received with this action, waiting up to 30 seconds for it. */
        public JsonObject next(String action) throws Exception
        {
            long deadline = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < deadline)
            {
                // Iterating a synchronized list needs its lock held, since the callback may add
                // messages meanwhile.
                synchronized (messages)
                {
                    for (JsonObject message : messages)
                        if (action.equals(message.getString("action", "")))
                        {
                            // Returning right after remove ends the iteration, so no
                            // ConcurrentModificationException follows; messages with other actions
                            // stay queued.
                            messages.remove(message);
                            return message;
                        }
                }
                Thread.sleep(20);
            }
            throw new AssertionError("no " + action + " message");
        }

        /** Sends a request and returns the answer with the same action. */
        public JsonObject call(String json) throws Exception
        {
            send(json);
            // Takes the oldest queued message with the request's action, which may have arrived
            // before this request; a request without an action waits for a message without one.
            return next(Json.parse(json).asObject().getString("action", ""));
        }

        @Override
        public void close()
        {
            standIn.close();
        }
    }
}
