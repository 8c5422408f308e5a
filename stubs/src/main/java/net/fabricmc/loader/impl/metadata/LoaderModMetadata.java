/*
 * Stand-in for Fabric Loader's LoaderModMetadata: what the loader reads from fabric.mod.json.
 * The depends, breaks and provides accessors stand in for the real loader's dependency objects.
 */
package net.fabricmc.loader.impl.metadata;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;

public interface LoaderModMetadata extends ModMetadata {
    boolean loadsInEnvironment(EnvType type);

    Collection<NestedJarEntry> getJars();

    /** Mod id to version predicates, any one of which is enough. */
    Map<String, List<String>> getDepends();

    Map<String, List<String>> getBreaks();

    Collection<String> getProvides();

    /** Class names of the entrypoints of one type, such as "preLaunch" or "client". */
    List<String> getEntrypoints(String type);

    List<String> getMixinConfigs(EnvType type);
}
