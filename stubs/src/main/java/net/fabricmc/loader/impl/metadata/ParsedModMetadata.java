/* Stand-in for Fabric Loader's parsed metadata: the fields of fabric.mod.json the loader uses. */
package net.fabricmc.loader.impl.metadata;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.Version;

record ParsedModMetadata(String getId, Version getVersion, Set<EnvType> environments,
                         Map<String, List<String>> getDepends, Map<String, List<String>> getBreaks,
                         Collection<String> getProvides, Collection<NestedJarEntry> getJars,
                         Map<String, List<String>> entrypoints, List<String> mixins) implements LoaderModMetadata {
    @Override public boolean loadsInEnvironment(EnvType type) {
        return environments.contains(type);
    }

    @Override public List<String> getEntrypoints(String type) {
        return entrypoints.getOrDefault(type, List.of());
    }

    @Override public List<String> getMixinConfigs(EnvType type) {
        return environments.contains(type) ? mixins : List.of();
    }
}
