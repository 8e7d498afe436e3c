// Replaces the absent web server library com.dkfqa.qahttpd; written from the project's callers.
package com.dkfqa.qahttpd.websocket;

/**
 * A received WebSocket frame, its payload unmasked.
 */
public class Frame
{
    private final boolean fin;
    private final int opcode;
    private final byte[] payload;

    public Frame(boolean fin, int opcode, byte[] payload)
    {
        this.fin = fin;
        this.opcode = opcode;
        this.payload = payload;
    }

    public boolean isFin()
    {
        return fin;
    }

    public int getOpcode()
    {
        return opcode;
    }

    public byte[] getPayload()
    {
        return payload;
    }
}
