/*
 * Writes a sodium.jar and an iris.jar of ASM-built class files, then expects
 * SodiumIrisLinkage.missingReferences to list only the shadowed members that the target and its
 * supertypes do not declare. In sodium.jar, Target extends Base and implements Runnable. The mixin
 * in iris.jar targets Target and shadows members that are reachable in several ways: a declared
 * field, a superclass method, a JDK interface method, an alias, a shadow$ prefix and a @Dynamic
 * marker. The absent field gone and the absent method missing are the only two expected reports.
 */
package hu.PelneRen.minewild.installer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

class SodiumIrisLinkageTest {
    /**
     * Internal names with slashes, the form used in class files, ASM calls and the expected
     * output.
     */
    private static final String TARGET = "net/caffeinemc/mods/sodium/Target", BASE = "net/caffeinemc/mods/sodium/Base";
    private static final String MIXIN = "net/irisshaders/iris/mixin/TargetMixin";
    @TempDir Path dir;

    /** A @Shadow method, with an alias when given, and @Dynamic when dynamic. */
    private static void shadow(ClassWriter writer, String name, String alias, boolean dynamic) {
        // Each shadow is an abstract no-argument void method, so its descriptor is ()V.
        var method = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, name, "()V", null, null);
        AnnotationVisitor shadow = method.visitAnnotation("Lorg/spongepowered/asm/mixin/Shadow;", false);
        // aliases is an annotation array, here holding one name.
        if (alias != null) { AnnotationVisitor aliases = shadow.visitArray("aliases"); aliases.visit(null, alias); aliases.visitEnd(); }
        shadow.visitEnd();
        if (dynamic) method.visitAnnotation("Lorg/spongepowered/asm/mixin/Dynamic;", false).visitEnd();
        method.visitEnd();
    }

    @Test
    void reportsOnlyMembersSodiumLacks() throws IOException {
        // Base declares base(), and Target declares the field count and the method render(). run
        // comes only from java/lang/Runnable.
        Path sodium = TestFiles.jar(dir.resolve("sodium.jar"),
                BASE + ".class", TestFiles.type(BASE, "java/lang/Object", null, writer ->
                        writer.visitMethod(Opcodes.ACC_PUBLIC, "base", "()V", null, null).visitEnd()),
                TARGET + ".class", TestFiles.type(TARGET, BASE, new String[] {"java/lang/Runnable"}, writer -> {
                    writer.visitField(Opcodes.ACC_PRIVATE, "count", "I", null, null).visitEnd();
                    writer.visitMethod(Opcodes.ACC_PUBLIC, "render", "()V", null, null).visitEnd();
                }));
        Path iris = TestFiles.jar(dir.resolve("iris.jar"), MIXIN + ".class", TestFiles.type(MIXIN, "java/lang/Object", null, writer -> {
            AnnotationVisitor mixin = writer.visitAnnotation("Lorg/spongepowered/asm/mixin/Mixin;", false);
            AnnotationVisitor value = mixin.visitArray("value");
            // A Type value is how a class literal is stored in an annotation array.
            value.visit(null, Type.getObjectType(TARGET));
            value.visitEnd();
            mixin.visitEnd();
            // count exists in Target and gone does not, so only gone is reported.
            for (String field : new String[] {"count", "gone"}) {
                var node = writer.visitField(Opcodes.ACC_PRIVATE, field, "I", null, null);
                node.visitAnnotation("Lorg/spongepowered/asm/mixin/Shadow;", false).visitEnd();
                node.visitEnd();
            }
            shadow(writer, "base", null, false);        // superclass
            shadow(writer, "run", null, false);         // JDK interface
            shadow(writer, "paint", "render", false);   // alias
            shadow(writer, "shadow$render", null, false); // prefix
            shadow(writer, "generated", null, true);    // @Dynamic
            shadow(writer, "missing", null, false);
        }));
        // Fields are written as name:descriptor and methods as name followed by their descriptor;
        // List.of equality also fixes gone before missing.
        assertEquals(List.of(MIXIN + " -> " + TARGET + ".gone:I", MIXIN + " -> " + TARGET + ".missing()V"),
                SodiumIrisLinkage.missingReferences(iris, sodium));
    }
}
