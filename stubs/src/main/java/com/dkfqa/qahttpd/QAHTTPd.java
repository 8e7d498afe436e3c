// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

import com.dkfqa.qahttpd.websocket.Frame;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * A small HTTP/1.1 and WebSocket server: it accepts connections through the configured listeners and serves each on
 * its own thread. A request path is rewritten, filtered, and then served by the weblet or WebSocket processlet class of
 * that name, or as a class path resource, below the loadable class paths.
 */
public class QAHTTPd
{
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final QAHTTPdProperties properties;
    private final QAHTTPdContext httpdContext;
    private volatile boolean alive = false;
    private volatile boolean startCompleted = false;

    public QAHTTPd(QAHTTPdProperties properties) throws Exception
    {
        this.properties = properties;
        properties.logAdapter = (HTTPdLogAdapterInterface) newInstance(properties.logAdapterClass);
        httpdContext = new QAHTTPdContext(properties);
    }

    public QAHTTPdContext getHttpdContext()
    {
        return httpdContext;
    }

    public boolean isStartCompleted()
    {
        return startCompleted;
    }

    /** True from start() on. */
    public boolean isAlive()
    {
        return alive;
    }

    /** Opens the SQL connection pools and the listeners, and returns; the server runs on its own threads. */
    public void start() throws Exception
    {
        for (QAHTTPdProperties.SQLConnectionAdapter sql : properties.sqlConnectionAdapters)
        {
            HTTPdSQLConnectionAdapterInterface adapter = (HTTPdSQLConnectionAdapterInterface) newInstance(sql.className);
            adapter.init(sql.poolName, sql.configArgs, httpdContext);
            httpdContext.addSQLConnectionPool(sql.poolName, adapter, sql.settings);
        }
        alive = true;
        HTTPdConnectionList connectionList = new HTTPdConnectionList();
        for (QAHTTPdIpPortAdapter ipPortAdapter : properties.ipPortAdapters)
        {
            HTTPdConnectionAdapterInterface listener = (HTTPdConnectionAdapterInterface) newInstance(ipPortAdapter.adapterClassName);
            listener.init(httpdContext, ipPortAdapter, connectionList);
            Thread acceptThread = new Thread(() -> accept(listener), "QAHTTPd-Listener-" + ipPortAdapter.getInternalServerPort());
            acceptThread.setDaemon(true);
            acceptThread.start();
        }
        startCompleted = true;
    }

    private static Object newInstance(String className) throws Exception
    {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private HTTPdLogAdapterInterface log()
    {
        return properties.logAdapter;
    }

    private void accept(HTTPdConnectionAdapterInterface listener)
    {
        while (alive)
        {
            try
            {
                HTTPdConnection connection = listener.getNextConnection();
                if (connection == null)
                    continue;
                Thread connectionThread = new Thread(() -> serve(connection), "HTTPd-" + connection.getRemoteAddress() + ":" + connection.getRemotePort());
                connectionThread.setDaemon(true);
                connectionThread.start();
            }
            catch (Exception ex)
            {
                log().message(9, "Accept failed", ex);
            }
        }
    }

    private void serve(HTTPdConnection connection)
    {
        try (connection.socket)
        {
            InputStream in = new BufferedInputStream(connection.socket.getInputStream());
            OutputStream out = new BufferedOutputStream(connection.socket.getOutputStream());
            String requestLine = readLine(in);
            String[] parts = requestLine.split(" ");
            if (parts.length != 3)
                return;
            String target = parts[1];
            int queryStart = target.indexOf('?');
            HTTPdRequestHeader requestHeader = new HTTPdRequestHeader(parseQuery(queryStart < 0 ? "" : target.substring(queryStart + 1)));
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
            {
                int colon = line.indexOf(':');
                if (colon > 0)
                    requestHeader.headerFields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            requestHeader.authenticatedSession = httpdContext.getAuthenticatedSession(getCookie(requestHeader.getHeaderField("Cookie")));
            String contentLength = requestHeader.getHeaderField("Content-Length");
            byte[] content = in.readNBytes(contentLength == null ? 0 : Integer.parseInt(contentLength));
            String path = properties.requestPathRewriteMap.rewrite(queryStart < 0 ? target : target.substring(0, queryStart));
            HTTPdRequest req = new HTTPdRequest(parts[0], path, requestHeader, content, connection.getRemoteAddress());
            HTTPdResponse res;
            try
            {
                res = serveRequest(connection, req, in, out);
            }
            catch (Exception ex)
            {
                log().message(9, "Request " + path + " failed", ex);
                res = new HTTPdResponse(req, connection, httpdContext);
                res.setStatusCode(500);
            }
            if (res != null)
                writeResponse(out, req, res);
        }
        catch (Exception ex)
        {
            log().message(4, "Connection from " + connection.getRemoteAddress() + " ended: " + ex);
        }
    }

    /** Serves a request; null when it became a WebSocket connection. */
    private HTTPdResponse serveRequest(HTTPdConnection connection, HTTPdRequest req, InputStream in, OutputStream out) throws Exception
    {
        for (QAHTTPdProperties.RequestFilter requestFilter : properties.requestFilters)
        {
            HTTPdAbstractRequestFilter filter = (HTTPdAbstractRequestFilter) newInstance(requestFilter.className);
            filter.filterRequest(connection, req, httpdContext, requestFilter.configArgs);
            if (filter.getAbortResponse() != null)
                return filter.getAbortResponse();
        }
        HTTPdResponse res = new HTTPdResponse(req, connection, httpdContext);
        res.setStatusCode(404);
        String resourcePath = req.getPath().substring(1);
        if (properties.loadableClassPaths.stream().noneMatch(p -> resourcePath.startsWith(p.substring(0, p.length() - 1))))
            return res;
        Class<?> resourceClass = null;
        try
        {
            resourceClass = Class.forName(resourcePath.replace('/', '.'));
        }
        catch (ClassNotFoundException | LinkageError notAClass)
        {
            String fileName = resourcePath.substring(resourcePath.lastIndexOf('/') + 1);
            InputStream resource = fileName.contains(".") ? getClass().getClassLoader().getResourceAsStream(resourcePath) : null;
            if (resource != null)
            {
                res.setStatusCode(200);
                res.setContentType(contentTypeOf(fileName));
                res.getResponseHeader().addHeaderField("Cache-Control", "max-age=" + properties.staticContentMaxAgeSeconds);
                try (resource)
                {
                    res.content = resource.readAllBytes();
                }
            }
            return res;
        }
        if (HTTPdWebSocketProcessletInterface.class.isAssignableFrom(resourceClass))
        {
            String key = req.getRequestHeader().getHeaderField("Sec-WebSocket-Key");
            String upgrade = req.getRequestHeader().getHeaderField("Upgrade");
            if (key == null || !"websocket".equalsIgnoreCase(upgrade))
            {
                res.setStatusCode(400);
                return res;
            }
            serveWebSocket(connection, req, (HTTPdWebSocketProcessletInterface) newInstance(resourceClass.getName()), key, in, out);
            return null;
        }
        if (HTTPdWebletInterface.class.isAssignableFrom(resourceClass))
        {
            HTTPdWebletInterface weblet = (HTTPdWebletInterface) newInstance(resourceClass.getName());
            res.setStatusCode(405);
            if (Arrays.asList(weblet.getAllowedHTTPRequestMethods()).contains(req.method))
            {
                res.setStatusCode(200);
                weblet.execute(req, res, httpdContext);
            }
        }
        return res;
    }

    private void serveWebSocket(HTTPdConnection connection, HTTPdRequest req, HTTPdWebSocketProcessletInterface processlet, String key, InputStream in, OutputStream out) throws Exception
    {
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.ISO_8859_1)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        connection.socket.setSoTimeout(0);
        Thread.currentThread().setName("WebSocket-" + processlet.getClass().getSimpleName() + "-" + connection.getRemoteAddress() + ":" + connection.getRemotePort());
        HTTPdWebSocketContext webSocketContext = new HTTPdWebSocketContext(req, connection, out);
        try
        {
            processlet.onOpen(webSocketContext, httpdContext);
        }
        catch (Exception ex)
        {
            log().message(8, processlet.getClass().getSimpleName() + " refused a connection from " + connection.getRemoteAddress() + ": " + ex.getMessage());
            webSocketContext.sendClose(ex instanceof HTTPdWebSocketUnauthorizedAccessException ? 1008 : 1011, String.valueOf(ex.getMessage()));
            return;
        }
        Thread executeThread = new Thread(() -> {
            try
            {
                processlet.execute(webSocketContext, httpdContext);
            }
            catch (InterruptedException interrupted)
            {
                // the connection ended
            }
            catch (Exception ex)
            {
                log().message(4, processlet.getClass().getSimpleName() + " execute ended: " + ex);
            }
            webSocketContext.sendClose(1000, "");
        }, Thread.currentThread().getName() + "-execute");
        executeThread.setDaemon(true);
        executeThread.start();
        int closeCode = 1000;
        String closeReason = "";
        try
        {
            DataInputStream frames = new DataInputStream(in);
            for (Frame frame = readFrame(frames); frame.getOpcode() != 8; frame = readFrame(frames))
            {
                if (frame.getOpcode() == 9)
                    webSocketContext.sendFrame(10, frame.getPayload());
                else if (frame.getOpcode() != 10)
                    try
                    {
                        processlet.processReceivedFrame(frame, webSocketContext, httpdContext);
                    }
                    catch (IOException ex)
                    {
                        throw new ProcessletException(ex);
                    }
            }
        }
        catch (IOException ended)
        {
            // end of stream or closed socket
        }
        catch (Exception ex)
        {
            if (ex instanceof ProcessletException)
                ex = (Exception) ex.getCause();
            closeCode = ex instanceof HTTPdWebSocketUnsupportedDataException ? 1003 : ex instanceof HTTPdWebSocketUnauthorizedAccessException ? 1008 : 1011;
            closeReason = String.valueOf(ex.getMessage());
            log().message(8, processlet.getClass().getSimpleName() + " closes the connection from " + connection.getRemoteAddress() + ": " + ex
                    + (ex.getCause() != null ? " (" + ex.getCause() + ")" : ""));
        }
        finally
        {
            webSocketContext.sendClose(closeCode, closeReason);
            executeThread.interrupt();
            executeThread.join(5000);
            try
            {
                processlet.onClose(webSocketContext, httpdContext);
            }
            catch (Exception ex)
            {
                log().message(9, processlet.getClass().getSimpleName() + " onClose failed", ex);
            }
        }
    }

    /** An IOException of a processlet, told apart from the end of the connection. */
    private static class ProcessletException extends Exception
    {
        ProcessletException(IOException cause)
        {
            super(cause);
        }
    }

    private static Frame readFrame(DataInputStream in) throws IOException
    {
        int first = in.readUnsignedByte();
        int second = in.readUnsignedByte();
        long length = second & 0x7f;
        if (length == 126)
            length = in.readUnsignedShort();
        else if (length == 127)
            length = in.readLong();
        byte[] mask = new byte[4];
        if ((second & 0x80) != 0)
            in.readFully(mask);
        byte[] payload = new byte[Math.toIntExact(length)];
        in.readFully(payload);
        for (int i = 0; i < payload.length; i++)
            payload[i] ^= mask[i % 4];
        return new Frame((first & 0x80) != 0, first & 0x0f, payload);
    }

    private void writeResponse(OutputStream out, HTTPdRequest req, HTTPdResponse res) throws IOException
    {
        byte[] body = res.content != null ? res.content : res.body.toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + res.statusCode + " " + reasonPhrase(res.statusCode) + "\r\n");
        head.append("Server: ").append(properties.serverName).append("\r\n");
        if (res.contentType != null)
            head.append("Content-Type: ").append(res.contentType).append("\r\n");
        for (String[] field : res.getResponseHeader().headerFields)
            head.append(field[0]).append(": ").append(field[1]).append("\r\n");
        String cookie = properties.authenticatedSessionCookieName + "=";
        if (req.newAuthenticatedSession != null)
            head.append("Set-Cookie: ").append(cookie).append(req.newAuthenticatedSession.sessionId).append("; Path=/; HttpOnly; Secure\r\n");
        if (res.getResponseHeader().forceDeleteAuthenticatedSession)
            head.append("Set-Cookie: ").append(cookie).append("; Path=/; Max-Age=0; HttpOnly; Secure\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private String getCookie(String cookieHeader)
    {
        if (cookieHeader != null)
            for (String cookie : cookieHeader.split(";"))
                if (cookie.trim().startsWith(properties.authenticatedSessionCookieName + "="))
                    return cookie.trim().substring(properties.authenticatedSessionCookieName.length() + 1);
        return null;
    }

    private static Map<String, String> parseQuery(String query)
    {
        HashMap<String, String> params = new HashMap<>();
        for (String param : query.split("&"))
        {
            int equals = param.indexOf('=');
            if (equals > 0)
                params.put(URLDecoder.decode(param.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(param.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read())
        {
            if (b < 0)
                throw new EOFException();
            if (b != '\r')
                line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String contentTypeOf(String fileName)
    {
        switch (fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase())
        {
            case "html": return "text/html; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "json": return "application/json";
            case "ico": return "image/x-icon";
            case "png": return "image/png";
            case "svg": return "image/svg+xml";
            default: return "application/octet-stream";
        }
    }

    private static String reasonPhrase(int statusCode)
    {
        switch (statusCode)
        {
            case 200: return "OK";
            case 302: return "Found";
            case 307: return "Temporary Redirect";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return statusCode >= 500 ? "Internal Server Error" : "Status";
        }
    }
}
