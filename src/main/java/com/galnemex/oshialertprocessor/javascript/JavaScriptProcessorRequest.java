/*
 * Represents one outstanding request to the JavaScript processor. The constructor gives it an id
 * that is unique among all instances, from a shared counter, and records the time it was created,
 * which starts its response timeout. The response slot is written by the connection's receive
 * callback and read by the thread waiting in the request handler, and both sides lock on the
 * request object itself.
 */
package com.galnemex.oshialertprocessor.javascript;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.concurrent.atomic.AtomicLong;

public class JavaScriptProcessorRequest {

    //------------------------------------------------
    // members
    //------------------------------------------------
    private static final AtomicLong requestIdCounter = new AtomicLong();

    private final long requestId;
    private final long requestTransmitTimestamp;
    private JsonObject responseObject = null;


    //------------------------------------------------
    // constructor
    //------------------------------------------------
    public JavaScriptProcessorRequest() {
        this.requestId = requestIdCounter.incrementAndGet();
        // Taken at construction, not at the actual send, so the handler's timeout and its
        // stale-entry cleanup both count from here.
        this.requestTransmitTimestamp = System.currentTimeMillis();
    }


    //------------------------------------------------
    // getRequestId
    //------------------------------------------------
    public long getRequestId() {
        return this.requestId;
    }


    //------------------------------------------------
    // getRequestTransmitTimestamp
    //------------------------------------------------
    public long getRequestTransmitTimestamp() {
        return this.requestTransmitTimestamp;
    }


    //------------------------------------------------
    // setResponseObject
    //------------------------------------------------
    public void setResponseObject(JsonObject responseObject) {
        // The lock makes the response written by the receiving thread visible to the thread
        // polling getResponseObject.
        synchronized(this) {
            this.responseObject = responseObject;
        }
    }


    //------------------------------------------------
    // getResponseObject
    //------------------------------------------------
    public JsonObject getResponseObject() {
        synchronized(this) {
            return this.responseObject;
        }
    }

}
