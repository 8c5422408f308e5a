/*
 * Stand-in for Fabric Loader's ModCandidateImpl: one mod that may be loaded, either builtin, a
 * plain jar (a root) or a jar nested in other candidates, which are then its parents.
 */
package net.fabricmc.loader.impl.discovery;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.impl.game.GameProvider;
import net.fabricmc.loader.impl.metadata.DependencyOverrides;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;
import net.fabricmc.loader.impl.metadata.VersionOverrides;

public final class ModCandidateImpl {
    private final List<Path> paths;
    private final String localPath;
    private final LoaderModMetadata metadata;
    private final boolean builtin;
    private final Collection<ModCandidateImpl> nestedMods;
    private final Set<ModCandidateImpl> parents = Collections.newSetFromMap(new IdentityHashMap<>());

    private ModCandidateImpl(List<Path> paths, String localPath, LoaderModMetadata metadata, boolean builtin,
            Collection<ModCandidateImpl> nestedMods) {
        this.paths = paths;
        this.localPath = localPath;
        this.metadata = metadata;
        this.builtin = builtin;
        this.nestedMods = List.copyOf(nestedMods);
    }

    static ModCandidateImpl createBuiltin(GameProvider.BuiltinMod mod, VersionOverrides versionOverrides,
            DependencyOverrides depOverrides) {
        // Fabric Loader wraps the builtin metadata and applies the version and dependency
        // overrides to it; this stub ignores both override arguments and casts the metadata as it
        // is.
        return new ModCandidateImpl(mod.paths, null, (LoaderModMetadata) mod.metadata, true, List.of());
    }

    static ModCandidateImpl createPlain(List<Path> paths, LoaderModMetadata metadata, boolean requiresRemap,
            Collection<ModCandidateImpl> nestedMods) {
        return new ModCandidateImpl(paths, null, metadata, false, nestedMods);
    }

    static ModCandidateImpl createNested(String localPath, long hash, LoaderModMetadata metadata, boolean requiresRemap,
            Collection<ModCandidateImpl> nestedMods) {
        // hash and requiresRemap are ignored here, while Fabric Loader keeps them on the
        // candidate.
        return new ModCandidateImpl(null, localPath, metadata, false, nestedMods);
    }

    /** Returns true only for a new link. */
    boolean addParent(ModCandidateImpl parent) {
        return parent != this && parents.add(parent);
    }

    public LoaderModMetadata getMetadata() {
        return metadata;
    }

    public String getId() {
        return metadata.getId();
    }

    public Collection<ModCandidateImpl> getNestedMods() {
        return nestedMods;
    }

    public Collection<ModCandidateImpl> getParentMods() {
        return Collections.unmodifiableSet(parents);
    }

    /** A builtin or plain candidate must load; a nested one loads only with a parent. */
    public boolean isRoot() {
        return builtin || localPath == null;
    }

    public boolean isBuiltin() {
        return builtin;
    }

    @Override public String toString() {
        return getId() + " " + metadata.getVersion().getFriendlyString() + (localPath == null ? "" : " (" + localPath + ")");
    }
}
