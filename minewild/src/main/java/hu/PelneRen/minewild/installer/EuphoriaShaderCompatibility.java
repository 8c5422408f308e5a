/*
 * Reads which Complementary shader base version and Euphoria patch version a given Euphoria
 * Patcher jar expects. read opens the jar as a zip, requires a fabric.mod.json whose id is
 * euphoria_patcher, and takes its version string. If the patcher class is present, its static
 * final String constants are read with ASM without loading the class. requirement then prefers
 * those constants and falls back to parsing the Fabric version, cross-checking any constants that
 * are present.
 */
package hu.PelneRen.minewild.installer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

/** Az Euphoria Patcher JAR-ból kiolvassa a szükséges Complementary shaderverziót. */
public final class EuphoriaShaderCompatibility {
    private static final String PATCHER_CLASS = "com/euphoriapatches/euphoria_patcher/EuphoriaPatcher";
    private static final String NUMBER = "[0-9]+(?:\\.[0-9]+)*";
    /**
     * Versions keep their leading underscore, e.g. BASE_VERSION matches "_r5.4" and PATCH_VERSION
     * matches "_1.6.3".
     */
    private static final Pattern BASE_VERSION = Pattern.compile("_r" + NUMBER);
    private static final Pattern PATCH_VERSION = Pattern.compile("_" + NUMBER);
    private static final Pattern BASE_FILENAME = Pattern.compile("ComplementaryUnbound(_r" + NUMBER + ")\\.zip");
    /**
     * For "1.6.3-r5.4-fabric", group 1 is "1.6.3" (patch) and group 2 is "r5.4" (base).
     */
    private static final Pattern FABRIC_RELEASE = Pattern.compile("(" + NUMBER + ")-(r" + NUMBER + ")-fabric");
    /**
     * With ("_r5.4", "_1.6.3"), baseFilename gives "ComplementaryUnbound_r5.4.zip" and patchedName
     * gives "ComplementaryUnbound_r5.4 + EuphoriaPatches_1.6.3".
     */
    public record Requirement(String complementaryVersion, String patchVersion) {
        public String baseFilename() { return "ComplementaryUnbound" + complementaryVersion + ".zip"; }
        public String patchedName() { return "ComplementaryUnbound" + complementaryVersion + " + EuphoriaPatches" + patchVersion; }
        public boolean acceptsPatchedName(String name) {
            // Matching ignores case and accepts the name with or without a trailing ".zip"; null
            // is never accepted.
            return name != null && (patchedName().equalsIgnoreCase(name) || (patchedName() + ".zip").equalsIgnoreCase(name));
        }
    }
    private EuphoriaShaderCompatibility() {}
    /** A ComplementaryUnbound_r….zip fájlnévből kiolvasott verzió, más fájlnévnél null. */
    static String baseVersion(String filename) {
        if (filename == null) return null;
        Matcher match = BASE_FILENAME.matcher(filename);
        // Returns the group with its underscore, e.g. "ComplementaryUnbound_r5.4.zip" gives
        // "_r5.4".
        return match.matches() ? match.group(1) : null;
    }
    public static Requirement read(Path archive) throws IOException {
        if (archive == null || !Files.isRegularFile(archive)) throw new IOException("Hiányzó Euphoria Patcher JAR.");
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            ZipEntry metadata = zip.getEntry("fabric.mod.json");
            ZipEntry entry = zip.getEntry(PATCHER_CLASS + ".class");
            if (metadata == null) throw new IOException("Az Euphoria Patcher shaderfeltétele nem olvasható: " + archive);
            String releaseVersion;
            try (InputStreamReader reader = new InputStreamReader(zip.getInputStream(metadata), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                // A missing id makes get return null and the call throws a RuntimeException, which
                // the catch below turns into an IOException, as it does for JSON that is not an
                // object.
                if (!"euphoria_patcher".equals(mod.get("id").getAsString())) {
                    throw new IOException("A shaderfeltétel nem Euphoria Patcher modból származik.");
                }
                JsonElement version = mod.get("version");
                // A missing or non-primitive version becomes "", which FABRIC_RELEASE never
                // matches.
                releaseVersion = version != null && version.isJsonPrimitive() ? version.getAsString() : "";
            }
            Map<String, String> constants = entry == null ? Map.of() : readConstants(zip, entry);
            return requirement(constants, releaseVersion);
        } catch (RuntimeException error) {
            throw new IOException("Az Euphoria Patcher shaderfeltétele hibás: " + archive, error);
        }
    }
    private static Map<String, String> readConstants(ZipFile zip, ZipEntry entry) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream stream = zip.getInputStream(entry)) {
            // Method bodies, debug info and frames are skipped, since only field declarations and
            // their constant values are needed.
            new ClassReader(stream).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        }
        if (!PATCHER_CLASS.equals(node.name)) throw new IOException("Hibás Euphoria Patcher osztályazonosító.");
        Map<String, String> constants = new HashMap<>();
        for (FieldNode field : node.fields) {
            // Only fields that are both static and final, typed String, with a compile-time
            // constant value are kept.
            if ((field.access & (Opcodes.ACC_STATIC | Opcodes.ACC_FINAL)) == (Opcodes.ACC_STATIC | Opcodes.ACC_FINAL)
                    && "Ljava/lang/String;".equals(field.desc) && field.value instanceof String text) {
                constants.put(field.name, text);
            }
        }
        return constants;
    }
    private static Requirement requirement(Map<String, String> constants, String releaseVersion) throws IOException {
        String brand = constants.get("BRAND_NAME");
        String patchName = constants.get("PATCH_NAME");
        // A differing brand or patch name rejects the jar at once, even if the Fabric version
        // alone could have matched.
        if ((brand != null && !"Complementary".equals(brand))
                || (patchName != null && !"EuphoriaPatches".equals(patchName))) {
            throw new IOException("Az Euphoria Patcher shaderformátuma nem támogatott.");
        }
        String version = constants.get("VERSION");
        String patch = constants.get("PATCH_VERSION");
        // The constants win only if all four are present and both versions fit the patterns.
        if (brand != null && patchName != null && version != null && patch != null
                && BASE_VERSION.matcher(version).matches() && PATCH_VERSION.matcher(patch).matches()) {
            return new Requirement(version, patch);
        }
        Matcher release = FABRIC_RELEASE.matcher(releaseVersion);
        if (release.matches()) {
            // Underscores are added to match the constant format; e.g. a VERSION constant "_r5.4"
            // with release "1.6.3-r5.4-fabric" agrees and returns ("_r5.4", "_1.6.3"), while
            // "_r5.3" would fall through to the exception.
            Requirement declared = new Requirement("_" + release.group(2), "_" + release.group(1));
            if ((version == null || version.equals(declared.complementaryVersion()))
                    && (patch == null || patch.equals(declared.patchVersion()))) {
                return declared;
            }
        }
        throw new IOException("Hiányzó vagy hibás Euphoria Patcher shaderverzió-feltétel.");
    }
}
