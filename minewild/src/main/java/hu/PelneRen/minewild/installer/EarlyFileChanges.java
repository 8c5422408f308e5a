/*
 * Stages replacements and deletions of .jar files in the game's mods directory and applies them as
 * one crash-recoverable batch. An instance copies new contents into a job directory under
 * .minewild/restart, records each target's SHA-256 before and after, and commit writes them to a
 * plan file. The static apply reads that plan, backs up current files, swaps each one with a
 * verified atomic move and rolls back on failure. Marker files in the job directory ("applying",
 * "applied") let a repeated apply resume or return early. cleanup or close removes the job
 * directory unless handOff was called.
 */
package hu.PelneRen.minewild.installer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** A mods mappa fájljainak előkészített cseréje; minden bejegyzés a fájl előtte és utána várt SHA-256 hash-ét tárolja, hiányzó fájlnál üres szöveggel. */
public final class EarlyFileChanges implements AutoCloseable {
    private static final LinkOption NO_LINK = LinkOption.NOFOLLOW_LINKS;
    private final Path mods;
    private final Path job;
    /**
     * Hashes are lowercase hex from digest; an empty before means the file is created, an empty
     * after means it is deleted.
     */
    private record Entry(String name, String before, String after) {}
    private final Map<Path, Entry> entries = new LinkedHashMap<>();
    /**
     * watchedFiles maps a live path to its hash at watch time so stage can refuse it if it
     * changed; handedOff decides whether close deletes the job.
     */
    private final Map<Path, String> watchedFiles = new LinkedHashMap<>(); private boolean handedOff;
    /**
     * The real game path is used so that mods equals a toRealPath result, which targetPath
     * compares against; the "staging" file is only a marker in the new job directory.
     */
    public EarlyFileChanges(Path gameDir) throws IOException {
        Path game = gameDir.toRealPath();
        mods = directory(game.resolve("mods"));
        job = Files.createTempDirectory(workspace(game), "job-");
        Files.createFile(job.resolve("staging"));
    }
    /**
     * Rejects anything that is not a directory or whose path differs from its real path, such as a
     * symlink in the chain; the path is created first if it is absent.
     */
    private static Path directory(Path path) throws IOException {
        if (!Files.exists(path, NO_LINK)) Files.createDirectories(path);
        if (!Files.isDirectory(path, NO_LINK) || !path.equals(path.toRealPath())) {
            throw new IOException("Érvénytelen modkezelési mappa: " + path);
        }
        return path;
    }
    /** A játékmappán belüli .minewild/restart munkaterület, szükség esetén létrehozva. */
    public static Path workspace(Path gameDir) throws IOException {
        Path minewild = directory(gameDir.toRealPath().resolve(".minewild"));
        return directory(minewild.resolve("restart"));
    }
    public Path job() { return job; }
    public boolean hasChanges() { return !entries.isEmpty(); }
    public void install(Path verifiedSource, Path target) throws IOException {
        stage(target, verifiedSource, null);
    }
    public void install(Path source, Path target, Predicate<Path> validateStaged) throws IOException {
        stage(target, source, validateStaged);
    }
    public void remove(Path target) throws IOException {
        stage(target, null, null);
    }
    /**
     * Only an existing file can be watched: digest returns an empty string for a missing file,
     * which is rejected here.
     */
    public void watch(Path target) throws IOException {
        Path live = targetPath(target);
        String content = digest(live);
        if (content.isEmpty()) throw new IOException("Már nem található az idegen mod: " + live.getFileName());
        watchedFiles.put(live, content);
    }
    /**
     * The parent is resolved to its real path and must be exactly the mods directory, so
     * subfolders and other profiles fail; the name is then checked by modFile.
     */
    private Path targetPath(Path target) throws IOException {
        Path absolute = target.toAbsolutePath().normalize();
        if (!absolute.getParent().toRealPath().equals(mods)) throw new IOException("Profilon kívüli mod: " + target);
        return modFile(mods, absolute.getFileName().toString());
    }
    /**
     * Each live path may be staged once. Remove passes a null source, so after stays empty, and
     * removing a missing file gives before == after == "", which records nothing.
     */
    private void stage(Path target, Path source, Predicate<Path> validateStaged) throws IOException {
        Path live = targetPath(target);
        String name = live.getFileName().toString();
        if (entries.containsKey(live)) throw new IOException("Ismétlődő modművelet: " + name);
        String before = digest(live);
        if (watchedFiles.containsKey(live) && !before.equals(watchedFiles.get(live))) {
            throw new IOException("Az ellenőrzés óta megváltozott az idegen mod: " + name);
        }
        String after = "";
        if (source != null) {
            // The staged index matches the entry's future plan position because an entry is added
            // only after this, and a no-op copy is deleted, so the next call reuses the same name.
            Path staged = job.resolve("new-" + entries.size());
            Files.copy(source, staged);
            if (validateStaged != null && !validateStaged.test(staged)) throw new IOException("Hibás előkészített mod: " + name);
            after = digest(staged);
            // Hashing the source again after copying detects a source that changed during the
            // copy, since the staged file may differ from what was validated.
            if (!after.equals(digest(source))) throw new IOException("A mod forrása időközben megváltozott: " + name);
            if (before.equals(after)) Files.delete(staged);
        }
        if (!before.equals(after)) entries.put(live, new Entry(name, before, after));
    }
    private static Path modFile(Path mods, String name) throws IOException {
        // Names with separators or a colon, blank names and names not ending in .jar (any case,
        // e.g. "A.JAR") are rejected before resolving.
        if (name.isBlank() || name.contains("/") || name.contains("\\") || name.contains(":")
                || !name.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            throw new IOException("Érvénytelen modfájlnév: " + name);
        }
        return mods.resolve(name);
    }
    /** Kiírja a tervet a munkamappa plan fájljába. */
    public void commit() throws IOException {
        // Format: an int count, then name, before and after as modified UTF per entry, in staging
        // order; readPlan reads the same layout and rejects a count below 1.
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(job.resolve("plan")))) {
            out.writeInt(entries.size());
            for (Entry entry : entries.values()) {
                out.writeUTF(entry.name); out.writeUTF(entry.before); out.writeUTF(entry.after);
            }
        }
    }
    /**
     * After this, close leaves the job directory in place for a later apply.
     */
    public void handOff() { handedOff = true; }
    /**
     * Returns the plan file's hash, or an empty string if no plan has been written.
     */
    public static String fingerprint(Path job) throws IOException { return digest(job.resolve("plan")); }
    /**
     * Runs in two passes: first every entry is checked and backups are taken, then files are
     * replaced, so a mismatch found in the first pass changes nothing in mods.
     */
    public static void apply(Path game, Path job) throws IOException {
        Path mods = directory(game.toRealPath().resolve("mods"));
        validateJob(game, job);
        if (Files.isRegularFile(job.resolve("applied"), NO_LINK)) return;
        List<Entry> plan = readPlan(job);
        HashSet<Path> targets = new HashSet<>();
        // An "applying" marker left by an interrupted run means some files may already hold their
        // after content, which the check below then accepts.
        boolean recovering = Files.exists(job.resolve("applying"));
        for (int i = 0; i < plan.size(); i++) {
            Entry e = plan.get(i);
            Path live = modFile(mods, e.name);
            if (!targets.add(live)) throw new IOException("Ismétlődő modcél: " + e.name);
            String current = digest(live);
            if (!current.equals(e.before) && !(recovering && current.equals(e.after))) {
                throw new IOException("Időközben megváltozott a fájl: " + e.name);
            }
            if (!e.after.isEmpty()) verify(job.resolve("new-" + i), e.after);
            if (!e.before.isEmpty()) {
                Path backup = job.resolve("old-" + i);
                // On recovery old-i already exists from the first run and the live file may
                // already be new, so the backup is only verified, not retaken.
                if (!recovering) Files.copy(live, backup, StandardCopyOption.REPLACE_EXISTING);
                verify(backup, e.before);
            }
        }
        // The marker is created before any live file changes, so a crash from here on is seen as
        // recovery next time.
        if (!recovering) Files.createFile(job.resolve("applying"));
        List<Integer> applied = new ArrayList<>();
        try {
            for (int i = 0; i < plan.size(); i++) {
                Entry e = plan.get(i);
                Path live = modFile(mods, e.name);
                // Entries already at their after hash are skipped, which lets a recovery run
                // finish only the remaining files.
                if (!digest(live).equals(e.after)) {
                    verify(live, e.before);
                    replace(job, live, job.resolve("new-" + i), e.after);
                }
                applied.add(i);
            }
        } catch (IOException failure) {
            // Only entries this run reached are restored, from old-i or by deletion when before is
            // empty; each rollback error is kept as a suppressed exception.
            for (int i : applied) {
                Entry e = plan.get(i);
                try {
                    Path live = modFile(mods, e.name);
                    verify(live, e.after);
                    replace(job, live, job.resolve("old-" + i), e.before);
                } catch (IOException rollback) {
                    failure.addSuppressed(rollback);
                }
            }
            // The marker is kept if any rollback failed or this was a recovery, so the next apply
            // still tolerates files that were left in their after state.
            if (failure.getSuppressed().length == 0 && !recovering) Files.deleteIfExists(job.resolve("applying"));
            throw failure;
        }
        Files.createFile(job.resolve("applied"));
    }
    private static List<Entry> readPlan(Path job) throws IOException {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(job.resolve("plan")))) {
            int count = in.readInt();
            // A count outside 1..10000 fails before any list is allocated.
            if (count < 1 || count > 10_000) throw new IOException("Érvénytelen modlista.");
            List<Entry> plan = new ArrayList<>(count);
            for (int i = 0; i < count; i++) plan.add(new Entry(in.readUTF(), in.readUTF(), in.readUTF()));
            return plan;
        }
    }
    /**
     * An empty hash deletes the live file; otherwise the content is copied into the job directory,
     * verified, then atomically moved over the live file, so the target only ever receives
     * complete, matching content; finally removes the temp copy if the move failed.
     */
    private static void replace(Path job, Path live, Path source, String hash) throws IOException {
        if (hash.isEmpty()) {
            Files.deleteIfExists(live);
        } else {
            Path copy = Files.createTempFile(job, "move-", ".tmp");
            try {
                Files.copy(source, copy, StandardCopyOption.REPLACE_EXISTING);
                verify(copy, hash);
                Files.move(copy, live, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally { Files.deleteIfExists(copy); }
        }
    }
    private static void verify(Path path, String expected) throws IOException {
        if (!digest(path).equals(expected)) throw new IOException("Eltérő fájltartalom: " + path.getFileName());
    }
    /**
     * A missing path yields "" and a non-regular path (directory, or a symlink since links are not
     * followed) throws; otherwise the file is read in 64 KiB blocks into a 64-character hex
     * SHA-256.
     */
    private static String digest(Path path) throws IOException {
        if (Files.notExists(path, NO_LINK)) return "";
        if (!Files.isRegularFile(path, NO_LINK)) throw new IOException("Nem közönséges fájl: " + path);
        try (InputStream input = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] bytes = new byte[65536]; int length;
            while ((length = input.read(bytes)) != -1) digest.update(bytes, 0, length);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }
    /**
     * Walk results are sorted in reverse so that children come before their parent directory,
     * letting each delete succeed.
     */
    public static void cleanup(Path game, Path job) throws IOException {
        validateJob(game, job);
        try (Stream<Path> files = Files.walk(job)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        }
    }
    /**
     * A job must be a real directory directly inside this game's workspace and named with the
     * "job-" prefix used by the constructor.
     */
    private static void validateJob(Path game, Path job) throws IOException {
        if (!Files.isDirectory(job, NO_LINK) || !job.toRealPath().getParent().equals(workspace(game))
                || !job.getFileName().toString().startsWith("job-")) {
            throw new IOException("Idegen munkamappa.");
        }
    }
    @Override public void close() throws IOException {
        // mods was built from the real game directory, so its parent is that game directory, as
        // validateJob needs.
        if (!handedOff) cleanup(mods.getParent(), job);
    }
}
