// Stand-in for the portal server, which can't be had here (and the WebSocket link of the other stand-ins): a
// command-line WebSocket client of the alert processor's APIs over TLS.
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Connects to a WebSocket path of the alert processor over TLS, trusting the certificates of a keystore file (none: ws), with
 * extra header lines ("authToken: abc", "userId: 7"); sends each message as one frame and hands each message that
 * comes back to a consumer.
 * <p>
 * As a program: {@code PortalServerStandIn <wss URL> <trust store> <password> [header line ...]} sends each JSON line
 * of its standard input and prints each message that comes back.
 */
public class PortalServerStandIn extends WebSocketClient
{
    private final Consumer<String> onMessage;
    private volatile boolean opened = false;
    /** The close code, once the connection has ended. */
    public final CompletableFuture<Integer> closeCode = new CompletableFuture<>();

    public PortalServerStandIn(String url, String trustStoreFile, String trustStorePassword, List<String> headerLines, Consumer<String> onMessage) throws Exception
    {
        super(URI.create(url), headers(headerLines));
        this.onMessage = onMessage;
        if (trustStoreFile != null)
            setSocketFactory(trustingSslContext(trustStoreFile, trustStorePassword).getSocketFactory());
        // A connection that the server closes at once after the upgrade has still been opened.
        if (!connectBlocking(20, TimeUnit.SECONDS) && !opened)
            throw new IOException("WebSocket connection to " + url + " failed");
    }

    private static HashMap<String, String> headers(List<String> headerLines)
    {
        HashMap<String, String> headers = new HashMap<>();
        for (String headerLine : headerLines)
        {
            int colon = headerLine.indexOf(':');
            headers.put(headerLine.substring(0, colon).trim(), headerLine.substring(colon + 1).trim());
        }
        return headers;
    }

    /** A TLS context that trusts the certificates of a JKS keystore file. */
    public static SSLContext trustingSslContext(String trustStoreFile, String trustStorePassword) throws Exception
    {
        KeyStore trustStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(trustStoreFile))
        {
            trustStore.load(in, trustStorePassword.toCharArray());
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }

    @Override
    public synchronized void send(String text)
    {
        super.send(text);
    }

    @Override
    public void onOpen(ServerHandshake handshake)
    {
        opened = true;
    }

    @Override
    public void onMessage(String text)
    {
        onMessage.accept(text);
    }

    @Override
    public void onClose(int code, String reason, boolean remote)
    {
        closeCode.complete(code);
    }

    @Override
    public void onError(Exception ex)
    {
        System.err.println("WebSocket error: " + ex);
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 3)
        {
            System.err.println("Usage: PortalServerStandIn <wss URL> <trust store> <trust store password> [header line ...]");
            System.exit(2);
        }
        PortalServerStandIn client = new PortalServerStandIn(args[0], args[1], args[2], Arrays.asList(args).subList(3, args.length), System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine())
            if (!line.isBlank())
                client.send(line);
        // Answers that are still on their way are printed until the server closes or 10 seconds have passed.
        int closeCode = client.closeCode.completeOnTimeout(0, 10, TimeUnit.SECONDS).join();
        if (closeCode != 0)
            System.err.println("Connection closed by the server, code " + closeCode);
        client.close();
    }
}
