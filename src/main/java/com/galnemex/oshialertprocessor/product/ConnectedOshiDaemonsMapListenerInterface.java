/*
 * Callbacks that ConnectedOshiDaemonsMap invokes after a daemon connects or disconnects; a
 * throwing implementation is unsubscribed.
 */
package com.galnemex.oshialertprocessor.product;

public interface ConnectedOshiDaemonsMapListenerInterface
{
   public void onConnectedOshiDaemon(ConnectedOshiDaemon connectedOshiDaemon) throws Exception;
   
   public void onDisconnectedOshiDaemon(String oshiDaemonUniqueId) throws Exception;
}
