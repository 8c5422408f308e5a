package hu.PelneRen.minewild.installer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EarlyFileChangesTest {
    @TempDir Path game;

    private Path file(String name, String content) throws IOException {
        Path path = game.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, content);
    }

    private static String read(Path path) throws IOException { return Files.readString(path); }

    /** Stages replacing a.jar, removing b.jar and adding c.jar, then commits. */
    private Path stagedJob(EarlyFileChanges changes, Path newA) throws IOException {
        changes.install(newA, game.resolve("mods/a.jar"));
        changes.remove(game.resolve("mods/b.jar"));
        changes.install(file("src/c.jar", "c"), game.resolve("mods/c.jar"));
        changes.commit();
        changes.handOff();
        return changes.job();
    }

    @Test
    void stagedChangesAreApplied() throws IOException {
        file("mods/a.jar", "old"); file("mods/b.jar", "b");
        Path job;
        try (EarlyFileChanges changes = new EarlyFileChanges(game)) {
            assertFalse(changes.hasChanges());
            job = stagedJob(changes, file("src/a.jar", "new"));
        }
        EarlyFileChanges.apply(game, job);
        assertEquals("new", read(game.resolve("mods/a.jar")));
        assertFalse(Files.exists(game.resolve("mods/b.jar")));
        assertEquals("c", read(game.resolve("mods/c.jar")));
        assertEquals("old", read(job.resolve("old-0")));
        assertTrue(Files.exists(job.resolve("applied")));
        EarlyFileChanges.apply(game, job); // already applied: returns at once
        EarlyFileChanges.cleanup(game, job);
        assertFalse(Files.exists(job));
    }

    @Test
    void changedLiveFileRefusesApply() throws IOException {
        file("mods/a.jar", "old"); file("mods/b.jar", "b");
        Path job = stagedJob(new EarlyFileChanges(game), file("src/a.jar", "new"));
        file("mods/b.jar", "changed");
        assertThrows(IOException.class, () -> EarlyFileChanges.apply(game, job));
        assertEquals("old", read(game.resolve("mods/a.jar")));
        assertFalse(Files.exists(game.resolve("mods/c.jar")));
        assertFalse(Files.exists(job.resolve("applying")));
    }

    @Test
    void failureWhileReplacingRollsBack() throws Exception {
        // Large contents keep the first replacement busy while another thread changes b.jar
        // as soon as the checking pass has ended.
        byte[] big = new byte[16 << 20];
        Files.write(file("mods/a.jar", ""), big);
        Arrays.fill(big, (byte) 1);
        Path newA = Files.write(file("src/a.jar", ""), big);
        file("mods/b.jar", "b");
        Path job = stagedJob(new EarlyFileChanges(game), newA);
        Thread spoiler = new Thread(() -> {
            while (!Files.exists(job.resolve("applying"))) Thread.onSpinWait();
            try { file("mods/b.jar", "changed"); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        spoiler.setDaemon(true);
        spoiler.start();
        assertThrows(IOException.class, () -> EarlyFileChanges.apply(game, job));
        spoiler.join(5000);
        assertEquals(0, Files.readAllBytes(game.resolve("mods/a.jar"))[0]);
        assertFalse(Files.exists(game.resolve("mods/c.jar")));
        assertFalse(Files.exists(job.resolve("applying")));
    }

    @Test
    void interruptedApplyIsResumed() throws IOException {
        Path a = file("mods/a.jar", "old"), b = file("mods/b.jar", "b");
        Path job = stagedJob(new EarlyFileChanges(game), file("src/a.jar", "new"));
        // An earlier run took the backups, marked the job and replaced a.jar before it stopped.
        Files.copy(a, job.resolve("old-0")); Files.copy(b, job.resolve("old-1"));
        Files.createFile(job.resolve("applying"));
        file("mods/a.jar", "new");
        EarlyFileChanges.apply(game, job);
        assertEquals("new", read(a));
        assertFalse(Files.exists(b));
        assertEquals("c", read(game.resolve("mods/c.jar")));
        assertTrue(Files.exists(job.resolve("applied")));
    }

    @Test
    void refusedTargets() throws IOException {
        Path foreign = file("mods/foreign.jar", "f"), source = file("src/x.jar", "x");
        try (EarlyFileChanges changes = new EarlyFileChanges(game)) {
            changes.watch(foreign);
            file("mods/foreign.jar", "f2");
            assertThrows(IOException.class, () -> changes.remove(foreign));
            assertThrows(IOException.class, () -> changes.watch(game.resolve("mods/missing.jar")));
            Files.createDirectories(game.resolve("mods/sub"));
            for (String target : new String[] {"mods/x.txt", "mods/sub/x.jar", "x.jar", "mods/a:b.jar"})
                assertThrows(IOException.class, () -> changes.install(source, game.resolve(target)), target);
            assertFalse(changes.hasChanges());
        }
    }

    @Test
    void closeAndCleanup() throws IOException {
        Path job;
        try (EarlyFileChanges changes = new EarlyFileChanges(game)) { job = changes.job(); }
        assertFalse(Files.exists(job));
        EarlyFileChanges handed = new EarlyFileChanges(game);
        handed.handOff();
        handed.close();
        assertTrue(Files.exists(handed.job()));
        Path stranger = Files.createDirectories(game.resolve("job-stranger"));
        assertThrows(IOException.class, () -> EarlyFileChanges.cleanup(game, stranger));
        assertThrows(IOException.class, () -> EarlyFileChanges.apply(game, stranger));
        EarlyFileChanges.cleanup(game, handed.job());
        assertFalse(Files.exists(handed.job()));
    }
}
