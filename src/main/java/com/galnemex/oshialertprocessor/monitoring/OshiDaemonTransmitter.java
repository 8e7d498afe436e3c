/*
 * Pairs one request to a connected daemon with its reply through a random context id. The
 * constructor registers a private receive queue on the daemon under that id. sendJsonObject stamps
 * the request with the id and pushes it onto the daemon's output queue, and receiveJsonObject
 * waits for one reply. Receiving, an interrupted send, or cleanup each deregisters the queue and
 * sets it to null, so each instance serves one exchange.
 */
package com.galnemex.oshialertprocessor.monitoring;

import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemon;
import com.galnemex.oshialertprocessor.product.Lib;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/* Functions to send and receive Json objects to/from the RealLoad OSHI Daemon. */
public class OshiDaemonTransmitter {
   private final ConnectedOshiDaemon connectedOshiDaemon;
   /**
    * volatile, so a null written by one thread is seen by cleanup running in another.
    */
   private volatile LinkedBlockingDeque<JsonObject> jsonReceiverQueue = new LinkedBlockingDeque<>();
   private final String jsonReceiverQueueRandomId;

   //------------------------------------------------------------------------------------
   public OshiDaemonTransmitter(final ConnectedOshiDaemon connectedOshiDaemon) {
      // Fourteen random characters, made once per instance and used both as the registration key
      // and as the request's context.
      this.jsonReceiverQueueRandomId = Lib.generateRandomString(14); // Create once unique random id for whole connection 
      this.connectedOshiDaemon = connectedOshiDaemon;

      connectedOshiDaemon.addClientOutputQueue(this.jsonReceiverQueueRandomId, jsonReceiverQueue);
   }

   //------------------------------------------------------------------------------------
   public void sendJsonObject(final JsonObject daemonRequestObject) throws InterruptedException {
      try {
         // The context value is the same key the receive queue was registered under.
         daemonRequestObject.set("context", this.jsonReceiverQueueRandomId);  // Used random id as context id
         // putFirst places the request ahead of anything already queued and can block while the
         // deque is full, which is where an InterruptedException comes from.
         connectedOshiDaemon.getJsonOutputQueue().putFirst(daemonRequestObject);
      } catch(InterruptedException ie)  {
         connectedOshiDaemon.removeClientOutputQueue(this.jsonReceiverQueueRandomId);
         jsonReceiverQueue = null;
         throw ie;
      }
   }

   //------------------------------------------------------------------------------------
   public JsonObject receiveJsonObject(final int timeoutSeconds) throws InterruptedException, IOException {
      try {
         // Wait until JSON object received
         JsonObject daemonResponseObject = jsonReceiverQueue.pollFirst(timeoutSeconds, TimeUnit.SECONDS);
         // pollFirst returns null on timeout, so with timeoutSeconds 30 the caller gets an
         // IOException reading "Timout of 30 seconds exceeded".
         if(daemonResponseObject == null) throw new IOException("Timout of "+timeoutSeconds+" seconds exceeded");  // pollFirst throws InterruptedException, no IOEexception on timout !
         return daemonResponseObject;

      } finally {
         // Runs on a reply, a timeout and an interrupt alike, so the queue never stays registered
         // after a receive.
         connectedOshiDaemon.removeClientOutputQueue(this.jsonReceiverQueueRandomId);
         jsonReceiverQueue = null;                                                    
      }
   }

   //------------------------------------------------------------------------------------
   public void cleanup() {
      // A null queue means it was already deregistered, which makes repeated cleanup calls
      // harmless.
      if(jsonReceiverQueue != null) {  // Null = nicht mehr zu gebrauchen, weil jsonReceiverQueue bereits entfernt wurde !
         connectedOshiDaemon.removeClientOutputQueue(this.jsonReceiverQueueRandomId);
         jsonReceiverQueue = null;
      }
   }

}
