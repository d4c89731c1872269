package com.valnovia.gracedigitalsdk.helper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the latest task handed in, once, at a fixed period; older tasks not yet run are dropped.
 */
public class CurrentTaskExecutor {
    private Runnable _currTask;
    private ScheduledExecutorService _executor;

    public synchronized void setCurrTask(Runnable task) {
        _currTask = task;
    }

    private synchronized Runnable takeCurrTask() {
        Runnable task = _currTask;
        _currTask = null;
        return task;
    }

    public void startExecution(int ms) {
        stopExecution();
        _executor = Executors.newSingleThreadScheduledExecutor();
        _executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Runnable task = takeCurrTask();
                if (task != null)
                    task.run();
            }
        }, 0, ms, TimeUnit.MILLISECONDS);
    }

    /** A task still pending runs once more before the executor shuts down. */
    public void stopExecution() {
        if (_executor != null) {
            Runnable task = takeCurrTask();
            if (task != null)
                _executor.execute(task);
            _executor.shutdown();
            _executor = null;
        }
    }
}
