package com.galnemex.oshialertprocessor.email;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * A thread-safe FIFO queue handling e-mail transmit.
 */
public class UserEmailQueue
{
   /**
    * The deque has no capacity limit, so addFirst() never blocks.
    */
   private LinkedBlockingDeque<UserEmail> linkedBlockingDeque = null;
   
   public UserEmailQueue()
   {
      this.linkedBlockingDeque = new LinkedBlockingDeque<UserEmail>();
   }
   
   // addFirst() and takeLast() <=> FIFO queue.
   public void addEmail(UserEmail email)
   {
      // The state is set before the email becomes visible to a taker, so transmitter threads never
      // see INITIAL.
      email.setTransmitState(UserEmail.TRANSMIT_STATE_PENDING);
      linkedBlockingDeque.addFirst(email);
   }
      
   public UserEmail getEmail() throws InterruptedException
   {
      // Waits until it is able to take the last element.
      
      return(linkedBlockingDeque.takeLast());
   }
   
   public int getSize()
   {
      return(linkedBlockingDeque.size());
   }
   
   public List<UserEmail> getEmailsList()
   {
      // Return as a List: It is safe to use the returned collection from another thread (instead of 
      // the LinkedBlockingDeque collection) since it is a separate collection copy
      // from the queue.
        
      return(new ArrayList<UserEmail>(linkedBlockingDeque));
   }
   
   public void clearQueue()
   {
      linkedBlockingDeque.clear();
   }
}
