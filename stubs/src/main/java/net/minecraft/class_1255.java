/*
 * Stand-in for Minecraft's class_1255 (the thread executor the client extends): tasks handed to
 * execute wait in a queue until the client's tick runs them.
 */
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class class_1255<R extends Runnable> implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    @Override public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the tasks queued so far. */
    protected void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null;) task.run();
    }
}
