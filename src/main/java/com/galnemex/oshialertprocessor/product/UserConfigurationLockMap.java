/*
 * Hands out one ReentrantLock per user id, created on first request under the map's monitor so
 * concurrent callers for the same id share one lock; shown code never removes locks.
 */
package com.galnemex.oshialertprocessor.product;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * used for user synchronisation.
 */
public class UserConfigurationLockMap {
    private static final HashMap<Long, ReentrantLock> lockMap = new HashMap<Long, ReentrantLock>();

    private UserConfigurationLockMap() {

    }

    public static ReentrantLock getUserIdLockObject(final long userId) {
        synchronized(lockMap) {
            if (!lockMap.containsKey(Long.valueOf(userId))) {
                lockMap.put(Long.valueOf(userId), new ReentrantLock());
            }
            return lockMap.get(Long.valueOf(userId));
        }
    }

}
