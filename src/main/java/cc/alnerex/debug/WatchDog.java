package cc.alnerex.debug;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the set of the app's long-lived looper threads: a thread registers itself once it runs
 * (checkEnabled) and leaves when it exits (unregisterCurrentThread).
 */
public final class WatchDog {
    private static final Logger logger = LoggerFactory.getLogger(WatchDog.class);
    private static final WatchDog instance = new WatchDog();

    private final Set<Thread> threads = new CopyOnWriteArraySet<Thread>();

    private WatchDog() {
    }

    public static WatchDog getInstance() {
        return instance;
    }

    public void checkEnabled() {
        if (threads.add(Thread.currentThread())) {
            logger.debug("watching " + Thread.currentThread().getName());
        }
    }

    public void unregisterCurrentThread() {
        if (threads.remove(Thread.currentThread())) {
            logger.debug("stop watching " + Thread.currentThread().getName());
        }
    }

    public Set<Thread> getThreads() {
        return threads;
    }
}
