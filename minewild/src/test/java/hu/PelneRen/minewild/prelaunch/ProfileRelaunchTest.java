/*
 * Checks the command ProfileRelaunch.command builds to start a game folder again, for Prism,
 * MultiMC and ATLauncher layouts built in a temporary folder with executable shell scripts as
 * launchers. Each layout also has a variant that gives an empty list: a profile name with a space,
 * a launcher inside the game folder, an instance outside the configured instance folder, or two
 * instance names that clash.
 */
package hu.PelneRen.minewild.prelaunch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileRelaunchTest {
    @TempDir Path temp;
    private Path dir;

    @BeforeEach
    void realDir() throws IOException {
        // Resolving links in the temporary path keeps the expected paths below in the same form as
        // real paths.
        dir = temp.toRealPath();
    }

    private static Path write(Path file, String text) throws IOException {
        // Creates any missing parent folders first and returns the written file.
        return Files.writeString(Files.createDirectories(file.getParent()).resolve(file.getFileName()), text);
    }

    private static Path launcher(Path file) throws IOException {
        write(file, "#!/bin/sh\n").toFile().setExecutable(true);
        return file;
    }

    /** root/instances/Pack with instance.cfg and mmc-pack.json, and the game folder in it. */
    private static Path multiMcInstance(Path instance, String game) throws IOException {
        write(instance.resolve("instance.cfg"), "name=Pack\n");
        write(instance.resolve("mmc-pack.json"), "{}");
        return Files.createDirectories(instance.resolve(game));
    }

    @Test
    void prismAndMultiMcLaunchTheInstanceForThePlayer() throws IOException {
        Path prism = dir.resolve("prism");
        write(prism.resolve("prismlauncher.cfg"), "Language=hu\n");
        Path game = multiMcInstance(prism.resolve("instances/Pack"), "minecraft");
        Path exe = launcher(dir.resolve("bin/PrismLauncher"));
        assertEquals(List.of(exe.toString(), "--dir", prism.toString(), "--launch", "Pack", "--profile", "Steve"),
                ProfileRelaunch.command(game, exe, "Steve"));
        // The profile name "Steve Jobs", which contains a space, gives no command.
        assertEquals(List.of(), ProfileRelaunch.command(game, exe, "Steve Jobs"));
        // The same instance with its launcher placed inside the game folder also gives no command.
        assertEquals(List.of(), ProfileRelaunch.command(game, launcher(game.resolve("PrismLauncher")), "Steve"));

        Path multiMc = dir.resolve("multimc");
        // InstanceDir=own makes own the instance folder, so own/Pack is found.
        Path config = write(multiMc.resolve("multimc.cfg"), "InstanceDir=own\n");
        Path other = multiMcInstance(multiMc.resolve("own/Pack"), ".minecraft");
        Path multiMcExe = launcher(dir.resolve("bin/MultiMC"));
        assertEquals(List.of(multiMcExe.toString(), "--dir", multiMc.toString(), "--launch", "Pack", "--profile", "Alex_1"),
                ProfileRelaunch.command(other, multiMcExe, "Alex_1"));
        // Setting InstanceDir back to instances leaves own/Pack outside the instance folder.
        write(config, "InstanceDir=instances\n");
        assertEquals(List.of(), ProfileRelaunch.command(other, multiMcExe, "Alex_1"));
    }

    @Test
    void atLauncherNeedsAnAccountAndAnUnambiguousName() throws IOException {
        Path root = dir.resolve("atlauncher");
        write(root.resolve("configs/ATLauncher.json"), "{}");
        Path game = write(root.resolve("instances/MyPack/instance.json"),
                "{\"launcher\": {\"name\": \"My Pack!\", \"account\": \"Steve\"}}").getParent();
        Path exe = launcher(dir.resolve("bin/ATLauncher"));
        assertEquals(List.of(exe.toString(), "--working-dir", root.toString(), "--launch", "MyPack"),
                ProfileRelaunch.command(game, exe, null));
        write(root.resolve("instances/Other/instance.json"), "{\"launcher\": {\"name\": \"my-pack\"}}");
        // A second instance named "my-pack" clashes with "My Pack!", so the list is empty.
        assertEquals(List.of(), ProfileRelaunch.command(game, exe, null));
    }
}
