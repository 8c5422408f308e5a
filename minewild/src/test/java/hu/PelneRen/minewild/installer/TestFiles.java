package hu.PelneRen.minewild.installer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/** Small file builders shared by the installer tests. */
final class TestFiles {
    private TestFiles() {}

    /** Writes a jar; entries alternate name and content (String or byte[]), a name ending in / is a folder. */
    static Path jar(Path file, Object... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write(entries[i + 1] instanceof byte[] bytes ? bytes : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    static String modJson(String id, String version) {
        return modJson(id, version, "");
    }

    /** more is spliced into the object, e.g. ", \"depends\": {…}". */
    static String modJson(String id, String version, String more) {
        return "{\"id\":\"" + id + "\",\"version\":\"" + version + "\"" + more + "}";
    }

    /** A class file built with ASM; members adds fields, methods and annotations. */
    static byte[] type(String name, String superName, String[] interfaces, Consumer<ClassWriter> members) {
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, name, null, superName, interfaces);
        members.accept(writer);
        writer.visitEnd();
        return writer.toByteArray();
    }
}
