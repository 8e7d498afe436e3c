/*
 * Checked exception for webhook transmit errors; WebhookTransmitQueue throws it when a
 * notification is not in the initial state.
 */
package com.galnemex.oshialertprocessor.oshimonitoringwebhook;

public class WebhookTransmitException extends Exception
{

  public WebhookTransmitException()
  {
  }

  public WebhookTransmitException(String s)
  {
    super(s);
  }

  public WebhookTransmitException(String s, Throwable ex)
  {
    super(s, ex);
  }

  public WebhookTransmitException(Throwable ex)
  {
    super(ex);
  }



}
