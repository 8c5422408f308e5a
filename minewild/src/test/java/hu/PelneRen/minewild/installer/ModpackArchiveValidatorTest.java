/*
 * Checks ModpackArchiveValidator.compatible against small jars that TestFiles writes into a
 * temporary folder, each holding a fabric.mod.json. Every case passes a list of jar paths and an
 * environment map of minecraft, fabricloader and java versions, then expects true, false or an
 * IOException. The mod helper builds a single-entry jar whose JSON gets extra fields spliced in,
 * so each case can vary one rule.
 */
package hu.PelneRen.minewild.installer;

import static hu.PelneRen.minewild.installer.TestFiles.jar;
import static hu.PelneRen.minewild.installer.TestFiles.modJson;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModpackArchiveValidatorTest {
    /**
     * Version rules such as "minecraft": "1.21.x" are checked against these values. The last case
     * in unreadableInputIsAnError drops fabricloader and expects an IOException.
     */
    private static final Map<String, String> ENVIRONMENT = Map.of("minecraft", "1.21.1", "fabricloader", "0.16.10", "java", "17");

    @TempDir Path dir;

    @Test
    void nestedJarMeetsADependency() throws IOException {
        // lib.jar is read back as bytes only to embed it inside sodium.jar. The file itself is
        // never passed to compatible, so lib can only be found as a nested jar.
        byte[] library = Files.readAllBytes(jar(dir.resolve("lib.jar"), "fabric.mod.json", modJson("lib", "2.1.0")));
        // The jars entry names META-INF/jars/lib.jar, the same path the embedded bytes are written
        // under.
        Path sodium = jar(dir.resolve("sodium.jar"), "fabric.mod.json",
                modJson("sodium", "0.6.0", ", \"jars\": [{\"file\": \"META-INF/jars/lib.jar\"}]"), "META-INF/jars/lib.jar", library);
        // Each rule has a single supplier. Sodium 0.6.0 meets >=0.6, the nested lib 2.1.0 meets
        // ^2.0, and the environment's 1.21.1 meets 1.21.x.
        Path iris = mod("iris.jar", "iris", "1.8.0", ", \"depends\": {\"sodium\": \">=0.6\", \"lib\": \"^2.0\", \"minecraft\": \"1.21.x\"}");
        assertTrue(ModpackArchiveValidator.compatible(List.of(iris, sodium), ENVIRONMENT));
    }

    @Test
    void unmetRulesMakeTheSetIncompatible() throws IOException {
        // Sodium 0.5.0 is shared by the four sets below, and each set breaks exactly one rule: a
        // missing id, 0.5.0 below >=0.6, a breaks rule that 0.5.0 matches, and a mod marked for
        // the server environment.
        Path sodium = mod("sodium.jar", "sodium", "0.5.0", "");
        assertFalse(ModpackArchiveValidator.compatible(List.of(mod("a.jar", "iris", "1.0.0", ", \"depends\": {\"missing\": \"*\"}"), sodium), ENVIRONMENT));
        assertFalse(ModpackArchiveValidator.compatible(List.of(mod("b.jar", "iris", "1.0.0", ", \"depends\": {\"sodium\": \">=0.6\"}"), sodium), ENVIRONMENT));
        assertFalse(ModpackArchiveValidator.compatible(List.of(mod("c.jar", "iris", "1.0.0", ", \"breaks\": {\"sodium\": \"<0.6\"}"), sodium), ENVIRONMENT));
        assertFalse(ModpackArchiveValidator.compatible(List.of(mod("d.jar", "server", "1.0.0", ", \"environment\": \"server\""), sodium), ENVIRONMENT));
    }

    @Test
    void unreadableInputIsAnError() throws IOException {
        // A jar with no fabric.mod.json at all.
        Path plain = jar(dir.resolve("plain.jar"), "readme.txt", "x");
        Path sodium = mod("sodium.jar", "sodium", "0.6.0", "");
        assertThrows(IOException.class, () -> ModpackArchiveValidator.compatible(List.of(plain), ENVIRONMENT));
        // Lists the same jar twice, once through a "./" path, and expects an error rather than a
        // result.
        assertThrows(IOException.class, () -> ModpackArchiveValidator.compatible(List.of(sodium, dir.resolve("./sodium.jar")), ENVIRONMENT));
        assertThrows(IOException.class, () -> ModpackArchiveValidator.compatible(List.of(sodium), Map.of("minecraft", "1.21.1", "java", "17")));
    }

    private Path mod(String file, String id, String version, String more) throws IOException {
        return jar(dir.resolve(file), "fabric.mod.json", modJson(id, version, more));
    }
}
