/*
 * Decides whether a set of mod JARs would load together on the client by passing them to the
 * Fabric Loader resolver. compatible registers each environment entry as a builtin mod and reads
 * every selected archive with readJar. readJar parses fabric.mod.json and recursively builds
 * candidates for nested JARs. gatherCandidates then walks the graph from the roots, linking
 * children to parents and setting aside client-disabled mods, before ModResolver.resolve runs.
 * Internal ModCandidateImpl factories and addParent are reached by reflection, and each instance
 * holds state for one compatible call.
 */
package hu.PelneRen.minewild.installer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.discovery.ModCandidateImpl;
import net.fabricmc.loader.impl.discovery.ModResolutionException;
import net.fabricmc.loader.impl.discovery.ModResolver;
import net.fabricmc.loader.impl.game.GameProvider;
import net.fabricmc.loader.impl.metadata.BuiltinModMetadata;
import net.fabricmc.loader.impl.metadata.DependencyOverrides;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;
import net.fabricmc.loader.impl.metadata.ModMetadataParser;
import net.fabricmc.loader.impl.metadata.NestedJarEntry;
import net.fabricmc.loader.impl.metadata.VersionOverrides;

/** Hivatalos Fabric modmetaadat- és függőségfeloldás a teljes modkészletre. */
public final class ModpackArchiveValidator {
    private final VersionOverrides versions;
    private final DependencyOverrides dependencies;
    /**
     * Stores nested candidates keyed by the SHA-256 of their bytes, so identical nested JARs
     * inside different mods share one candidate.
     */
    private final Map<String, ModCandidateImpl> nestedByHash = new HashMap<>();
    /**
     * Holds the roots and builtins at first; gatherCandidates replaces them with every client
     * candidate reachable from them.
     */
    private final List<ModCandidateImpl> candidates = new ArrayList<>();
    /**
     * Holds mods that do not load on the client, grouped by mod id, and passes them to the
     * resolver as its disabled map.
     */
    private final Map<String, Set<ModCandidateImpl>> disabled = new HashMap<>();

    private ModpackArchiveValidator() throws IOException {
        this.versions = new VersionOverrides();
        // Empties the set returned by getAffectedModIds before any metadata is parsed with these
        // overrides.
        this.versions.getAffectedModIds().clear();
        // The dependency overrides get a random path in the working directory that must not exist
        // yet; if it already exists, construction is aborted.
        Path isolated = Path.of(".minewild-metadata-" + UUID.randomUUID()).toAbsolutePath();
        if (Files.exists(isolated)) {
            throw new IOException("A függőségellenőrzés elkülönített útvonala már létezik.");
        }
        this.dependencies = new DependencyOverrides(isolated);
    }

    public static boolean compatible(List<Path> archives, Map<String, String> environment) throws IOException {
        // The environment must name minecraft, fabricloader and java. Each of its entries, these
        // three and any others, becomes a builtin mod with that id and version.
        if (archives == null || environment == null || !environment.keySet().containsAll(Set.of("minecraft", "fabricloader", "java"))) {
            throw new IOException("Hiányos bemenet a teljes modkészlet ellenőrzéséhez.");
        }
        try {
            ModpackArchiveValidator validator = new ModpackArchiveValidator();
            for (Map.Entry<String, String> builtin : environment.entrySet()) {
                if (builtin.getKey() == null || builtin.getKey().isBlank()
                        || builtin.getValue() == null || builtin.getValue().isBlank()) {
                    throw new IOException("Hiányos beépített modverzió a függőségellenőrzésben.");
                }
                validator.addBuiltin(builtin.getKey(), builtin.getValue());
            }
            Set<Path> unique = new HashSet<>();
            List<ModCandidateImpl> requiredRoots = new ArrayList<>();
            for (Path archive : archives) {
                if (archive == null || !Files.isRegularFile(archive)) {
                    throw new IOException("A kiválasztott mod-JAR nem olvasható: " + archive);
                }
                Path absolute = archive.toAbsolutePath().normalize();
                // Paths are compared after normalisation, so the same JAR listed twice under
                // different spellings is rejected.
                if (!unique.add(absolute)) {
                    throw new IOException("Ismétlődő mod-JAR a készletben: " + absolute);
                }
                // The central directory is checked for a top-level fabric.mod.json before the
                // whole file is read into memory.
                try (ZipFile archiveDirectory = new ZipFile(absolute.toFile())) {
                    if (archiveDirectory.getEntry("fabric.mod.json") == null) {
                        throw new IOException("Hiányzó fabric.mod.json a kiválasztott modban: " + absolute);
                    }
                }
                ModCandidateImpl root = validator.readJar(absolute.toString(), Files.readAllBytes(absolute), true, 0);
                // A selected mod that does not load on the client makes the set incompatible at
                // once, before resolution runs.
                if (!root.getMetadata().loadsInEnvironment(EnvType.CLIENT)) {
                    return false;
                }
                requiredRoots.add(root);
            }
            validator.gatherCandidates();
            List<ModCandidateImpl> resolved = ModResolver.resolve(validator.candidates, EnvType.CLIENT, validator.disabled);
            // The set is compatible only if every selected root is among the resolved mods;
            // builtins and nested mods are not required to appear.
            return resolved.containsAll(requiredRoots);
        } catch (ModResolutionException exception) {
            if (exception.getCause() != null) {
                throw new IOException("A Fabric-feloldó nem tudta befejezni az ellenőrzést.", exception);
            }
            return false;
        } catch (IOException exception) {
            // It is rethrown unchanged so that the broader catch below does not wrap it.
            throw exception;
        } catch (Exception | LinkageError exception) {
            throw new IOException("A teljes modkészlet Fabric-ellenőrzése nem végezhető el.", exception);
        }
    }

    private void addBuiltin(String id, String version) throws Exception {
        candidates.add(invokeCandidate("createBuiltin",
                new Class<?>[]{GameProvider.BuiltinMod.class, VersionOverrides.class, DependencyOverrides.class},
                new GameProvider.BuiltinMod(List.of(Path.of("builtin-" + id)), new BuiltinModMetadata.Builder(id, version).build()),
                versions, dependencies));
    }

    /**
     * Builds a candidate from a JAR held in memory. path is the display path, and nested JARs are
     * written as parent!/child. Returns null only for a nested JAR without fabric.mod.json, and
     * nesting deeper than 64 levels is refused.
     */
    private ModCandidateImpl readJar(String path, byte[] bytes, boolean root, int depth) throws Exception {
        if (depth > 64) {
            throw new IOException("Túl mély beágyazott mod-JAR: " + path);
        }
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        // Nested JARs are cached by content hash, but roots are always read again, because each
        // selected file must yield its own candidate.
        if (!root && nestedByHash.containsKey(hash)) {
            return nestedByHash.get(hash);
        }
        // The bytes must start with a ZIP local file header or an end-of-central-directory
        // signature; the second is how an empty archive starts.
        if (bytes.length < 4 || bytes[0] != 'P' || bytes[1] != 'K'
                || ((bytes[2] != 3 || bytes[3] != 4) && (bytes[2] != 5 || bytes[3] != 6))) {
            throw new IOException("Hibás mod-JAR: " + path);
        }
        Map<String, byte[]> contents = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Keeps only fabric.mod.json and names ending in .jar, at any depth. Because of
                // the && order, readAllBytes runs only for those entries. A second entry with the
                // same name aborts the read.
                if (!entry.isDirectory() && (entry.getName().equals("fabric.mod.json") || entry.getName().endsWith(".jar"))
                        && contents.putIfAbsent(entry.getName(), zip.readAllBytes()) != null) {
                    throw new IOException("Ismétlődő JAR-metaadat vagy beágyazott fájl: " + path + "!/" + entry.getName());
                }
                zip.closeEntry();
            }
        }
        byte[] metadataBytes = contents.get("fabric.mod.json");
        if (metadataBytes == null) {
            if (root) {
                throw new IOException("Hiányzó fabric.mod.json a kiválasztott modban: " + path);
            }
            return null;
        }
        LoaderModMetadata metadata = ModMetadataParser.parseMetadata(
                new ByteArrayInputStream(metadataBytes), path, List.of(), versions, dependencies, false);
        List<ModCandidateImpl> nested = new ArrayList<>();
        // Nested JARs of a mod that does not load on the client are not read. A listed file that
        // does not end in .jar, or is not in the archive, is skipped.
        if (metadata.loadsInEnvironment(EnvType.CLIENT)) {
            for (NestedJarEntry entry : metadata.getJars()) {
                byte[] childBytes = entry.getFile().endsWith(".jar") ? contents.get(entry.getFile()) : null;
                if (childBytes == null) {
                    continue;
                }
                ModCandidateImpl child = readJar(path + "!/" + entry.getFile(), childBytes, false, depth + 1);
                if (child != null) {
                    nested.add(child);
                }
            }
        }
        // Roots become plain candidates backed by their file path. Nested ones are created from
        // the display path with the long argument 0.
        ModCandidateImpl candidate = root
                ? invokeCandidate("createPlain", new Class<?>[]{List.class, LoaderModMetadata.class, boolean.class, Collection.class},
                List.of(Path.of(path)), metadata, false, nested)
                : invokeCandidate("createNested", new Class<?>[]{String.class, long.class, LoaderModMetadata.class, boolean.class, Collection.class},
                path, 0L, metadata, false, nested);
        // Only roots are added to candidates directly; nested ones are reached later through their
        // parents' nested lists.
        if (root) {
            candidates.add(candidate);
        } else {
            nestedByHash.put(hash, candidate);
        }
        return candidate;
    }

    /**
     * Walks the graph breadth first from the roots and builtins. Each candidate is expanded once,
     * tracked by identity, and a child is queued only when addParent returns true for that link.
     * Client-disabled mods go to disabled, and their children are not visited.
     */
    private void gatherCandidates() throws Exception {
        Set<ModCandidateImpl> found = Collections.newSetFromMap(new IdentityHashMap<>());
        Queue<ModCandidateImpl> pending = new ArrayDeque<>(candidates);
        Method addParent = ModCandidateImpl.class.getDeclaredMethod("addParent", ModCandidateImpl.class);
        addParent.setAccessible(true);
        while (!pending.isEmpty()) {
            ModCandidateImpl current = pending.remove();
            if (!current.getMetadata().loadsInEnvironment(EnvType.CLIENT)) {
                disabled.computeIfAbsent(current.getId(), ignored -> new HashSet<>()).add(current);
                continue;
            }
            if (found.add(current)) {
                for (ModCandidateImpl child : current.getNestedMods()) {
                    if ((boolean) addParent.invoke(child, current)) {
                        pending.add(child);
                    }
                }
            }
        }
        // candidates now holds every reachable client candidate in place of the original roots and
        // builtins.
        candidates.clear();
        candidates.addAll(found);
    }

    /**
     * Calls a static ModCandidateImpl method chosen by name and parameter types. An Exception
     * thrown inside it is unwrapped, so ModResolutionException and IOException reach compatible's
     * own catch clauses. An Error stays wrapped in InvocationTargetException.
     */
    private static ModCandidateImpl invokeCandidate(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = ModCandidateImpl.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return (ModCandidateImpl) method.invoke(null, args);
        } catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw exception;
        }
    }
}
