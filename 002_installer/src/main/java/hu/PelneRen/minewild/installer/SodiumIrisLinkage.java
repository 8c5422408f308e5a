package hu.PelneRen.minewild.installer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/** Tiszta ASM-es statikus ellenőrzés az Iris mixinek valódi Sodium-célpontjaira. */
public final class SodiumIrisLinkage {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String DYNAMIC = "Lorg/spongepowered/asm/mixin/Dynamic;";

    private SodiumIrisLinkage() {
    }

    public static List<String> missingReferences(Path iris, Path sodium) throws IOException {
        Map<String, ClassNode> irisClasses = readClasses(iris);
        Map<String, ClassNode> sodiumClasses = readClasses(sodium);
        Map<String, ClassNode> jdkSupers = new java.util.HashMap<>();
        Set<String> missing = new LinkedHashSet<>();
        for (ClassNode mixin : irisClasses.values()) {
            AnnotationNode mixinAnn = annotation(mixin.visibleAnnotations, mixin.invisibleAnnotations, MIXIN);
            if (mixinAnn == null) {
                continue;
            }
            for (String target : mixinTargets(mixinAnn)) {
                if (!isSodiumClass(target) || !sodiumClasses.containsKey(target)) {
                    continue;
                }
                for (FieldNode field : mixin.fields) {
                    AnnotationNode shadow = annotation(field.visibleAnnotations, field.invisibleAnnotations, SHADOW);
                    if (shadow == null
                        || annotation(field.visibleAnnotations, field.invisibleAnnotations, DYNAMIC) != null) {
                        continue;
                    }
                    if (missingMember(sodiumClasses, jdkSupers, target, names(field.name, shadow), field.desc, true)) {
                        missing.add(mixin.name + " -> " + target + "." + field.name + ":" + field.desc);
                    }
                }
                for (MethodNode method : mixin.methods) {
                    AnnotationNode shadow = annotation(method.visibleAnnotations, method.invisibleAnnotations, SHADOW);
                    // A @Dynamic jelölésű Shadow tagokat nem ellenőrizzük.
                    if (shadow == null
                        || annotation(method.visibleAnnotations, method.invisibleAnnotations, DYNAMIC) != null) {
                        continue;
                    }
                    if (missingMember(sodiumClasses, jdkSupers, target, names(method.name, shadow), method.desc, false)) {
                        missing.add(mixin.name + " -> " + target + "." + method.name + method.desc);
                    }
                }
            }
        }
        return List.copyOf(missing);
    }

    private static Map<String, ClassNode> readClasses(Path jar) throws IOException {
        if (jar == null || !Files.isRegularFile(jar)) {
            throw new IOException("Az Iris/Sodium JAR nem olvasható: " + jar);
        }
        Map<String, ClassNode> out = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || !entry.getName().endsWith(".class") || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    ClassNode node = new ClassNode();
                    new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    // Csak az a bejegyzés kerül be, amelynek útvonala megfelel az osztály nevének.
                    if (entry.getName().equals(node.name + ".class")) {
                        out.put(node.name, node);
                    }
                }
            }
        } catch (RuntimeException err) {
            throw new IOException("Az Iris/Sodium osztályleírás hibás: " + jar, err);
        }
        if (out.isEmpty()) {
            throw new IOException("Az Iris/Sodium JAR nem tartalmaz olvasható osztályt: " + jar);
        }
        return out;
    }

    private static boolean isSodiumClass(String internalName) {
        return internalName.startsWith("net/caffeinemc/mods/sodium/")
            || internalName.startsWith("me/jellysquid/mods/sodium/");
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        if (visible != null) {
            for (AnnotationNode node : visible) {
                if (desc.equals(node.desc)) {
                    return node;
                }
            }
        }
        if (invisible != null) {
            for (AnnotationNode node : invisible) {
                if (desc.equals(node.desc)) {
                    return node;
                }
            }
        }
        return null;
    }

    private static Object value(AnnotationNode annotation, String name) {
        if (annotation.values == null) {
            return null;
        }
        for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
            if (name.equals(annotation.values.get(i))) {
                return annotation.values.get(i + 1);
            }
        }
        return null;
    }

    private static Set<String> mixinTargets(AnnotationNode mixin) {
        Set<String> out = new LinkedHashSet<>();
        addTargets(out, value(mixin, "value"));
        addTargets(out, value(mixin, "targets"));
        return out;
    }

    private static void addTargets(Set<String> out, Object value) {
        if (value instanceof Type type) {
            out.add(type.getInternalName());
        } else if (value instanceof String s) {
            out.add(s.replace('.', '/'));
        } else if (value instanceof List<?> list) {
            for (Object item : list) {
                addTargets(out, item);
            }
        }
    }

    private static Set<String> names(String mixinName, AnnotationNode shadow) {
        Set<String> names = new LinkedHashSet<>();
        names.add(mixinName);
        Object prefix = value(shadow, "prefix");
        String actualPrefix = prefix instanceof String s ? s : "shadow$";
        if (!actualPrefix.isEmpty() && mixinName.startsWith(actualPrefix)) {
            names.add(mixinName.substring(actualPrefix.length()));
        }
        Object aliases = value(shadow, "aliases");
        if (aliases instanceof List<?> list) {
            for (Object alias : list) {
                if (alias instanceof String s) {
                    names.add(s);
                }
            }
        }
        return names;
    }

    private static boolean missingMember(Map<String, ClassNode> classes, Map<String, ClassNode> jdkSupers,
                                         String owner, Set<String> names, String desc, boolean field) throws IOException {
        boolean inspectable = false;
        for (String name : names) {
            Presence result = member(classes, jdkSupers, owner, name, desc, field, new HashSet<>());
            if (result == Presence.PRESENT) {
                return false;
            }
            inspectable |= result == Presence.UNKNOWN;
        }
        return !inspectable;
    }

    private enum Presence {
        PRESENT,
        ABSENT,
        UNKNOWN,
    }

    private static Presence member(Map<String, ClassNode> classes, Map<String, ClassNode> jdkSupers, String owner, String name,
                                   String desc, boolean field, Set<String> seen) throws IOException {
        if (owner == null || !seen.add(owner)) {
            return Presence.ABSENT;
        }
        ClassNode node = classes.get(owner);
        if (node == null && owner.startsWith("java/")) {
            // A JDK-őstípusokat a rendszer-osztálybetöltőből olvassuk be, és gyorsítótárazzuk.
            node = jdkSupers.get(owner);
            if (node == null) {
                try (InputStream in = ClassLoader.getSystemResourceAsStream(owner + ".class")) {
                    if (in == null) {
                        return Presence.UNKNOWN;
                    }
                    node = new ClassNode();
                    new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    jdkSupers.put(owner, node);
                } catch (RuntimeException err) {
                    throw new IOException("A JDK őstípus nem vizsgálható: " + owner, err);
                }
            }
        }
        if (node == null) {
            // Ismeretlen osztálynál nem dönthető el, hogy a tag létezik-e.
            return Presence.UNKNOWN;
        }
        if (field) {
            for (FieldNode f : node.fields) {
                if (name.equals(f.name) && desc.equals(f.desc)) {
                    return Presence.PRESENT;
                }
            }
        } else {
            for (MethodNode m : node.methods) {
                if (name.equals(m.name) && desc.equals(m.desc)) {
                    return Presence.PRESENT;
                }
            }
        }
        List<String> parents = new java.util.ArrayList<>(node.interfaces);
        if (node.superName != null) {
            parents.add(node.superName);
        }
        boolean inspectable = false;
        for (String parent : parents) {
            Presence result = member(classes, jdkSupers, parent, name, desc, field, seen);
            if (result == Presence.PRESENT) {
                return result;
            }
            inspectable |= result == Presence.UNKNOWN;
        }
        return inspectable ? Presence.UNKNOWN : Presence.ABSENT;
    }
}
