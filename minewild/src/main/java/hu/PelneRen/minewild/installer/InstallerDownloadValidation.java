/*
 * Checks downloaded mod archives. hasUsableHashes accepts only well-formed sha1 or sha512 hex
 * digests, and hasMatchingHashes reads the file once through one digest per listed algorithm.
 * isValidArchive combines that hash check with a full read of every ZIP entry against its recorded
 * size and CRC-32. Every failure, including read errors, gives false rather than an exception.
 */
package hu.PelneRen.minewild.installer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Letöltött mod-JAR-ok ellenőrzése. */
final class InstallerDownloadValidation {
    private InstallerDownloadValidation() {
    }

    /**
     * Every key must be sha1 or sha512, with a value of exactly 40 or 128 hex digits respectively.
     * One unknown key or bad value rejects the whole map, and so does an empty map.
     */
    static boolean hasUsableHashes(Map<String, String> hashes) {
        if (hashes == null || hashes.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, String> hash : hashes.entrySet()) {
            int length;
            if ("sha512".equals(hash.getKey())) {
                length = 128;
            } else if ("sha1".equals(hash.getKey())) {
                length = 40;
            } else {
                return false;
            }
            String value = hash.getValue();
            if (value == null || value.length() != length
                    || value.chars().anyMatch(character -> !HexFormat.isHexDigit(character))) {
                return false;
            }
        }
        return true;
    }

    static boolean isValidArchive(Path archive, Map<String, String> hashes) {
        if (archive == null) {
            return false;
        }
        try {
            // With null or empty hashes the digest step passes, and only the ZIP structure is
            // checked.
            if (!Files.isRegularFile(archive) || Files.size(archive) == 0L || !hasMatchingHashes(archive, hashes)) {
                return false;
            }
            boolean validArchive = false;
            try (ZipFile zip = new ZipFile(archive.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                byte[] buffer = new byte[8192];
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // Only a non-directory entry marks the archive as valid, so an archive that
                    // holds only directories, or nothing at all, returns false.
                    validArchive = true;
                    CRC32 crc = new CRC32();
                    long size = 0L;
                    try (InputStream content = zip.getInputStream(entry)) {
                        int count;
                        while ((count = content.read(buffer)) != -1) {
                            crc.update(buffer, 0, count);
                            size += count;
                        }
                    }
                    // Each entry is decompressed in full, and its byte count and CRC-32 are
                    // compared with the values recorded in the archive, so a truncated or altered
                    // entry fails.
                    if (size != entry.getSize() || crc.getValue() != entry.getCrc()) {
                        return false;
                    }
                }
            }
            return validArchive;
        } catch (IOException | IllegalArgumentException exception) {
            return false;
        }
    }

    private static boolean hasMatchingHashes(Path archive, Map<String, String> hashes) throws IOException {
        if (hashes == null || hashes.isEmpty()) {
            return true;
        }
        if (!hasUsableHashes(hashes)) {
            return false;
        }
        // Each digest is paired with its expected bytes; for example, a 40-digit sha1 value parses
        // to 20 bytes, the length that SHA-1 produces.
        Map<MessageDigest, byte[]> expectedHashes = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, String> hash : hashes.entrySet()) {
                String algorithm = "sha512".equals(hash.getKey()) ? "SHA-512" : "SHA-1";
                expectedHashes.put(MessageDigest.getInstance(algorithm), HexFormat.of().parseHex(hash.getValue()));
            }
        } catch (NoSuchAlgorithmException | IllegalArgumentException exception) {
            return false;
        }
        try (InputStream content = Files.newInputStream(archive)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = content.read(buffer)) != -1) {
                // Every digest gets the same chunk, so the file is read only once however many
                // algorithms are listed.
                for (MessageDigest digest : expectedHashes.keySet()) {
                    digest.update(buffer, 0, count);
                }
            }
        }
        for (Map.Entry<MessageDigest, byte[]> expected : expectedHashes.entrySet()) {
            // Every listed digest must match; a single mismatch fails the archive.
            if (!MessageDigest.isEqual(expected.getValue(), expected.getKey().digest())) {
                return false;
            }
        }
        return true;
    }
}
