/*
 * Finds @Shadow members in Iris mixins aimed at Sodium classes that the given Sodium JAR does not
 * declare. Both JARs are parsed into ASM class skeletons keyed by internal name, and each mixin's
 * targets are read from its annotation. Every shadowed field or method without @Dynamic is looked
 * up by name and descriptor through the target's hierarchy. java/ supertypes are loaded from the
 * system class loader into a cache shared by all lookups. A member is reported only when every
 * candidate name is provably absent, so any unreadable ancestor suppresses the report.
 */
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

public final class SodiumIrisLinkage {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String DYNAMIC = "Lorg/spongepowered/asm/mixin/Dynamic;";
    private SodiumIrisLinkage() {}

    /**
     * Builds entries such as "mixin -> owner.name:desc" for fields and "owner.namedesc" for
     * methods, without duplicates and in discovery order. Targets outside the Sodium packages, or
     * not found in the Sodium JAR, are skipped.
     */
    public static List<String> missingReferences(Path irisJar, Path sodiumJar) throws IOException {
        final Map<String, ClassNode> iris = readClasses(irisJar), sodium = readClasses(sodiumJar), jdk = new HashMap<>();
        final Set<String> missing = new LinkedHashSet<>();
        for (ClassNode node : iris.values()) {
            final AnnotationNode mixin = annotation(node.visibleAnnotations, node.invisibleAnnotations, MIXIN);
            if (mixin == null) continue;
            for (String owner : mixinTargets(mixin)) {
                if (!isSodiumClass(owner) || !sodium.containsKey(owner)) continue;
                for (FieldNode field : node.fields) {
                    final AnnotationNode shadow = annotation(field.visibleAnnotations, field.invisibleAnnotations, SHADOW);
                    if (shadow != null && annotation(field.visibleAnnotations, field.invisibleAnnotations, DYNAMIC) == null
                            && missingMember(sodium, jdk, owner, names(field.name, shadow), field.desc, true)) {
                        missing.add(node.name + " -> " + owner + "." + field.name + ":" + field.desc);
                    }
                }
                for (MethodNode method : node.methods) {
                    final AnnotationNode shadow = annotation(method.visibleAnnotations, method.invisibleAnnotations, SHADOW);
                    if (shadow != null && annotation(method.visibleAnnotations, method.invisibleAnnotations, DYNAMIC) == null
                            && missingMember(sodium, jdk, owner, names(method.name, shadow), method.desc, false)) {
                        missing.add(node.name + " -> " + owner + "." + method.name + method.desc);
                    }
                }
            }
        }
        return List.copyOf(missing);
    }

    /**
     * Class entries under META-INF are skipped, and a class is kept only when its entry path
     * matches its declared name. Parse failures become IOException, and a JAR with no usable
     * classes is rejected.
     */
    private static Map<String, ClassNode> readClasses(Path jar) throws IOException {
        if (jar == null || !Files.isRegularFile(jar)) throw new IOException("Az Iris/Sodium JAR nem olvasható: " + jar);
        final Map<String, ClassNode> result = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                final ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || !entry.getName().endsWith(".class") || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream input = zip.getInputStream(entry)) {
                    // Only member names, descriptors, hierarchy and annotations are needed, so
                    // code, debug info and frames are skipped.
                    final ClassNode node = new ClassNode(); new ClassReader(input).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    if (entry.getName().equals(node.name + ".class")) result.put(node.name, node);
                }
            }
        } catch (RuntimeException exception) { throw new IOException("Az Iris/Sodium osztályleírás hibás: " + jar, exception); }
        if (result.isEmpty()) throw new IOException("Az Iris/Sodium JAR nem tartalmaz olvasható osztályt: " + jar);
        return result;
    }

    private static boolean isSodiumClass(String name) {
        return name.startsWith("net/caffeinemc/mods/sodium/") || name.startsWith("me/jellysquid/mods/sodium/");
    }

    /**
     * Returns the first matching annotation, checking the visible list before the invisible one;
     * either list may be null.
     */
    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String descriptor) {
        if (visible != null) for (AnnotationNode node : visible) if (descriptor.equals(node.desc)) return node;
        if (invisible != null) for (AnnotationNode node : invisible) if (descriptor.equals(node.desc)) return node;
        return null;
    }

    /**
     * ASM stores annotation values as a flat list that alternates names and values; the index+1
     * bound ignores an unpaired trailing entry.
     */
    private static Object value(AnnotationNode node, String name) {
        if (node.values != null) for (int index = 0; index + 1 < node.values.size(); index += 2) if (name.equals(node.values.get(index))) return node.values.get(index + 1);
        return null;
    }

    /**
     * Merges class literals from value with string names from targets; dotted names are converted
     * to the slash form used as map keys.
     */
    private static Set<String> mixinTargets(AnnotationNode mixin) {
        final Set<String> result = new LinkedHashSet<>();
        addTargets(result, value(mixin, "value")); addTargets(result, value(mixin, "targets"));
        return result;
    }

    /**
     * Class literals arrive as Type and targets as String, and array values arrive as List, which
     * recursion flattens.
     */
    private static void addTargets(Set<String> result, Object value) {
        if (value instanceof Type type) result.add(type.getInternalName());
        else if (value instanceof String name) result.add(name.replace('.', '/'));
        else if (value instanceof List<?> list) for (Object item : list) addTargets(result, item);
    }

    /**
     * Candidates are the Java name, the name without the prefix when it carries one ("shadow$"
     * unless overridden), and any aliases. So "shadow$render" yields {shadow$render, render}.
     */
    private static Set<String> names(String javaName, AnnotationNode shadow) {
        final Set<String> result = new LinkedHashSet<>(); result.add(javaName);
        final String prefix = value(shadow, "prefix") instanceof String value ? value : "shadow$";
        if (!prefix.isEmpty() && javaName.startsWith(prefix)) result.add(javaName.substring(prefix.length()));
        if (value(shadow, "aliases") instanceof List<?> aliases) for (Object alias : aliases) if (alias instanceof String name) result.add(name);
        return result;
    }

    /**
     * Any PRESENT name means the member exists. Otherwise it counts as missing only if no lookup
     * was UNKNOWN, and each name gets a fresh visited set.
     */
    private static boolean missingMember(Map<String, ClassNode> sodium, Map<String, ClassNode> jdk, String owner, Set<String> names, String descriptor, boolean field) throws IOException {
        boolean unknown = false;
        for (String name : names) {
            final Presence presence = member(sodium, jdk, owner, name, descriptor, field, new HashSet<>());
            if (presence == Presence.PRESENT) return false;
            if (presence == Presence.UNKNOWN) unknown = true;
        }
        return !unknown;
    }

    // UNKNOWN means part of the class hierarchy could not be read.
    private enum Presence { PRESENT, ABSENT, UNKNOWN }

    /**
     * visited stops repeat walks through diamond interface paths or cycles, and a repeat returns
     * ABSENT because that branch is already being searched. Owners that are neither in the Sodium
     * JAR nor under java/ give UNKNOWN.
     */
    private static Presence member(Map<String, ClassNode> sodium, Map<String, ClassNode> jdk, String owner, String name, String descriptor, boolean field, Set<String> visited) throws IOException {
        if (owner == null || !visited.add(owner)) return Presence.ABSENT;
        ClassNode node = sodium.get(owner);
        if (node == null && owner.startsWith("java/")) {
            node = jdk.get(owner);
            if (node == null) {
                try (InputStream input = ClassLoader.getSystemResourceAsStream(owner + ".class")) {
                    if (input == null) return Presence.UNKNOWN;
                    node = new ClassNode(); new ClassReader(input).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES); jdk.put(owner, node);
                } catch (RuntimeException exception) { throw new IOException("A JDK őstípus nem vizsgálható: " + owner, exception); }
            }
        }
        if (node == null) return Presence.UNKNOWN;
        if (field) {
            for (FieldNode value : node.fields) if (name.equals(value.name) && descriptor.equals(value.desc)) return Presence.PRESENT;
        } else {
            for (MethodNode value : node.methods) if (name.equals(value.name) && descriptor.equals(value.desc)) return Presence.PRESENT;
        }
        // Interfaces are searched depth-first before the superclass, and the first PRESENT wins.
        // Otherwise a single UNKNOWN branch makes the whole result UNKNOWN rather than ABSENT.
        final List<String> parents = new ArrayList<>(node.interfaces); if (node.superName != null) parents.add(node.superName);
        boolean unknown = false;
        for (String parent : parents) {
            final Presence presence = member(sodium, jdk, parent, name, descriptor, field, visited);
            if (presence == Presence.PRESENT) return presence;
            if (presence == Presence.UNKNOWN) unknown = true;
        }
        return unknown ? Presence.UNKNOWN : Presence.ABSENT;
    }
}
