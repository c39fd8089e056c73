package com.adobe.fmdita.common;

import java.util.HashMap;
import java.util.Map;

/**
 * One lock per key: a thread taking a key held by another thread waits until it is released.
 * A thread may take a key it already holds; releasing a key the thread does not hold does
 * nothing.
 */
public class KeyBasedLock {

    private final Map<String, Thread> owners = new HashMap<>();

    public synchronized void getLockForKey(String key) throws InterruptedException {
        Thread current = Thread.currentThread();
        // Waits in a loop, as wakeups come for every released key; notifyAll below wakes waiters
        // on all keys.
        while (owners.containsKey(key) && owners.get(key) != current) {
            wait();
        }
        // No hold count: taking a key twice needs only one release.
        owners.put(key, current);
    }

    public synchronized void releaseLockForKey(String key) {
        if (owners.get(key) == Thread.currentThread()) {
            owners.remove(key);
            notifyAll();
        }
    }
}
