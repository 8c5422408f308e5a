/*
 * Installs a set of mod files as one unit. Each source is copied into a new temporary directory
 * under the work root and checked again, and each existing target is backed up and compared byte
 * for byte. Only then are the staged copies moved onto their targets. prepare validates everything
 * before any file is written, and cleanup removes the temporary files at the end. If a step fails,
 * the targets already handled are restored in reverse order or deleted if they were new, and the
 * first error is thrown with later problems attached as suppressed exceptions.
 */
package hu.PelneRen.minewild.installer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modkészletet csak sikeres ideiglenes fájlmozgatás után tesz véglegessé.
 */
final class InstallerCohortTransaction {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinewildModInstaller");

    /**
     * Moves one staged file onto its target; the public overload uses Files.move with
     * REPLACE_EXISTING, and the four-argument overload takes any other mover.
     */
    @FunctionalInterface
    interface Mover {
        void move(Path source, Path target) throws IOException;
    }

    /**
     * Holds one mod to install: the verified source, the normalised target, its expected hashes,
     * and whether the target already existed. staged, backup and restore are null after prepare
     * and are set by install to paths inside the temporary directory.
     */
    private record Entry(Path source, Path target, Map<String, String> hashes, boolean existed,
                         Path staged, Path backup, Path restore) {
    }

    private InstallerCohortTransaction() {
    }

    static void install(Path workRoot, Map<Path, Path> sources, Map<Path, Map<String, String>> hashes)
            throws IOException {
        install(workRoot, sources, hashes,
                (source, target) -> Files.move(source, target, StandardCopyOption.REPLACE_EXISTING));
    }

    static void install(Path workRoot, Map<Path, Path> sources, Map<Path, Map<String, String>> hashes, Mover mover)
            throws IOException {
        if (workRoot == null || sources == null || hashes == null || mover == null) {
            throw new IOException("Hiányos modkészlet-tranzakció.");
        }
        if (sources.isEmpty()) {
            return;
        }

        Path work = workRoot.toAbsolutePath().normalize();
        List<Entry> entries = prepare(work, sources, hashes);
        // Every file the transaction creates is recorded in ownedFiles so cleanup can delete it.
        // attempted lists the entries whose move has begun, and only those are rolled back.
        List<Path> ownedFiles = new ArrayList<>();
        List<Entry> attempted = new ArrayList<>();
        Path directory = null;
        boolean preserveBackups = false;
        IOException failure = null;
        try {
            Files.createDirectories(work);
            directory = Files.createTempDirectory(work, ".minewild-cohort-");
            List<Entry> staged = new ArrayList<>();
            for (int index = 0; index < entries.size(); index++) {
                Entry entry = entries.get(index);
                Path stagedTarget = directory.resolve("stage-" + index + ".bin");
                Path backup = directory.resolve("backup-" + index + ".bin");
                Path restore = directory.resolve("restore-" + index + ".bin");
                staged.add(new Entry(entry.source(), entry.target(), entry.hashes(), entry.existed(),
                        stagedTarget, backup, restore));
                ownedFiles.add(stagedTarget);
                // The source is copied rather than moved, and the copy is validated again because
                // the earlier check in prepare ran on the source, not on this copy.
                Files.copy(entry.source(), stagedTarget);
                if (!InstallerDownloadValidation.isValidArchive(stagedTarget, entry.hashes())) {
                    throw new IOException("A modkészlet előkészített fájlja nem ellenőrizhető: " + entry.target());
                }
            }
            for (Entry entry : staged) {
                if (entry.existed()) {
                    ownedFiles.add(entry.backup());
                    Files.copy(entry.target(), entry.backup(), StandardCopyOption.COPY_ATTRIBUTES);
                    // Files.mismatch returns -1 only for identical content, so any other value
                    // means the backup cannot be used for a restore.
                    if (Files.mismatch(entry.target(), entry.backup()) != -1L) {
                        throw new IOException("A mod eredeti fájljának mentése nem egyezik: " + entry.target());
                    }
                } else if (Files.exists(entry.target(), LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("A mod célfájlja az előkészítés közben létrejött: " + entry.target());
                }
            }

            for (Entry entry : staged) {
                // The entry is recorded before its move so that a move that fails part way is
                // rolled back too. For example, with three entries and a failing second move,
                // attempted holds entries 0 and 1, and the rollback visits 1 and then 0.
                attempted.add(entry);
                try {
                    mover.move(entry.staged(), entry.target());
                } catch (IOException exception) {
                    throw new IOException("A modkészlet fájlja nem cserélhető: " + entry.target(), exception);
                }
            }
        } catch (IOException exception) {
            failure = exception;
            for (int index = attempted.size() - 1; index >= 0; index--) {
                Entry entry = attempted.get(index);
                try {
                    if (entry.existed()) {
                        ownedFiles.add(entry.restore());
                        // The backup is copied to a separate restore file and that copy is moved,
                        // so the backup itself stays in place if the move fails.
                        Files.copy(entry.backup(), entry.restore(), StandardCopyOption.COPY_ATTRIBUTES);
                        mover.move(entry.restore(), entry.target());
                    } else {
                        Files.deleteIfExists(entry.target());
                    }
                } catch (IOException rollbackFailure) {
                    // After any failed restore, the temporary directory is kept with every backup
                    // in it, and its path is attached to the thrown exception.
                    preserveBackups = true;
                    failure.addSuppressed(new IOException("A mod nem állítható vissza: " + entry.target()
                            + "; az eredeti mentése megmaradt: " + entry.backup(), rollbackFailure));
                }
            }
            if (preserveBackups) {
                failure.addSuppressed(new IOException("A visszaállításhoz szükséges fájlok megmaradtak: " + directory));
            }
        } finally {
            // Cleanup is skipped only when backups must be kept. A cleanup error after a
            // successful install is only logged, so the install still returns normally.
            if (!preserveBackups) {
                IOException cleanupFailure = cleanup(directory, ownedFiles);
                if (cleanupFailure != null) {
                    if (failure != null) {
                        failure.addSuppressed(cleanupFailure);
                    } else {
                        LOGGER.warn("A modkészlet telepítve lett, de az ideiglenes fájlok megmaradtak: {}",
                                directory, cleanupFailure);
                    }
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Keys are target paths and values are source archives. The hash map is looked up with the
     * original key, not the normalised path.
     */
    private static List<Entry> prepare(Path work, Map<Path, Path> sources, Map<Path, Map<String, String>> hashes)
            throws IOException {
        List<Entry> entries = new ArrayList<>();
        Set<Path> targets = new HashSet<>();
        for (Map.Entry<Path, Path> source : sources.entrySet()) {
            if (source.getKey() == null || source.getValue() == null) {
                throw new IOException("Hiányzó forrás vagy cél a modkészletben.");
            }
            Path target = source.getKey().toAbsolutePath().normalize();
            Path archive = source.getValue().toAbsolutePath().normalize();
            Map<String, String> currentHashes = hashes.get(source.getKey());
            if (currentHashes == null || currentHashes.isEmpty()) {
                throw new IOException("Hiányzó ellenőrzőösszeg a mod céljához: " + target);
            }
            try {
                // Map.copyOf throws NullPointerException on a null key or value, and that
                // exception is reported as a bad checksum.
                currentHashes = Map.copyOf(currentHashes);
            } catch (NullPointerException exception) {
                throw new IOException("Hibás ellenőrzőösszeg a mod céljához: " + target, exception);
            }
            if (!targets.add(target)) {
                throw new IOException("Ismétlődő modcél: " + target);
            }
            Path parent = target.getParent();
            // The target's parent directory must already exist. The work root must not be that
            // directory or lie below it, so the temporary directory is never placed among the mod
            // files.
            if (parent == null || !Files.isDirectory(parent) || work.startsWith(parent)) {
                throw new IOException("A mod célmappája hibás, vagy a munkamappa a modok között van: " + target);
            }
            boolean existed = Files.exists(target, LinkOption.NOFOLLOW_LINKS);
            if (existed && !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("A mod célja nem közönséges fájl: " + target);
            }
            if (!InstallerDownloadValidation.isValidArchive(archive, currentHashes)) {
                throw new IOException("A mod gyorsítótárazott forrása nem ellenőrizhető: "
                        + archive + "; cél: " + target);
            }
            entries.add(new Entry(archive, target, currentHashes, existed, null, null, null));
        }
        return entries;
    }

    /**
     * Deletes each owned file and then the directory, which is added last so that it is empty by
     * then. Files already moved onto their targets are gone, and deleteIfExists skips them.
     * Returns null on success; otherwise it returns the first failure, with the rest attached as
     * suppressed exceptions.
     */
    private static IOException cleanup(Path directory, List<Path> ownedFiles) {
        IOException failure = null;
        List<Path> paths = new ArrayList<>(ownedFiles);
        if (directory != null) {
            paths.add(directory);
        }
        for (Path path : paths) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException exception) {
                if (failure == null) {
                    failure = new IOException("A tranzakció ideiglenes fájlja nem törölhető: " + path, exception);
                } else {
                    failure.addSuppressed(exception);
                }
            }
        }
        return failure;
    }
}
