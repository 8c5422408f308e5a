/*
 * Checks RestartMonitor's restart helper. One test runs a small game in a child JVM that stages a
 * jar replacement, hands the job to the helper and exits; it then waits for the helper to swap the
 * jar and remove the job. The other tests use files in a temporary job folder to check how signal
 * matches profile and applied time, how helperAlive reads the owner file, that identity keeps list
 * items apart, and that launchAndWait offers a remembered update skip to exactly one launch.
 */
package hu.PelneRen.minewild.prelaunch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import hu.PelneRen.minewild.installer.EarlyFileChanges;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestartMonitorTest {
    /**
     * This is the java binary of the running JVM; it starts the child and serves as a command that
     * exits by itself.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    @TempDir Path dir;

    /** Plays the game: stages a.jar's replacement, hands the job to the helper and exits. */
    static final class Game {
        public static void main(String[] args) throws Exception {
            Path game = Path.of(args[0]);
            EarlyFileChanges changes = new EarlyFileChanges(game);
            changes.install(Files.writeString(game.resolve("new.jar"), "new"), game.resolve("mods/a.jar"));
            changes.commit();
            changes.handOff();
            // This runs in its own JVM, so the helper it starts must carry on after this process
            // exits for a.jar to change.
            RestartMonitor.start(game, changes.job(), "1.21/profile", List.of(), false);
        }
    }

    @Test
    void helperAppliesTheJobAfterTheGameExits() throws Exception {
        Path game = dir.toRealPath();
        Path jar = Files.writeString(Files.createDirectories(game.resolve("mods")).resolve("a.jar"), "old");
        Path log = game.resolve("game.log");
        ProcessBuilder builder = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"),
                Game.class.getName(), game.toString()).redirectErrorStream(true).redirectOutput(log.toFile());
        // The helper inherits this, so it never waits for a window to be closed.
        builder.environment().put("JAVA_TOOL_OPTIONS", "-Djava.awt.headless=true");
        Process child = builder.start();
        // A child that times out or exits non-zero fails the test, with its log as the message.
        assertTrue(child.waitFor(60, TimeUnit.SECONDS) && child.exitValue() == 0, () -> read(log));
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        // Polls every 100 ms for up to 60 s until a.jar reads "new" and no job is left, because
        // the helper keeps working after the child exits.
        while ((!read(jar).equals("new") || !RestartMonitor.jobs(game).isEmpty()) && System.nanoTime() < deadline) {
            Thread.sleep(100);
        }
        Path restartLog = EarlyFileChanges.workspace(game).resolve("restart.log");
        assertEquals("new", read(jar), () -> read(restartLog));
        assertEquals(List.of(), RestartMonitor.jobs(game), () -> read(restartLog));
        assertTrue(read(restartLog).contains("Nyomd meg a Play gombot"));
    }

    @Test
    void signalHelperAliveAndIdentity() throws Exception {
        Path job = dir;
        Instant applied = Instant.now();
        Files.writeString(job.resolve("profile"), "1.21/abc");
        // Without an applied file, signal is false even for the matching profile.
        assertFalse(RestartMonitor.signal(job, "1.21/abc", applied));
        Files.setLastModifiedTime(Files.createFile(job.resolve("applied")), FileTime.from(applied));
        // The applied file's time is the given instant; signal gives true only for the matching
        // profile with exactly that instant, while 5 s earlier, 1 s later or another profile gives
        // false.
        assertFalse(RestartMonitor.signal(job, "1.21/abc", applied.minusSeconds(5)));
        assertFalse(RestartMonitor.signal(job, "1.21/other", applied));
        assertTrue(RestartMonitor.signal(job, "1.21/abc", applied));
        assertFalse(RestartMonitor.signal(job, "1.21/abc", applied.plusSeconds(1)));

        ProcessHandle self = ProcessHandle.current();
        long started = self.info().startInstant().orElseThrow().toEpochMilli();
        Path owner = job.resolve("owner");
        // The owner file holds "pid startMillis"; only this pid with its exact start millisecond
        // counts as alive, while a start 1 ms off, a non-numeric time or a line without both parts
        // does not.
        assertTrue(RestartMonitor.helperAlive(Files.writeString(owner, self.pid() + " " + started).getParent()));
        assertFalse(RestartMonitor.helperAlive(Files.writeString(owner, self.pid() + " " + (started + 1)).getParent()));
        assertFalse(RestartMonitor.helperAlive(Files.writeString(owner, self.pid() + " x").getParent()));
        assertFalse(RestartMonitor.helperAlive(Files.writeString(owner, "garbage").getParent()));

        // The lists "ab","c" and "a","bc" give different identities, so items are not simply
        // joined; the result is the version, a slash and 64 lowercase hex digits.
        assertNotEquals(RestartMonitor.identity("1.21", List.of("ab", "c")), RestartMonitor.identity("1.21", List.of("a", "bc")));
        assertTrue(RestartMonitor.identity("1.21", List.of("java")).matches("1\\.21/[0-9a-f]{64}"));
    }

    @Test
    void launchOffersTheRememberedSkipToOneAutomaticLaunch() throws Exception {
        Path job = dir;
        Path started = job.resolve("started");
        RestartMonitor.rememberUpdateSkip(job, "1.0.1");
        assertEquals("", RestartMonitor.automaticUpdateSkip(job));
        String[] seen = new String[1];
        // During this launch the callback sees 1.0.1 and creates started, so launchAndWait returns
        // true; afterwards the skip is gone.
        assertTrue(RestartMonitor.launchAndWait(dir, job, List.of(JAVA, "-version"), Duration.ofSeconds(10), () -> {
            try {
                seen[0] = RestartMonitor.automaticUpdateSkip(job);
                Files.createFile(started);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }));
        assertEquals("1.0.1", seen[0]);
        assertEquals("", RestartMonitor.automaticUpdateSkip(job));
        // With started already present, launchAndWait returns true without calling the callback.
        assertTrue(RestartMonitor.launchAndWait(dir, job, List.of(), Duration.ZERO, () -> fail()));

        Files.delete(started);
        assertFalse(RestartMonitor.launchAndWait(dir, job, List.of(), Duration.ZERO, () -> fail()));
        RestartMonitor.rememberUpdateSkip(job, "1.0.2");
        // A launch that never creates started within 300 ms returns false and still drops the
        // skip.
        assertFalse(RestartMonitor.launchAndWait(dir, job, List.of(JAVA, "-version"), Duration.ofMillis(300), () -> {}));
        assertEquals("", RestartMonitor.automaticUpdateSkip(job));
        RestartMonitor.rememberUpdateSkip(job, "1.0.3");
        // A command that cannot start returns false without calling the callback, drops the skip
        // and leaves no skipped-update file.
        assertFalse(RestartMonitor.launchAndWait(dir, job, List.of(dir.resolve("missing").toString()), Duration.ofSeconds(5), () -> fail()));
        assertEquals("", RestartMonitor.automaticUpdateSkip(job));
        assertFalse(Files.exists(job.resolve("skipped-update")));
    }

    /**
     * Returns the exception text instead of throwing, so the helper can supply assertion messages
     * and poll files that may be missing.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return e.toString();
        }
    }
}
