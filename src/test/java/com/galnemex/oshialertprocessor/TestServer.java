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

import standin.JavaScriptProcessorStandIn;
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
    public static final File LOG;

    static
    {
        try
        {
            DIR = Files.createTempDirectory("alertprocessor");
            assertEquals(0, new ProcessBuilder("config/setup.sh", DIR.toString()).inheritIO().start().waitFor());
            PORT = freePort();
            JAVASCRIPT_PROCESSOR_PORT = freePort();
            new JavaScriptProcessorStandIn(JAVASCRIPT_PROCESSOR_PORT, "SampleJavaScriptProcessorToken").start();
            String properties = Files.readString(Path.of("config/oshiAlertProcessor.properties"))
                    .replace("run/", DIR + "/").replace("=8443", "=" + PORT).replace("=8081", "=" + JAVASCRIPT_PROCESSOR_PORT)
                    .replace("SecurityIpBlacklistBlockTime=1800", "SecurityIpBlacklistBlockTime=2");
            Files.writeString(DIR.resolve("test.properties"), properties);
            LOG = DIR.resolve("server.log").toFile();
            PROCESS = start("-DoshiAlertProcessorProperties=" + DIR.resolve("test.properties"));
            Runtime.getRuntime().addShutdownHook(new Thread(PROCESS::destroy));
            long deadline = System.currentTimeMillis() + 60000;
            while (!DIR.resolve("data/AliveTimestampFile.dat").toFile().exists())
            {
                assertTrue(PROCESS.isAlive() && System.currentTimeMillis() < deadline, "server did not start: " + Files.readString(LOG.toPath()));
                Thread.sleep(200);
            }
        }
        catch (Exception ex)
        {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private TestServer()
    {
    }

    static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /** Starts the alert processor's main with these JVM options; its output goes to LOG. */
    public static Process start(String... jvmOptions) throws Exception
    {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(jvmOptions));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "com.galnemex.oshialertprocessor.internal.StartOshiAlertProcessor"));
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
        return response.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    public static boolean isListening()
    {
        try (Socket socket = new Socket("127.0.0.1", PORT))
        {
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /** One value of an SQL query on a database of the server. */
    public static Object query(String database, String sql, Object... params) throws Exception
    {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + DIR.resolve("db/" + database + ".db"));
             PreparedStatement statement = connection.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
                statement.setObject(i + 1, params[i]);
            try (ResultSet result = statement.executeQuery())
            {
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
            standIn = new PortalServerStandIn("wss://localhost:" + PORT + path, DIR.resolve("keystore.jks").toString(), "changeit", List.of(headerLines),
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
                synchronized (messages)
                {
                    for (JsonObject message : messages)
                        if (action.equals(message.getString("action", "")))
                        {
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
            return next(Json.parse(json).asObject().getString("action", ""));
        }

        @Override
        public void close()
        {
            standIn.close();
        }
    }
}
