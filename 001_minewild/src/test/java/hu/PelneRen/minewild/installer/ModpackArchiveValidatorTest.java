package hu.PelneRen.minewild.installer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModpackArchiveValidatorTest {
    private static final Map<String, String> ENVIRONMENT = Map.of("minecraft", "1.21.1", "fabricloader", "0.16.10", "java", "17");

    @TempDir Path dir;

    @Test
    void nestedJarMeetsADependency() throws IOException {
        byte[] library = zip(Map.of("fabric.mod.json", mod("lib", "2.1.0", "")));
        Path sodium = write("sodium.jar", zip(Map.of("fabric.mod.json",
                mod("sodium", "0.6.0", ", \"jars\": [{\"file\": \"META-INF/jars/lib.jar\"}]"),
                "META-INF/jars/lib.jar", new String(library, StandardCharsets.ISO_8859_1))));
        Path iris = write("iris.jar", jar("iris", "1.8.0", ", \"depends\": {\"sodium\": \">=0.6\", \"lib\": \"^2.0\", \"minecraft\": \"1.21.x\"}"));
        assertTrue(ModpackArchiveValidator.compatible(List.of(iris, sodium), ENVIRONMENT));
    }

    @Test
    void unmetRulesMakeTheSetIncompatible() throws IOException {
        Path sodium = write("sodium.jar", jar("sodium", "0.5.0", ""));
        assertFalse(ModpackArchiveValidator.compatible(List.of(write("a.jar", jar("iris", "1.0.0", ", \"depends\": {\"missing\": \"*\"}")), sodium), ENVIRONMENT));
        assertFalse(ModpackArchiveValidator.compatible(List.of(write("b.jar", jar("iris", "1.0.0", ", \"depends\": {\"sodium\": \">=0.6\"}")), sodium), ENVIRONMENT));
        assertFalse(ModpackArchiveValidator.compatible(List.of(write("c.jar", jar("iris", "1.0.0", ", \"breaks\": {\"sodium\": \"<0.6\"}")), sodium), ENVIRONMENT));
        assertFalse(ModpackArchiveValidator.compatible(List.of(write("d.jar", jar("server", "1.0.0", ", \"environment\": \"server\"")), sodium), ENVIRONMENT));
    }

    @Test
    void unreadableInputIsAnError() throws IOException {
        Path plain = write("plain.jar", zip(Map.of("readme.txt", "x")));
        Path sodium = write("sodium.jar", jar("sodium", "0.6.0", ""));
        assertThrows(IOException.class, () -> ModpackArchiveValidator.compatible(List.of(plain), ENVIRONMENT));
        assertThrows(IOException.class, () -> ModpackArchiveValidator.compatible(List.of(sodium, dir.resolve("./sodium.jar")), ENVIRONMENT));
        assertThrows(IOException.class, () -> ModpackArchiveValidator.compatible(List.of(sodium), Map.of("minecraft", "1.21.1", "java", "17")));
    }

    static String mod(String id, String version, String more) {
        return "{\"schemaVersion\": 1, \"id\": \"" + id + "\", \"version\": \"" + version + "\"" + more + "}";
    }

    static byte[] jar(String id, String version, String more) throws IOException {
        return zip(Map.of("fabric.mod.json", mod(id, version, more)));
    }

    /** Entries are given as text; ISO-8859-1 keeps nested jar bytes unchanged. */
    static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(entry.getKey().endsWith(".jar") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private Path write(String name, byte[] content) throws IOException {
        return Files.write(dir.resolve(name), content);
    }
}
