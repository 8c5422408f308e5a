/*
 * Tests EarlyLoadingWindow.Controller with a hand-set nanosecond clock, a task runner that runs
 * each task immediately on the calling thread, and a view factory that keeps the cancel callback
 * and returns FakeView. FakeView signals each prompt through a semaphore and returns a future the
 * test completes by hand. The cases cover snapshot normalisation and elapsed time, one prompt at a
 * time, and closing through cancel or a failed show.
 */
package hu.PelneRen.minewild.prelaunch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EarlyLoadingWindowTest {
    /**
     * One-element arrays let the lambdas read and change these values.
     */
    private final long[] now = {0L};
    private final Runnable[] cancel = new Runnable[1];
    private final FakeView view = new FakeView();

    private static final class FakeView implements EarlyLoadingWindow.View {
        final Semaphore asked = new Semaphore(0);
        volatile CompletableFuture<Boolean> answer;
        volatile boolean failShow, disposed;

        @Override public void show() {
            // With failShow set, opening the view throws.
            if (failShow) throw new IllegalStateException("nincs kijelző");
        }

        @Override public void dispose() {
            disposed = true;
        }

        @Override public CompletableFuture<Boolean> prompt(String title, String detail, List<String> items, String accept) {
            asked.release();
            return answer;
        }
    }

    private EarlyLoadingWindow.Controller open() {
        // Runnable::run runs each task immediately on the caller, so open and the view calls
        // happen before open() returns.
        var controller = new EarlyLoadingWindow.Controller(() -> now[0], Runnable::run, (snapshots, onCancel) -> {
            cancel[0] = onCancel;
            return view;
        });
        controller.open(Thread.currentThread());
        return controller;
    }

    private CompletableFuture<Boolean> confirm(EarlyLoadingWindow.Controller controller) throws InterruptedException {
        view.answer = new CompletableFuture<>();
        // interact runs on another thread because it waits for the view's answer. The semaphore
        // confirms the prompt reached the view within 10 s.
        var result = CompletableFuture.supplyAsync(() -> controller.interact(v -> v.prompt("Frissítés", "", List.of("a.jar"), "Igen")));
        assertTrue(view.asked.tryAcquire(10, TimeUnit.SECONDS));
        return result;
    }

    @Test
    void snapshotsAreNormalisedAndTheTimerStopsAtClose() {
        now[0] = 5_000_000_000L;
        var controller = open();
        // Opened at 5e9 ns. Then title null becomes "A MINEWILD indul", detail null becomes "",
        // and 7 of 5 is clamped to 5. After 2.5e9 ns more, elapsed reads 2500 ms.
        controller.progress(null, null, 7, 5);
        now[0] += 2_500_000_000L;
        assertEquals(new EarlyLoadingWindow.Snapshot("A MINEWILD indul", "", 5, 5, 2500L, false), controller.snapshot());
        // A negative done count of -3 is raised to 0.
        controller.progress("Letöltés", "a.jar", -3, 4);
        assertEquals(new EarlyLoadingWindow.Snapshot("Letöltés", "a.jar", 0, 4, 2500L, false), controller.snapshot());
        controller.status("Ellenőrzés", "b.jar");
        // After close, the elapsed time stays at 2500 ms and later status calls are ignored.
        // status set the counts to 0 of 0, and closed is true.
        controller.close();
        now[0] += 1_000_000_000L;
        controller.status("Később", "");
        assertEquals(new EarlyLoadingWindow.Snapshot("Ellenőrzés", "b.jar", 0, 0, 2500L, true), controller.snapshot());
        assertTrue(view.disposed);
    }

    @Test
    void promptsAreAnsweredByTheViewOneAtATime() throws Exception {
        var controller = open();
        assertTrue(controller.available());
        var first = confirm(controller);
        // While the first prompt is pending, another interact returns false at once.
        assertFalse(controller.interact(v -> CompletableFuture.completedFuture(true)));
        view.answer.complete(true);
        assertTrue(first.get(10, TimeUnit.SECONDS));

        var waiting = confirm(controller);
        // Closing answers the waiting prompt false and disposes the view.
        controller.close();
        assertFalse(waiting.get(10, TimeUnit.SECONDS));
        assertFalse(controller.available());
        assertTrue(view.disposed);
    }

    @Test
    void cancelAndAFailedShowCloseTheController() {
        var controller = open();
        // Runs the stored cancel callback as the view would.
        cancel[0].run();
        assertTrue(controller.cancelled() && controller.isClosed() && view.disposed);
        assertFalse(controller.available());

        // The same FakeView is reused, so disposed is cleared before show is made to fail. A
        // failed show closes the controller without counting as a cancel.
        view.disposed = false;
        view.failShow = true;
        var failed = open();
        assertTrue(failed.isClosed() && view.disposed);
        assertFalse(failed.cancelled() || failed.available());
    }
}
