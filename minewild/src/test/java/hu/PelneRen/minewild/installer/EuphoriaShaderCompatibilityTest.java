package hu.PelneRen.minewild.installer;

import static org.junit.jupiter.api.Assertions.*;

import hu.PelneRen.minewild.installer.EuphoriaShaderCompatibility.Requirement;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.Opcodes;

class EuphoriaShaderCompatibilityTest {
    private static final String FABRIC = "1.6.3-r5.4-fabric";
    @TempDir Path dir;

    /** A patcher jar; constants alternate field name and value. */
    private Path patcher(String id, String... constants) throws IOException {
        byte[] type = TestFiles.type("com/euphoriapatches/euphoria_patcher/EuphoriaPatcher", "java/lang/Object", null, writer -> {
            for (int i = 0; i < constants.length; i += 2)
                writer.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, constants[i], "Ljava/lang/String;", null, constants[i + 1]);
        });
        return TestFiles.jar(dir.resolve(id + constants.length + ".jar"), "fabric.mod.json", TestFiles.modJson(id, FABRIC),
                "com/euphoriapatches/euphoria_patcher/EuphoriaPatcher.class", type);
    }

    @Test
    void constantsWinOverFabricVersion() throws IOException {
        Path jar = patcher("euphoria_patcher", "BRAND_NAME", "Complementary", "PATCH_NAME", "EuphoriaPatches",
                "VERSION", "_r5.5", "PATCH_VERSION", "_1.7.0");
        assertEquals(new Requirement("_r5.5", "_1.7.0"), EuphoriaShaderCompatibility.read(jar));
    }

    @Test
    void fabricVersionIsFallback() throws IOException {
        Path jar = TestFiles.jar(dir.resolve("plain.jar"), "fabric.mod.json", TestFiles.modJson("euphoria_patcher", FABRIC));
        assertEquals(new Requirement("_r5.4", "_1.6.3"), EuphoriaShaderCompatibility.read(jar));
        assertEquals(new Requirement("_r5.4", "_1.6.3"), EuphoriaShaderCompatibility.read(patcher("euphoria_patcher", "VERSION", "_r5.4")));
    }

    @Test
    void unusableJarsRejected() throws IOException {
        for (Path jar : new Path[] {patcher("euphoria_patcher", "VERSION", "_r5.3"),
                patcher("euphoria_patcher", "BRAND_NAME", "Other", "PATCH_NAME", "EuphoriaPatches", "VERSION", "_r5.4", "PATCH_VERSION", "_1.6.3"),
                patcher("other_mod"), TestFiles.jar(dir.resolve("empty.jar"), "readme.txt", "")})
            assertThrows(IOException.class, () -> EuphoriaShaderCompatibility.read(jar), jar.toString());
    }
}
