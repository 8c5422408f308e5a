/*
 * Tests InstallerCohortTransaction.install, which takes a work folder, a map from each target jar
 * to its new source and a map of expected hashes per target. The new jars must land together, a
 * failure on the second move must bring the first target back, and bad hash maps or a work folder
 * inside mods must be refused before anything is written. Every case also requires the work folder
 * to end up empty or not to exist.
 */
package hu.PelneRen.minewild.installer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallerCohortTransactionTest {
    @TempDir Path dir;
    Path mods, work, a, b;
    /**
     * Insertion order keeps a ahead of b in both maps.
     */
    final Map<Path, Path> sources = new LinkedHashMap<>();
    final Map<Path, Map<String, String>> hashes = new LinkedHashMap<>();

    @BeforeEach
    void setUp() throws Exception {
        mods = Files.createDirectories(dir.resolve("mods"));
        work = dir.resolve("work");
        a = Files.writeString(mods.resolve("a.jar"), "old");
        // Only a path: b.jar does not exist yet, so the set both replaces a file and creates one.
        b = mods.resolve("b.jar");
        for (Path target : List.of(a, b)) {
            // Each source jar's x.txt holds its target's path, so the two sources differ and each
            // hash fits only its own target.
            Path source = TestFiles.jar(dir.resolve("new-" + target.getFileName()), "x.txt", target.toString());
            sources.put(target, source);
            hashes.put(target, Map.of("sha1", InstallerDownloadValidationTest.hash("SHA-1", source)));
        }
    }

    @Test
    void setInstalledAsOneUnit() throws IOException {
        InstallerCohortTransaction.install(work, sources, hashes);
        // Files.mismatch gives -1 when both files are byte for byte equal.
        assertEquals(-1L, Files.mismatch(a, sources.get(a)));
        assertEquals(-1L, Files.mismatch(b, sources.get(b)));
        try (var left = Files.list(work)) { assertEquals(0, left.count()); }
    }

    @Test
    void failedSecondMoveRestoresFirst() throws IOException {
        // A one-element array lets the lambda count the calls it receives.
        int[] moves = {0};
        assertThrows(IOException.class, () -> InstallerCohortTransaction.install(work, sources, hashes, (source, target) -> {
            // The second call throws; every other call replaces its target like a plain move.
            if (++moves[0] == 2) throw new IOException("move");
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }));
        assertEquals("old", Files.readString(a));
        assertFalse(Files.exists(b));
        try (var left = Files.list(work)) { assertEquals(0, left.count()); }
    }

    @Test
    void badInputRefusedBeforeWriting() throws IOException {
        Map<Path, Map<String, String>> missing = new LinkedHashMap<>(hashes);
        missing.remove(b);
        Map<Path, Map<String, String>> wrong = new LinkedHashMap<>(hashes);
        // wrong gives b the hash of a's source, which does not match b's source.
        wrong.put(b, hashes.get(a));
        for (Map<Path, Map<String, String>> bad : List.of(missing, wrong))
            assertThrows(IOException.class, () -> InstallerCohortTransaction.install(work, sources, bad));
        // A work folder placed inside mods is refused as well.
        assertThrows(IOException.class, () -> InstallerCohortTransaction.install(mods.resolve("work"), sources, hashes));
        assertFalse(Files.exists(work));
        assertFalse(Files.exists(mods.resolve("work")));
        assertEquals("old", Files.readString(a));
        assertFalse(Files.exists(b));
    }
}
