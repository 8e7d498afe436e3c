// Stand-in for an OSHI daemon, a separate program that can't be had here: it connects to the alert processor's
// /DaemonApi and answers with real data of this machine from the project's own collector library.
package standin;

import com.galnemex.oshi.lib.AbstractInfo;
import com.galnemex.oshi.lib.AbstractInfo.OSHISubject;
import com.galnemex.oshi.lib.DiskInfo;
import com.galnemex.oshi.lib.FileSystemInfo;
import com.galnemex.oshi.lib.MainCollectorThread;
import com.galnemex.oshi.lib.NetworkConnectionsListInfo;
import com.galnemex.oshi.lib.OperatingSystemInfo;
import com.galnemex.oshi.lib.OshiSubscriberInterface;
import com.galnemex.oshi.lib.ProcessInfo;
import com.galnemex.oshi.lib.ProcessListInfo;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.logging.StdoutLogAdapter;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oshi.SystemInfo;

/**
 * Registers with its unique id, product version and the subjects CPU, MEMORY and NETWORK; runs the collector thread
 * and sends its history and live info of the subjects it is asked to subscribe to; answers the get...Info requests
 * with fresh info, echoing "context"; sends realtimeHeartbeat every second while subscribed to the heartbeat. With a
 * JavaScript processor (ws URL of its /api and its auth token), it passes each callLocalJavaScriptProcessor request on
 * to it and answers with its reply.
 * <p>
 * Program: {@code OshiDaemonStandIn <wss URL of /DaemonApi> <trust store> <password> <unique id> [product version
 * [ws URL of the JavaScript processor's /api> <its auth token>]]}
 */
public class OshiDaemonStandIn implements OshiSubscriberInterface
{
    private static final int COLLECT_INTERVAL_SECONDS = 5;
    private static final int MAX_STORAGE_TIME_SECONDS = 3600;

    private final String uniqueId;
    private final String productVersion;
    private final String javaScriptProcessorUrl;
    private final String javaScriptProcessorAuthToken;
    private final SystemInfo systemInfo = new SystemInfo();
    private final MainCollectorThread collector;
    private final PortalServerStandIn connection;
    private volatile Set<OSHISubject> subscribedSubjects = EnumSet.noneOf(OSHISubject.class);
    private volatile Thread heartbeatThread = null;
    private DiskInfo previousDiskInfo = null;

    public OshiDaemonStandIn(String url, String trustStoreFile, String trustStorePassword, String uniqueId, String productVersion,
            String javaScriptProcessorUrl, String javaScriptProcessorAuthToken) throws Exception
    {
        this.uniqueId = uniqueId;
        this.productVersion = productVersion;
        this.javaScriptProcessorUrl = javaScriptProcessorUrl;
        this.javaScriptProcessorAuthToken = javaScriptProcessorAuthToken;
        StdoutLogAdapter log = new StdoutLogAdapter();
        log.setLogLevel(8);
        collector = new MainCollectorThread(log, COLLECT_INTERVAL_SECONDS, MAX_STORAGE_TIME_SECONDS,
                new HashSet<>(EnumSet.of(OSHISubject.CPU, OSHISubject.MEMORY, OSHISubject.NETWORK)));
        collector.setDaemon(true);
        collector.start();
        connection = new PortalServerStandIn(url, trustStoreFile, trustStorePassword, List.of(), this::onMessage);
        JsonObject register = new JsonObject().add("action", "registerOshiDaemon").add("oshiDaemonUniqueId", uniqueId)
                .add("productVersion", productVersion).add("javaScriptProcessorEnabled", javaScriptProcessorUrl != null)
                .add("collectOshiSubjectsArray", new JsonArray().add("CPU").add("MEMORY").add("NETWORK"))
                .add("excludeOshiSubjectsArray", new JsonArray())
                .add("collectOshiSubjectsIntervalSeconds", COLLECT_INTERVAL_SECONDS)
                .add("collectOshiSubjectsMaxStorageTimeSeconds", MAX_STORAGE_TIME_SECONDS);
        connection.send(register.toString());
    }

    /** The close code once the alert processor has closed the connection. */
    public PortalServerStandIn getConnection()
    {
        return connection;
    }

    public void close()
    {
        collector.interrupt();
        if (heartbeatThread != null)
            heartbeatThread.interrupt();
        connection.close();
    }

    private void send(JsonObject message)
    {
        try
        {
            connection.send(message.toString());
        }
        catch (Exception ex)
        {
            System.err.println("OSHI daemon stand-in: send failed: " + ex);
        }
    }

    private synchronized void onMessage(String text)
    {
        JsonObject request = Json.parse(text).asObject();
        String action = request.getString("action", "");
        JsonObject answer = new JsonObject().add("action", action);
        if (request.get("context") != null)
            answer.add("context", request.get("context"));
        try
        {
            switch (action)
            {
                case "subscribeToOshiInformation":
                    EnumSet<OSHISubject> subjects = EnumSet.noneOf(OSHISubject.class);
                    request.get("subscribeToOshiSubjectsArray").asArray().forEach(subject -> subjects.add(OSHISubject.valueOf(subject.asString())));
                    collector.unsubscribeFromOshiInformation(this);
                    subscribedSubjects = subjects;
                    collector.subscribeToOshiInformation(this, request.getBoolean("includeHistoricalData", false));
                    return;
                case "subscribeToHeartbeat":
                    startHeartbeat();
                    return;
                case "unsubscribeFromHeartbeat":
                    if (heartbeatThread != null)
                        heartbeatThread.interrupt();
                    return;
                case "getAboutRealLoadOshiDaemon":
                    answer.add("oshiDaemonUniqueId", uniqueId).add("productVersion", productVersion).add("javaScriptProcessorEnabled", javaScriptProcessorUrl != null)
                            .add("oshiDaemonRemoteIpAddress", request.getString("oshiDaemonRemoteIpAddress", ""));
                    break;
                case "getOperatingSystemInfo":
                    answer.add("operatingSystemInfo", new OperatingSystemInfo(systemInfo.getOperatingSystem()).toJsonObject());
                    break;
                case "getDiskInfo":
                    previousDiskInfo = new DiskInfo(systemInfo, previousDiskInfo);
                    answer.add("diskInfo", previousDiskInfo.toJsonObject());
                    break;
                case "getFileSystemInfo":
                    answer.add("fileSystemInfo", new FileSystemInfo(systemInfo.getOperatingSystem().getFileSystem()).toJsonObject());
                    break;
                case "getNetworkConnectionsListInfo":
                    answer.add("networkConnectionsListInfo", new NetworkConnectionsListInfo(systemInfo.getOperatingSystem()).toJsonObject());
                    break;
                case "getProcessListInfo":
                    answer.add("processListInfo", collectProcessList(request.getInt("collectDataMillis", 1000)).toJsonObject());
                    break;
                case "getProcessInfo":
                    int pid = request.getInt("pid", -1);
                    answer.add("pid", pid).add("guiContext", request.getString("guiContext", ""));
                    for (ProcessInfo processInfo : collectProcessList(request.getInt("collectDataMillis", 1000)).getProcessList(ProcessListInfo.ProcessSortOrder.PID))
                        if (processInfo.getProcessId() == pid)
                            answer.add("processInfo", processInfo.toJsonObject());
                    break;
                case "callLocalJavaScriptProcessor":
                    // Answered on its own thread: the processor may take long, and other requests go on meanwhile.
                    new Thread(() -> send(answer.add("javaScriptProcessorResponse", callJavaScriptProcessor(request))), "OSHI-Daemon-JavaScript").start();
                    return;
                default:
                    return;
            }
        }
        catch (Exception ex)
        {
            System.err.println("OSHI daemon stand-in: " + action + " failed: " + ex);
            return;
        }
        send(answer);
    }

    /** Passes the request on to the JavaScript processor; its reply, or an error reply. */
    private JsonObject callJavaScriptProcessor(JsonObject request)
    {
        JsonObject processorRequest = request.get("javaScriptProcessorRequestObject").asObject().add("requestId", 1);
        java.util.concurrent.CompletableFuture<String> reply = new java.util.concurrent.CompletableFuture<>();
        PortalServerStandIn processor = null;
        try
        {
            if (javaScriptProcessorUrl == null)
                throw new IllegalStateException("No JavaScript processor");
            processor = new PortalServerStandIn(javaScriptProcessorUrl, null, null, List.of("authToken: " + javaScriptProcessorAuthToken,
                    "remoteUserId: " + request.getLong("userId", -1)), reply::complete);
            processor.send(processorRequest.toString());
            JsonObject processorReply = Json.parse(reply.get(request.getInt("responseTimeoutSeconds", 30), java.util.concurrent.TimeUnit.SECONDS)).asObject();
            processorReply.remove("requestId");
            return processorReply;
        }
        catch (Exception ex)
        {
            return new JsonObject().add("isError", true).add("genericErrorText", "JavaScript processor call failed: " + ex);
        }
        finally
        {
            if (processor != null)
                processor.close();
        }
    }

    /** The process list; with the CPU load over collectDataMillis when it is positive. */
    private ProcessListInfo collectProcessList(int collectDataMillis) throws InterruptedException
    {
        ProcessListInfo processListInfo = new ProcessListInfo(systemInfo, null);
        if (collectDataMillis <= 0)
            return processListInfo;
        Thread.sleep(collectDataMillis);
        return new ProcessListInfo(systemInfo, processListInfo);
    }

    private void startHeartbeat()
    {
        if (heartbeatThread != null && heartbeatThread.isAlive())
            return;
        heartbeatThread = new Thread(() -> {
            try
            {
                while (true)
                {
                    send(new JsonObject().add("action", "realtimeHeartbeat").add("timestamp", System.currentTimeMillis()));
                    Thread.sleep(1000);
                }
            }
            catch (InterruptedException ended)
            {
                // unsubscribed
            }
        }, "OSHI-Daemon-Heartbeat");
        heartbeatThread.setDaemon(true);
        heartbeatThread.start();
    }

    @Override
    public Set<OSHISubject> getSubscribeToOshiSubjectsSet()
    {
        return subscribedSubjects;
    }

    @Override
    public void onReceiveOshiHistoricalInfo(OSHISubject oshiSubject, List<AbstractInfo> list, int maxDataStorageTimeSeconds)
    {
        JsonArray oshiInfoArray = new JsonArray();
        list.forEach(info -> oshiInfoArray.add(info.toJsonObject()));
        send(new JsonObject().add("action", "onReceiveOshiHistoricalInfo").add("oshiSubject", oshiSubject.toString()).add("oshiInfoArray", oshiInfoArray));
    }

    @Override
    public void onReceiveOshiInfo(OSHISubject oshiSubject, AbstractInfo oshiInfo, int collectIntervalSeconds)
    {
        send(new JsonObject().add("action", "onReceiveOshiInfo").add("oshiSubject", oshiSubject.toString()).add("oshiInfo", oshiInfo.toJsonObject()));
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 4)
        {
            System.err.println("Usage: OshiDaemonStandIn <wss URL of /DaemonApi> <trust store> <trust store password> <unique id> [product version [<ws URL of the JavaScript processor's /api> <its auth token>]]");
            System.exit(2);
        }
        OshiDaemonStandIn daemon = new OshiDaemonStandIn(args[0], args[1], args[2], args[3], args.length > 4 ? args[4] : "1.0.9",
                args.length > 6 ? args[5] : null, args.length > 6 ? args[6] : null);
        System.out.println("OSHI daemon stand-in " + args[3] + " connected; the alert processor closed it with code " + daemon.getConnection().closeCode.join());
        daemon.close();
    }
}
