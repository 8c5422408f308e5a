/*
 * Works out how to relaunch the current game instance through the launcher that started it, and
 * returns an empty list when it cannot tell. The public entry walks up the parent process chain
 * and offers each ancestor's executable to the three-argument command. That method picks a handler
 * from the file name: one for Prism Launcher and MultiMC, one for ATLauncher, and one for the
 * Modrinth App. Each handler checks that the game directory really sits inside that launcher's
 * data layout before it builds arguments. If no ancestor qualifies, an ATLauncher install under
 * APPDATA is tried, but only when the launcher brand property names it.
 */
package hu.PelneRen.minewild.prelaunch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public final class ProfileRelaunch {
    private ProfileRelaunch() {}

    public static List<String> command(Path gameDir) {
        // Runtime and linkage errors anywhere in the lookup, including those from the Fabric
        // internals, end in an empty list instead of propagating.
        try {
            // The player name comes from the game arguments that Fabric parsed; it may be null,
            // and only the MultiMC path rejects that.
            String player = FabricLoaderImpl.INSTANCE.getGameProvider().getArguments().get("username");
            Optional<ProcessHandle> parent = ProcessHandle.current().parent();
            // The nearest ancestor that yields a command wins; an ancestor with no visible command
            // path is skipped, but its own parents are still examined.
            while (parent.isPresent()) {
                ProcessHandle process = parent.get();
                Optional<String> executable = process.info().command();
                if (executable.isPresent()) {
                    List<String> command = command(gameDir, Path.of(executable.get()), player);
                    if (!command.isEmpty()) return command;
                }
                parent = process.parent();
            }
            String roaming = System.getenv("APPDATA");
            if (roaming != null && "ATLauncher".equals(System.getProperty("minecraft.launcher.brand"))) {
                return installedAtLauncher(gameDir, Path.of(roaming), player);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return List.of();
    }

    static List<String> installedAtLauncher(Path gameDir, Path roaming, String player) {
        try {
            Path install = roaming.resolve("ATLauncher");
            // The real path lets the grandparent comparison see through links; the game folder
            // must sit two levels below the ATLauncher folder, as in ATLauncher/instances/Name.
            Path game = gameDir.toRealPath();
            if (game.getParent() == null || game.getParent().getParent() == null
                    || !Files.isSameFile(game.getParent().getParent(), install)) return List.of();
            return command(game, install.resolve("ATLauncher.exe"), player);
        } catch (IOException | RuntimeException ignored) {
            return List.of();
        }
    }

    static List<String> command(Path gameDir, Path executable, String player) {
        try {
            // File names are compared without case. The Modrinth App is recognized only by its
            // Windows .exe name, and each chosen value names the settings file or database the
            // handler reads.
            String config = switch (executable.getFileName().toString().toLowerCase(Locale.ROOT)) {
                case "prismlauncher", "prismlauncher.exe" -> "prismlauncher.cfg";
                case "multimc", "multimc.exe" -> "multimc.cfg";
                case "atlauncher", "atlauncher.exe" -> "ATLauncher.json";
                case "modrinth app.exe" -> "app.db";
                default -> null;
            };
            // The executable must be an absolute, existing, executable regular file, which rules
            // out bare command names reported for a process.
            if (config == null || !executable.isAbsolute() || !Files.isRegularFile(executable)
                    || !Files.isExecutable(executable) || !Files.isDirectory(gameDir)) return List.of();
            Path game = gameDir.toRealPath();
            Path binary = executable.toRealPath();
            // An executable inside the game directory is refused, so a program placed among the
            // game files cannot stand in for the launcher.
            if (binary.startsWith(game)) return List.of();
            if (config.equals("app.db")) return ModrinthRelaunch.command(game, binary);
            if (config.equals("ATLauncher.json")) return atLauncher(game, binary);
            return multiMc(game, binary, config, player);
        } catch (IOException | RuntimeException ignored) {
            return List.of();
        }
    }

    private static List<String> multiMc(Path game, Path binary, String config, String player) throws IOException {
        // The expected layout is root/instances/id/(minecraft or .minecraft), with instance.cfg
        // and mmc-pack.json in the instance folder; the player name must be 1 to 16 letters,
        // digits or underscores.
        Path instance = game.getParent();
        if (player == null || !player.matches("[A-Za-z0-9_]{1,16}") || instance == null
                || instance.getParent() == null || instance.getParent().getParent() == null
                || !Files.isRegularFile(instance.resolve("instance.cfg"))
                || !Files.isRegularFile(instance.resolve("mmc-pack.json"))) return List.of();
        // Prism looks for minecraft first and MultiMC for .minecraft. The other name is used only
        // when the preferred one does not exist, and whichever is chosen must be the game
        // directory itself.
        String preferred = config.equals("prismlauncher.cfg") ? "minecraft" : ".minecraft";
        String alternate = preferred.equals("minecraft") ? ".minecraft" : "minecraft";
        Path selected = instance.resolve(preferred);
        if (Files.notExists(selected)) selected = instance.resolve(alternate);
        if (!Files.isSameFile(selected, game)) return List.of();
        Path instances = instance.getParent();
        Path root = instances.getParent();
        if (!matchesInstanceDirectory(root, config, instances)) return List.of();
        String id = instance.getFileName().toString();
        // An id starting with a dash could be read by the launcher as an option, so it is refused.
        if (id.startsWith("-")) return List.of();
        String launchedId = System.getenv("INST_ID");
        String launchedInstance = System.getenv("INST_DIR");
        // When the launcher exported INST_ID or INST_DIR, each must agree with the derived
        // instance; a variable that is absent skips its check.
        if ((launchedId != null && !launchedId.equals(id))
                || (launchedInstance != null && !Files.isSameFile(instance, Path.of(launchedInstance)))) return List.of();
        return List.of(binary.toString(), "--dir", root.toString(), "--launch", id, "--profile", player);
    }

    /**
     * Reads the settings as key=value lines, where the last InstanceDir line wins and instances is
     * the default. A value that is empty or contains # or a quote is refused, and doubled
     * backslashes collapse to one. Relative values resolve against root, while absolute ones
     * replace it.
     */
    private static boolean matchesInstanceDirectory(Path root, String config, Path instances) throws IOException {
        Path settings = root.resolve(config);
        if (!Files.isRegularFile(settings)) return false;
        String directory = "instances";
        try (BufferedReader lines = Files.newBufferedReader(settings)) {
            for (String line; (line = lines.readLine()) != null;) {
                int separator = line.indexOf('=');
                if (separator >= 0 && line.substring(0, separator).trim().equals("InstanceDir")) {
                    directory = line.substring(separator + 1).trim();
                    if (directory.isEmpty() || directory.contains("#") || directory.contains("\"")) return false;
                    directory = directory.replace("\\\\", "\\");
                }
            }
        }
        return Files.isSameFile(root.resolve(directory), instances);
    }

    private static List<String> atLauncher(Path game, Path binary) throws IOException {
        // The expected layout is root/instances/id, with configs/ATLauncher.json under root.
        Path instances = game.getParent();
        if (instances == null || instances.getFileName() == null || instances.getParent() == null
                || !instances.getFileName().toString().equalsIgnoreCase("instances")) return List.of();
        Path root = instances.getParent();
        if (!Files.isRegularFile(root.resolve("configs/ATLauncher.json"))) return List.of();
        String id = game.getFileName().toString();
        JsonObject profile = atInstance(game);
        // The folder name must be letters and digits and must equal, ignoring case, the instance's
        // launcher name with everything else stripped; for example, a name of "My Pack!" requires
        // a folder named MyPack.
        if (!id.matches("[A-Za-z0-9]+") || !safeName(profile).equalsIgnoreCase(id)) return List.of();
        // The launcher section must hold an account as a non-blank string; a missing launcher
        // section throws here, and the caller turns that into an empty list.
        JsonElement account = profile.get("account");
        if (account == null || !account.isJsonPrimitive() || !account.getAsJsonPrimitive().isString()
                || account.getAsString().isBlank()) return List.of();
        // Another instance with the same sanitized name would make the launch target ambiguous
        try (var siblings = Files.newDirectoryStream(instances)) {
            for (Path other : siblings) {
                if (Files.isSameFile(other, game) || !Files.isRegularFile(other.resolve("instance.json"))) continue;
                if (safeName(atInstance(other)).equalsIgnoreCase(id)) return List.of();
            }
        }
        return List.of(binary.toString(), "--working-dir", root.toString(), "--launch", id);
    }

    /**
     * Returns the launcher object of instance.json, or null when it is absent; a top level that is
     * not an object throws.
     */
    private static JsonObject atInstance(Path instance) throws IOException {
        Path metadata = instance.resolve("instance.json");
        try (Reader reader = Files.newBufferedReader(metadata)) {
            return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("launcher");
        }
    }

    /**
     * Keeps only the ASCII letters and digits of the name, and returns an empty string when the
     * profile or a string name is missing, so it never matches a non-empty id.
     */
    private static String safeName(JsonObject profile) {
        JsonElement name = profile == null ? null : profile.get("name");
        return name != null && name.isJsonPrimitive() && name.getAsJsonPrimitive().isString()
                ? name.getAsString().replaceAll("[^A-Za-z0-9]", "") : "";
    }
}
