package com.dordalio.common.appconn;

/**
 * A task provided by the local component, run for each received call of its code.
 * <br><br>
 */
public interface Task {
    /**
     * Executes the call.
     *
     * @param conn The conn on which the msg was received.
     * @param msg The received msg.
     * @return The ret msg for a sync call; ignored otherwise.
     * @throws Exception If the task fails.
     */
    Message execute(Conn conn, Message msg) throws Exception;
}
