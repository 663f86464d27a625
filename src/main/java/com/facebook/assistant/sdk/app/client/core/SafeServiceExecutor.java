/*
 * A lock guards the flag and the queue, but no task ever runs while holding it, so a task may call
 * back into this executor.
 */
package com.facebook.assistant.sdk.app.client.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs tasks that need a service connection. While the connection is not ready, tasks are held in
 * arrival order; setReady(true) runs the held ones, and setReady(false) makes later tasks wait again.
 */
public class SafeServiceExecutor {
    private final List<Runnable> mPendingTasks = new ArrayList<>();
    private boolean mIsReady;

    public synchronized boolean isReady() {
        return mIsReady;
    }

    public void setReady(boolean ready) {
        List<Runnable> tasks;
        synchronized (this) {
            mIsReady = ready;
            if (!ready) {
                return;
            }
            // Held tasks are copied and cleared under the lock, then run outside it. A task that
            // arrives while the copy is draining sees ready and runs at once, possibly before the
            // remaining held ones.
            tasks = new ArrayList<>(mPendingTasks);
            mPendingTasks.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }

    public void safeExecute(Runnable task) {
        synchronized (this) {
            if (!mIsReady) {
                mPendingTasks.add(task);
                return;
            }
        }
        task.run();
    }
}
