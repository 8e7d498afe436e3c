/*
 * Runs push notification sending on a pool of daemon worker threads that all block on one shared
 * queue. startDispatcher creates and starts the workers, and addPushNotificationToQueue feeds the
 * queue. The count getters add up the tallies kept by each worker. stopDispatcher interrupts the
 * live workers and empties the queue, so notifications still waiting are dropped rather than sent.
 */
package com.galnemex.oshialertprocessor.mobilecompanion;

import com.galnemex.oshialertprocessor.internal.ServerContext;

import java.util.ArrayList;

public class MobileCompanionTransmitDispatcher {

    private final ServerContext serverContext;
    private final MobileCompanionTransmitQueue mobileCompanionTransmitQueue = new MobileCompanionTransmitQueue();
    private final ArrayList<MobileCompanionTransmitThread> dispatcherThreadList = new ArrayList<>();

    public MobileCompanionTransmitDispatcher(ServerContext serverContext) {
        this.serverContext = serverContext;
    }

    /**
     * A zero or negative count starts no threads. Threads are appended to the existing list, and
     * names count from 1 on every call.
     */
    public void startDispatcher(int numberOfDispatcherThreads) {
        for (int x = 0; x < numberOfDispatcherThreads; x++) {
            MobileCompanionTransmitThread dispatcherThread = new MobileCompanionTransmitThread(serverContext, mobileCompanionTransmitQueue);
            // As daemons, these workers do not keep the JVM running at exit.
            dispatcherThread.setDaemon(true);
            String threadName = "MobileCompanion-Dispatcher"; //$NON-NLS-1$
            threadName = threadName + "-" + (x+1); //$NON-NLS-1$
            dispatcherThread.setName(threadName);
            dispatcherThread.start();
            dispatcherThreadList.add(dispatcherThread);
        }
    }

    public void stopDispatcher() {
        for (MobileCompanionTransmitThread dispatcherThread : dispatcherThreadList) {
            if (dispatcherThread.isAlive()) {
                dispatcherThread.interrupt();
            }
        }
        // Clearing happens after the interrupts, so waiting items are discarded rather than
        // drained.
        mobileCompanionTransmitQueue.clearQueue();
        // With the list empty, both count getters return 0 until new threads are started.
        dispatcherThreadList.clear();
    }

    /**
     * The call is accepted before startDispatcher too; the notification then waits in the queue
     * until a worker exists.
     */
    public void addPushNotificationToQueue(PushNotification pushNotification) throws MobileCompanionTransmitException {
        mobileCompanionTransmitQueue.addPushNotification(pushNotification);
    }

    public MobileCompanionTransmitQueue getMobileCompanionTransmitQueue() {
        return mobileCompanionTransmitQueue;
    }

    /**
     * Sums the current workers' atomic counters; the total is not a single atomic snapshot across
     * threads.
     */
    public long getSuccessCount() {
        long successCount = 0;
        for (MobileCompanionTransmitThread dispatcherThread : dispatcherThreadList) {
            successCount += dispatcherThread.getSuccessCount();
        }
        return successCount;
    }

    public long getErrorCount() {
        long errorCount = 0;
        for (MobileCompanionTransmitThread dispatcherThread : dispatcherThreadList) {
            errorCount += dispatcherThread.getErrorCount();
        }
        return errorCount;
    }

}
