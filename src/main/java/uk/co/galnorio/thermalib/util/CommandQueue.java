package uk.co.galnorio.thermalib.util;

import java.util.LinkedList;

/**
 * Runs asynchronous commands one at a time. A command that started is current until its owner
 * calls commandCompleted(); a command that could not start is dropped and the next one runs.
 */
public abstract class CommandQueue {

    public enum Status { SUCCEEDED, FAILED, QUEUE_ACCEPTED, QUEUE_REJECTED }

    public abstract class AsyncCommand {

        /**
         * Starts the command; false when it could not be started.
         */
        public abstract boolean execute();

        public abstract void reportStatus(Status st);
    }

    private final LinkedList<AsyncCommand> pending = new LinkedList<>();
    private AsyncCommand current;

    /**
     * Commands waiting or running.
     */
    public synchronized int size() {
        return pending.size() + (current == null ? 0 : 1);
    }

    protected void submit(AsyncCommand command) {
        synchronized (this) {
            pending.add(command);
        }
        command.reportStatus(Status.QUEUE_ACCEPTED);
        runNext();
    }

    /**
     * Ends the current command and starts the next one.
     */
    public void commandCompleted() {
        synchronized (this) {
            current = null;
        }
        runNext();
    }

    private void runNext() {
        while (true) {
            AsyncCommand command;
            synchronized (this) {
                if (current != null || pending.isEmpty()) return;
                command = pending.removeFirst();
                current = command;
            }
            if (command.execute()) {
                command.reportStatus(Status.SUCCEEDED);
                return;
            }
            command.reportStatus(Status.FAILED);
            synchronized (this) {
                if (current == command) current = null;
            }
        }
    }
}
