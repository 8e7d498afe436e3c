/*
 * Worker loop that takes push notifications from the shared queue one at a time and sends each
 * through a new TransmitPushNotification. It then saves the notification's JSON to a per-user log
 * file, counts the outcome as sent or error, and finally calls the notification's callback if one
 * is set. The counters are atomics so that the dispatcher can read them from another thread while
 * the loop runs.
 */
package com.galnemex.oshialertprocessor.mobilecompanion;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.internal.UserDirAndFileLib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;

public class MobileCompanionTransmitThread extends Thread {

    private final ServerContext serverContext;
    private final HTTPdLogAdapterInterface httpdLog;
    private final MobileCompanionTransmitQueue mobileCompanionTransmitQueue;
    private final AtomicLong successCount = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();

    public MobileCompanionTransmitThread(ServerContext serverContext, MobileCompanionTransmitQueue mobileCompanionTransmitQueue) {
        this.serverContext = serverContext;
        // The log adapter is fetched once here, so the server context must already hold its HTTP
        // daemon context when the thread is built.
        this.httpdLog = serverContext.getHttpdContext().getLogAdapter();
        this.mobileCompanionTransmitQueue = mobileCompanionTransmitQueue;
    }

    public long getSuccessCount() { return successCount.get(); }

    public long getErrorCount() { return errorCount.get(); }

    @Override
    public void run() {
        httpdLog.message(7, "Thread started"); //$NON-NLS-1$
        try {
            // Runs until interrupted while waiting on the queue. Any other uncaught exception ends
            // this thread for good.
            while (true) {
                PushNotification pushNotification = mobileCompanionTransmitQueue.getNextPushNotification();
                // A fresh transmitter is built per notification; transmit() records sent or failed
                // on the notification itself instead of throwing for handled errors.
                TransmitPushNotification transmitPushNotification = new TransmitPushNotification(serverContext, pushNotification);
                transmitPushNotification.transmit();
                // The file is written before counting and the callback; a write failure is logged
                // and skips neither.
                try {
                    writePushNotificationToUserLog(pushNotification);
                } catch (IOException ex) {
                    httpdLog.message(9, "Unable to write push notification to user log", ex); //$NON-NLS-1$
                }
                // Any state other than sent, normally failed, counts as an error.
                if (pushNotification.getTransmitState() == PushNotification.TRANSMIT_STATE_SENT) {
                    successCount.incrementAndGet();
                } else {
                    errorCount.incrementAndGet();
                }
                MobileCompanionTransmitCallbackInterface transmitCallbackInterface = pushNotification.getTransmitCallbackInterface();
                if (transmitCallbackInterface != null) {
                    try {
                        // The callback runs on this worker thread, so a slow callback delays the
                        // next notification; its exceptions are logged and the loop continues.
                        transmitCallbackInterface.onMobileCompanionPushNotificationTransmit(pushNotification);
                    } catch (Exception ex) {
                        httpdLog.message(9, "Implementation error in MobileCompanionTransmitCallbackInterface", ex); //$NON-NLS-1$
                    }
                }
            }
        } catch (InterruptedException ex) {
            // Terminate the thread
        } catch (Exception ex) {
            httpdLog.message(9, "Internal error in thread", ex); //$NON-NLS-1$
        } finally {
            httpdLog.message(7, "Thread terminated"); //$NON-NLS-1$
        }
    }

    private void writePushNotificationToUserLog(PushNotification pushNotification) throws IOException {
        // The directory is chosen from the alert processor properties and the user id.
        File userNotificationMobileCompanionLogDirectory = UserDirAndFileLib.getUserNotificationMobileCompanionLogDirectory(serverContext.getAlertProcessorProperties(), pushNotification.getUserId());
        // The file name uses the notification id, e.g. id 42 gives pushNotification_42.json, so a
        // repeated id writes to the same file.
        File pushNotificationFile = new File(userNotificationMobileCompanionLogDirectory.getPath() + File.separator + "pushNotification_" + pushNotification.getNotificationId() + ".json");
        // This runs after transmit, so the file holds the final state, transmit timestamp and
        // transmit log; writeStringToFile replaces any earlier content.
        FileUtils.writeStringToFile(pushNotificationFile, pushNotification.toJsonObject().toString(), StandardCharsets.UTF_8);
    }

}
