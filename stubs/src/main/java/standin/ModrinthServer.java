/*
 * Stand-in for the Modrinth API v2 (api.modrinth.com/v2), on 127.0.0.1. The folder holds one
 * subfolder per project slug; every file in it is one version of that project. GET
 * /v2/project/{slug}/version lists them newest first: version_number from the jar's
 * fabric.mod.json, else from the file name; game_versions are the requested ones that the jar's
 * minecraft dependency accepts (a jar none of them fits is left out); hashes are computed from the
 * bytes. GET /files/{slug}/{filename} downloads a file. Start: ModrinthServer <port> <folder>.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;
import net.fabricmc.loader.impl.metadata.ModMetadataParser;

public final class ModrinthServer {
    /** The version in a file name: from the first '-' or '_' that an optional v or r and a digit follow. */
    private static final Pattern FILE_VERSION = Pattern.compile("[-_]([vr]?[0-9].*)$");

    private ModrinthServer() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Modrinth stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/v2");
    }

    /** Port 0 takes any free port; the caller stops the server. */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2/project/", exchange -> answer(exchange, () -> versions(exchange, folder)));
        server.createContext("/files/", exchange -> answer(exchange, () -> download(exchange, folder)));
        server.start();
        return server;
    }

    private interface Handler {
        void handle() throws Exception;
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        try {
            handler.handle();
        } catch (Exception exception) {
            // Any failure, including a loaders or game_versions value that is not a JSON array,
            // gives a bare 500 here, while the Modrinth API answers invalid query parameters with
            // a 400 and a JSON error body.
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static void versions(HttpExchange exchange, Path folder) throws Exception {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Path project = path.length == 5 && "version".equals(path[4]) ? folder.resolve(path[3]) : null;
        if (project == null || !Files.isDirectory(project)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String slug = path[3];
        List<String> loaders = null, gameVersions = null;
        String query = exchange.getRequestURI().getQuery();
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            int equals = parameter.indexOf('=');
            String name = parameter.substring(0, Math.max(equals, 0));
            if (name.equals("loaders")) loaders = strings(parameter.substring(equals + 1));
            if (name.equals("game_versions")) gameVersions = strings(parameter.substring(equals + 1));
        }
        List<JsonObject> versions = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> listing = Files.list(project)) {
            files = listing.filter(Files::isRegularFile).sorted().toList();
        }
        // Every version here is a Fabric one, so asking for other loaders only leaves nothing.
        if (loaders == null || loaders.contains("fabric")) {
            for (Path file : files) {
                JsonObject version = version(exchange, slug, file, gameVersions);
                if (version != null) versions.add(version);
            }
        }
        // Versions are sorted by parsed version number, newest first, whereas the Modrinth API
        // orders them by publication date, so the two orders can differ.
        versions.sort(Comparator.comparing((JsonObject version) -> parse(version.get("version_number").getAsString())).reversed());
        JsonArray body = new JsonArray();
        versions.forEach(body::add);
        send(exchange, "application/json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject version(HttpExchange exchange, String slug, Path file, List<String> requested) throws Exception {
        String filename = file.getFileName().toString();
        LoaderModMetadata metadata = metadata(file);
        String number;
        if (metadata != null) {
            number = metadata.getVersion().getFriendlyString();
        } else {
            String name = filename.contains(".") ? filename.substring(0, filename.lastIndexOf('.')) : filename;
            Matcher match = FILE_VERSION.matcher(name);
            number = match.find() ? match.group(1) : name;
        }
        List<String> minecraft = metadata == null ? null : metadata.getDepends().get("minecraft");
        JsonArray gameVersions = new JsonArray();
        if (requested != null) {
            for (String gameVersion : requested) {
                // game_versions holds only the requested versions that the minecraft dependency
                // accepts, and stays empty when no game_versions filter is sent; Modrinth returns
                // every game version the upload lists, whatever the filter.
                if (minecraft == null || accepts(minecraft, gameVersion)) gameVersions.add(gameVersion);
            }
            if (minecraft != null && gameVersions.isEmpty()) return null;
        }
        byte[] bytes = Files.readAllBytes(file);
        JsonObject hashes = new JsonObject();
        hashes.addProperty("sha1", hex("SHA-1", bytes));
        hashes.addProperty("sha512", hex("SHA-512", bytes));
        JsonObject download = new JsonObject();
        download.addProperty("url", new URI("http", null, "127.0.0.1", exchange.getLocalAddress().getPort(),
                "/files/" + slug + "/" + filename, null, null).toASCIIString());
        download.addProperty("filename", filename);
        download.addProperty("primary", true);
        download.addProperty("size", bytes.length);
        download.add("hashes", hashes);
        JsonArray files = new JsonArray();
        files.add(download);
        JsonArray loaders = new JsonArray();
        loaders.add("fabric");
        String preRelease = parse(number) instanceof Version.Semantic semantic && semantic.preRelease() != null
                ? semantic.preRelease().toLowerCase(Locale.ROOT) : "";
        // Modrinth version objects also carry fields such as name, changelog, dependencies,
        // date_published and downloads, which are left out here, and their ids are random base62
        // strings rather than SHA-1 hex prefixes.
        JsonObject version = new JsonObject();
        version.addProperty("id", hex("SHA-1", (slug + "/" + filename).getBytes(StandardCharsets.UTF_8)).substring(0, 8));
        version.addProperty("project_id", hex("SHA-1", slug.getBytes(StandardCharsets.UTF_8)).substring(0, 8));
        version.addProperty("version_number", number);
        // The type is derived from the pre-release part of the number, whereas on Modrinth it is
        // whatever the uploader chose.
        version.addProperty("version_type", preRelease.contains("alpha") ? "alpha" : preRelease.contains("beta") ? "beta" : "release");
        version.add("loaders", loaders);
        version.add("game_versions", gameVersions);
        version.add("files", files);
        return version;
    }

    /** The jar's fabric.mod.json, or null when the file is no jar or has none. */
    private static LoaderModMetadata metadata(Path file) {
        try (ZipFile zip = new ZipFile(file.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry == null) return null;
            try (InputStream input = zip.getInputStream(entry)) {
                return ModMetadataParser.parseMetadata(input, file.toString(), List.of(), null, null, false);
            }
        } catch (IOException exception) {
            return null;
        }
    }

    /** Any one of the dependency's predicates is enough, as in fabric.mod.json. */
    private static boolean accepts(List<String> predicates, String gameVersion) throws VersionParsingException {
        for (String predicate : predicates) {
            if (VersionPredicate.parse(predicate).test(Version.parse(gameVersion))) return true;
        }
        return false;
    }

    private static void download(HttpExchange exchange, Path folder) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Path file = path.length == 4 ? folder.resolve(path[2]).resolve(path[3]) : null;
        if (file == null || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        send(exchange, "application/octet-stream", Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static List<String> strings(String json) {
        List<String> result = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) result.add(element.getAsString());
        return result;
    }

    private static Version parse(String version) {
        try {
            return Version.parse(version);
        } catch (VersionParsingException exception) {
            throw new IllegalArgumentException(exception.getMessage(), exception);
        }
    }

    private static String hex(String algorithm, byte[] bytes) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }
}
