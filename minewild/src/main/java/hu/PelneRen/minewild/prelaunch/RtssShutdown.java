/*
 * Before the game window is created, stops running RTSS processes on Windows when the game version
 * is 1.20.2, and aborts startup with instructions if that fails. The no-argument entry reads the
 * version from the Fabric loader and the OS name from system properties. It then delegates to an
 * overload that takes a ShutdownCommand, so the version check and exit-code handling work with any
 * command. The real command runs an embedded PowerShell script, waits for it, and returns the
 * script's exit code.
 */
package hu.PelneRen.minewild.prelaunch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class RtssShutdown {
    private static final Logger LOGGER =
            LoggerFactory.getLogger("MinewildRtssShutdown");
    /**
     * The exit code the script uses once every matching RTSS process has ended.
     */
    private static final int STOPPED = 10;

    private RtssShutdown() {
    }

    static void beforeMinecraftStart() {
        // Becomes an empty string when the minecraft mod container is absent, which the version
        // check then rejects.
        final var gameVersion = FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(mod -> mod.getMetadata()
                        .getVersion()
                        .getFriendlyString())
                .orElse("");

        beforeMinecraftStart(gameVersion,
                System.getProperty("os.name", ""),
                RtssShutdown::runWindowsShutdown);
    }

    static void beforeMinecraftStart(final String gameVersion,
            final String operatingSystem,
            final ShutdownCommand command) {
        // Any other version or operating system returns without running anything.
        if (!"1.20.2".equals(gameVersion)
                || !operatingSystem.startsWith("Windows")) {
            return;
        }

        try {
            final var result = command.run();

            // Exit 0 means no RTSS process was running in this session and is accepted silently.
            // Any other non-zero code, such as 20, 21 or 22 from the script, aborts startup.
            if (result == STOPPED) {
                LOGGER.info("Minecraft 1.20.2: az RTSS leállt a játékablak "
                        + "létrehozása előtt.");
            } else if (result != 0) {
                throw shutdownFailure("Leállítási hibakód: " + result, null);
            }
        } catch (final IOException exception) {
            throw shutdownFailure(
                    "A Windows leállítási segéd nem indítható.",
                    exception);
        } catch (final InterruptedException exception) {
            // The interrupt flag is restored before throwing, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw shutdownFailure("A leállításra várakozás megszakadt.",
                    exception);
        }
    }

    private static IllegalStateException shutdownFailure(
            final String detail, final Exception cause) {
        return new IllegalStateException(
                "Minecraft 1.20.2: az RTSS automatikus leállítása nem sikerült. "
                        + "Zárd be a RivaTuner Statistics Servert, majd indítsd "
                        + "újra a játékot. " + detail,
                cause);
    }

    private static int runWindowsShutdown()
            throws IOException, InterruptedException {
        // powershell.exe is started by its full path under SystemRoot, not found through PATH.
        final var powershell = Path.of(System.getenv("SystemRoot"),
                "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
        // -EncodedCommand takes Base64 of UTF-16LE text, so the multi-line script needs no
        // argument quoting.
        final var encoded = Base64.getEncoder().encodeToString(
                shutdownScript().getBytes(StandardCharsets.UTF_16LE));
        // Output and error are discarded, so the child cannot block on a full pipe; only the exit
        // code is used.
        final var process = new ProcessBuilder(
                powershell.toString(),
                "-NoProfile",
                "-NonInteractive",
                "-WindowStyle",
                "Hidden",
                "-EncodedCommand",
                encoded)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();

        try {
            // The wait is capped at 45 seconds. A timeout becomes an IOException, which
            // beforeMinecraftStart reports through its IOException branch, and the finally kills
            // the process.
            if (!process.waitFor(45, TimeUnit.SECONDS)) {
                throw new IOException(
                        "Az RTSS leállítása túllépte a 45 másodperces időkorlátot.");
            }
            return process.exitValue();
        } finally {
            if (process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * The script first looks for RTSS processes in the current session and exits 0 if there are
     * none. It takes the executable path from a process, or else from registry InstallPath values.
     * It requires a file named RTSS.exe (exit 20), then starts it with -u through an elevation
     * request (exit 21 on failure). Finally it polls every 100 ms for up to 10 seconds until the
     * processes are gone, exiting 22 on timeout and 10 on success.
     */
    static String shutdownScript() {
        return """
                $ErrorActionPreference = 'Stop'
                $rtssSessionId = (Get-Process -Id $PID).SessionId
                function Get-RunningRtss {
                    Get-Process -Name RTSS -ErrorAction SilentlyContinue |
                        Where-Object { $_.SessionId -eq $rtssSessionId }
                }
                $rtssProcesses = @(Get-RunningRtss)
                if ($rtssProcesses.Count -eq 0) { exit 0 }
                $rtssPath = $rtssProcesses | Where-Object { $_.Path } |
                    Select-Object -First 1 -ExpandProperty Path
                if (-not $rtssPath) {
                    foreach ($rtssKey in @('HKCU:\\SOFTWARE\\Unwinder\\RTSS',
                            'HKLM:\\SOFTWARE\\Unwinder\\RTSS',
                            'HKLM:\\SOFTWARE\\WOW6432Node\\Unwinder\\RTSS')) {
                        $rtssPath = (Get-ItemProperty -LiteralPath $rtssKey -Name InstallPath -ErrorAction SilentlyContinue).InstallPath
                        if ($rtssPath) { break }
                    }
                }
                if (-not $rtssPath -or [IO.Path]::GetFileName($rtssPath) -ine 'RTSS.exe' -or
                        -not (Test-Path -LiteralPath $rtssPath -PathType Leaf)) { exit 20 }
                try {
                    Start-Process -FilePath $rtssPath -ArgumentList '-u' -Verb RunAs -WindowStyle Hidden -PassThru | Out-Null
                } catch { exit 21 }
                $rtssDeadline = [DateTime]::UtcNow.AddSeconds(10)
                while (@(Get-RunningRtss).Count -gt 0) {
                    if ([DateTime]::UtcNow -ge $rtssDeadline) { exit 22 }
                    Start-Sleep -Milliseconds 100
                }
                exit 10
                """;
    }

    /**
     * Returns the helper's exit code; beforeMinecraftStart turns the IOException and
     * InterruptedException it may throw into startup failures.
     */
    @FunctionalInterface
    interface ShutdownCommand {
        int run() throws IOException, InterruptedException;
    }
}
