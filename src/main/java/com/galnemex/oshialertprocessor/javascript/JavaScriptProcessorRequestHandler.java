/*
 * Matches responses from the JavaScript processor to waiting callers by requestId for one user. A
 * caller registers a request, and then waitForJavaScriptProcessorResponse polls it every 100 ms
 * until setResponseObject fills it in or the timeout passes. The onText callback on the connection
 * thread calls setResponseObject. A request has to be registered before its response arrives;
 * otherwise setResponseObject treats it as unknown and drops the response. The map is guarded by
 * locking on itself. Once a wait has found the request, the request is removed on success, timeout
 * or interrupt, and entries that are never waited on are cleared after 380 seconds.
 */
package com.galnemex.oshialertprocessor.javascript;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

public class JavaScriptProcessorRequestHandler {

    //------------------------------------------------
    // constants
    //------------------------------------------------
    public final int MAX_VALID_RESPONSE_TIMOUT_SECONDS = 190;


    //------------------------------------------------
    // members
    //------------------------------------------------
    private final HTTPdLogAdapterInterface log;

    private final long userId;      // used for log and error messages
    /**
     * Keyed by requestId and accessed only inside a synchronized block on the map, since
     * registration, responses and waits come from different threads.
     */
    private final HashMap<Long, JavaScriptProcessorRequest> requestHandlerMap;


    //------------------------------------------------
    // constructor
    //------------------------------------------------
    public JavaScriptProcessorRequestHandler(ServerContext serverContext, long userId) {
        this.log = serverContext.getLogAdapter();
        this.userId = userId;
        this.requestHandlerMap = new HashMap<Long, JavaScriptProcessorRequest>();
    }


    //------------------------------------------------
    // getUserId
    //------------------------------------------------
    public long getUserId() {
        return this.userId;
    }


    //------------------------------------------------
    // registerJavaScriptProcessorRequest
    //------------------------------------------------
    public void registerJavaScriptProcessorRequest(JavaScriptProcessorRequest javaScriptProcessorRequest) {
        synchronized(this.requestHandlerMap) {
            // Ids come from a shared increasing counter, so a put never replaces another live
            // request.
            this.requestHandlerMap.put(javaScriptProcessorRequest.getRequestId(), javaScriptProcessorRequest);
        }
    }


    //------------------------------------------------
    // setResponseObject
    //------------------------------------------------
    public boolean setResponseObject(long requestId, JsonObject responseObject) {

        // find request with this id
        JavaScriptProcessorRequest javaScriptProcessorRequest = null;
        synchronized(this.requestHandlerMap) {
            // Only the lookup holds the map lock; the response is stored under the request's own
            // lock afterwards.
            javaScriptProcessorRequest = this.requestHandlerMap.get(requestId);
        }
        // Also covers responses that arrive after their wait has timed out, because the finally
        // block in the wait has already removed the request.
        if (javaScriptProcessorRequest == null) {
            this.log.message(8, this.getClass().getSimpleName() + ".setResponseObject(...) : Invalid requestId = " + requestId + " passed | user id = " + this.userId);
            return false;
        }

        javaScriptProcessorRequest.setResponseObject(responseObject);

        return true;    // ready
    }


    //------------------------------------------------
    // waitForJavaScriptProcessorResponse
    //------------------------------------------------
    public JsonObject waitForJavaScriptProcessorResponse(long requestId, int responseTimeoutSeconds) throws JavaScriptProcessorResponseException, InterruptedException {

        // Valid range is 0 to 190. With 0 the first check after 100 ms already throws unless the
        // response is in, since any elapsed time is greater than 0 ms.
        if (responseTimeoutSeconds < 0 || responseTimeoutSeconds > MAX_VALID_RESPONSE_TIMOUT_SECONDS) {
            throw new JavaScriptProcessorResponseException("Invalid value for responseTimeoutSeconds = " + responseTimeoutSeconds);
        }

        // find request with requestId
        JavaScriptProcessorRequest javaScriptProcessorRequest = null;
        synchronized(this.requestHandlerMap) {
            javaScriptProcessorRequest = this.requestHandlerMap.get(requestId);
        }
        // This throw comes before the try block, so the removal and cleanup in finally do not run
        // for an unknown id.
        if (javaScriptProcessorRequest == null) {
            throw new JavaScriptProcessorResponseException("Invalid requestId = " + requestId + " | user id = " + this.userId);
        }

        try {
            // get response
            JsonObject responseObject;
            while(true) {
                // The sleep comes first, so even a response that is already present is returned
                // only after at least 100 ms.
                Thread.currentThread().sleep(100);
                responseObject = javaScriptProcessorRequest.getResponseObject();
                if (responseObject != null) {
                    return responseObject;  // ready
                }
                else if (System.currentTimeMillis() - javaScriptProcessorRequest.getRequestTransmitTimestamp() > (responseTimeoutSeconds * 1000L)) {
                    throw new JavaScriptProcessorResponseException("Response timeout of " + responseTimeoutSeconds + " seconds exceeded for requestId = " + requestId + " | user id = " + this.userId);
                }
            }
        }
        finally {

            // remove requestId from map
            synchronized(this.requestHandlerMap) {
                // Runs on success, timeout and interrupt alike, so a later response for this id is
                // logged as invalid.
                this.requestHandlerMap.remove(requestId);
            }

            // do a small cleanup
            this.cleanupRequestHandlerMap();

        }
    }


    //------------------------------------------------
    // cleanupRequestHandlerMap
    //------------------------------------------------
    private void cleanupRequestHandlerMap() {

        // Collected first and removed afterwards, because removing from a HashMap while iterating
        // its values would throw ConcurrentModificationException.
        ArrayList<Long> removeRequestIdList = new ArrayList<Long>();

        // safely fill list with outdated requestId's
        synchronized(this.requestHandlerMap) {

            final long currentTimeMills = System.currentTimeMillis();
            for (JavaScriptProcessorRequest processorRequest : this.requestHandlerMap.values()) {
                // 380 seconds is twice the 190-second maximum timeout, so this only removes
                // requests that were registered but never waited on, or whose wait never reached
                // its finally block.
                if (currentTimeMills - processorRequest.getRequestTransmitTimestamp() > 380000L) {
                    removeRequestIdList.add(processorRequest.getRequestId());
                }
            }

            // remove all these requestId's from map
            for(long requestId : removeRequestIdList) {
                this.requestHandlerMap.remove(requestId);
            }
        }

        // write out a log entry per removed requestId, outside of the lock
        for(long requestId : removeRequestIdList) {
            // Logging happens after the lock is released, so slow log output does not block
            // registrations or responses.
            this.log.message(8, this.getClass().getSimpleName() + " : outdated JavaScript processor requestId = " + requestId + " removed | user id = " + this.userId);
        }
    }

}
