/*
 * Declares the single method an implementer provides to receive a webhook notification with its
 * JavaScript execution log.
 */
package com.galnemex.oshialertprocessor.oshimonitoringwebhook;

import com.galnemex.oshialertprocessor.javascript.JavaScriptExecutionLog;

public interface WebhookTransmitCallbackInterface
{
  public void onWebhookNotificationTransmit(WebhookNotification webhookNotification, JavaScriptExecutionLog javaScriptExecutionLog) throws Exception;
}
