/*
 * Keeps, per OSHI daemon id, the pending NotifyDisconnectedOshiDaemonThread and a record that the
 * daemon was ever disconnected, in two static maps each guarded by its own lock.
 * addNotificationThread records the id and registers the thread unless one is already held for it.
 * cancelNotifyDisconnectedOshiDaemonThread interrupts a held live thread, and the thread's run
 * calls removeNotificationThread on exit.
 */
package com.galnemex.oshialertprocessor.product;

import java.util.HashMap;

//
// Effectively this map is a collection of "notifyDisconnectedOshiDaemonThread" threads.
// The threads are waiting before notifying users of disconnected OSHI daemons and
// they can be interrupted using this map.

public class NotifyDisconnectedOshiDaemonsMap {
    /**
     * Value is the time of the latest add for that id; entries are never removed here, so
     * isReconnectedOshiDaemon stays true once a daemon was added.
     */
    private static final HashMap<String, Long> everDisconnectedDaemonMap = new HashMap<String, Long>();
    private static final HashMap<String, NotifyDisconnectedOshiDaemonThread> disconnectedDaemonThreadMap = new HashMap<String, NotifyDisconnectedOshiDaemonThread>();

    private NotifyDisconnectedOshiDaemonsMap() {
    }

    public static boolean addNotificationThread(NotifyDisconnectedOshiDaemonThread notifyDisconnectedOshiDaemonThread) {
        // remember ever disconnected OSHI daemon
        synchronized(everDisconnectedDaemonMap) {
            // Recorded even when the add below returns false for a duplicate id.
            everDisconnectedDaemonMap.put(notifyDisconnectedOshiDaemonThread.getOshiDaemonUniqueId(), System.currentTimeMillis());
        }

        synchronized(disconnectedDaemonThreadMap) {
            // At most one thread is held per daemon id; a false result means the given thread was
            // not stored.
            if (disconnectedDaemonThreadMap.containsKey(notifyDisconnectedOshiDaemonThread.getOshiDaemonUniqueId()) == true) {
                return false;
            }
            disconnectedDaemonThreadMap.put(notifyDisconnectedOshiDaemonThread.getOshiDaemonUniqueId(), notifyDisconnectedOshiDaemonThread);
            return true;
        }
    }

    public static void removeNotificationThread(String oshiDaemonUniqueId) {
        synchronized(disconnectedDaemonThreadMap) {
            disconnectedDaemonThreadMap.remove(oshiDaemonUniqueId);
        }
    }

    public static boolean isReconnectedOshiDaemon(String oshiDaemonUniqueId) {
        synchronized (everDisconnectedDaemonMap) {
            return everDisconnectedDaemonMap.containsKey(oshiDaemonUniqueId);
        }
    }

    public static boolean cancelNotifyDisconnectedOshiDaemonThread(String oshiDaemonUniqueId) {
        synchronized(disconnectedDaemonThreadMap) {
            if (disconnectedDaemonThreadMap.containsKey(oshiDaemonUniqueId) == true) {
                // find the existing thread and interrupt it to cancel its notifications
                NotifyDisconnectedOshiDaemonThread notifyDisconnectedOshiDaemonThread = disconnectedDaemonThreadMap.get(oshiDaemonUniqueId);
                // A registered thread not yet started, or one finishing run before its entry is
                // removed, is not alive; then nothing is interrupted and the entry stays.
                if (notifyDisconnectedOshiDaemonThread.isAlive() == false) {
                    return false;
                } else {
                    notifyDisconnectedOshiDaemonThread.interrupt();
                    return true;
                }
            } else {
                return false;
            }
        }
    }
}
