/*
 * Serves a jar built with TestFiles from a JDK HttpServer on a loopback port, at /download, naming
 * the file through Content-Disposition. Tests call OwnModUpdater.findUpdate with an installed
 * version and downloadVerified with OFFERED. They switch body and withLength between calls to
 * serve bad downloads. Both fields are volatile because the handler reads them on the server's
 * threads while the test thread writes them.
 */
package hu.PelneRen.minewild.installer;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import hu.PelneRen.minewild.installer.OwnModUpdater.WebsiteRelease;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OwnModUpdaterTest {
    /**
     * The served fabric.mod.json says minewild 1.2.0, matching this v1.2.0 release.
     */
    private static final WebsiteRelease OFFERED = new WebsiteRelease("minewild-fabric-v1.2.0.jar", "v1.2.0");
    @TempDir Path dir;
    private HttpServer server;
    private URI uri;
    private volatile byte[] body;
    private volatile boolean withLength = true;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/download", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/java-archive");
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + OFFERED.filename() + "\"");
            // HEAD sends Content-Length with length -1, meaning no body. For GET, 0 makes
            // HttpServer use chunked encoding with no declared length.
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, withLength ? body.length : 0);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/download");
        // body is set after start, which is enough because the handler reads it only when a
        // request arrives.
        body = Files.readAllBytes(TestFiles.jar(dir.resolve("served.jar"), "fabric.mod.json", TestFiles.modJson("minewild", "1.2.0")));
    }

    @AfterEach
    void stop() { server.stop(0); }

    @Test
    void newerReleaseOfferedAndDownloaded() throws IOException {
        // 1.1.9 is older than 1.2.0, so the release is offered.
        assertEquals(OFFERED, OwnModUpdater.findUpdate("1.1.9", uri));
        Path download = dir.resolve("download.jar");
        assertEquals(OFFERED, OwnModUpdater.downloadVerified(uri, OFFERED, download));
        assertArrayEquals(body, Files.readAllBytes(download));
    }

    @Test
    void olderOrSameReleaseNotOffered() {
        assertNull(OwnModUpdater.findUpdate("1.2.0", uri));
        // v1.10 is expected to count as newer than 1.2.0, since 10 exceeds 2 in the second part.
        assertNull(OwnModUpdater.findUpdate("v1.10", uri));
    }

    @Test
    void badDownloadsRefused() throws IOException {
        Path download = dir.resolve("download.jar");
        // A chunked reply without a length must be refused.
        withLength = false;
        assertThrows(IOException.class, () -> OwnModUpdater.downloadVerified(uri, OFFERED, download));
        withLength = true;
        byte[] good = body;
        // Wrong mod id, then an older version than offered; the JSON string labels the failing
        // assertion.
        for (String json : new String[] {TestFiles.modJson("other", "1.2.0"), TestFiles.modJson("minewild", "1.1.0")}) {
            body = Files.readAllBytes(TestFiles.jar(dir.resolve("bad.jar"), "fabric.mod.json", json));
            assertThrows(IOException.class, () -> OwnModUpdater.downloadVerified(uri, OFFERED, download), json);
        }
        // The clone leaves good unchanged; XOR with 0x55 flips four bits of one byte.
        body = good.clone();
        body[50] ^= 0x55; // inside the compressed fabric.mod.json
        assertThrows(IOException.class, () -> OwnModUpdater.downloadVerified(uri, OFFERED, download));
    }
}
