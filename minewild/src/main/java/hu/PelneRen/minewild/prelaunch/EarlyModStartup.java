/*
 * Before the game starts, or on request from within the game, checks pending file-change jobs,
 * looks for an update of this mod, and prepares mod and shader file changes, reporting progress
 * through EarlyLoadingWindow. All of this runs while holding an exclusive lock file in the shared
 * workspace, so two launches of the same game directory cannot prepare at the same time. When
 * changes are committed they go to RestartMonitor, and prepare returns false so the game does not
 * continue. A user cancel checked at several points also returns false.
 */
package hu.PelneRen.minewild.prelaunch;

import hu.PelneRen.minewild.installer.EarlyFileChanges;
import hu.PelneRen.minewild.installer.ModInstaller;
import hu.PelneRen.minewild.installer.OwnModUpdater;
import hu.PelneRen.minewild.installer.ShaderPackInstaller;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EarlyModStartup {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinewildEarlyMods");

    private EarlyModStartup() {}

    /**
     * Returns true only when the game may continue. On failure it shows a notice with the
     * exception message, unless the user cancelled.
     */
    static boolean beforeGame() {
        try {
            return prepare(false);
        } catch (Exception e) {
            if (EarlyLoadingWindow.cancelled()) return false;
            LOGGER.error("A modok indítás előtti ellenőrzése sikertelen.", e);
            EarlyLoadingWindow.notice("A modok előkészítése megszakadt",
                    e.getMessage() == null ? "A részletek a Minecraft naplójában találhatók." : e.getMessage());
            return false;
        }
    }

    /**
     * Returns true when prepare returns false, such as when an approved update was handed to the
     * restart monitor; it returns false when prepare returns true or throws.
     */
    public static boolean updateFromGame() {
        try {
            return !prepare(true);
        } catch (Exception e) {
            LOGGER.error("A saját mod frissítése sikertelen.", e);
            return false;
        }
    }

    private static boolean prepare(boolean approvedFromGame) throws Exception {
        FabricLoader loader = FabricLoader.getInstance();
        Path game = loader.getGameDir().toRealPath();
        String versions = version(loader, "minecraft") + "/" + version(loader, "fabricloader");
        List<String> launcher = ProfileRelaunch.command(game);
        // The profile identity is built from the joined loader versions and the relaunch command,
        // and is passed to the leftover jobs and the restart monitor.
        String profile = RestartMonitor.identity(versions, launcher);
        Path workspace = EarlyFileChanges.workspace(game);
        try (FileChannel channel = FileChannel.open(workspace.resolve("prepare.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = channel.tryLock()) {
            // tryLock returns null while another process holds the lock, so the launch fails at
            // once instead of waiting.
            if (lock == null) {
                throw new IOException("Egy másik indítás már előkészíti ezt a profilt.");
            }
            String previous = "";
            String skippedUpdate = "";
            // Falls back to the current time when the process start time is unknown, so the
            // applied-marker timestamp check below does not trip on a marker written earlier.
            Instant started = ProcessHandle.current().info().startInstant().orElseGet(Instant::now);
            // Settle leftover jobs from earlier launches before preparing new changes.
            for (Path job : RestartMonitor.jobs(game)) {
                try {
                    // A job without a profile file is only cleaned up when its staging exists and
                    // its helper is gone.
                    if (!Files.exists(job.resolve("profile"))) {
                        if (Files.exists(job.resolve("staging")) && !RestartMonitor.helperAlive(job)) {
                            EarlyFileChanges.cleanup(game, job);
                        }
                        continue;
                    }
                    if (Files.exists(job.resolve("applied"))) {
                        // An applied marker written after this process started means files changed
                        // under the running launch.
                        if (started.toEpochMilli() < Files.getLastModifiedTime(job.resolve("applied")).toMillis()) {
                            throw new IOException("A modok az indítás közben változtak meg. Várd meg a frissítőablak jelzését.");
                        }
                        String fingerprint = EarlyFileChanges.fingerprint(job);
                        boolean monitoring = RestartMonitor.helperAlive(job);
                        String continuation = monitoring ? RestartMonitor.automaticUpdateSkip(job) : "";
                        // When the signal is accepted, the job's fingerprint and any
                        // skipped-update label carry over to this launch; the job is cleaned up
                        // only when no helper still watches it.
                        if (RestartMonitor.signal(job, profile, started)) {
                            previous = fingerprint;
                            skippedUpdate = continuation;
                        }
                        if (!monitoring) EarlyFileChanges.cleanup(game, job);
                        continue;
                    }
                    if (RestartMonitor.helperAlive(job)) {
                        throw new IOException("Az előző indítás fájlcseréje még folyamatban van.");
                    }
                    // A job stopped mid-apply is resumed through the restart monitor with no
                    // launcher command, and the game does not start.
                    if (Files.exists(job.resolve("applying"))) {
                        RestartMonitor.start(game, job, profile, List.of(), EarlyLoadingWindow.available());
                        return false;
                    }
                    EarlyFileChanges.cleanup(game, job);
                } catch (NoSuchFileException e) {
                    // Missing files are tolerated, since jobs can vanish while being read, unless
                    // the job has a profile but no started marker.
                    if (Files.exists(job.resolve("profile")) && !Files.exists(job.resolve("started"))) throw e;
                }
            }
            boolean desktop = EarlyLoadingWindow.available();
            if (EarlyLoadingWindow.cancelled()) return false;
            try (EarlyFileChanges changes = new EarlyFileChanges(game)) {
                EarlyLoadingWindow.status("MINEWILD frissítés keresése", "A telepített kiadás ellenőrzése");
                boolean update = approvedFromGame;
                // The update check runs only with a usable window, on an approval from the game,
                // or when an earlier launch skipped an update; an approval from the game with no
                // update available fails.
                if ((desktop || approvedFromGame || !skippedUpdate.isEmpty())
                        && OwnModUpdater.beginCheckIfNeeded()) {
                    String latest = OwnModUpdater.getLatestVersionLabel();
                    // A version skipped earlier is skipped again without asking.
                    if (!approvedFromGame && latest.equals(skippedUpdate)) {
                        OwnModUpdater.skipForThisLaunch();
                    } else if (!approvedFromGame && desktop) {
                        update = EarlyLoadingWindow.confirm("MINEWILD frissítés",
                                "Elérhető a " + latest + " kiadás.",
                                List.of(), "Frissítés");
                        // A decline is remembered only while the window is still open; if the
                        // window was closed or cancelled instead, nothing is recorded.
                        if (!update && EarlyLoadingWindow.available()) {
                            skippedUpdate = latest;
                            OwnModUpdater.skipForThisLaunch();
                        }
                    }
                } else if (approvedFromGame) {
                    throw new IOException("Nincs elérhető MINEWILD frissítés.");
                }
                if (EarlyLoadingWindow.cancelled()) return false;
                if (update) {
                    EarlyLoadingWindow.status("MINEWILD frissítése", "A letöltött kiadás ellenőrzése");
                    OwnModUpdater.prepareEarlyUpdate(changes);
                } else {
                    List<Path> extras = ModInstaller.earlyExtraMods();
                    // Without a window and with no extra mods, mod preparation is skipped and only
                    // the shader step runs.
                    if (desktop || !extras.isEmpty()) {
                        for (Path file : extras) changes.watch(file);
                        EarlyLoadingWindow.status("Modok ellenőrzése",
                                "A játékverzióhoz tartozó modok kiválasztása");
                        ModInstaller.prepareEarlyMods(extras, changes);
                    } else {
                        return prepareShaderBeforeGame(game);
                    }
                }
                if (!approvedFromGame && EarlyLoadingWindow.cancelled()) return false;
                if (!changes.hasChanges()) {
                    // With no changes, an approval from the game returns true, so updateFromGame
                    // reports false.
                    return approvedFromGame || prepareShaderBeforeGame(game);
                }
                changes.commit();
                // If the committed changes match the fingerprint of the job signalled earlier, the
                // launcher command is cleared, which also skips recording the update skip.
                if (previous.equals(EarlyFileChanges.fingerprint(changes.job()))) launcher = List.of();
                if (!update && !skippedUpdate.isEmpty() && !launcher.isEmpty()) {
                    RestartMonitor.rememberUpdateSkip(changes.job(), skippedUpdate);
                }
                EarlyLoadingWindow.status("Modok előkészítve", "A fájlcsere a játék bezárása után folytatódik");
                RestartMonitor.start(game, changes.job(), profile, launcher, desktop || approvedFromGame);
                // handOff comes after RestartMonitor.start, so the job is passed on only once a
                // monitor has been started for it.
                changes.handOff();
                return false;
            }
        }
    }

    private static boolean prepareShaderBeforeGame(Path game) {
        if (EarlyLoadingWindow.cancelled()) return false;
        // The shader base is prepared only when the euphoria_patcher mod is loaded; a cancel
        // before or during it returns false.
        if (FabricLoader.getInstance().isModLoaded("euphoria_patcher")) {
            EarlyLoadingWindow.status("Shader előkészítése",
                    "Az Euphoria Patches alapcsomagjának ellenőrzése és letöltése");
            ShaderPackInstaller.prepareBaseBeforeGame(game);
        }
        return !EarlyLoadingWindow.cancelled();
    }

    private static String version(FabricLoader loader, String id) {
        // orElseThrow fails when the mod id is not loaded, and callers treat that as a failed
        // preparation.
        return loader.getModContainer(id).orElseThrow()
                .getMetadata().getVersion().getFriendlyString();
    }
}
