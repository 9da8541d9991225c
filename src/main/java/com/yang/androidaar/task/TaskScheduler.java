/*
 * Runs repeating tasks on the main looper, each under an integer id that cancel takes to stop it.
 * The map from id to live Runnable is the only record of which tasks are active. Scheduling,
 * cancelling and each run's rescheduling all consult it under the scheduler's lock.
 */
package com.yang.androidaar.task;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class TaskScheduler {

    //region 单例模式
    private static TaskScheduler instance;
    public static TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }
    //endregion

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Runnable> tasks = new HashMap<>();
    private int nextId = 1;

    // Runs r every periodMs on the main looper, first run after periodMs.
    public synchronized int scheduleRepeating(final long periodMs, final Runnable r) {
        // Ids start at 1 and only rise, so the first call returns 1 and ids are never reused.
        final int id = nextId++;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                r.run();
                // r may have cancelled its own task
                synchronized (TaskScheduler.this) {
                    // The identity check means a task whose id was removed, including by r itself,
                    // is not posted again after the current run.
                    if (tasks.get(id) == this) {
                        handler.postDelayed(this, periodMs);
                    }
                }
            }
        };
        tasks.put(id, task);
        handler.postDelayed(task, periodMs);
        return id;
    }

    public synchronized void cancel(int id) {
        Runnable task = tasks.remove(id);
        if (task != null) {
            handler.removeCallbacks(task);
        }
    }
}
