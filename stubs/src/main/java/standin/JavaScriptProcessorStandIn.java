// Stand-in for the JavaScript processor, a separate program that can't be had here: a WebSocket server on loopback
// at /api that runs the monitoring rules' and webhooks' JavaScript in Nashorn.
package standin;

import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.script.Invocable;
import javax.script.ScriptEngine;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Accepts connections to /api that carry the right "authToken" header, and answers each request, echoing its
 * "requestId": getAboutJavaScriptProcessor, getInternalLog, verifyCachedJavaScriptLibraries and
 * uploadJavaScriptLibrariesToCache (libraries cached by name, checked by the MD5 of their source), and
 * executeJavaScript: the cached libraries and the main script run in a new Nashorn engine, then each requested
 * function is called with its parameters (jsonObject, jsonArray, number); the answer holds the console log and each
 * function's result.
 * <p>
 * Program: {@code JavaScriptProcessorStandIn <port> <auth token>}
 */
public class JavaScriptProcessorStandIn extends WebSocketServer
{
    private final String authToken;
    private final ConcurrentHashMap<String, String> cachedLibraries = new ConcurrentHashMap<>();
    private final List<String> internalLog = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService scripts = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "JavaScript-Execution");
        thread.setDaemon(true);
        return thread;
    });

    public JavaScriptProcessorStandIn(int port, String authToken)
    {
        super(new InetSocketAddress("127.0.0.1", port));
        this.authToken = authToken;
        setReuseAddr(true);
    }

    private void log(String message)
    {
        internalLog.add(System.currentTimeMillis() + " " + message);
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake)
    {
        if (!handshake.getResourceDescriptor().startsWith("/api") || !authToken.equals(handshake.getFieldValue("authToken")))
        {
            log("Refused connection from " + connection.getRemoteSocketAddress());
            connection.close(1008, "Unauthorized");
            return;
        }
        log("Connection of user " + handshake.getFieldValue("remoteUserId") + " from " + connection.getRemoteSocketAddress());
    }

    @Override
    public void onMessage(WebSocket connection, String text)
    {
        // Each request is answered on its own thread, so a long script does not hold up the connection.
        scripts.execute(() -> connection.send(answer(Json.parse(text).asObject()).toString()));
    }

    /** The answer to one request. */
    public JsonObject answer(JsonObject request)
    {
        String action = request.getString("action", "");
        log("Request " + action);
        JsonObject answer = new JsonObject().add("action", action);
        if (request.get("requestId") != null)
            answer.add("requestId", request.get("requestId"));
        try
        {
            switch (action)
            {
                case "getAboutJavaScriptProcessor":
                    return answer.add("productName", "JavaScript processor stand-in").add("productVersion", "1.0.9")
                            .add("javaScriptEngine", new NashornScriptEngineFactory().getEngineName()).add("timestamp", System.currentTimeMillis()).add("isError", false);
                case "getInternalLog":
                    JsonArray logLines = new JsonArray();
                    new ArrayList<>(internalLog).forEach(logLines::add);
                    return answer.add("logLinesArray", logLines).add("isError", false);
                case "verifyCachedJavaScriptLibraries":
                    JsonArray cached = new JsonArray();
                    for (JsonValue library : request.get("javaScriptLibrariesArray").asArray())
                    {
                        String name = library.asObject().getString("libraryFileName", "");
                        String source = cachedLibraries.get(name);
                        cached.add(new JsonObject().add("libraryFileName", name)
                                .add("cached", source != null && md5(source).equalsIgnoreCase(library.asObject().getString("libraryFileMD5", ""))));
                    }
                    return answer.add("cachedJavaScriptLibrariesArray", cached).add("isError", false);
                case "uploadJavaScriptLibrariesToCache":
                    for (JsonValue library : request.get("javaScriptLibrariesArray").asArray())
                        cachedLibraries.put(library.asObject().getString("libraryFileName", ""),
                                new String(Base64.getDecoder().decode(library.asObject().getString("libraryFileContentB64", "")), StandardCharsets.UTF_8));
                    return answer.add("isError", false);
                case "executeJavaScript":
                    return executeJavaScript(request, answer);
                default:
                    return answer.add("isError", true).add("genericErrorText", "Unsupported action '" + action + "'");
            }
        }
        catch (Exception ex)
        {
            return answer.add("isError", true).add("genericErrorText", String.valueOf(ex));
        }
    }

    private static String md5(String text) throws Exception
    {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The console of a script: each call of console.log, info, warn or error is one entry. */
    public static class Console
    {
        final JsonArray entries = new JsonArray();
        int warnings = 0;
        int errors = 0;

        private synchronized void add(String logType, Object... parts)
        {
            StringBuilder message = new StringBuilder();
            for (Object part : parts)
                message.append(message.length() > 0 ? " " : "").append(part);
            entries.add(new JsonObject().add("timestamp", System.currentTimeMillis()).add("logType", logType).add("message", message.toString()));
        }

        public void log(Object... parts) { add("log", parts); }
        public void info(Object... parts) { add("info", parts); }
        public void warn(Object... parts) { warnings++; add("warn", parts); }
        public void error(Object... parts) { errors++; add("error", parts); }
    }

    private JsonObject executeJavaScript(JsonObject request, JsonObject answer) throws Exception
    {
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        Console console = new Console();
        engine.put("console", console);
        // Each requested function has its result; one that was not called (an error came first) is not executed.
        List<JsonObject> results = new ArrayList<>();
        for (JsonValue call : request.get("setCallJavaScriptFunctionsArray").asArray())
            results.add(new JsonObject().add("javaScriptFunctionName", call.asObject().getString("javaScriptFunctionName", "")).add("functionExecuted", false)
                    .add("functionCallResult", new JsonObject().add("dataType", "noFunctionResult")));
        Future<?> execution = scripts.submit(() -> {
            for (JsonValue libraryName : request.get("useCachedJavaScriptLibraries").asArray())
            {
                String source = cachedLibraries.get(libraryName.asString());
                if (source == null)
                    throw new IllegalStateException("JavaScript library " + libraryName.asString() + " not cached");
                engine.eval(source);
            }
            engine.eval(new String(Base64.getDecoder().decode(request.getString("mainExecutionScriptB64", "")), StandardCharsets.UTF_8));
            JsonArray calls = request.get("setCallJavaScriptFunctionsArray").asArray();
            for (int i = 0; i < calls.size(); i++)
                results.set(i, callFunction(engine, calls.get(i).asObject()));
            return null;
        });
        boolean successful = false;
        try
        {
            execution.get(request.getLong("processingTimeoutMillis", 60000), TimeUnit.MILLISECONDS);
            successful = true;
        }
        catch (TimeoutException timeout)
        {
            execution.cancel(true);
            console.error("Processing timeout of " + request.getLong("processingTimeoutMillis", 60000) + " ms exceeded");
        }
        catch (Exception ex)
        {
            console.error(String.valueOf(ex.getCause()));
        }
        JsonObject executionLog = new JsonObject().add("numberOfWarnings", console.warnings).add("numberOfErrors", console.errors)
                .add("consoleLogEntriesArray", console.entries);
        JsonArray resultsArray = new JsonArray();
        results.forEach(resultsArray::add);
        return answer.add("isError", false).add("executionSuccessful", successful).add("executionLog", executionLog).add("javaScriptFunctionResultsArray", resultsArray);
    }

    private static JsonObject callFunction(ScriptEngine engine, JsonObject call) throws Exception
    {
        String functionName = call.getString("javaScriptFunctionName", "");
        JsonObject result = new JsonObject().add("javaScriptFunctionName", functionName);
        if (!"function".equals(engine.eval("typeof " + functionName)))
            return result.add("functionExecuted", false).add("functionCallResult", new JsonObject().add("dataType", "noFunctionResult"));
        List<Object> arguments = new ArrayList<>();
        Object json = engine.eval("JSON");
        for (JsonValue parameter : call.get("functionCallParameterArray").asArray())
        {
            String text = parameter.asObject().getString("parameterTextValue", "");
            if (parameter.asObject().getString("parameterType", "").equals("number"))
                arguments.add(Double.parseDouble(text));
            else
                arguments.add(((Invocable) engine).invokeMethod(json, "parse", text));
        }
        engine.put("functionResult", ((Invocable) engine).invokeFunction(functionName, arguments.toArray()));
        String dataType = (String) engine.eval("functionResult === null ? 'null' : Array.isArray(functionResult) ? 'array' : typeof functionResult");
        JsonObject functionCallResult = new JsonObject();
        if (dataType.equals("undefined"))
            functionCallResult.add("dataType", "noFunctionResult");
        else
            functionCallResult.add("dataType", dataType).add("value", Json.parse((String) engine.eval("JSON.stringify(functionResult)")));
        return result.add("functionExecuted", true).add("functionCallResult", functionCallResult);
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote)
    {
    }

    @Override
    public void onError(WebSocket connection, Exception ex)
    {
        log("Error: " + ex);
    }

    @Override
    public void onStart()
    {
        log("JavaScript processor stand-in listening on " + getAddress());
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("Usage: JavaScriptProcessorStandIn <port> <auth token>");
            System.exit(2);
        }
        JavaScriptProcessorStandIn processor = new JavaScriptProcessorStandIn(Integer.parseInt(args[0]), args[1]);
        processor.start();
        System.out.println("JavaScript processor stand-in listening on 127.0.0.1:" + args[0] + "/api");
    }
}
