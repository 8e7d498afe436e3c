/*
 * Runs a background worker that takes webhook notifications from a WebhookTransmitQueue one at a
 * time and executes each through a new WebhookCallExecutor. For each notification it marks it
 * executing, runs the call, records the outcome on the notification and in the success or error
 * counter, writes a JSON entry into the user's webhook log directory, and then invokes the
 * notification's optional transmit callback. Failures in one notification are written to the httpd
 * log and the user circular log, and the loop carries on. The loop ends when the queue wait is
 * interrupted, which is treated as shutdown.
 */
package com.galnemex.oshialertprocessor.oshimonitoringwebhook;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.internal.UserDirAndFileLib;
import com.galnemex.oshialertprocessor.javascript.JavaScriptExecutionLog;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorCircularLog;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorLogMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;

public class WebhookTransmitThread extends Thread {

	/**
	 * Kept so each WebhookCallExecutor and the user log directory lookup can be built from the
	 * same server context.
	 */
	private final ServerContext serverContext;
	private final HTTPdLogAdapterInterface httpdLog;
	private final WebhookTransmitQueue webhookTransmitQueue;

	/**
	 * Atomic because run() updates these counters on the worker thread while getSuccessCount() and
	 * getErrorCount() can be read from other threads.
	 */
	private final AtomicLong successCount = new AtomicLong();
	private final AtomicLong errorCount = new AtomicLong();


	public WebhookTransmitThread (final ServerContext serverContext, final WebhookTransmitQueue webhookTransmitQueue) {
		this.serverContext = serverContext;
		this.httpdLog = serverContext.getHttpdContext().getLogAdapter();

		this.webhookTransmitQueue = webhookTransmitQueue;
	} // constructor


	public long getSuccessCount() {
		return successCount.get();
	} // getSuccessCount


	public long getErrorCount() {
		return errorCount.get();
	} // getErrorCount


	@Override
	public void run() {
		this.httpdLog.message(7, "Thread started");

		WebhookNotification webhookNotification;
		WebhookCallExecutor webhookCallExecutor;
		UserAlertProcessorCircularLog userLog;

		try {
			// Statements before the inner try sit outside its catch, so an exception there reaches
			// the outer catch and ends the loop and the thread.
			while (true) {
				// the next WebhookNotification to execute
				webhookNotification = this.webhookTransmitQueue.getNextWebhookNotification();

				// state executing
				webhookNotification.setTransmitStateExecuting();

				// user circular log
				userLog = UserAlertProcessorLogMap.getUserCircularLog(webhookNotification.getUserId());

				// process webhook url (internal Java error processing)
				webhookCallExecutor = new WebhookCallExecutor(this.serverContext, webhookNotification);
				try {
					// execute webhook
					if (webhookCallExecutor.execute() == false)  {
						// webhook call failed
						webhookNotification.setTransmitStateCallFailed(webhookCallExecutor.getWebhookLog().getLog());
						// A false result from execute() counts as an error here, while an
						// exception thrown by execute() goes to the inner catch and changes
						// neither counter.
						this.errorCount.incrementAndGet();
					} else {
						// webhook successfully executed
						webhookNotification.setTransmitStateCallExecuted(webhookCallExecutor.getWebhookLog().getLog());
						// The counter is incremented before the log file is written, so a later
						// IOException in writeWebhookNotificationToUserLog still leaves this call
						// counted and skips the callback.
						this.successCount.incrementAndGet();
					} // if

					// write to user log
					this.writeWebhookNotificationToUserLog(webhookNotification, webhookCallExecutor.getJavaScriptExecutionLog());

					// call callback interface
					if (webhookNotification.getTransmitCallbackInterface() != null) {
						// Wrapped separately so a failing callback is logged against the rule but
						// doesn't reach the outer processing-failed handler.
						try {
							webhookNotification.getTransmitCallbackInterface().onWebhookNotificationTransmit(webhookNotification, webhookCallExecutor.getJavaScriptExecutionLog());
						} catch (Exception ex) {
							// webhook implementation error in callback interface
							this.httpdLog.message(9, "Webhook '" + webhookNotification.getWebhookAlertDevice().deviceDescription + "' implementation error in callback interface | userId = " + webhookNotification.getUserId(), ex);
							userLog.addLogEntry(webhookNotification.getMonitoringGroup().getMonitoringGroupId(), webhookNotification.getMonitoringRule().getRuleId(), "ERROR", "Webhook '" + webhookNotification.getWebhookAlertDevice().deviceDescription + "' implementation error in callback interface", ex);
						} // try
					} // if
					// Drops the reference so the finished executor can be collected while the
					// thread blocks waiting for the next notification.
					webhookCallExecutor = null;

				} catch (Exception ex) {
					// write entry into httpd.log and into the user log
					this.httpdLog.message(9, "Webhook '" + webhookNotification.getWebhookAlertDevice().deviceDescription + "' processing failed | userId = " + webhookNotification.getUserId(), ex);

					// The entry is tied to the notification's monitoring group id and rule id so
					// it appears with that rule in the user's log.
					userLog.addLogEntry(webhookNotification.getMonitoringGroup().getMonitoringGroupId(), webhookNotification.getMonitoringRule().getRuleId(), "ERROR", "Webhook '" + webhookNotification.getWebhookAlertDevice().deviceDescription + "' processing failed", ex);

				} // try
			} // while
		} catch (InterruptedException ex) {
			// normal application shutdown

		} catch (Exception ex) {
			// Any unexpected exception outside the per-notification try ends the worker; the
			// finally below still logs the termination.
			this.httpdLog.message(9, "Internal error in thread", ex);

		} finally {
			this.httpdLog.message(7, "Thread terminated");
		} // try
	} // run


	private void writeWebhookNotificationToUserLog(final WebhookNotification webhookNotification, final JavaScriptExecutionLog javaScriptExecutionLog) throws IOException {
		WebhookNotificationLogEntry webhookNotificationLogEntry = new WebhookNotificationLogEntry(webhookNotification, javaScriptExecutionLog);

		File userNotificationWebhookLogDirectory = UserDirAndFileLib.getUserNotificationWebhookLogDirectory(this.serverContext.getAlertProcessorProperties(), webhookNotification.getUserId());
		// One file per notification id, so writing the same notification id again overwrites its
		// earlier entry.
		File WebhookNotificationLogEntryFile = new File(userNotificationWebhookLogDirectory.getPath() + File.separator + "webhookNotification_" + webhookNotification.getWebhookNotificationId() + ".json");

		FileUtils.writeStringToFile(WebhookNotificationLogEntryFile, webhookNotificationLogEntry.toJsonObject().toString(), StandardCharsets.UTF_8);
	} // writeWebhookNotificationToUserLog

} // class WebhookTransmitThread
