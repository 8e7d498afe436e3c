/*
 * Holds SMS objects waiting to be sent and hands them to the dispatcher thread in the order they
 * were added.
 */
package com.galnemex.oshialertprocessor.sms;

import java.util.concurrent.LinkedBlockingDeque;

public class SMSOutboundTransmitQueue
{
  private final LinkedBlockingDeque<SMS> linkedBlockingDeque = new LinkedBlockingDeque<SMS>();


  public void addSMS(SMS sms)
  {
    sms.setTransmitState(SMS.TRANSMIT_STATE_PENDING);

    // Adding at the head and taking from the tail makes the queue first-in, first-out, and the
    // state is set to pending before the SMS becomes visible to takers.
    linkedBlockingDeque.addFirst(sms);
  }


  public SMS getNextSMS() throws InterruptedException
  {
    return (linkedBlockingDeque.takeLast());
  }


  public int getQueueSize()
  {
    return (linkedBlockingDeque.size());
  }

  
  public SMS [] getQueueElements()
  {
    return (linkedBlockingDeque.toArray(new SMS[0]));
  }
  
  
  public void clearQueue()
  {
    linkedBlockingDeque.clear();
  }
}
