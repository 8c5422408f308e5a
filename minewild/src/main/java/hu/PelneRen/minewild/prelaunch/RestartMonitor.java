/*
 * Runs a one-off helper JVM that waits for the running game process to exit, applies the staged
 * file changes of a job directory, relaunches through the launcher command and then clears the
 * job. The parent side calls start, which copies the helper classes into the job, writes the
 * profile and spawns this class's main with its own pid, start time and a random attempt id. The
 * two processes then shake hands through ready- and go- marker files. The files in the job
 * directory (profile, owner, applied, started, applying and the skip files) are the only state the
 * processes share, and signal is what creates the started marker.
 */
package hu.PelneRen.minewild.prelaunch;

import hu.PelneRen.minewild.installer.EarlyFileChanges;

import java.awt.AWTError;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

final class RestartMonitor {
	/**
	 * Written by rememberUpdateSkip and renamed to AUTOMATIC_UPDATE_SKIP by launchAndWait, so a
	 * remembered skip reaches one automatic launch only.
	 */
	private static final String SKIPPED_UPDATE = "skipped-update";
	private static final String AUTOMATIC_UPDATE_SKIP = "automatic-skipped-update";

	private RestartMonitor() {}

	/**
	 * Keeps direct children of the workspace named job-* that are real directories; symlinks are
	 * not followed, so a link to a directory is left out. toList collects the results before the
	 * stream is closed.
	 */
	static List<Path> jobs(Path game) throws IOException {
		try (var dirs = Files.list(EarlyFileChanges.workspace(game))) {
			return dirs.filter(p -> p.getFileName().toString().startsWith("job-"))
					.filter(p -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS))
					.toList();
		}
	}

	/**
	 * A zero byte follows each part, so ["ab","c"] and ["a","bc"] hash differently. The result is
	 * versions, a slash and 64 hex digits.
	 */
	static String identity(String versions, List<String> command) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (String part : command) {
				digest.update(part.getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
			}
			return versions + '/' + HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException impossible) {
			throw new AssertionError(impossible);
		}
	}

	/**
	 * Returns true at most once per job. It needs applied and profile to exist, a game start no
	 * earlier than applied's modification time, and a profile text that matches exactly.
	 * createFile is atomic, so among racing callers only one sees true.
	 */
	static boolean signal(Path job, String profile, Instant started) throws IOException {
		Path applied = job.resolve("applied");
		Path expected = job.resolve("profile");
		if (!Files.exists(applied) || !Files.exists(expected)
				|| started.toEpochMilli() < Files.getLastModifiedTime(applied).toMillis()
				|| !profile.equals(Files.readString(expected))) return false;
		try {
			Files.createFile(job.resolve("started"));
			return true;
		} catch (FileAlreadyExistsException duplicate) {
			return false;
		}
	}

	/**
	 * owner holds "pid startMillis"; the start instant must match as well, so a reused pid does
	 * not count as the helper. Content that is missing, has a wrong field count or is not numeric
	 * gives false.
	 */
	static boolean helperAlive(Path job) throws IOException {
		Path owner = job.resolve("owner");
		if (!Files.exists(owner)) return false;
		String[] id = Files.readString(owner).split(" ");
		if (id.length != 2) return false;
		try {
			long pid = Long.parseLong(id[0]);
			long started = Long.parseLong(id[1]);
			return pid > 0 && ProcessHandle.of(pid)
					.filter(p -> p.isAlive() && p.info().startInstant()
							.map(t -> t.toEpochMilli() == started).orElse(false))
					.isPresent();
		} catch (NumberFormatException incomplete) {
			return false;
		}
	}

	static void start(Path game, Path job, String profile, List<String> launcher) throws Exception {
		start(game, job, profile, launcher, false);
	}

	static void start(Path game, Path job, String profile, List<String> launcher, boolean desktop) throws Exception {
		// The helper runs from classes copied into the job, not from this process's classpath.
		Path classes = Files.createTempDirectory(job, "helper-");
		copyHelper(classes);
		// A fresh id per attempt keeps ready or go files left by an earlier helper for the same
		// job from satisfying this handshake.
		String attempt = UUID.randomUUID().toString();
		// Written before the helper exists; signal later compares the game's profile against this
		// text.
		Files.writeString(job.resolve("profile"), profile);
		ProcessHandle parent = ProcessHandle.current();
		List<String> args = new ArrayList<>(List.of(StandaloneJava.executable().toString()));
		if (desktop) args.add("-Djava.awt.headless=false");
		// The argument order must match main: game, job, parent pid, parent start millis, attempt,
		// then the launcher command from index 5. orElseThrow fails before any process is spawned
		// if the start instant is unknown.
		args.addAll(List.of("-cp", classes.toString(),
				RestartMonitor.class.getName(), game.toString(), job.toString(),
				Long.toString(parent.pid()),
				Long.toString(parent.info().startInstant().orElseThrow().toEpochMilli()),
				attempt));
		args.addAll(launcher);
		// Helper stdout and stderr are merged and appended to restart.log in the workspace.
		ProcessBuilder builder = new ProcessBuilder(args)
				.redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(
						EarlyFileChanges.workspace(game).resolve("restart.log").toFile()));
		if (desktop) {
			// Drops these JVM option variables so the helper JVM does not inherit them from this
			// process's environment.
			for (String option : List.of("JAVA_TOOL_OPTIONS", "_JAVA_OPTIONS", "JDK_JAVA_OPTIONS")) {
				builder.environment().remove(option);
			}
		}
		Process helper = builder.start();
		boolean accepted = false;
		// Handshake: the helper reports ready, then waits for the go file before acting.
		try {
			if (!awaitFile(job.resolve("ready-" + attempt), Duration.ofSeconds(15))) {
				throw new IOException("A modfrissítő segéd nem jelentkezett be.");
			}
			if (!helper.isAlive()) throw new IOException("A modfrissítő segéd leállt.");
			Files.createFile(job.resolve("go-" + attempt));
			accepted = true;
		} finally {
			// On any failure (timeout, dead helper, interrupt, createFile error) the helper is
			// killed and given up to 5 s to exit, while the exception still propagates.
			if (!accepted) helper.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
		}
	}

	static void copyHelper(Path classes) throws IOException {
		StandaloneJava.copyClasses(classes, RestartMonitor.class, StandaloneJava.class,
				EarlyFileChanges.class, RestartStatusPanel.class, EarlyLoadingPainter.class,
				EarlyLoadingWindow.Snapshot.class);
		StandaloneJava.copyResource(classes, RestartMonitor.class, "/assets/minewild/icon.png");
		StandaloneJava.copyResource(classes, RestartMonitor.class,
				"/assets/minewild/textures/gui/restart_logo.png");
	}

	/**
	 * The file is checked before every wait, so one created before the directory was registered is
	 * still found. Each poll is capped at 2 s so the check runs again even when no event arrives;
	 * a 15 s timeout means at most about 8 polls. A key that can no longer be reset means the
	 * directory is gone, and that is reported as an IOException.
	 */
	static boolean awaitFile(Path file, Duration timeout) throws IOException, InterruptedException {
		try (WatchService watcher = file.getFileSystem().newWatchService()) {
			file.getParent().register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_MODIFY);
			long deadline = System.nanoTime() + timeout.toNanos();
			while (!Files.isRegularFile(file)) {
				long remaining = deadline - System.nanoTime();
				if (remaining <= 0) return false;
				WatchKey key = watcher.poll(Math.min(remaining, TimeUnit.SECONDS.toNanos(2)),
						TimeUnit.NANOSECONDS);
				if (key == null) continue;
				key.pollEvents();
				if (!key.reset()) {
					throw new IOException("A frissítés munkamappája nem figyelhető.");
				}
			}
			return true;
		}
	}

	public static void main(String[] args) throws Exception {
		Path game = Path.of(args[0]);
		Path job = Path.of(args[1]);
		var parent = ProcessHandle.of(Long.parseLong(args[2]));
		String attempt = args[4];
		// Only act for the exact parent process that spawned this helper.
		if (parent.isEmpty() || !parent.get().info().startInstant()
				.map(t -> t.toEpochMilli() == Long.parseLong(args[3])).orElse(false)) return;
		ProcessHandle self = ProcessHandle.current();
		// Written under a temporary name and moved atomically, so helperAlive never reads a
		// half-written owner; any older owner is replaced.
		Path owner = Files.writeString(job.resolve("owner-" + attempt),
				self.pid() + " " + self.info().startInstant().orElseThrow().toEpochMilli());
		Files.move(owner, job.resolve("owner"), StandardCopyOption.ATOMIC_MOVE,
				StandardCopyOption.REPLACE_EXISTING);
		Files.createFile(job.resolve("ready-" + attempt));
		// With no go file within 30 s the helper exits having changed nothing.
		if (!awaitFile(job.resolve("go-" + attempt), Duration.ofSeconds(30))) return;

		Status status = new Status();
		boolean cleanup = false;
		try {
			status.show("Modok cseréje", "A játék bezárása és a modok cseréje folyamatban…", false);
			// A parent still running after 5 minutes raises TimeoutException, which goes to the
			// failure path.
			parent.get().onExit().get(5, TimeUnit.MINUTES);
			// An existing applied marker means the changes are already in place, so they are not
			// applied twice.
			if (!Files.exists(job.resolve("applied"))) EarlyFileChanges.apply(game, job);

			boolean launched = launchAndWait(game, job, Arrays.asList(args).subList(5, args.length),
					Duration.ofMinutes(2), () -> status.show(RestartStatusPanel.WAITING_TITLE,
							RestartStatusPanel.WAITING_DETAIL, false));
			// If the relaunch gave no started marker, this shows a dismissible prompt. It then
			// checks for started once a second until it appears or the user closes the window;
			// when headless, visible is false and the loop ends at once.
			if (!launched && !Files.exists(job.resolve("started"))) {
				status.show("A modok elkészültek", args.length > 5
						? "Ha a játék még nem indult el, nyomd meg a Play gombot ugyanabban a profilban."
						: "Nyomd meg a Play gombot ugyanabban a profilban.", true);
				while (status.visible && !awaitFile(job.resolve("started"), Duration.ofSeconds(1))) {}
			}
			cleanup = true;
		} catch (Exception e) {
			e.printStackTrace(System.err);
			status.show("A modok előkészítése sikertelen", e.getMessage() == null
					? "A hiba részletei a restart.log fájlban találhatók."
					: e.getMessage(), true);
			while (status.visible) Thread.sleep(200);
			// On failure the job is kept if an applying marker remains, and cleaned up otherwise.
			cleanup = !Files.exists(job.resolve("applying"));
		} finally {
			status.close();
			if (cleanup) EarlyFileChanges.cleanup(game, job);
		}
	}

	/**
	 * Stores the skipped version for the next automatic launch only.
	 */
	static void rememberUpdateSkip(Path job, String version) throws IOException {
		Files.writeString(job.resolve(SKIPPED_UPDATE), version);
	}

	/**
	 * Returns an empty string when no skip is stored; other read errors propagate.
	 */
	static String automaticUpdateSkip(Path job) throws IOException {
		try {
			return Files.readString(job.resolve(AUTOMATIC_UPDATE_SKIP));
		} catch (NoSuchFileException absent) {
			return "";
		}
	}

	/**
	 * Returns true at once if started already exists, false for an empty command or any launch
	 * IOException. Otherwise it starts the command in the game directory with its output discarded
	 * and waits up to timeout for started. The launched process is not tracked.
	 */
	static boolean launchAndWait(Path game, Path job, List<String> command, Duration timeout,
			Runnable waiting) throws InterruptedException {
		Path started = job.resolve("started");
		if (Files.isRegularFile(started)) return true;
		if (command.isEmpty()) return false;
		Path skip = job.resolve(AUTOMATIC_UPDATE_SKIP);
		// A remembered update skip is offered to the automatic launch only, then removed.
		try {
			Path saved = job.resolve(SKIPPED_UPDATE);
			if (Files.isRegularFile(saved)) {
				Files.move(saved, skip, StandardCopyOption.REPLACE_EXISTING);
			}
			new ProcessBuilder(command)
					.directory(game.toFile())
					.redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.redirectError(ProcessBuilder.Redirect.DISCARD)
					.start();
			waiting.run();
			return awaitFile(started, timeout);
		} catch (IOException failure) {
			System.err.println("Az automatikus indítás sikertelen: " + failure.getMessage());
			return false;
		} finally {
			try {
				// Runs on every path, interrupts included, so a later manual Play never sees the
				// one-shot skip.
				Files.deleteIfExists(skip);
			} catch (IOException failure) {
				System.err.println("Az indítási döntés lezárása sikertelen: " + failure.getMessage());
			}
		}
	}

	/**
	 * visible is written on the event thread and by CloseListener and read by main's wait loops,
	 * hence volatile. It stays false when headless or when the window fails, so those loops never
	 * block without a window.
	 */
	private static final class Status {
		private JFrame window;
		private RestartStatusPanel panel;
		private volatile boolean visible;

		void show(String title, String detail, boolean dismissible) {
			// Always printed, so the status also lands in restart.log.
			System.out.println(title + " – " + detail);
			try {
				if (GraphicsEnvironment.isHeadless()) return;
				SwingUtilities.invokeAndWait(() -> {
					if (window == null) createWindow();
					window.setDefaultCloseOperation(dismissible
							? JFrame.DISPOSE_ON_CLOSE : JFrame.DO_NOTHING_ON_CLOSE);
					panel.showStatus(title, detail, dismissible);
					window.setVisible(true);
					visible = true;
				});
			} catch (Exception | LinkageError | AWTError failure) {
				visible = false;
			}
		}

		/**
		 * Called on the event thread from inside show's invokeAndWait.
		 */
		private void createWindow() {
			window = new JFrame("MINEWILD");
			window.setUndecorated(true);
			window.setAutoRequestFocus(false);
			window.setAlwaysOnTop(true);
			window.setResizable(false);
			window.setBackground(EarlyLoadingPainter.BACKGROUND);
			window.setIconImages(EarlyLoadingPainter.loadWindowIcons());
			panel = new RestartStatusPanel(window::dispose,
					() -> window.setExtendedState(window.getExtendedState() | Frame.ICONIFIED));
			DragListener drag = new DragListener(window);
			panel.addMouseListener(drag);
			panel.addMouseMotionListener(drag);
			window.setContentPane(panel);
			window.addWindowListener(new CloseListener(this));
			window.addWindowStateListener(event -> panel.setMinimized(
					(event.getNewState() & Frame.ICONIFIED) != 0));
			window.pack();
			window.setLocationRelativeTo(null);
			try {
				// Rounded corners where supported; otherwise the window stays rectangular.
				window.setShape(new RoundRectangle2D.Double(
						0, 0, window.getWidth(), window.getHeight(), 20, 20));
			} catch (UnsupportedOperationException ignored) {}
		}

		void close() {
			// Disposal is queued, not waited for.
			if (window != null) SwingUtilities.invokeLater(window::dispose);
		}
	}

	/**
	 * origin is the press point in panel coordinates, and dragging puts the window at the screen
	 * pointer minus origin. For a press at (30,10) and a drag to screen (500,300), the window
	 * moves to (470,290), keeping the grabbed point under the cursor. Only the left button starts
	 * a drag.
	 */
	private static final class DragListener extends MouseAdapter {
		private final JFrame window;
		private Point origin;

		DragListener(JFrame window) {
			this.window = window;
		}

		@Override public void mousePressed(MouseEvent event) {
			if (SwingUtilities.isLeftMouseButton(event)) origin = event.getPoint();
		}

		@Override public void mouseDragged(MouseEvent event) {
			if (origin != null) window.setLocation(event.getXOnScreen() - origin.x,
					event.getYOnScreen() - origin.y);
		}

		@Override public void mouseReleased(MouseEvent event) {
			origin = null;
		}
	}

	private static final class CloseListener extends WindowAdapter {
		private final Status status;

		CloseListener(Status status) {
			this.status = status;
		}

		/**
		 * Fires after dispose from either the close operation or the panel buttons, which ends
		 * main's wait loops.
		 */
		@Override public void windowClosed(WindowEvent event) {
			status.visible = false;
		}
	}
}
