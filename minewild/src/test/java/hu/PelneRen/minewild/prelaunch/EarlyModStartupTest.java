/*
 * Checks how EarlyModStartup settles staged file-change jobs around a game start. The first test
 * applies a jar install through EarlyFileChanges, marks the job as applied before this process and
 * as belonging to this profile, and then calls beforeGame twice. While an owner file names a live
 * process, only the started marker appears; once the owner file is gone, the job is removed and
 * the installed jar stays. The second test serves a newer own mod jar over HTTP and expects
 * updateFromGame to leave a planned job with a living helper. Both tests first reset the shared
 * FabricLoaderImpl.
 */
package hu.PelneRen.minewild.prelaunch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.PelneRen.minewild.installer.EarlyFileChanges;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.ModContainerImpl;
import net.fabricmc.loader.impl.metadata.BuiltinModMetadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModpackServer;

class EarlyModStartupTest {
    @TempDir Path game;

    @Test
    void settlesAnAppliedJobOfThisProfileAndLetsTheGameGoOn() throws Exception {
        // INSTANCE is shared by the whole JVM, so reset clears what earlier tests added; the
        // profile identity below is built from these two versions.
        FabricLoaderImpl.INSTANCE.reset(game);
        FabricLoaderImpl.INSTANCE.addMod(ModContainerImpl.builtin("minecraft", "1.21.1"));
        FabricLoaderImpl.INSTANCE.addMod(ModContainerImpl.builtin("fabricloader", "0.16.10"));
        Path source = Files.writeString(game.resolve("source.jar"), "x");
        Path job;
        try (EarlyFileChanges changes = new EarlyFileChanges(game)) {
            changes.install(source, game.resolve("mods/added.jar"));
            changes.commit();
            changes.handOff();
            job = changes.job();
        }
        EarlyFileChanges.apply(game, job);
        // Applied before this process started, by the helper of an earlier start of this profile.
        Files.setLastModifiedTime(job.resolve("applied"), FileTime.fromMillis(0));
        // The profile file must hold the identity that beforeGame computes for this folder, from
        // these versions and the folder's relaunch command, for the job to count as this
        // profile's.
        Files.writeString(job.resolve("profile"), RestartMonitor.identity("1.21.1/0.16.10", ProfileRelaunch.command(game)));

        // While its helper still watches the job, the start only leaves the started marker for it.
        ProcessHandle self = ProcessHandle.current();
        // Naming this JVM with its real start time makes RestartMonitor.helperAlive see a live
        // helper.
        Files.writeString(job.resolve("owner"), self.pid() + " " + self.info().startInstant().orElseThrow().toEpochMilli());
        assertTrue(EarlyModStartup.beforeGame());
        assertTrue(Files.exists(job.resolve("started")));
        Files.delete(job.resolve("owner"));
        // With the owner file gone, the job folder is deleted and the file it installed stays.
        assertTrue(EarlyModStartup.beforeGame());
        assertFalse(Files.exists(job));
        assertTrue(Files.exists(game.resolve("mods/added.jar")));
    }

    @Test
    void anUpdateRequestedFromTheGameIsStagedForTheRestartHelper(@TempDir Path site) throws Exception {
        FabricLoaderImpl.INSTANCE.reset(game);
        FabricLoaderImpl.INSTANCE.addMod(ModContainerImpl.builtin("minecraft", "1.21.1"));
        FabricLoaderImpl.INSTANCE.addMod(ModContainerImpl.builtin("fabricloader", "0.16.10"));
        Path own = modJar(Files.createDirectories(game.resolve("mods")).resolve("minewild-fabric-v1.0.0.jar"), "1.0.0");
        FabricLoaderImpl.INSTANCE.addMod(new ModContainerImpl(new BuiltinModMetadata.Builder("minewild", "1.0.0").build(), List.of(own)));
        modJar(site.resolve("minewild-fabric-v1.1.0.jar"), "1.1.0");
        // The download address uses the port the server reports, so no fixed port is needed.
        HttpServer server = ModpackServer.start(0, site);
        // Read once, when OwnModUpdater is first used; surefire gives every test class its own JVM.
        System.setProperty("minewild.modpackDownloadUri", "http://127.0.0.1:" + server.getAddress().getPort() + "/download");
        try {
            assertTrue(EarlyModStartup.updateFromGame());
        } finally {
            server.stop(0);
        }
        Path job = RestartMonitor.jobs(game).get(0);
        assertTrue(Files.exists(job.resolve("plan")) && RestartMonitor.helperAlive(job));
        // The helper would wait for this JVM to exit before replacing the jar; it is not needed here.
        ProcessHandle.of(Long.parseLong(Files.readString(job.resolve("owner")).split(" ")[0]))
                .ifPresent(helper -> {
                    helper.destroyForcibly();
                    // Waiting for the helper to exit keeps it from working in the temporary game
                    // folder while JUnit deletes that folder.
                    helper.onExit().join();
                });
    }

    /**
     * Writes a jar holding only fabric.mod.json, with id minewild and the given version, and
     * returns the file.
     */
    private static Path modJar(Path file, String version) throws Exception {
        try (OutputStream output = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(output)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"id\": \"minewild\", \"version\": \"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
