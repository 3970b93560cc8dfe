/*
 * Three operations: whether a job should start, whether it is running, and a stop request.
 */
package com.milator.cdaily.support.threads;

public interface WorkerThread {
    boolean shouldRun();

    boolean isRunning();

    void interrupt();
}
