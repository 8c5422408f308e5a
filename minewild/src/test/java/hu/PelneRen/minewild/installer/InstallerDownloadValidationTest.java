/*
 * Tests InstallerDownloadValidation.isValidArchive on jars built for each test. Matching sha1 and
 * sha512 hashes pass, and so does an empty hash map. A wrong hash, one bad hash among good ones,
 * an md5 key, a jar holding only a folder entry, or a jar with damaged compressed data all fail.
 */
package hu.PelneRen.minewild.installer;

import static hu.PelneRen.minewild.installer.InstallerDownloadValidation.isValidArchive;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallerDownloadValidationTest {
    @TempDir Path dir;

    /**
     * Lowercase hex digest of the whole file, also used by the cohort test to build its hash maps.
     */
    static String hash(String algorithm, Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(file)));
    }

    @Test
    void matchingHashesAccepted() throws Exception {
        Path jar = TestFiles.jar(dir.resolve("a.jar"), "a.txt", "content");
        assertTrue(isValidArchive(jar, Map.of("sha1", hash("SHA-1", jar), "sha512", hash("SHA-512", jar))));
        assertTrue(isValidArchive(jar, Map.of()));
    }

    @Test
    void badHashesAndArchivesRejected() throws Exception {
        // The repeated text makes the entry long enough for byte 45 to fall inside its compressed
        // data.
        Path jar = TestFiles.jar(dir.resolve("a.jar"), "a.txt", "content ".repeat(100));
        Path other = TestFiles.jar(dir.resolve("b.jar"), "b.txt", "other");
        assertFalse(isValidArchive(jar, Map.of("sha1", hash("SHA-1", other))));
        assertFalse(isValidArchive(jar, Map.of("sha1", hash("SHA-1", jar), "sha512", hash("SHA-512", other))));
        // md5 is refused even though the hash is correct.
        assertFalse(isValidArchive(jar, Map.of("md5", hash("MD5", jar))));
        assertFalse(isValidArchive(TestFiles.jar(dir.resolve("d.jar"), "dir/", ""), Map.of()));
        byte[] bytes = Files.readAllBytes(jar);
        bytes[45] ^= 0x55; // inside the compressed content of a.txt
        assertFalse(isValidArchive(Files.write(dir.resolve("damaged.jar"), bytes), Map.of()));
    }
}
