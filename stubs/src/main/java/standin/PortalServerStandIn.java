// Stand-in for the portal server, which can't be had here (and the WebSocket link of the other stand-ins): a
// command-line WebSocket client of the alert processor's APIs over TLS.
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Connects to a WebSocket path of the alert processor over TLS, trusting the certificates of a keystore file, with
 * extra header lines ("authToken: abc", "userId: 7"); hands each message that comes back to a consumer.
 * <p>
 * As a program: {@code PortalServerStandIn <wss URL> <trust store> <password> [header line ...]} sends each JSON line
 * of its standard input and prints each message that comes back.
 */
public class PortalServerStandIn implements WebSocket.Listener
{
    private final Consumer<String> onMessage;
    private final StringBuilder message = new StringBuilder();
    private final WebSocket webSocket;
    /** The close code, once the connection has ended (-1: ended without a close frame). */
    public final CompletableFuture<Integer> closeCode = new CompletableFuture<>();

    public PortalServerStandIn(String url, String trustStoreFile, String trustStorePassword, List<String> headerLines, Consumer<String> onMessage) throws Exception
    {
        this.onMessage = onMessage;
        WebSocket.Builder builder = HttpClient.newBuilder().sslContext(trustingSslContext(trustStoreFile, trustStorePassword)).build().newWebSocketBuilder();
        for (String headerLine : headerLines)
        {
            int colon = headerLine.indexOf(':');
            builder.header(headerLine.substring(0, colon).trim(), headerLine.substring(colon + 1).trim());
        }
        webSocket = builder.buildAsync(URI.create(url), this).get();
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

    /** Sends one text message. */
    public synchronized void send(String text) throws Exception
    {
        webSocket.sendText(text, true).get();
    }

    public void close()
    {
        webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").orTimeout(2, java.util.concurrent.TimeUnit.SECONDS).whenComplete((w, e) -> webSocket.abort());
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
    {
        message.append(data);
        if (last)
        {
            String text = message.toString();
            message.setLength(0);
            onMessage.accept(text);
        }
        webSocket.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason)
    {
        closeCode.complete(statusCode);
        return null;
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error)
    {
        closeCode.complete(-1);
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
        int closeCode = client.closeCode.completeOnTimeout(0, 10, java.util.concurrent.TimeUnit.SECONDS).join();
        if (closeCode != 0)
            System.err.println("Connection closed by the server, code " + closeCode);
        client.close();
    }
}
