/*
 * Stand-in for Minecraft's client class (class_310), with the intermediary names the mod calls:
 * method_1551 (the instance), method_24287 (window title), method_1574 (one tick, running the
 * queued tasks), method_1592 (schedule stop), close, field_1755 (current screen) and method_1507
 * (set screen). No game, window or rendering.
 */
package net.minecraft;

public class class_310 extends class_1255<Runnable> {
    private static volatile class_310 instance;
    private volatile boolean running = true;
    private long ticks;
    public volatile class_437 field_1755;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public String method_24287() {
        return "Minecraft";
    }

    public void method_1574() {
        ticks++;
        runTasks();
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
    }

    public void method_1592() {
        running = false;
    }

    public void close() {
        running = false;
    }

    /** Stand-in only: false once a stop was scheduled. */
    public boolean isRunning() {
        return running;
    }

    /** Stand-in only: how many ticks ran. */
    public long ticks() {
        return ticks;
    }
}
