/*
 * Wraps a blocking deque as a FIFO of push notifications. Producers add at the front and workers
 * block taking from the back, so the oldest added item is sent first.
 */
package com.galnemex.oshialertprocessor.mobilecompanion;

import java.util.concurrent.LinkedBlockingDeque;

public class MobileCompanionTransmitQueue {

    private final LinkedBlockingDeque<PushNotification> linkedBlockingDeque = new LinkedBlockingDeque<>();

    /**
     * Only initial-state notifications are accepted, and they are marked pending before insertion,
     * so adding the same instance a second time throws.
     */
    public void addPushNotification(PushNotification pushNotification) throws MobileCompanionTransmitException {
        if (pushNotification.getTransmitState() != PushNotification.TRANSMIT_STATE_INITIAL) {
            throw new MobileCompanionTransmitException("Illegal operation - push notification transmit state is other than 'initial'");
        }
        pushNotification.setTransmitStatePending();
        linkedBlockingDeque.addFirst(pushNotification);
    }

    public PushNotification getNextPushNotification() throws InterruptedException {
        // Blocks until an element exists; an interrupt raises InterruptedException, which ends the
        // worker loop.
        return linkedBlockingDeque.takeLast();
    }

    public int getQueueSize() {
        return linkedBlockingDeque.size();
    }

    public PushNotification[] getQueueElements() {
        return linkedBlockingDeque.toArray(new PushNotification[0]);
    }

    public void clearQueue() {
        linkedBlockingDeque.clear();
    }

}
