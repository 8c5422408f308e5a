/*
 * Checks whether the download endpoint offers a newer build of the minewild mod and, once the
 * player accepts, stages the replacement JAR. beginCheckIfNeeded runs a HEAD lookup once per
 * launch through the shared ReleaseCheck. hasUpdateAvailable, getLatestVersionLabel and
 * prepareEarlyUpdate then read the offered release, and skipForThisLaunch clears it.
 * prepareEarlyUpdate needs a successful check first: it downloads the JAR with GET, checks its
 * length, archive and fabric.mod.json, then registers the install and the removal of the old JAR
 * with EarlyFileChanges. Version labels come only from the Content-Disposition filename and are
 * compared numerically.
 */
package hu.PelneRen.minewild.installer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OwnModUpdater {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinewildOwnModUpdater");
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();
    /**
     * Holds the per-launch check state that every static accessor below reads, so the network
     * lookup and the player's skip decision are shared across callers.
     */
    private static final ReleaseCheck LAUNCH = new ReleaseCheck();
    private static final String OWN_MOD_ID = "minewild";
    private static final URI MODPACK_DOWNLOAD_URI = URI.create(System.getProperty("minewild.modpackDownloadUri", "https://www.modpack-host.example/api/modpack-download.php"));
    /**
     * The parameter must begin the header or follow a semicolon; a quoted name lands in group 1
     * and a bare one, ending at a semicolon or whitespace, in group 2.
     */
    private static final Pattern CONTENT_DISPOSITION_FILENAME = Pattern.compile("(?:^|;)\\s*filename\\s*=\\s*(?:\"([^\"]+)\"|([^;\\s]+))\\s*(?=;|$)", Pattern.CASE_INSENSITIVE);
    /**
     * The whole filename must match, and group 1 keeps the leading "v":
     * "minewild-fabric-v1.4.2.jar" yields the label "v1.4.2".
     */
    private static final Pattern MODPACK_FILENAME = Pattern.compile("minewild-fabric-(v[0-9]+(?:\\.[0-9]+)*)\\.jar");
    private OwnModUpdater() {}

    /**
     * Returns true when an update is offered; only the first call does the lookup and later calls
     * reuse its result. If the mod container is absent, the supplier yields null and no update is
     * recorded.
     */
    public static boolean beginCheckIfNeeded() {
        return LAUNCH.check(() -> FabricLoader.getInstance().getModContainer(OWN_MOD_ID)
            .map(container -> findUpdate(container.getMetadata().getVersion().getFriendlyString(), MODPACK_DOWNLOAD_URI))
            .orElse(null));
    }

    /**
     * A null or blank installed version skips the request entirely. Only a strictly newer release
     * is returned: installed "1.4.2" against "v1.5" compares [1,5] with [1,4,2], which is
     * positive.
     */
    static WebsiteRelease findUpdate(String installedVersion, URI source) {
        final String currentVersion = normalizeVersion(installedVersion);
        if (currentVersion == null) return null;
        final WebsiteRelease latestRelease = fetchLatestRelease(source);
        if (latestRelease != null && compareVersions(latestRelease.versionLabel(), currentVersion) > 0) {
            LOGGER.info("Új saját mod verzió érzékelve: {} -> {}", currentVersion, latestRelease.versionLabel());
            return latestRelease;
        }
        return null;
    }

    public static boolean hasUpdateAvailable() { return LAUNCH.offered != null; }
    public static String getLatestVersionLabel() {
        final WebsiteRelease release = LAUNCH.offered;
        return release == null ? null : release.versionLabel();
    }
    public static void skipForThisLaunch() { LAUNCH.skip(); }

    /**
     * Throws unless a release is offered. The running mod must come from exactly one regular file
     * directly inside the real mods folder, so any other layout is refused before anything is
     * downloaded.
     */
    public static void prepareEarlyUpdate(EarlyFileChanges changes) throws IOException {
        final WebsiteRelease offered = LAUNCH.offered;
        if (offered == null) throw new IOException("Nincs kiválasztott MINEWILD frissítés.");
        final Path mods = FabricLoader.getInstance().getGameDir().resolve("mods").toRealPath();
        final List<Path> own = FabricLoader.getInstance().getModContainer(OWN_MOD_ID).orElseThrow().getOrigin().getPaths()
            .stream().map(Path::toAbsolutePath).map(Path::normalize)
            .filter(path -> Files.isRegularFile(path) && path.getParent() != null).toList();
        if (own.size() != 1 || !own.get(0).getParent().toRealPath().equals(mods)) throw new IOException("A MINEWILD frissítéséhez a mod JAR-nak a profil mods mappájában kell lennie.");
        final Path original = own.get(0).toRealPath();
        final Path download = changes.job().resolve("minewild-download");
        final WebsiteRelease downloaded = downloadVerified(MODPACK_DOWNLOAD_URI, offered, download);
        final Path target = mods.resolve(downloaded.filename());
        // An existing target is allowed only when it is the running JAR itself, so no unrelated
        // file in mods is overwritten.
        if (Files.exists(target) && !Files.isSameFile(original, target)) throw new IOException("A frissítés célfájlja már létezik: " + target.getFileName());
        changes.install(download, target);
        // When the new filename equals the old one, the install replaces the file in place, so
        // removing the original would delete the update.
        if (!original.equals(target)) changes.remove(original);
    }

    /**
     * The server may send a newer release than the one offered; anything not older is accepted,
     * and the returned release supplies the filename actually used. Content-Length must be
     * positive and equal the copied byte count, so a response without a length is rejected.
     */
    static WebsiteRelease downloadVerified(URI uri, WebsiteRelease offered, Path download) throws IOException {
        final HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(60)).header("Accept", "application/java-archive")
            .header("Cache-Control", "no-cache").header("User-Agent", "MinewildOwnModUpdater/1.0").GET().build();
        final WebsiteRelease release; final long expected;
        try {
            final HttpResponse<InputStream> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream body = response.body()) {
                release = releaseFromFilename(response.headers());
                if (response.statusCode() != 200 || release == null || compareVersions(release.versionLabel(), offered.versionLabel()) < 0) throw new IOException("A weboldal nem a felajánlott vagy egy újabb MINEWILD kiadást küldte.");
                expected = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
                if (expected <= 0 || Files.copy(body, download, StandardCopyOption.REPLACE_EXISTING) != expected) throw new IOException("Hiányos MINEWILD letöltés.");
            }
        } catch (IllegalArgumentException exception) { throw new IOException("Érvénytelen MINEWILD letöltési adatok.", exception); }
        catch (InterruptedException exception) { Thread.currentThread().interrupt(); throw new IOException("A MINEWILD letöltése megszakadt.", exception); }
        // Only after the byte count matches is the file checked as an archive and its Fabric
        // metadata read.
        if (!InstallerDownloadValidation.isValidArchive(download, Map.of())) throw new IOException("Sérült MINEWILD JAR.");
        try (ZipFile file = new ZipFile(download.toFile())) {
            final ZipEntry metadata = file.getEntry("fabric.mod.json");
            if (metadata == null) throw new IOException("Hiányzik a Fabric-modleírás.");
            try (InputStreamReader reader = new InputStreamReader(file.getInputStream(metadata), StandardCharsets.UTF_8)) {
                final JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                // The id must be minewild and the versions must agree once leading v's are
                // stripped, so label "v1.5" matches metadata "1.5". Missing keys or non-object
                // JSON raise runtime exceptions, which become IOException here.
                if (!OWN_MOD_ID.equals(mod.get("id").getAsString()) || !normalizeVersion(release.versionLabel()).equals(normalizeVersion(mod.get("version").getAsString()))) throw new IOException("A letöltött MINEWILD mod azonosítója vagy verziója eltér.");
            } catch (RuntimeException exception) { throw new IOException("Hibás Fabric-modleírás.", exception); }
        }
        return release;
    }

    /**
     * Never throws: a non-200 status, a wrong media type, a missing or zero length, an unmatched
     * filename, or any request failure logs a warning and returns null.
     */
    static WebsiteRelease fetchLatestRelease(URI uri) {
        final HttpRequest request = HttpRequest.newBuilder(uri).method("HEAD", HttpRequest.BodyPublishers.noBody())
            .timeout(Duration.ofSeconds(20)).header("Accept", "application/java-archive").header("Cache-Control", "no-cache")
            .header("User-Agent", "MinewildOwnModUpdater/1.0").build();
        try {
            final HttpResponse<Void> response = CLIENT.send(request, HttpResponse.BodyHandlers.discarding());
            if (response.statusCode() != 200) { LOGGER.warn("A weboldalas saját mod ellenőrzés sikertelen (HTTP {}).", response.statusCode()); return null; }
            // Parameters such as "; charset=..." are cut off before the media type is compared.
            final String contentType = response.headers().firstValue("Content-Type").orElse("").split(";", 2)[0].trim();
            final WebsiteRelease release = "application/java-archive".equalsIgnoreCase(contentType)
                && response.headers().firstValueAsLong("Content-Length").orElse(0) > 0 ? releaseFromFilename(response.headers()) : null;
            if (release == null) LOGGER.warn("A weboldal nem adott érvényes saját mod letöltési adatokat.");
            return release;
        } catch (IOException exception) {
            LOGGER.warn("Nem sikerült lekérdezni a saját mod legfrissebb verzióját a weboldalról.", exception);
        }
        catch (IllegalArgumentException exception) { LOGGER.warn("A weboldal érvénytelen saját mod letöltési adatokat adott.", exception); }
        catch (InterruptedException exception) { Thread.currentThread().interrupt(); LOGGER.warn("A weboldalas saját mod ellenőrzés megszakadt.", exception); }
        return null;
    }
    /**
     * A missing header becomes an empty string, which fails find, so the result is null; a
     * filename outside the modpack pattern also gives null.
     */
    private static WebsiteRelease releaseFromFilename(HttpHeaders headers) {
        final Matcher disposition = CONTENT_DISPOSITION_FILENAME.matcher(headers.firstValue("Content-Disposition").orElse(""));
        if (!disposition.find()) return null; final String filename = disposition.group(1) != null ? disposition.group(1) : disposition.group(2);
        final Matcher version = MODPACK_FILENAME.matcher(filename);
        return version.matches() ? new WebsiteRelease(filename, version.group(1)) : null;
    }
    /**
     * Strips any number of leading v or V, so "vv2" becomes "2"; null, blank or all-v input gives
     * null.
     */
    private static String normalizeVersion(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return null;
        while (trimmed.startsWith("v") || trimmed.startsWith("V")) {
            trimmed = trimmed.substring(1);
        }
        return trimmed.isBlank() ? null : trimmed;
    }

    /**
     * Compares part by part, treating missing parts as zero, so "1.0" equals "1.0.0" and "1.10"
     * beats "1.9". Only when neither side has digits does it fall back to case-insensitive text,
     * with null treated as empty.
     */
    static int compareVersions(String left, String right) {
        final List<BigInteger> leftParts = extractVersionParts(left), rightParts = extractVersionParts(right);
        if (leftParts.isEmpty() && rightParts.isEmpty()) return Objects.requireNonNullElse(left, "").compareToIgnoreCase(Objects.requireNonNullElse(right, ""));
        final int max = Math.max(leftParts.size(), rightParts.size());
        for (int i = 0; i < max; i++) {
            final int order = (i < leftParts.size() ? leftParts.get(i) : BigInteger.ZERO)
                .compareTo(i < rightParts.size() ? rightParts.get(i) : BigInteger.ZERO);
            if (order != 0) return order;
        }
        return 0;
    }

    /**
     * Splits on runs of non-digits, so "v2-rc3" gives [2,3]; BigInteger keeps very long digit runs
     * from overflowing.
     */
    private static List<BigInteger> extractVersionParts(String value) {
        final List<BigInteger> parts = new ArrayList<>();
        if (value == null || value.isBlank()) return parts;
        for (String token : value.split("[^0-9]+")) {
            if (token != null && !token.isBlank()) {
                parts.add(new BigInteger(token));
            }
        }
        return parts;
    }

    record WebsiteRelease(String filename, String versionLabel) {}

    /**
     * checked is guarded by the monitor, while offered is volatile so the accessors can read it
     * without locking. skip clears offered but leaves checked set, so a later check does not query
     * again and returns false.
     */
    static final class ReleaseCheck {
        private boolean checked;
        private volatile WebsiteRelease offered;
        synchronized boolean check(Supplier<WebsiteRelease> lookup) {
            if (!checked) { offered = lookup.get(); checked = true; }
            return offered != null;
        }
        synchronized void skip() { offered = null; }
    }
}
