/* Stand-in for Fabric Loader's NestedJarEntry: one "jars" entry of fabric.mod.json. */
package net.fabricmc.loader.impl.metadata;

@FunctionalInterface
public interface NestedJarEntry {
    String getFile();
}
