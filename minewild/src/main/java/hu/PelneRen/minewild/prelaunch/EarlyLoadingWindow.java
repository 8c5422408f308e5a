/*
 * Shows a startup progress window before the game loads, and lets startup code report status, ask
 * yes/no questions and learn whether the user cancelled. The static methods all delegate to one
 * Controller, which keeps the current title, detail and progress under a lock and hands views a
 * snapshot supplier and a cancel callback. It builds and shows the view through a UI executor:
 * inline in headless or macOS runs, or through the Swing view otherwise. After open, a watchdog
 * thread closes the window once the thread that opened it dies, and a shutdown hook wakes any
 * blocked prompt. Every call after close is a no-op or returns false.
 */
package hu.PelneRen.minewild.prelaunch;

import java.awt.EventQueue;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class EarlyLoadingWindow {
    private static final System.Logger LOGGER = System.getLogger("MinewildEarlyLoading");
    // Headless and macOS runs use the out-of-process view instead of Swing.
    private static final boolean EXTERNAL = Boolean.getBoolean("java.awt.headless")
            || System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    /**
     * The executor runs tasks inline for the out-of-process view and hands them to the Swing view
     * otherwise; both views get close as the callback they call when they go away.
     */
    private static final Controller CONTROLLER = new Controller(System::nanoTime,
            task -> {
                if (EXTERNAL) {
                    task.run();
                } else {
                    EarlyLoadingSwingView.execute(task);
                }
            },
            (snapshots, cancel) -> EXTERNAL
                    ? new EarlyLoadingRemoteView(snapshots, cancel, EarlyLoadingWindow::close)
                    : new EarlyLoadingSwingView(snapshots, cancel, EarlyLoadingWindow::close));
    /**
     * Ensures that repeated open calls start only one watchdog and register only one shutdown
     * hook.
     */
    private static final AtomicBoolean WATCHDOG_STARTED = new AtomicBoolean();

    private EarlyLoadingWindow() {}

    public static void open() {
        try {
            CONTROLLER.open(Thread.currentThread());
            // Skips the watchdog when open already closed the controller, for example because the
            // view could not be scheduled.
            if (!CONTROLLER.isClosed() && WATCHDOG_STARTED.compareAndSet(false, true)) {
                var watchdog = new Thread(() -> {
                    try {
                        // Polls every 250 ms and stops once the controller is closed, whether by
                        // the watchdog itself or by any other caller.
                        while (!CONTROLLER.isClosed()) {
                            CONTROLLER.checkStartupThread();
                            Thread.sleep(250L);
                        }
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        CONTROLLER.close();
                    } catch (Throwable watchdogFailure) {
                        LOGGER.log(System.Logger.Level.WARNING, "Az előzetes ablak felügyelete leállt.", watchdogFailure);
                        CONTROLLER.close();
                    }
                }, "MinewildEarlyLoadingWatchdog");
                // Daemon, so the watchdog never keeps the JVM alive.
                watchdog.setDaemon(true);
                watchdog.start();
                Runtime.getRuntime().addShutdownHook(
                        new Thread(() -> {
                            // In Swing mode the hook only marks shutdown and wakes waiters; only
                            // the external view is also disposed here.
                            CONTROLLER.signalShutdown();
                            if (EXTERNAL) {
                                CONTROLLER.close();
                            }
                        }, "MinewildEarlyLoadingShutdown"));
            }
        } catch (Throwable failure) {
            // Any failure while opening closes the controller, so later available and confirm
            // calls return false.
            LOGGER.log(System.Logger.Level.WARNING, "Az előzetes indítási ablak nem érhető el.", failure);
            CONTROLLER.close();
        }
    }

    public static void status(String title, String detail) {
        CONTROLLER.status(title, detail);
    }

    public static void progress(String title, String detail, int completed, int total) {
        CONTROLLER.progress(title, detail, completed, total);
    }

    public static void close() {
        CONTROLLER.close();
    }

    public static boolean available() {
        return CONTROLLER.available();
    }

    public static boolean cancelled() {
        return CONTROLLER.cancelled();
    }

    /**
     * Blocks the caller until the user answers. It returns false when the window is unavailable,
     * when called on the event thread, when another prompt is already open, or when the window
     * closes first.
     */
    public static boolean confirm(String title, String detail, List<String> items, String accept) {
        return CONTROLLER.interact(view -> view.prompt(title, detail, items, accept));
    }

    public static void notice(String title, String detail) {
        // Same prompt path with no items and a null accept label; the result is ignored.
        CONTROLLER.interact(view -> view.prompt(title, detail, List.of(), null));
    }

    @FunctionalInterface
    interface UiExecutor {
        void execute(Runnable task) throws Exception;
    }

    @FunctionalInterface
    interface ViewFactory {
        View create(Supplier<Snapshot> snapshots, Runnable cancel) throws Exception;
    }

    interface View {
        void show();

        void dispose();

        /**
         * Views that do not override this decline every prompt at once.
         */
        default CompletableFuture<Boolean> prompt(
                String title,
                String detail,
                List<String> items,
                String accept) {
            return CompletableFuture.completedFuture(false);
        }
    }

    record Snapshot(String title, String detail, int completed, int total, long elapsedMillis, boolean indeterminate) {
        /**
         * Example: 125000 ms gives 125 s and "02:05"; negative values clamp to 0, and minutes do
         * not wrap, so 3600 s gives "60:00".
         */
        String elapsedText() {
            long seconds = Math.max(0L, elapsedMillis) / 1000L;
            return String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
        }
    }

    static final class Controller {
        /**
         * Guards opened, startupThread, the timestamps, title, detail, completed, total and view;
         * the volatile flags below are read without it.
         */
        private final Object lock = new Object();
        private final LongSupplier nanoTime;
        private final UiExecutor executor;
        private final ViewFactory factory;
        private volatile boolean closed;
        private volatile boolean cancelled;
        /**
         * Completed with false by close and signalShutdown, so await returns false instead of
         * waiting for an answer that may never arrive.
         */
        private final CompletableFuture<Boolean> closingSignal =
                new CompletableFuture<>();
        /**
         * Completes when the view has been shown, with false if the controller closed meanwhile;
         * available waits on it.
         */
        private final CompletableFuture<Boolean> shown =
                new CompletableFuture<>();
        /**
         * Allows only one prompt at a time; a second caller gets false instead of queueing.
         */
        private final AtomicBoolean prompting = new AtomicBoolean();
        private volatile boolean shutdownRequested;
        private boolean opened;
        private Thread startupThread;
        private long startedAt;
        private long stoppedAt;
        private String title = "A MINEWILD indul";
        private String detail = "Előkészítés folyamatban…";
        private int completed;
        private int total;
        private ManagedView view;

        Controller(LongSupplier nanoTime, UiExecutor executor, ViewFactory factory) {
            this.nanoTime = Objects.requireNonNull(nanoTime);
            this.executor = Objects.requireNonNull(executor);
            this.factory = Objects.requireNonNull(factory);
        }

        /**
         * Only the first open before close does anything. The owner thread is recorded for
         * checkStartupThread, and view creation is scheduled outside the lock so that a UI thread
         * calling snapshot cannot deadlock against it.
         */
        void open(Thread owner) {
            synchronized (lock) {
                if (isClosed() || opened) {
                    return;
                }
                opened = true;
                startedAt = nanoTime.getAsLong();
                startupThread = Objects.requireNonNull(owner);
            }
            try {
                executor.execute(this::createAndShow);
            } catch (Throwable failure) {
                fail(failure);
            }
        }

        /**
         * A total of 0 makes the snapshot indeterminate.
         */
        void status(String nextTitle, String nextDetail) {
            progress(nextTitle, nextDetail, 0, 0);
        }

        /**
         * Normalises input. Example: progress(null, null, 7, 5) stores the default title, an empty
         * detail, total 5 and completed 5; a negative or zero total forces completed to 0.
         */
        void progress(String nextTitle, String nextDetail, int nextCompleted, int nextTotal) {
            synchronized (lock) {
                if (isClosed()) {
                    return;
                }
                title = nextTitle == null || nextTitle.isBlank() ? "A MINEWILD indul" : nextTitle;
                detail = nextDetail == null ? "" : nextDetail;
                total = Math.max(0, nextTotal);
                completed = total == 0 ? 0 : Math.min(total, Math.max(0, nextCompleted));
            }
        }

        Snapshot snapshot() {
            synchronized (lock) {
                // Elapsed time is 0 before open and freezes at stoppedAt after close, so the timer
                // stops when the window closes.
                long elapsed = opened
                        ? Math.max(0L, (closed ? stoppedAt : nanoTime.getAsLong()) - startedAt) / 1_000_000L
                        : 0L;
                return new Snapshot(title, detail, completed, total, elapsed, total <= 0);
            }
        }

        boolean isClosed() {
            // A requested shutdown counts as closed even before close has run.
            return closed || shutdownRequested;
        }

        boolean cancelled() {
            return cancelled;
        }

        /**
         * Off the event thread it blocks until the view is shown or the controller closes; on the
         * event thread it reports only the current state, so it never waits on the thread that is
         * meant to show the view.
         */
        boolean available() {
            synchronized (lock) {
                if (!opened || isClosed()) {
                    return false;
                }
            }
            // Off the UI thread, wait until the window has actually been shown (or closed).
            if (!shown.isDone() && !isEventThread()) {
                return await(shown);
            }
            return shown.getNow(false) && !isClosed();
        }

        private static boolean isEventThread() {
            Thread caller = Thread.currentThread();
            // In external mode the check compares the thread's class name instead of asking
            // EventQueue.
            if (EXTERNAL) {
                return caller.getClass().getName().equals("java.awt.EventDispatchThread");
            }
            return EventQueue.isDispatchThread();
        }

        boolean interact(Function<View, CompletableFuture<Boolean>> action) {
            // The checks run in this order so that the prompting flag is taken only when a prompt
            // can really run; refusing on the event thread keeps that thread from blocking in
            // await.
            if (isClosed() || isEventThread() || !available() || !prompting.compareAndSet(false, true)) {
                return false;
            }
            var response = new CompletableFuture<Boolean>();
            try {
                executor.execute(() -> {
                    try {
                        ManagedView target;
                        // The view is read under the lock on the executor thread; it is null once
                        // close has taken it.
                        synchronized (lock) {
                            target = view;
                        }
                        if (target == null || isClosed()) {
                            response.complete(false);
                        } else {
                            action.apply(target.delegate).whenComplete((accepted, acceptFailure) -> {
                                if (acceptFailure != null) {
                                    response.completeExceptionally(acceptFailure);
                                } else {
                                    // A null answer counts as declined.
                                    response.complete(Boolean.TRUE.equals(accepted));
                                }
                            });
                        }
                    } catch (Throwable actionFailure) {
                        response.completeExceptionally(actionFailure);
                    }
                });
                // If the executor throws, fail closes the controller; the finally block still
                // releases the prompting flag.
                return await(response);
            } catch (Throwable failure) {
                fail(failure);
                return false;
            } finally {
                prompting.set(false);
            }
        }

        private boolean await(CompletableFuture<Boolean> response) {
            try {
                // Whichever completes first wins; the closing signal yields false, and an
                // accepting answer still becomes false if the controller closed in the meantime.
                return response.applyToEither(closingSignal, accepted -> accepted).get()
                        && !isClosed();
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag and closes the window, since the wait can no longer
                // be trusted.
                Thread.currentThread().interrupt();
                close();
            } catch (Throwable failure) {
                fail(failure);
            }
            return false;
        }

        void checkStartupThread() {
            Thread owner;
            synchronized (lock) {
                owner = startupThread;
            }
            // A null owner means never opened or already closed; a dead owner means startup ended
            // without calling close.
            if (owner != null && !owner.isAlive()) {
                close();
            }
        }

        void signalShutdown() {
            // The flag is set before the signal completes, so awakened waiters already see
            // isClosed as true.
            shutdownRequested = true;
            closingSignal.complete(false);
        }

        /**
         * Passed to the view as its cancel action; cancelled is set before close, so waiters woken
         * by close already read cancelled() as true.
         */
        private void cancel() {
            cancelled = true;
            close();
        }

        /**
         * Idempotent. The view is taken and cleared under the lock so only one caller disposes it;
         * disposal is scheduled on the UI executor and falls back to the calling thread if
         * scheduling fails.
         */
        void close() {
            ManagedView closing;
            synchronized (lock) {
                if (closed) {
                    return;
                }
                stoppedAt = opened ? nanoTime.getAsLong() : 0L;
                closed = true;
                startupThread = null;
                closing = view;
                view = null;
            }
            closingSignal.complete(false);
            if (closing != null) {
                try {
                    executor.execute(() -> disposeSafely(closing));
                } catch (Throwable failure) {
                    LOGGER.log(System.Logger.Level.WARNING, "Az előzetes ablak zárása nem ütemezhető.", failure);
                    disposeSafely(closing);
                }
            }
        }

        /**
         * Runs on the UI executor and re-checks closed at each step. A view created after close is
         * disposed instead of stored, so no window stays open once close has run.
         */
        private void createAndShow() {
            if (isClosed()) {
                return;
            }
            ManagedView created = null;
            try {
                created = new ManagedView(
                        Objects.requireNonNull(factory.create(this::snapshot, this::cancel)));
                boolean shouldShow;
                synchronized (lock) {
                    shouldShow = !isClosed();
                    if (shouldShow) {
                        view = created;
                    }
                }
                if (shouldShow && !isClosed()) {
                    created.show();
                    shown.complete(!isClosed());
                } else {
                    disposeSafely(created);
                }
            } catch (Throwable failure) {
                // fail closes the controller, which may already dispose the stored view; the
                // disposed flag in ManagedView makes the second dispose here a no-op.
                fail(failure);
                if (created != null) {
                    disposeSafely(created);
                }
            }
        }

        private void fail(Throwable failure) {
            LOGGER.log(System.Logger.Level.WARNING, "Az előzetes indítási ablak hibája.", failure);
            close();
        }

        private static void disposeSafely(ManagedView target) {
            try {
                target.dispose();
            } catch (Throwable failure) {
                LOGGER.log(System.Logger.Level.WARNING, "Az előzetes ablak bezárásakor hiba történt.", failure);
            }
        }
    }

    /**
     * Wraps every view so that show is skipped after dispose and the delegate's dispose runs at
     * most once, however many paths call it.
     */
    private static final class ManagedView implements View {
        private final View delegate;
        private final AtomicBoolean disposed = new AtomicBoolean();

        private ManagedView(View delegate) {
            this.delegate = delegate;
        }

        @Override
        public void show() {
            if (!disposed.get()) {
                delegate.show();
            }
        }

        @Override
        public void dispose() {
            if (disposed.compareAndSet(false, true)) {
                delegate.dispose();
            }
        }
    }
}
