// Replaces the absent library com.galnemex.tools.http; written from the project's callers.
package com.galnemex.tools.http;

import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An HTTP/1.1 client over plain TCP and TLS, on the JDK's java.net.http client. Requests and responses are logged at
 * level 4, failures at 9.
 */
public class HTTPClient
{
    private final LogAdapterInterface log;
    private int tcpConnectTimeoutMillis = 10000;
    private int sslHandshakeTimeoutMillis = 10000;
    private int httpProcessingTimeoutMillis = 30000;
    private final AtomicLong lastRequestId = new AtomicLong();
    private final ConcurrentHashMap<Long, HTTPRequest> requests = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, CompletableFuture<HttpResponse<byte[]>>> exchanges = new ConcurrentHashMap<>();

    public HTTPClient(LogAdapterInterface log)
    {
        this(log, 1);
    }

    /** maxParallelConnections: one connection for each request here. */
    public HTTPClient(LogAdapterInterface log, int maxParallelConnections)
    {
        this.log = log;
    }

    public void setTCPConnectTimeout(int millis) { tcpConnectTimeoutMillis = millis; }
    public void setSSLHandshakeTimeout(int millis) { sslHandshakeTimeoutMillis = millis; }
    public void setHTTPProcessingTimeout(int millis) { httpProcessingTimeoutMillis = millis; }

    public HTTPRequest newRequest(String method, String url) throws IOException
    {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            throw new IOException("Not an HTTP URL: " + url);
        return new HTTPRequest(method, url);
    }

    /** Starts the exchange and returns its id; a failure is recorded in the request. */
    public long sendAsyncRequest(HTTPRequest request)
    {
        long requestId = lastRequestId.incrementAndGet();
        requests.put(requestId, request);
        log.message(4, request.method + " " + request.url + " " + request.getHttpRequestHeader().headerFields + System.lineSeparator() + new String(request.content, StandardCharsets.UTF_8));
        try
        {
            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(Duration.ofMillis(tcpConnectTimeoutMillis + sslHandshakeTimeoutMillis)).build();
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(request.url)).timeout(Duration.ofMillis(httpProcessingTimeoutMillis))
                    .method(request.method, request.content.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(request.content));
            request.getHttpRequestHeader().headerFields.forEach(builder::header);
            exchanges.put(requestId, client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofByteArray()));
        }
        catch (Exception ex)
        {
            request.errorException = ex;
        }
        return requestId;
    }

    /** Waits until the exchange has completed or failed. */
    public HTTPResponse waitAndGetResponse(long requestId) throws InterruptedException
    {
        HTTPRequest request = requests.remove(requestId);
        CompletableFuture<HttpResponse<byte[]>> exchange = exchanges.remove(requestId);
        try
        {
            if (exchange != null)
            {
                HttpResponse<byte[]> response = exchange.get();
                log.message(4, "HTTP " + response.statusCode() + " " + response.headers().map() + System.lineSeparator() + new String(response.body(), StandardCharsets.UTF_8));
                return new HTTPResponse(request, response.statusCode(), response.body(), response.headers().firstValue("Content-Type").orElse(""));
            }
        }
        catch (ExecutionException ex)
        {
            request.errorException = ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
        }
        catch (Exception ex)
        {
            request.errorException = ex;
        }
        log.message(9, request.method + " " + request.url + " failed", request.errorException);
        return new HTTPResponse(request, -1, new byte[0], "");
    }

    /** Aborts the exchanges still running. */
    public void closeAbort()
    {
        exchanges.values().forEach(exchange -> exchange.cancel(true));
        exchanges.clear();
        requests.clear();
    }
}
