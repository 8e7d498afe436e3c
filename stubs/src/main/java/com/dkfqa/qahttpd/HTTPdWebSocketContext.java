// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One WebSocket connection, as the processlet sees it.
 */
public class HTTPdWebSocketContext
{
    private final HTTPdRequest httpdRequest;
    private final HTTPdConnection connection;
    private final OutputStream out;

    HTTPdWebSocketContext(HTTPdRequest httpdRequest, HTTPdConnection connection, OutputStream out)
    {
        this.httpdRequest = httpdRequest;
        this.connection = connection;
        this.out = out;
    }

    /** The upgrade request. */
    public HTTPdRequest getHttpdRequest()
    {
        return httpdRequest;
    }

    public HTTPdConnection getConnection()
    {
        return connection;
    }

    /** Sends one text frame. */
    public void sendTextFrame(String text) throws IOException
    {
        sendFrame(1, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a close frame and shuts the connection down. */
    public void sendCloseFrame() throws IOException
    {
        sendClose(1000, "");
    }

    void sendClose(int code, String reason)
    {
        try
        {
            byte[] text = reason.getBytes(StandardCharsets.UTF_8);
            byte[] payload = new byte[2 + Math.min(text.length, 123)];
            payload[0] = (byte) (code >> 8);
            payload[1] = (byte) code;
            System.arraycopy(text, 0, payload, 2, payload.length - 2);
            sendFrame(8, payload);
        }
        catch (IOException ignored)
        {
            // the connection is gone already
        }
        finally
        {
            try
            {
                connection.socket.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    synchronized void sendFrame(int opcode, byte[] payload) throws IOException
    {
        int length = payload.length;
        byte[] header;
        if (length < 126)
            header = new byte[] {(byte) (0x80 | opcode), (byte) length};
        else if (length < 65536)
            header = new byte[] {(byte) (0x80 | opcode), 126, (byte) (length >> 8), (byte) length};
        else
        {
            header = new byte[10];
            header[0] = (byte) (0x80 | opcode);
            header[1] = 127;
            for (int i = 0; i < 8; i++)
                header[9 - i] = (byte) ((long) length >> (8 * i));
        }
        out.write(header);
        out.write(payload);
        out.flush();
    }
}
