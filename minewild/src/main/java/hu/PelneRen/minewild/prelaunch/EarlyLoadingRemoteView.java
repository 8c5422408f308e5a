/*
 * Shows the loading window in a separate Java process and talks to it over that process's standard
 * input and output. On the parent side, show starts a child JVM that runs this class's main, and
 * connect then wires up the pipes. A reply thread reacts to READY, CANCEL and ANSWER. A progress
 * thread sends a STATUS frame every 200 ms, and prompt sends one PROMPT frame and waits for the
 * matching ANSWER. On the child side, main reads those frames, drives an EarlyLoadingSwingView and
 * writes one-byte events back. The disposed flag and the pending question are shared by all
 * threads, and dispose is the single point that ends them.
 */
package hu.PelneRen.minewild.prelaunch;

import java.awt.AWTError;
import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/** Betöltőablak-nézet, amely a Swing-ablakot külön Java-folyamatban futtatja. */
final class EarlyLoadingRemoteView implements EarlyLoadingWindow.View {
    /**
     * One-byte event codes shared by both processes: STATUS and PROMPT go from parent to child,
     * the rest go from child to parent. Any byte a loop does not handle, including FAILURE in
     * readReplies, ends that loop.
     */
    private static final int READY = 1, CANCEL = 2, ANSWER = 3, STATUS = 4, PROMPT = 5, FAILURE = 6;

    private final Supplier<EarlyLoadingWindow.Snapshot> snapshots;
    private final Runnable cancel, failed;
    private final AtomicBoolean disposed = new AtomicBoolean();
    private final CompletableFuture<Boolean> ready = new CompletableFuture<>();
    /**
     * Holds the only open question, or null when there is none.
     */
    private final AtomicReference<CompletableFuture<Boolean>> pending = new AtomicReference<>();
    /**
     * Volatile because show writes these fields while dispose and the process-exit callback read
     * them on other threads.
     */
    private volatile Process process;
    private volatile Path copiedJar;
    /**
     * Every write to this stream happens under synchronized(this), so STATUS and PROMPT frames
     * never interleave.
     */
    private DataOutputStream output;

    EarlyLoadingRemoteView(Supplier<EarlyLoadingWindow.Snapshot> snapshots, Runnable cancel, Runnable failed) {
        this.snapshots = snapshots;
        this.cancel = cancel;
        this.failed = failed;
    }

    @Override public void show() {
        try {
            Path source = Path.of(EarlyLoadingRemoteView.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A directory location means unpackaged classes, which run in place. Otherwise the
            // child runs from a temporary copy of the jar.
            Path copy = Files.isDirectory(source) ? null
                    : Files.createTempFile("minewild-loading-", ".jar");
            Process started;
            try {
                if (copy != null) Files.copy(source, copy, StandardCopyOption.REPLACE_EXISTING);
                String classPath = copy == null ? developmentClassPath(source) : copy.toString();
                ProcessBuilder builder = new ProcessBuilder(StandaloneJava.executable().toString(),
                        "-cp", classPath, EarlyLoadingRemoteView.class.getName());
                // Removing these variables keeps JVM options from the parent's environment from
                // being applied to the child.
                for (String variable : List.of("JAVA_TOOL_OPTIONS", "_JAVA_OPTIONS", "JDK_JAVA_OPTIONS")) {
                    builder.environment().remove(variable);
                }
                // Only stderr is inherited, because stdin and stdout carry the binary protocol.
                builder.redirectError(ProcessBuilder.Redirect.INHERIT);
                started = builder.start();
            } catch (Exception failure) {
                if (copy != null) Files.deleteIfExists(copy);
                throw failure;
            }
            copiedJar = copy;
            if (copy != null) started.onExit().thenRun(this::removeCopy);
            // dispose may have run before process was set, in which case it found nothing to stop.
            // Checking under the lock stops the child here in that case.
            synchronized (this) {
                process = started;
                if (disposed.get()) { stopChild(started); return; }
                connect(started.getInputStream(), started.getOutputStream());
            }
            // dispose completes ready with false, so being disposed during startup also fails
            // here. A 15-second timeout throws TimeoutException, which is wrapped below.
            if (!ready.get(15, TimeUnit.SECONDS)) throw new IOException("Az ablak nem indult el.");
            daemon("MinewildWindowProgress", this::sendProgress);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Az előzetes ablak megnyitása megszakadt.", interrupted);
        } catch (Exception failure) {
            throw new IllegalStateException("Az előzetes ablak megnyitása sikertelen.", failure);
        }
    }

    /**
     * Finds the resource root from the icon's file URL. The icon path has three name elements, so
     * three getParent calls on .../assets/minewild/icon.png reach the root, which is appended to
     * the class directory. A missing resource, or one that is not a file URL, gives the class
     * directory alone.
     */
    private static String developmentClassPath(Path classes) throws Exception {
        String icon = "assets/minewild/icon.png";
        URL resource = EarlyLoadingRemoteView.class.getResource("/" + icon);
        if (resource == null || !"file".equals(resource.getProtocol())) return classes.toString();
        Path root = Path.of(resource.toURI());
        for (int i = 0; i < Path.of(icon).getNameCount(); i++) root = root.getParent();
        return classes + File.pathSeparator + root;
    }

    private static void daemon(String name, Runnable task) {
        Thread worker = new Thread(task, name);
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Must run before any STATUS or PROMPT frame is written, because it creates output.
     */
    void connect(InputStream replies, OutputStream commands) {
        output = new DataOutputStream(new BufferedOutputStream(commands));
        daemon("MinewildWindowReplies", () -> readReplies(replies));
    }

    /**
     * After CANCEL, cancel runs and then dispose, so the finally block's failConnection does
     * nothing. FAILURE, an unknown byte or EOF ends the loop with failConnection, which reports a
     * failure unless already disposed.
     */
    private void readReplies(InputStream replies) {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(replies))) {
            while (!disposed.get()) switch (input.readUnsignedByte()) {
                case READY -> ready.complete(true);
                case CANCEL -> { try { cancel.run(); } finally { dispose(); } return; }
                case ANSWER -> {
                    boolean accepted = input.readBoolean();
                    CompletableFuture<Boolean> question = pending.getAndSet(null);
                    // completeAsync keeps the caller's continuations off this reader thread. An
                    // ANSWER with no open question is dropped.
                    if (question != null) question.completeAsync(() -> accepted);
                }
                default -> { return; }
            }
        } catch (IOException e) {
            // a megszakadt kapcsolatot a finally ág jelzi
        } finally { failConnection(); }
    }

    /**
     * The snapshot is fetched outside the lock and the flag is checked again inside it, so no
     * frame follows dispose. A write error, for example a string longer than writeUTF's 65535-byte
     * limit, is handled like a lost connection.
     */
    private void sendProgress() {
        try {
            while (!disposed.get()) {
                EarlyLoadingWindow.Snapshot status = snapshots.get();
                synchronized (this) { if (disposed.get()) return;
                    output.writeByte(STATUS);
                    output.writeUTF(status.title());
                    output.writeUTF(status.detail());
                    output.writeInt(status.completed());
                    output.writeInt(status.total());
                    output.writeLong(status.elapsedMillis());
                    output.flush();
                }
                Thread.sleep(200);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (IOException failure) { failConnection(); }
    }

    @Override public CompletableFuture<Boolean> prompt(String title, String detail,
            List<String> items, String accept) {
        CompletableFuture<Boolean> question = new CompletableFuture<>();
        // A second question while one is open gets an immediate false, and the first stays
        // pending.
        if (!pending.compareAndSet(null, question)) return CompletableFuture.completedFuture(false);
        // The question was stored before this check, so it is rejected rather than left open
        // forever.
        if (disposed.get()) { rejectPending(); return question; }
        // The frame is written on its own daemon thread, so prompt returns before the pipe write
        // finishes. A null accept label travels as an empty string, which answerPrompt turns back
        // into null.
        daemon("MinewildWindowQuestion", () -> {
            try { synchronized (this) { if (disposed.get()) return;
                    output.writeByte(PROMPT);
                    output.writeUTF(title);
                    output.writeUTF(detail);
                    output.writeUTF(accept == null ? "" : accept);
                    output.writeInt(items.size());
                    for (String item : items) output.writeUTF(item);
                    output.flush();
                }
            } catch (Exception failure) { failConnection(); }
        });
        return question;
    }

    /**
     * Skipped once disposed, so a deliberate shutdown is not reported as a failure. failed always
     * runs before dispose.
     */
    private void failConnection() {
        if (disposed.get()) return;
        try { failed.run(); } finally { dispose(); }
    }
    @Override public void dispose() {
        // The compare-and-set makes only the first call do the work. Completing ready with false
        // releases a show call that is still waiting.
        if (!disposed.compareAndSet(false, true)) return;
        ready.complete(false);
        rejectPending();
        Process child = process;
        if (child != null) stopChild(child);
    }

    /**
     * The copy is removed here only if the child exits within 2 seconds. Otherwise the onExit hook
     * set up in show removes it.
     */
    private void stopChild(Process child) {
        child.destroyForcibly();
        try {
            if (child.waitFor(2, TimeUnit.SECONDS)) removeCopy();
        } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
    }

    private void removeCopy() {
        Path copy = copiedJar;
        if (copy == null) return;
        // Up to 8 attempts 25 ms apart, about 200 ms in total, covers a file that is briefly
        // locked. After that it falls back to deleteOnExit, which throws IllegalStateException
        // once shutdown has begun.
        for (int attempt = 0; attempt < 8; attempt++) {
            try { Files.deleteIfExists(copy); return; } catch (IOException busy) {
                try { Thread.sleep(25); } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt(); break; }
            }
        }
        try { copy.toFile().deleteOnExit(); } catch (IllegalStateException shutdown) {
            System.getLogger("MinewildEarlyLoading").log(System.Logger.Level.WARNING,
                    "A kilépéskor zárolt ideiglenes ablakfájl megmaradt: " + copy);
        }
    }

    private void rejectPending() {
        CompletableFuture<Boolean> question = pending.getAndSet(null);
        if (question != null) question.complete(false);
    }

    /**
     * In a headless environment the child exits without writing anything. The parent then reads
     * EOF and reports a failure.
     */
    public static void main(String[] args) throws Exception {
        if (GraphicsEnvironment.isHeadless()) return;
        DataOutputStream replies = new DataOutputStream(System.out);
        AtomicReference<EarlyLoadingWindow.Snapshot> status = new AtomicReference<>(
                new EarlyLoadingWindow.Snapshot("A MINEWILD indul", "Előkészítés folyamatban…",
                        0, 0, 0L, true));
        AtomicReference<EarlyLoadingSwingView> window = new AtomicReference<>();
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(System.in))) {
            // The window is built and shown on the event thread before READY is sent, so the
            // parent's 15-second wait covers window creation.
            SwingUtilities.invokeAndWait(() -> {
                EarlyLoadingSwingView view = new EarlyLoadingSwingView(status::get,
                        () -> reply(replies, CANCEL, false), () -> reply(replies, FAILURE, false));
                window.set(view);
                view.show();
            });
            reply(replies, READY, false);
            // An unknown byte returns, and EOF means the parent closed the pipe. Either way the
            // finally block disposes the window.
            while (true) switch (input.readUnsignedByte()) {
                case STATUS -> {
                    String title = input.readUTF(), detail = input.readUTF();
                    int completed = input.readInt(), total = input.readInt();
                    // A total of zero or less marks the progress as indeterminate.
                    status.set(new EarlyLoadingWindow.Snapshot(title, detail,
                            completed, total, input.readLong(), total <= 0));
                }
                case PROMPT -> {
                    String title = input.readUTF(), detail = input.readUTF(), accept = input.readUTF();
                    int count = input.readInt();
                    List<String> items = new ArrayList<>();
                    for (int i = 0; i < count; i++) items.add(input.readUTF());
                    // The prompt is handed to the event thread, so this loop keeps reading STATUS
                    // frames while the question is open.
                    SwingUtilities.invokeLater(() -> answerPrompt(
                            window.get(), replies, title, detail, items, accept));
                }
                default -> { return; }
            }
        } catch (EOFException ended) {
            // a szülőfolyamat lezárta a csatornát
        } finally {
            if (window.get() != null) SwingUtilities.invokeAndWait(window.get()::dispose);
        }
    }

    /**
     * Converts the view's answer into an ANSWER frame, and any failure into FAILURE. An empty
     * accept string means no accept label, matching how prompt encodes null.
     */
    static void answerPrompt(EarlyLoadingWindow.View window, DataOutputStream replies, String title,
            String detail, List<String> items, String accept) {
        try {
            window.prompt(title, detail, items, accept.isEmpty() ? null : accept)
                    .whenComplete((answer, failure) -> {
                        if (failure != null) reply(replies, FAILURE, false);
                        else reply(replies, ANSWER, Boolean.TRUE.equals(answer));
                    });
        } catch (RuntimeException | LinkageError | AWTError failure) {
            reply(replies, FAILURE, false);
        }
    }

    /**
     * Synchronized because the main thread and event-thread callbacks both write replies. A write
     * error means the parent is gone, so the child exits.
     */
    private static void reply(DataOutputStream replies, int event, boolean answer) {
        try {
            synchronized (replies) {
                replies.writeByte(event);
                if (event == ANSWER) replies.writeBoolean(answer);
                replies.flush();
            }
        } catch (IOException failure) { System.exit(0); }
    }
}
