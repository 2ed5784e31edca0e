/*
 * Picks an executor by id from a map and falls back to the default executor.
 */
package com.vmware.hms.task;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * {@link ExecutorSelector} implementation that uses executorId to select correct {@link Executor}
 */
public class DefaultExecutorSelector implements ExecutorSelector {
    protected final Executor defaultExecutor;
    protected final Map<String, Executor> executors;

    public DefaultExecutorSelector(Executor defaultExecutor, Map<String, Executor> executors) {
        this.defaultExecutor = defaultExecutor;
        this.executors = executors;
    }

    @Override
    public Executor select(String executorId) {
        // A null map, a null id or an id that is absent from the map all return defaultExecutor.
        // Because containsKey is checked, an id mapped to null returns null.
        return (executors != null && executorId != null && executors.containsKey(executorId)) ?
                executors.get(executorId) : defaultExecutor;
    }
}
