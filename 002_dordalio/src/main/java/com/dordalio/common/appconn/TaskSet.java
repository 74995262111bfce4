package com.dordalio.common.appconn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set of tasks keyed by msg code, read by the handler threads of the conns.
 * <br><br>
 */
public class TaskSet {
    private final Map<Integer, Task> taskMap = new ConcurrentHashMap<>();

    /**
     * Adds the task run for the msgs of the given code, replacing any earlier one.
     *
     * @param code The msg code.
     * @param task The task.
     */
    public void add(int code, Task task) {
        taskMap.put(code, task);
    }

    /**
     * Gets the task of the given code.
     *
     * @param code The msg code.
     * @return The task, or null if none.
     */
    public Task get(int code) {
        return taskMap.get(code);
    }
}
