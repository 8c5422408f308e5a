/*
 * Plays the child process for EarlyLoadingRemoteView: it reads the frames the view writes and
 * writes reply bytes back over NIO pipes. The snapshot supplier is fixed, and the cancel and
 * failure callbacks complete futures the test waits on. Frames seen here start with 5 for a prompt
 * and 4 for progress; replies are 3 followed by an answer byte, 2 for cancel, and 6 for failure.
 */
package hu.PelneRen.minewild.prelaunch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EarlyLoadingRemoteViewTest {
    private final CompletableFuture<Void> cancelled = new CompletableFuture<>(), failed = new CompletableFuture<>();
    /**
     * The fixed snapshot is what the progress frame carries; only its first five values are read
     * back.
     */
    private final EarlyLoadingRemoteView view = new EarlyLoadingRemoteView(
            () -> new EarlyLoadingWindow.Snapshot("Letöltés", "a.jar", 2, 5, 1500L, false),
            () -> cancelled.complete(null), () -> failed.complete(null));

    @Test
    void framesTravelBetweenTheProcesses() throws Exception {
        // NIO pipes, since java.io's piped streams fail once a writing thread has ended.
        Pipe replies = Pipe.open(), commands = Pipe.open();
        // The view reads from the replies pipe and writes to the commands pipe; the test holds the
        // opposite ends.
        view.connect(Channels.newInputStream(replies.source()), Channels.newOutputStream(commands.sink()));
        DataInputStream child = new DataInputStream(Channels.newInputStream(commands.source()));
        DataOutputStream answer = new DataOutputStream(Channels.newOutputStream(replies.sink()));

        CompletableFuture<Boolean> question = view.prompt("Frissítés", "Új verzió", List.of("a.jar"), null);
        // A second prompt while the first is open is expected to resolve false at once. The next
        // frame read is still the first prompt's.
        assertFalse(view.prompt("Másik", "", List.of(), "Igen").get(10, TimeUnit.SECONDS));
        assertEquals(5, child.readByte());
        assertEquals(List.of("Frissítés", "Új verzió", "", 1, "a.jar"),
                List.of(child.readUTF(), child.readUTF(), child.readUTF(), child.readInt(), child.readUTF()));
        // Reply 3 carries the answer byte 1, which resolves the open prompt true.
        answer.write(new byte[] {3, 1});
        answer.flush();
        assertTrue(question.get(10, TimeUnit.SECONDS));

        // The progress loop is started by show, which needs a desktop for its child process.
        Method progress = EarlyLoadingRemoteView.class.getDeclaredMethod("sendProgress");
        progress.setAccessible(true);
        // Runs on a pool thread so this thread stays free to read the frame; the task is never
        // awaited.
        CompletableFuture.runAsync(() -> {
            try {
                progress.invoke(view);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(4, child.readByte());
        assertEquals(List.of("Letöltés", "a.jar", 2, 5, 1500L),
                List.of(child.readUTF(), child.readUTF(), child.readInt(), child.readInt(), child.readLong()));

        CompletableFuture<Boolean> open = view.prompt("Frissítés", "", List.of(), "Igen");
        // Reply 2 is expected to fire the cancel callback and resolve the open prompt false,
        // without reporting a failure.
        answer.write(2);
        answer.flush();
        cancelled.get(10, TimeUnit.SECONDS);
        assertFalse(open.get(10, TimeUnit.SECONDS));
        assertFalse(failed.isDone());
    }

    @Test
    void aFailureReplyReportsTheLostWindow() throws Exception {
        // A lone 6 is the only input; the null output stream discards every frame. After the
        // failure, prompts resolve false and cancel is never called.
        view.connect(new ByteArrayInputStream(new byte[] {6}), OutputStream.nullOutputStream());
        failed.get(10, TimeUnit.SECONDS);
        assertFalse(view.prompt("Frissítés", "", List.of(), "Igen").get(10, TimeUnit.SECONDS));
        assertFalse(cancelled.isDone());
    }
}
