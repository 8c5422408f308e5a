package hu.PelneRen.minewild.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import hu.PelneRen.minewild.installer.ShaderPackInstaller;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.ModContainerImpl;
import net.fabricmc.loader.impl.metadata.BuiltinModMetadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModrinthServer;

class ShaderBaseTest {
    private static final String PATCHED = "ComplementaryUnbound_r5.4 + EuphoriaPatches_1.6.3";

    @TempDir
    Path dir;

    @Test
    void baseFromModrinthIsSelectedAndReloadedOrSkipped() throws Exception {
        Path project = Files.createDirectories(dir.resolve("modrinth/complementary-unbound"));
        zip(project.resolve("ComplementaryUnbound_r5.5.zip"), "shaders/final.fsh", "r5.5");
        Path base = zip(project.resolve("ComplementaryUnbound_r5.4.zip"), "shaders/final.fsh", "r5.4");
        HttpServer server = ModrinthServer.start(0, dir.resolve("modrinth"));
        System.setProperty("minewild.modrinthApi", "http://127.0.0.1:" + server.getAddress().getPort() + "/v2");
        try {
            List<String> received = new ArrayList<>();
            AtomicInteger reloads = new AtomicInteger();
            Iris1211Compat.registerShaderReload("1.21.1",
                    listener -> ShaderPackInstaller.setShaderReloadListener1211(pack -> {
                        received.add(pack);
                        listener.accept(pack);
                    }),
                    Runnable::run, name -> {
                        reloads.incrementAndGet();
                        throw new ClassNotFoundException(name);
                    });

            Path game = game("1.6.3-r5.4-fabric");
            ShaderPackInstaller.prepareBaseBeforeGame(game);
            assertArrayEquals(Files.readAllBytes(base),
                    Files.readAllBytes(game.resolve("shaderpacks/ComplementaryUnbound_r5.4.zip")));
            Properties iris = new Properties();
            try (Reader reader = Files.newBufferedReader(game.resolve("config/iris.properties"), StandardCharsets.ISO_8859_1)) {
                iris.load(reader);
            }
            assertEquals("true", iris.getProperty("enableShaders"));
            assertEquals(PATCHED, iris.getProperty("shaderPack"));

            Constructor<?> settings = Class.forName("hu.PelneRen.minewild.installer.ShaderSettingsController")
                    .getDeclaredConstructor(Path.class, String.class);
            settings.setAccessible(true);
            var request = settings.getDeclaringClass().getDeclaredMethod("requestPreference", boolean.class);
            request.setAccessible(true);
            request.invoke(settings.newInstance(game.resolve("config"), "1.21.1"), false);
            assertEquals(Arrays.asList(PATCHED, null), received);
            assertEquals(2, reloads.get());

            // The server has no r5.2 base: nothing is installed and the game goes on.
            Path other = game("1.6.3-r5.2-fabric");
            ShaderPackInstaller.prepareBaseBeforeGame(other);
            assertFalse(Files.exists(other.resolve("shaderpacks")));
            assertEquals(2, received.size());
        } finally {
            server.stop(0);
            System.clearProperty("minewild.modrinthApi");
        }
    }

    /** A game folder with minecraft 1.21.1, a patcher jar of this version and shaders chosen on. */
    private Path game(String patcher) throws IOException {
        Path game = Files.createDirectories(dir.resolve("game-" + patcher));
        Path jar = zip(Files.createDirectories(game.resolve("mods")).resolve("euphoria_patcher.jar"), "fabric.mod.json",
                "{\"schemaVersion\":1,\"id\":\"euphoria_patcher\",\"version\":\"" + patcher + "\"}");
        Files.writeString(Files.createDirectories(game.resolve("config")).resolve("minewild-shader.properties"), "enabled=true\n");
        FabricLoaderImpl.INSTANCE.reset(game);
        FabricLoaderImpl.INSTANCE.addMod(ModContainerImpl.builtin("minecraft", "1.21.1"));
        FabricLoaderImpl.INSTANCE.addMod(new ModContainerImpl(
                new BuiltinModMetadata.Builder("euphoria_patcher", patcher).build(), List.of(jar)));
        return game;
    }

    private static Path zip(Path file, String entry, String content) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
