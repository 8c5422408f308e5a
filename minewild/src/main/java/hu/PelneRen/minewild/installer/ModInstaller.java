/*
 * Prepares the managed mods (SodiumCompatibilityResolver.MOD_IDS) before the game starts.
 * earlyExtraMods lists the foreign mods in the mods folder. prepareEarlyMods asks Modrinth for the
 * releases of every managed mod for the running game version, lets ModpackCompatibilityResolver
 * choose a set, and stages it with EarlyFileChanges. Each release's primary file is downloaded
 * once into a cache in the restart workspace and checked against the listed hashes before its
 * fabric.mod.json is read. A set holding Iris and Sodium must pass SodiumIrisLinkage, and a whole
 * set must pass ModpackArchiveValidator together with the foreign mods and this mod's own jar.
 */
package hu.PelneRen.minewild.installer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hu.PelneRen.minewild.prelaunch.EarlyLoadingWindow;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModInstaller {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinewildModInstaller");
    /**
     * Used both to leave this mod's jar out of earlyExtraMods and to look up this mod's own
     * container in prepareEarlyMods.
     */
    private static final String OWN_MOD_ID = "minewild";

    private ModInstaller() {}

    /** The primary file of one Modrinth release. */
    private record Download(String url, String filename, Map<String, String> hashes) {}

    /**
     * The .jar files directly in the mods folder whose fabric.mod.json names neither this mod nor
     * a managed one, ordered by file name. A jar without fabric.mod.json is no Fabric mod and is
     * left out.
     */
    public static List<Path> earlyExtraMods() throws IOException {
        List<Path> extras = new ArrayList<>();
        for (Path jar : modJars(FabricLoader.getInstance().getGameDir().resolve("mods"))) {
            String id = modId(jar);
            // modId also returns null when a jar cannot be read or its fabric.mod.json cannot be
            // parsed, so such jars are left out too, after a logged warning.
            if (id != null && !id.equals(OWN_MOD_ID) && !SodiumCompatibilityResolver.MOD_IDS.contains(id)) extras.add(jar);
        }
        return extras;
    }

    public static void prepareEarlyMods(List<Path> extras, EarlyFileChanges changes) throws IOException, InterruptedException {
        FabricLoader loader = FabricLoader.getInstance();
        // toRealPath resolves links and fails with IOException if the game folder is missing; mods
        // is built from this real path and later compared with the paths listed by modJars(mods).
        Path game = loader.getGameDir().toRealPath();
        Path mods = game.resolve("mods");
        Map<String, String> environment = new LinkedHashMap<>();
        // These three versions come from the loader's built-in containers; the same map feeds the
        // Modrinth query, the resolver and the archive validator, and a missing entry stops the
        // preparation with an IOException.
        for (String id : List.of("minecraft", "fabricloader", "java")) {
            environment.put(id, loader.getModContainer(id).orElseThrow(() -> new IOException("Hiányzó környezeti mod: " + id))
                    .getMetadata().getVersion().getFriendlyString());
        }
        // Only regular files are kept from this mod's origin paths, so an origin that is a
        // directory adds nothing and the list can be empty.
        List<Path> own = loader.getModContainer(OWN_MOD_ID).orElseThrow(() -> new IOException("A MINEWILD mod nem található."))
                .getOrigin().getPaths().stream().filter(Files::isRegularFile).toList();
        List<String> managed = SodiumCompatibilityResolver.MOD_IDS;
        Map<String, List<ModpackCompatibilityResolver.Release>> candidates = new LinkedHashMap<>();
        Map<String, Download> downloads = new HashMap<>();
        // Both filters are JSON arrays, URL-encoded; for game version 1.21.1 the query reads
        // ?loaders=%5B%22fabric%22%5D&game_versions=%5B%221.21.1%22%5D.
        String query = "?loaders=" + URLEncoder.encode("[\"fabric\"]", StandardCharsets.UTF_8)
                + "&game_versions=" + URLEncoder.encode("[\"" + environment.get("minecraft") + "\"]", StandardCharsets.UTF_8);
        for (int index = 0; index < managed.size(); index++) {
            String id = managed.get(index);
            // Progress counts from zero, so the first of n mods shows 0 of n.
            EarlyLoadingWindow.progress("Modok ellenőrzése", "Kiadások lekérése: " + id, index, managed.size());
            List<ModpackCompatibilityResolver.Release> releases = new ArrayList<>();
            String body = ModrinthHttp.fetchVersions(ModrinthHttp.CLIENT, URI.create(ModrinthHttp.apiBase() + "/project/" + id + "/version" + query));
            try {
                for (JsonElement element : JsonParser.parseString(body).getAsJsonArray()) {
                    JsonObject version = element.getAsJsonObject();
                    Download download = primaryFile(version);
                    // Releases whose files array is empty are skipped and never offered to the
                    // resolver.
                    if (download == null) continue;
                    ModpackCompatibilityResolver.Release release = new ModpackCompatibilityResolver.Release(
                            version.get("id").getAsString(), id, version.get("version_type").getAsString());
                    releases.add(release);
                    // downloads is keyed by release key, the same key file() and the staging loop
                    // later use to find the file and its hashes.
                    downloads.put(release.key(), download);
                }
            } catch (RuntimeException exception) {
                throw new IOException("Hibás Modrinth-válasz: " + id, exception);
            }
            // A mod with no usable release is still entered, with an empty list.
            candidates.put(id, releases);
        }

        // The cache lives in the restart workspace, so a later run finds already verified files
        // there and download skips them.
        Path cache = Files.createDirectories(EarlyFileChanges.workspace(game).resolve("cache"));
        Map<String, Path> files = new HashMap<>();
        // Caches the Iris and Sodium check per release pair, because the resolver may ask about
        // the same pair for many candidate sets.
        Map<String, Boolean> linkage = new HashMap<>();
        EarlyLoadingWindow.status("Modok ellenőrzése", "Kompatibilis modkészlet keresése");
        Map<String, ModpackCompatibilityResolver.Release> chosen = ModpackCompatibilityResolver.resolve(candidates, environment,
                new ModpackCompatibilityResolver.MetadataProvider() {
                    @Override public ModpackCompatibilityResolver.Metadata read(ModpackCompatibilityResolver.Release release) throws IOException {
                        Path file = file(release);
                        return metadata(Files.readAllBytes(file), file.toString());
                    }

                    @Override public boolean compatible(Map<String, ModpackCompatibilityResolver.Release> selected) throws IOException {
                        // Sets lacking Iris or Sodium have no linkage to check and pass.
                        if (!selected.containsKey("iris") || !selected.containsKey("sodium")) return true;
                        String pair = selected.get("iris").key() + "/" + selected.get("sodium").key();
                        Boolean linked = linkage.get(pair);
                        if (linked == null) {
                            List<String> missing = SodiumIrisLinkage.missingReferences(file(selected.get("iris")), file(selected.get("sodium")));
                            if (!missing.isEmpty()) LOGGER.info("Az Iris és a Sodium kiadása nem illik össze: {}", missing);
                            linked = missing.isEmpty();
                            linkage.put(pair, linked);
                        }
                        return linked;
                    }

                    @Override public boolean complete(Map<String, ModpackCompatibilityResolver.Release> selected) throws IOException {
                        // The foreign mods and this mod's jar are checked together with the
                        // candidate releases, since they will all be loaded side by side.
                        List<Path> set = new ArrayList<>(extras);
                        set.addAll(own);
                        for (ModpackCompatibilityResolver.Release release : selected.values()) set.add(file(release));
                        return ModpackArchiveValidator.compatible(set, environment);
                    }

                    /** The release's file, downloaded on first use. */
                    private Path file(ModpackCompatibilityResolver.Release release) throws IOException {
                        // files both memoizes downloads for the callbacks and supplies the staged
                        // source for each chosen release below.
                        Path file = files.get(release.key());
                        if (file == null) {
                            file = download(cache, release.key(), downloads.get(release.key()));
                            files.put(release.key(), file);
                        }
                        return file;
                    }
                });

        List<Path> targets = new ArrayList<>();
        int index = 0;
        for (ModpackCompatibilityResolver.Release release : chosen.values()) {
            Download download = downloads.get(release.key());
            EarlyLoadingWindow.progress("Modok előkészítése", download.filename(), index++, chosen.size());
            // Each chosen release is installed under its Modrinth file name directly in the mods
            // folder.
            Path target = mods.resolve(download.filename());
            // The lambda lets the staging step check the copied file against the release's hashes
            // again.
            changes.install(files.get(release.key()), target, staged -> InstallerDownloadValidation.isValidArchive(staged, download.hashes()));
            targets.add(target);
        }
        for (Path jar : modJars(mods)) {
            // Managed-mod jars not among the new targets are removed; a jar with the same file
            // name as a target is kept, because install replaces it.
            if (!targets.contains(jar) && managed.contains(modId(jar))) changes.remove(jar);
        }
    }

    /** The file marked primary, else the first one; null when the release lists no usable file. */
    private static Download primaryFile(JsonObject version) {
        // With files [a, b(primary)] b is returned; with [a, b] and no primary flag a is returned;
        // with no files null.
        JsonObject chosen = null;
        for (JsonElement element : version.getAsJsonArray("files")) {
            JsonObject file = element.getAsJsonObject();
            if (chosen == null) chosen = file;
            // The primary field may be absent, so has is checked before reading it.
            if (file.has("primary") && file.get("primary").getAsBoolean()) {
                chosen = file;
                break;
            }
        }
        if (chosen == null) return null;
        return new Download(chosen.get("url").getAsString(), chosen.get("filename").getAsString(), ModrinthHttp.hashes(chosen));
    }

    /**
     * Downloads the file into the cache unless a copy matching the listed hashes is already there.
     * A release without usable hashes is refused, since its file could not be checked.
     */
    private static Path download(Path cache, String key, Download download) throws IOException {
        if (!InstallerDownloadValidation.hasUsableHashes(download.hashes())) {
            throw new IOException("A Modrinth-kiadás nem ad ellenőrizhető ellenőrzőösszeget: " + download.filename());
        }
        // Characters outside letters, digits, underscore and hyphen become underscores, so a key
        // like a.b/c maps to a_b_c.jar inside the cache folder.
        Path file = cache.resolve(key.replaceAll("[^A-Za-z0-9_-]", "_") + ".jar");
        // A cached file with matching hashes is reused without any network access.
        if (InstallerDownloadValidation.isValidArchive(file, download.hashes())) return file;
        EarlyLoadingWindow.status("Modok letöltése", download.filename());
        // The temporary file is created in the cache folder itself, so the final move stays within
        // one folder.
        Path temporary = Files.createTempFile(cache, "download-", ".tmp");
        try {
            ModrinthHttp.download(download.url(), temporary);
            if (!InstallerDownloadValidation.isValidArchive(temporary, download.hashes())) {
                throw new IOException("Sérült vagy hiányos modletöltés: " + download.filename());
            }
            // Only a download that passed the hash check replaces the cache entry; Files.move
            // returns the target path.
            return Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (InterruptedException exception) {
            // The interrupt flag is restored before the interruption is turned into an
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException("A mod letöltése megszakadt: " + download.filename(), exception);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Érvénytelen letöltési cím: " + download.url(), exception);
        } finally {
            // After a successful move the temporary file no longer exists, so this removes only a
            // failed or rejected download.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Reads fabric.mod.json and, through its jars list, the nested jars' descriptions. A nested
     * jar without fabric.mod.json is skipped.
     */
    private static ModpackCompatibilityResolver.Metadata metadata(byte[] jar, String path) throws IOException {
        // The whole archive is read from memory, keeping only fabric.mod.json and every .jar entry
        // so nested jars can be parsed recursively.
        Map<String, byte[]> contents = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (entry.getName().equals("fabric.mod.json") || entry.getName().endsWith(".jar")) contents.put(entry.getName(), zip.readAllBytes());
            }
        }
        // A jar without fabric.mod.json yields null; at the nested level that skips the child, at
        // the top it is returned to the resolver.
        if (!contents.containsKey("fabric.mod.json")) return null;
        try {
            JsonObject mod = JsonParser.parseString(new String(contents.get("fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject();
            List<ModpackCompatibilityResolver.Metadata> nested = new ArrayList<>();
            for (JsonElement entry : list(mod.get("jars"))) {
                // The jars list names nested files by their exact entry path; a listed file absent
                // from the archive is skipped.
                byte[] child = contents.get(entry.getAsJsonObject().get("file").getAsString());
                ModpackCompatibilityResolver.Metadata childMetadata = child == null ? null : metadata(child, path + "!/" + entry);
                if (childMetadata != null) nested.add(childMetadata);
            }
            List<String> provides = new ArrayList<>();
            for (JsonElement alias : list(mod.get("provides"))) provides.add(alias.getAsString());
            // id and version are required; a missing one raises a RuntimeException that the catch
            // below reports with the archive path.
            return new ModpackCompatibilityResolver.Metadata(mod.get("id").getAsString(), mod.get("version").getAsString(),
                    predicates(mod.get("depends")), predicates(mod.get("breaks")), provides, nested);
        } catch (RuntimeException exception) {
            throw new IOException("Hibás Fabric-modleírás: " + path, exception);
        }
    }

    /**
     * Maps each dependency id to its version predicates, e.g. {"sodium": ">=0.5"} gives sodium to
     * [">=0.5"] and an array value gives one predicate per element; an absent field gives an empty
     * map.
     */
    private static Map<String, List<String>> predicates(JsonElement value) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (value != null) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                List<String> predicates = new ArrayList<>();
                for (JsonElement predicate : list(entry.getValue())) predicates.add(predicate.getAsString());
                result.put(entry.getKey(), predicates);
            }
        }
        return result;
    }

    /**
     * Normalizes a value to a list: an array gives its elements, a JSON null or missing value
     * gives nothing, and any other single value gives a one-element list.
     */
    private static List<JsonElement> list(JsonElement value) {
        List<JsonElement> result = new ArrayList<>();
        if (value != null && value.isJsonArray()) value.getAsJsonArray().forEach(result::add);
        else if (value != null && !value.isJsonNull()) result.add(value);
        return result;
    }

    private static List<Path> modJars(Path mods) throws IOException {
        // A missing mods folder counts as empty rather than failing.
        if (!Files.isDirectory(mods)) return List.of();
        try (Stream<Path> files = Files.list(mods)) {
            // The .jar suffix is matched case-insensitively, and sorting the paths of one folder
            // orders them by file name.
            return files.filter(file -> file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .filter(Files::isRegularFile).sorted().toList();
        }
    }

    /** The id in the jar's fabric.mod.json, or null when it has none or cannot be read. */
    private static String modId(Path jar) {
        // The archive is streamed only until fabric.mod.json is found, and the reader parses
        // straight from that entry.
        try (InputStream input = Files.newInputStream(jar); ZipInputStream zip = new ZipInputStream(input)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (entry.getName().equals("fabric.mod.json")) {
                    return JsonParser.parseReader(new InputStreamReader(zip, StandardCharsets.UTF_8)).getAsJsonObject().get("id").getAsString();
                }
            }
        } catch (IOException | RuntimeException exception) {
            // Any read or parse failure is logged and treated as no id, so one broken jar does not
            // stop the scan.
            LOGGER.warn("A mod leírása nem olvasható: {}", jar.getFileName(), exception);
        }
        return null;
    }
}
