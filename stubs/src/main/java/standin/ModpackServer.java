/*
 * Stand-in for the modpack website's download endpoint (OwnModUpdater's MODPACK_DOWNLOAD_URI), on
 * 127.0.0.1: HEAD and GET answer with the newest minewild-fabric-v*.jar of a folder (newest by
 * numeric version) as application/java-archive with its length and filename; 404 when there is none.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class ModpackServer {
    private static final Pattern RELEASE = Pattern.compile("minewild-fabric-v([0-9]+(?:\\.[0-9]+)*)\\.jar");

    private ModpackServer() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Modpack letöltési végpont: http://127.0.0.1:" + server.getAddress().getPort() + "/ (mappa: " + args[1] + ")");
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                Optional<Path> newest = newest(folder);
                if (newest.isEmpty()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                long size = Files.size(newest.get());
                Headers headers = exchange.getResponseHeaders();
                headers.set("Content-Type", "application/java-archive");
                headers.set("Content-Disposition", "attachment; filename=\"" + newest.get().getFileName() + "\"");
                if ("HEAD".equals(exchange.getRequestMethod())) {
                    headers.set("Content-Length", String.valueOf(size));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, size);
                    Files.copy(newest.get(), exchange.getResponseBody());
                }
            }
        });
        server.start();
        return server;
    }

    private static Optional<Path> newest(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> RELEASE.matcher(file.getFileName().toString()).matches())
                    .max(Comparator.comparing(ModpackServer::version, ModpackServer::compare));
        }
    }

    private static List<BigInteger> version(Path file) {
        Matcher matcher = RELEASE.matcher(file.getFileName().toString());
        matcher.matches();
        return Arrays.stream(matcher.group(1).split("\\.")).map(BigInteger::new).toList();
    }

    /** Part by part, a missing part counting as zero. */
    private static int compare(List<BigInteger> left, List<BigInteger> right) {
        for (int i = 0; i < Math.max(left.size(), right.size()); i++) {
            int order = (i < left.size() ? left.get(i) : BigInteger.ZERO).compareTo(i < right.size() ? right.get(i) : BigInteger.ZERO);
            if (order != 0) return order;
        }
        return 0;
    }
}
