/*
 * Parses the mod's built fabric.mod.json from target/classes and wraps it in a ModContainerImpl.
 * It then loads net.minecraft classes through GameLauncher.WeavingClassLoader, so the mod's mixins
 * are woven in. Reflection checks the woven title method and that a tick after showing a class_419
 * screen leaves the client stopped.
 */
package hu.PelneRen.minewild.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.ModContainerImpl;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;
import net.fabricmc.loader.impl.metadata.ModMetadataParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameLauncher;

class MinecraftClientMixinTest {
    @Test
    void wovenClientIsTitledAndItsTickStopsOnTheDisconnectedScreen(@TempDir Path gameDir) throws Exception {
        // Resets the shared FabricLoaderImpl.INSTANCE with the temporary game folder before any
        // metadata is parsed.
        FabricLoaderImpl.INSTANCE.reset(gameDir);
        // This relative path resolves against the working directory, so the test needs the module
        // root as that directory and compiled output present.
        Path classes = Path.of("target/classes");
        LoaderModMetadata metadata;
        try (InputStream in = Files.newInputStream(classes.resolve("fabric.mod.json"))) {
            metadata = ModMetadataParser.parseMetadata(in, classes.toString(), List.of(), null, null, false);
        }
        try (GameLauncher.WeavingClassLoader loader = new GameLauncher.WeavingClassLoader(
                List.of(new ModContainerImpl(metadata, List.of(classes))), getClass().getClassLoader())) {
            // Loaded through the weaving loader, not the test's own loader, so the class seen is
            // the woven one.
            Class<?> clientClass = loader.loadClass("net.minecraft.class_310");
            Object client = clientClass.getConstructor().newInstance();
            assertEquals("MINEWILD", clientClass.getMethod("method_24287").invoke(client));

            // The first tick leaves the client running. The second tick, after method_1507 is
            // given a class_419 as a class_437, must stop it.
            clientClass.getMethod("method_1574").invoke(client);
            assertEquals(true, clientClass.getMethod("isRunning").invoke(client));
            Object disconnected = loader.loadClass("net.minecraft.class_419").getConstructor().newInstance();
            clientClass.getMethod("method_1507", loader.loadClass("net.minecraft.class_437")).invoke(client, disconnected);
            clientClass.getMethod("method_1574").invoke(client);
            assertEquals(false, clientClass.getMethod("isRunning").invoke(client));
        }
    }
}
