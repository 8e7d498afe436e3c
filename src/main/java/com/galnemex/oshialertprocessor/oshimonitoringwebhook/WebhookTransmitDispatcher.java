/*
 * Runs a pool of WebhookTransmitThread workers that all draw from one shared WebhookTransmitQueue,
 * accepts new notifications into that queue and sums the workers' success and error counts.
 * startDispatcher creates the threads; stopDispatcher interrupts them and discards whatever is
 * still queued.
 */
package com.galnemex.oshialertprocessor.oshimonitoringwebhook;

import com.galnemex.oshialertprocessor.internal.ServerContext;

import java.util.ArrayList;

public class WebhookTransmitDispatcher
{
  private final ServerContext                   serverContext;
  private final WebhookTransmitQueue            webhookTransmitQueue    = new  WebhookTransmitQueue();
  private final ArrayList<WebhookTransmitThread> dispatcherThreadList    = new ArrayList<WebhookTransmitThread>();


  public WebhookTransmitDispatcher(ServerContext serverContext)
  {
    this.serverContext = serverContext;
  }


  /**
   * Each call adds that many daemon threads, named Webhook-Dispatcher-1 up to the count, so they
   * do not keep the JVM running; zero or a negative count starts none, and a second call repeats
   * the same names.
   */
  public void startDispatcher(int numberOfDispatcherThreads)
  {
    for (int x = 0; x < numberOfDispatcherThreads; x++)
    {
      WebhookTransmitThread dispatcherThread = new WebhookTransmitThread(this.serverContext, this.webhookTransmitQueue);
      dispatcherThread.setDaemon(true);
      String threadName = "Webhook-Dispatcher";
      threadName += "-" + (x+1);
      dispatcherThread.setName(threadName);
      dispatcherThread.start();
      this.dispatcherThreadList.add(dispatcherThread);
    }
  }


  /**
   * Interrupts only threads still alive, then drops queued notifications, which stay in the
   * pending state, and forgets the threads, so both counters read 0 afterwards.
   */
  public void stopDispatcher()
  {
    // closing down
    for (WebhookTransmitThread dispatcherThread:  this.dispatcherThreadList)
    {
      if (dispatcherThread.isAlive() == true)
      {
        dispatcherThread.interrupt();
      }
    }
    this.webhookTransmitQueue.clearQueue();
    this.dispatcherThreadList.clear();
  }


  public void addWebhookNotificationToQueue(WebhookNotification webhookNotification) throws WebhookTransmitException
  {
    this.webhookTransmitQueue.addWebhookNotification(webhookNotification);
  }

  public WebhookTransmitQueue getWebhookTransmitQueue()
  {
    return this.webhookTransmitQueue;
  }

  /**
   * Sums only over the threads currently held, so counts from threads dropped by stopDispatcher
   * are lost.
   */
  public long getSuccessCount()
  {
    long successCount = 0;
    for (WebhookTransmitThread dispatcherThread:  this.dispatcherThreadList)
    {
      successCount += dispatcherThread.getSuccessCount();
    }
    return successCount;
  }

  public long getErrorCount()
  {
    long errorCount = 0;
    for (WebhookTransmitThread dispatcherThread:  this.dispatcherThreadList)
    {
      errorCount += dispatcherThread.getErrorCount();
    }
    return errorCount;
  }






}
