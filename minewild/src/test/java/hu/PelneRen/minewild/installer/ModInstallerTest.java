/*
 * Runs ModInstaller against a local HTTP server started by ModrinthServer on the modrinth folder,
 * with the shared FabricLoaderImpl set up as a running game. Before each test, the modrinth folder
 * gets two sodium jars and two iris jars. The mods folder gets the own minewild jar and an older
 * sodium jar. minecraft, fabricloader, java and minewild are registered as loaded, and
 * minewild.modrinthApi points at the server. One test checks that a single pass stages and applies
 * a set and that a second pass finds nothing to change; the other checks that an unsatisfiable set
 * raises IOException.
 */
package hu.PelneRen.minewild.installer;

import static hu.PelneRen.minewild.installer.TestFiles.modJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.ModContainerImpl;
import net.fabricmc.loader.impl.metadata.BuiltinModMetadata;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModrinthServer;

class ModInstallerTest {
    @TempDir Path game;
    @TempDir Path modrinth;
    private HttpServer server;
    private Path mods;

    @BeforeEach
    void start() throws IOException {
        mods = Files.createDirectories(game.resolve("mods"));
        for (String slug : List.of("iris", "sodium", "sodium-extra", "reeses-sodium-options")) Files.createDirectories(modrinth.resolve(slug));
        jar(modrinth.resolve("sodium/sodium-0.5.0.jar"), modJson("sodium", "0.5.0", ""));
        jar(modrinth.resolve("sodium/sodium-0.6.0.jar"), modJson("sodium", "0.6.0", ""));
        jar(modrinth.resolve("iris/iris-1.7.0.jar"), modJson("iris", "1.7.0", ", \"depends\": {\"sodium\": \">=0.5\"}"));
        // iris 1.8.0 needs sodium 0.7 or later, which no folder offers, so 1.7.0 is the newest
        // iris that can be chosen.
        jar(modrinth.resolve("iris/iris-1.8.0.jar"), modJson("iris", "1.8.0", ", \"depends\": {\"sodium\": \">=0.7\"}"));
        Path own = jar(mods.resolve("minewild-fabric-v1.0.0.jar"), modJson("minewild", "1.0.0", ""));
        // The expected listing after the first pass omits sodium-old.jar, so the installer has to
        // remove it.
        jar(mods.resolve("sodium-old.jar"), modJson("sodium", "0.4.0", ""));
        // FabricLoaderImpl.INSTANCE is one shared object, so reset drops mods registered by an
        // earlier test.
        FabricLoaderImpl.INSTANCE.reset(game);
        for (String[] builtin : new String[][]{{"minecraft", "1.21.1"}, {"fabricloader", "0.16.10"}, {"java", "17"}}) {
            FabricLoaderImpl.INSTANCE.addMod(ModContainerImpl.builtin(builtin[0], builtin[1]));
        }
        // minewild is registered with its jar in mods as origin.
        FabricLoaderImpl.INSTANCE.addMod(new ModContainerImpl(new BuiltinModMetadata.Builder("minewild", "1.0.0").build(), List.of(own)));
        // Port 0 lets the system pick a free port, which is read back from the server address for
        // the property.
        server = ModrinthServer.start(0, modrinth);
        System.setProperty("minewild.modrinthApi", "http://127.0.0.1:" + server.getAddress().getPort() + "/v2");
    }

    @AfterEach
    void stop() {
        server.stop(0);
        // Clearing the property keeps the server URL of this test from leaking into later ones.
        System.clearProperty("minewild.modrinthApi");
    }

    @Test
    void stagesTheNewestFittingSetAndRemovesTheOldManagedJar() throws Exception {
        Path foreign = jar(mods.resolve("foreign.jar"), modJson("foreign", "1.0.0", ", \"depends\": {\"sodium\": \"*\"}"));
        // Only foreign.jar counts as an extra mod: neither the own jar nor sodium-old.jar is
        // returned.
        List<Path> extras = ModInstaller.earlyExtraMods();
        assertEquals(List.of(foreign), extras);
        try (EarlyFileChanges changes = new EarlyFileChanges(game)) {
            ModInstaller.prepareEarlyMods(extras, changes);
            changes.commit();
            EarlyFileChanges.apply(game, changes.job());
        }
        try (Stream<Path> files = Files.list(mods)) {
            // The expected set works like this: foreign needs any sodium; iris 1.8.0 would need
            // sodium 0.7 or later, which is missing, so iris 1.7.0 with sodium 0.6.0 (which meets
            // >=0.5) is chosen. sodium-old.jar goes, and foreign plus the own jar stay.
            assertEquals(List.of("foreign.jar", "iris-1.7.0.jar", "minewild-fabric-v1.0.0.jar", "sodium-0.6.0.jar"),
                    files.map(file -> file.getFileName().toString()).sorted().toList());
        }
        try (EarlyFileChanges again = new EarlyFileChanges(game)) {
            ModInstaller.prepareEarlyMods(extras, again);
            // After apply, a second pass over the same extras must find the installed set already
            // in place.
            assertEquals(false, again.hasChanges());
        }
    }

    @Test
    void noFittingSetIsAnError() throws Exception {
        // foreign breaks every sodium version, and no fitting set is found.
        Path foreign = jar(mods.resolve("foreign.jar"), modJson("foreign", "1.0.0", ", \"breaks\": {\"sodium\": \"*\"}"));
        try (EarlyFileChanges changes = new EarlyFileChanges(game)) {
            assertThrows(IOException.class, () -> ModInstaller.prepareEarlyMods(List.of(foreign), changes));
        }
        // With iris 1.7.0 gone, only iris 1.8.0 remains, and its sodium 0.7 need cannot be met, so
        // even an empty extra list has no fitting set.
        Files.delete(modrinth.resolve("iris/iris-1.7.0.jar"));
        try (EarlyFileChanges changes = new EarlyFileChanges(game)) {
            assertThrows(IOException.class, () -> ModInstaller.prepareEarlyMods(List.of(), changes));
        }
    }

    /** A mod jar with one class, since SodiumIrisLinkage refuses jars without classes. */
    private static Path jar(Path file, String metadata) throws IOException {
        // Object.class, taken from the system class loader, serves as the one class in the jar.
        try (InputStream type = ClassLoader.getSystemResourceAsStream("java/lang/Object.class")) {
            return TestFiles.jar(file, "fabric.mod.json", metadata, "java/lang/Object.class", type.readAllBytes());
        }
    }
}
