/*
 * Runs each download worker on a cached pool that reuses idle threads and makes new ones as
 * needed.
 */
package com.bridetra.platform.kwdownload.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The threads the download workers run on.
 */
public class TaskExecutor {
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "dk-download");
            // Daemon threads do not keep the process from ending while downloads still run.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void executeTask(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
