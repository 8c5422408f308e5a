package hu.PelneRen.minewild.prelaunch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.PelneRen.minewild.installer.EarlyFileChanges;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.ModContainerImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EarlyModStartupTest {
    @TempDir Path game;

    @Test
    void settlesAnAppliedJobOfThisProfileAndLetsTheGameGoOn() throws Exception {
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
        Files.writeString(job.resolve("profile"), RestartMonitor.identity("1.21.1/0.16.10", ProfileRelaunch.command(game)));

        // While its helper still watches the job, the start only leaves the started marker for it.
        ProcessHandle self = ProcessHandle.current();
        Files.writeString(job.resolve("owner"), self.pid() + " " + self.info().startInstant().orElseThrow().toEpochMilli());
        assertTrue(EarlyModStartup.beforeGame());
        assertTrue(Files.exists(job.resolve("started")));
        Files.delete(job.resolve("owner"));
        assertTrue(EarlyModStartup.beforeGame());
        assertFalse(Files.exists(job));
        assertTrue(Files.exists(game.resolve("mods/added.jar")));
    }
}
