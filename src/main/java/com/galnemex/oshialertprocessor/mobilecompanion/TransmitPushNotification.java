/*
 * Sends one push notification to a mobile companion HTTP API and records the result on the
 * notification. transmit reads the enable flag, token, URL and server unique id from the portal
 * server settings, then builds a JSON body and POSTs it with an apikey header. It waits for the
 * response before deciding the outcome. Each outcome the code handles ends by setting the
 * notification to sent or failed, with the lines gathered in an in-memory log as its transmit log.
 */
package com.galnemex.oshialertprocessor.mobilecompanion;

import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.PortalServerSettings;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.tools.http.HTTPClient;
import com.galnemex.tools.http.HTTPRequest;
import com.galnemex.tools.http.HTTPRequestContent;
import com.galnemex.tools.http.HTTPResponse;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.logging.MemoryLogAdapter;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Calendar;

public class TransmitPushNotification {

    private final ServerContext serverContext;
    private final QAHTTPdContext httpdContext;
    private final PushNotification pushNotification;
    private final MemoryLogAdapter memoryLogAdapter;

    public TransmitPushNotification(ServerContext serverContext, PushNotification pushNotification) {
        this.serverContext = serverContext;
        this.httpdContext = serverContext.getHttpdContext();
        this.pushNotification = pushNotification;
        // One in-memory log per notification, set to level 7, gathers the messages that become the
        // notification's transmit log.
        this.memoryLogAdapter = new MemoryLogAdapter();
        this.memoryLogAdapter.setLogLevel(7);
        // The first log line records the JVM default time zone.
        this.memoryLogAdapter.message(7, "Time Zone = " + Calendar.getInstance().getTimeZone().getID()); //$NON-NLS-1$
    }

    public void transmit() {
        try {
            // When the flag is off, nothing is sent and the log holds only the time zone line and
            // the disabled message.
            boolean mobileCompanionApiEnabled = PortalServerSettings.getBooleanValue(httpdContext, "flagMobileCompanionApiEnabled");
            if (!mobileCompanionApiEnabled) {
                memoryLogAdapter.message(9, "Mobile Companion API disabled"); //$NON-NLS-1$
                pushNotification.setTransmitStateFailed(memoryLogAdapter.getLog());
                return;
            }
            String mobileCompanionApiAuthenticationToken = PortalServerSettings.getTextValue(httpdContext, "textMobileCompanionApiAuthenticationToken");
            String mobileCompanionApiSendPushNotificationUrl = PortalServerSettings.getTextValue(httpdContext, "textMobileCompanionApiSendPushNotificationUrl");
            JsonObject jsonPostData = new JsonObject();
            // With an empty device id the body uses key userid, else deviceid. Both values are
            // prefixed with the portal unique id and a dash, e.g. unique id ABC and user 17 give
            // "ABC-17".
            if (pushNotification.getDeviceId().length() == 0) {
                jsonPostData.set("userid", PortalServerSettings.getTextValue(httpdContext, "textPortalServerUniqueId") + "-" + pushNotification.getUserId());
            } else {
                jsonPostData.set("deviceid", PortalServerSettings.getTextValue(httpdContext, "textPortalServerUniqueId") + "-" + pushNotification.getDeviceId());
            }
            // Constructor checks keep the category inside VALID_CATEGORY_SET, whose values are all
            // non-empty, so the category is sent for any validated notification.
            if (pushNotification.getCategory().length() > 0) { jsonPostData.set("category", pushNotification.getCategory()); } //$NON-NLS-1$
            jsonPostData.set("type", pushNotification.getNotificationType()); //$NON-NLS-1$
            jsonPostData.set("title", pushNotification.getTitle()); //$NON-NLS-1$
            jsonPostData.set("body", pushNotification.getBody()); //$NON-NLS-1$
            // An ISO-8601 instant in UTC taken at send time; it does not depend on the time zone
            // logged above.
            jsonPostData.set("serverTimeStamp", Instant.now().toString());
            // Encoded once as UTF-8 for the request body; the same JSON text is logged next.
            byte[] requestContentData = jsonPostData.toString().getBytes(StandardCharsets.UTF_8);
            memoryLogAdapter.message(7, "JSON POST object = " + jsonPostData.toString()); //$NON-NLS-1$
            HTTPClient httpClient = new HTTPClient(memoryLogAdapter, 1);
            httpClient.setTCPConnectTimeout(10000);
            httpClient.setHTTPProcessingTimeout(30000);
            try {
                HTTPRequest httpRequest = httpClient.newRequest("POST", mobileCompanionApiSendPushNotificationUrl); //$NON-NLS-1$
                HTTPRequestContent httpRequestContent = new HTTPRequestContent(requestContentData);
                httpRequest.setHttpRequestContent(httpRequestContent, "application/json"); //$NON-NLS-1$
                // The token is sent in an apikey header, not in the body.
                httpRequest.getHttpRequestHeader().addOrReplaceHeaderField("apikey", mobileCompanionApiAuthenticationToken); //$NON-NLS-1$
                long requestId = httpClient.sendAsyncRequest(httpRequest);
                HTTPResponse httpResponse = httpClient.waitAndGetResponse(requestId);
                // A request-level error is checked first; the status code is read only when there
                // is none.
                if (httpResponse.getHttpRequest().hasErrorException()) {
                    memoryLogAdapter.message(9, "Failed to POST " + mobileCompanionApiSendPushNotificationUrl, httpResponse.getHttpRequest().getErrorException()); //$NON-NLS-1$
                    pushNotification.setTransmitStateFailed(memoryLogAdapter.getLog());
                } else {
                    // Only exactly 200 counts as sent; e.g. 201 or 204 is logged and marked
                    // failed.
                    if (httpResponse.getHttpStatusCode() != 200) {
                        memoryLogAdapter.message(9, "API call: Invalid HTTP status code received: " + httpResponse.getHttpStatusCode()); //$NON-NLS-1$
                        pushNotification.setTransmitStateFailed(memoryLogAdapter.getLog());
                    } else {
                        pushNotification.setTransmitStateSent(memoryLogAdapter.getLog());
                    }
                }
            } finally {
                // Runs on every exit from the request block, including thrown exceptions, so the
                // client is closed before the outer catch runs.
                httpClient.closeAbort();
            }
        } catch (SQLException sex) {
            // Settings reads can throw SQLException; it and any other Exception are logged and
            // turned into the failed state instead of being thrown to the worker.
            memoryLogAdapter.message(9, "Transmit failed due to DB error", sex); //$NON-NLS-1$
            pushNotification.setTransmitStateFailed(memoryLogAdapter.getLog());
        } catch (Exception ex) {
            memoryLogAdapter.message(9, "Transmit failed", ex); //$NON-NLS-1$
            pushNotification.setTransmitStateFailed(memoryLogAdapter.getLog());
        }
    }

}
