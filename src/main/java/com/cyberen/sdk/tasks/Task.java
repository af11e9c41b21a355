package com.cyberen.sdk.tasks;

/**
 * Common contract for tasks that report which feature they serve.
 */
public interface Task {

    /**
     * Get the desired feature identifier
     */
    abstract int getRequestCode();

}
