/* Stand-in for Fabric Loader's mod container: metadata plus the files the mod was loaded from. */
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.impl.metadata.BuiltinModMetadata;

public record ModContainerImpl(ModMetadata metadata, List<Path> paths) implements ModContainer {
    /** A builtin mod such as minecraft, fabricloader or java. */
    public static ModContainerImpl builtin(String id, String version) {
        return new ModContainerImpl(new BuiltinModMetadata.Builder(id, version).build(), List.of());
    }

    @Override public ModMetadata getMetadata() {
        return metadata;
    }

    @Override public ModOrigin getOrigin() {
        return () -> paths;
    }
}
