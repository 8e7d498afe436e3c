/*
 * Unbounded FIFO of notifications: entries go in at the head and come out at the tail, so the
 * oldest is taken first.
 */
package com.galnemex.oshialertprocessor.oshimonitoringwebhook;

import java.util.concurrent.LinkedBlockingDeque;

public class WebhookTransmitQueue
{
  private final LinkedBlockingDeque<WebhookNotification> linkedBlockingDeque = new LinkedBlockingDeque<WebhookNotification>();


  /**
   * Accepts only initial-state notifications and marks them pending, so adding the same one again
   * throws.
   */
  public void addWebhookNotification(WebhookNotification webhookNotification) throws WebhookTransmitException
  {
    if (webhookNotification.getTransmitState() != WebhookNotification.TRANSMIT_STATE_INITIAL)
    {
      throw new WebhookTransmitException("Illegal operation - webhook notification transmit state is other than 'initial'");
    }
    else
    {
      webhookNotification.setTransmitStatePending();
      this.linkedBlockingDeque.addFirst(webhookNotification);
    }
  }


  /**
   * Blocks while empty; an interrupt ends the wait with InterruptedException.
   */
  public WebhookNotification getNextWebhookNotification() throws InterruptedException
  {
    return(this.linkedBlockingDeque.takeLast());
  }

  public int getQueueSize()
  {
    return this.linkedBlockingDeque.size();
  }

  public WebhookNotification[] getQueueElements()
  {
    // Snapshot ordered newest first: adding A then B gives [B, A].
    return this.linkedBlockingDeque.toArray(new WebhookNotification[0]);
  }

  public void clearQueue()
  {
    this.linkedBlockingDeque.clear();
  }

}
