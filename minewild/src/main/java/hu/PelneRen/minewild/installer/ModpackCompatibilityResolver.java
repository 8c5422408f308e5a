/*
 * Picks one release per candidate mod so that every chosen mod's Fabric depends and breaks
 * predicates hold against the running environment versions and against each other. resolve
 * validates the input, splits it into a stable-only map and a full map, and runs a depth-first
 * backtracking Search on the stable map first, then on the full one. Search caches parsed metadata
 * per release key. It prunes each partial choice with compatible, the provider's compatible hook
 * and a one-step lookahead, and asks the provider's complete hook only once every mod with options
 * is chosen.
 */
package hu.PelneRen.minewild.installer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

/**
 * Választ olyan Modrinth-verziókészletet, amely a környezettel és a választott
 * modekkel együtt is működik. Előbb stabil (release típusú) kiadásokat keres,
 * végső fallbackként beta/alfa is szerepelhet.
 */
public final class ModpackCompatibilityResolver {
    /**
     * Ids that only the environment can supply. They may not be candidate mod ids or provides
     * aliases, and a dependency on one that environmentVersions lacks always fails.
     */
    private static final Set<String> BUILTINS = Set.of("minecraft", "fabricloader", "java");
    /**
     * Limit on provider.complete calls for one resolve call. It counts across both passes, because
     * the same Search is reused, and going over it throws instead of returning false.
     */
    private static final int MAX_NATIVE_CHECKS = 256;

    /**
     * key must identify one release across all mods: resolve rejects two different releases
     * sharing a key, and Search caches metadata by it. A null releaseType or "release" (trimmed,
     * any case) counts as stable.
     */
    public record Release(String key, String modId, String releaseType) {
    }

    /**
     * depends and breaks map a mod id to predicate strings, and one matching predicate is enough.
     * nested holds embedded mod descriptions, which are inspected recursively down to depth 64.
     */
    public record Metadata(String modId,
                           String version,
                           Map<String, List<String>> depends,
                           Map<String, List<String>> breaks,
                           List<String> provides,
                           List<Metadata> nested) {
        public Metadata(String modId,
                        String version,
                        Map<String, List<String>> depends,
                        Map<String, List<String>> breaks) {
            this(modId, version, depends, breaks, List.of(), List.of());
        }
    }

    @FunctionalInterface
    public interface MetadataProvider {
        /**
         * Must return metadata whose modId equals the release's modId. inspect wraps runtime
         * exceptions in IOException.
         */
        Metadata read(Release release) throws IOException;
        /**
         * Called for each partial selection, and false prunes that branch.
         */
        default boolean compatible(Map<String, Release> selected) throws IOException { return true; }
        /**
         * Called only when every mod that has options is chosen; false makes find try the next
         * candidate.
         */
        default boolean complete(Map<String, Release> selected) throws IOException { return true; }
    }

    private ModpackCompatibilityResolver() {
    }

    /**
     * The result is unmodifiable and keeps the order of candidates. Mods whose list is empty are
     * left out of it, and an IOException is thrown when no set fits.
     */
    public static Map<String, Release> resolve(Map<String, List<Release>> candidates,
                                               Map<String, String> environmentVersions,
                                               MetadataProvider provider) throws IOException {
        if (candidates == null || environmentVersions == null || provider == null)
            throw new IOException("A modkészlet kiválasztásához hiányos bemenet érkezett.");
        Map<String, List<Release>> all = new LinkedHashMap<>();
        Map<String, List<Release>> stable = new LinkedHashMap<>();
        Map<String, Release> keys = new HashMap<>();
        // If a mod offers only beta releases, its stable list is empty while its full list is not,
        // so a stable pass would drop that mod from the result; the flag then turns false and only
        // the full pass runs.
        boolean usableStableSet = true;
        for (var source : candidates.entrySet()) {
            String modId = source.getKey();
            if (blank(modId) || BUILTINS.contains(modId) || source.getValue() == null)
                throw new IOException("Érvénytelen kiadáslista: " + modId);
            List<Release> complete = new ArrayList<>();
            List<Release> preferred = new ArrayList<>();
            for (Release release : source.getValue()) {
                if (release == null || blank(release.key()) || !modId.equals(release.modId()))
                    throw new IOException("Érvénytelen kiadásjelölt: " + modId);
                // A release listed twice with equal fields is kept once. A different release under
                // an existing key is an error.
                Release previous = keys.putIfAbsent(release.key(), release);
                if (previous != null && !previous.equals(release))
                    throw new IOException("Eltérő kiadások azonos kulccsal: " + release.key());
                if (previous != null) continue;
                complete.add(release);
                if (release.releaseType() == null || "release".equalsIgnoreCase(release.releaseType().trim()))
                    preferred.add(release);
            }
            all.put(modId, List.copyOf(complete));
            stable.put(modId, List.copyOf(preferred));
            usableStableSet &= complete.isEmpty() || !preferred.isEmpty();
        }

        Map<String, Version> environment = new LinkedHashMap<>();
        for (var entry : environmentVersions.entrySet()) {
            // Environment ids may not overlap candidate ids, so compatible finds a single source
            // for each dependency.
            if (blank(entry.getKey()) || blank(entry.getValue()) || all.containsKey(entry.getKey()))
                throw new IOException("Érvénytelen környezeti modverzió: " + entry.getKey());
            environment.put(entry.getKey(), parseVersion(entry.getValue()));
        }

        Search search = new Search(environment, provider);
        Map<String, Release> selected = new LinkedHashMap<>();
        if (usableStableSet && search.find(stable, selected)) return immutable(selected);
        // Clears the map so the full pass starts with nothing chosen.
        selected.clear();
        // When no release was filtered out, the two maps are equal and a second pass would only
        // repeat the first.
        if (!stable.equals(all) && search.find(all, selected)) return immutable(selected);
        throw new IOException("Nem található a futó Minecraft/Loader/Java verzióval és egymással kompatibilis teljes modkészlet.");
    }

    private static Map<String, Release> immutable(Map<String, Release> source) {
        // Copies the map so that later backtracking on the working map does not change what the
        // provider or the caller holds.
        return Collections.unmodifiableMap(new LinkedHashMap<>(source));
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Turns Fabric parse failures into IOException, so callers handle one exception type.
     */
    private static Version parseVersion(String value) throws IOException {
        try {
            return Version.parse(value);
        } catch (VersionParsingException | IllegalArgumentException exception) {
            throw new IOException("Érvénytelen Fabric-verzió: " + value, exception);
        }
    }

    /**
     * An empty map is accepted. A null map is not, and each id needs at least one non-blank
     * predicate.
     */
    private static Map<String, List<VersionPredicate>> predicates(Map<String, List<String>> source) throws IOException {
        if (source == null) throw new IOException("Hiányzó Fabric-függőségleírás.");
        Map<String, List<VersionPredicate>> parsed = new LinkedHashMap<>();
        for (var entry : source.entrySet()) {
            if (blank(entry.getKey()) || entry.getValue() == null || entry.getValue().isEmpty())
                throw new IOException("Érvénytelen Fabric-függőség: " + entry.getKey());
            List<VersionPredicate> values = new ArrayList<>();
            for (String predicate : entry.getValue()) {
                if (blank(predicate)) throw new IOException("Üres Fabric-verziófeltétel: " + entry.getKey());
                try {
                    values.add(VersionPredicate.parse(predicate));
                } catch (VersionParsingException | IllegalArgumentException exception) {
                    throw new IOException("Érvénytelen Fabric-verziófeltétel: " + entry.getKey() + " " + predicate, exception);
                }
            }
            parsed.put(entry.getKey(), List.copyOf(values));
        }
        return parsed;
    }

    private record Inspected(String modId, Version version, Map<String, List<VersionPredicate>> depends,
                             Map<String, List<VersionPredicate>> breaks, List<String> provides,
                             List<Inspected> nested) {
        /**
         * Only this mod's own id and aliases count here; callers walk nested mods themselves.
         */
        private boolean supplies(String dependency) {
            return modId.equals(dependency) || provides.contains(dependency);
        }
    }

    /**
     * The predicates are OR-ed, so an empty list never matches. For [">=2.0", "<1.0"], version 2.3
     * matches and 1.5 does not.
     */
    private static boolean matches(List<VersionPredicate> predicates, Version version) {
        return predicates.stream().anyMatch(predicate -> predicate.test(version));
    }

    /**
     * One Search serves both passes, so its metadata cache and its counter of complete checks
     * carry over from the stable pass to the full one.
     */
    private static final class Search {
        private final Map<String, Version> environment;
        private final MetadataProvider provider;
        private final Map<String, Inspected> inspected = new HashMap<>();
        private int nativeChecks;

        private Search(Map<String, Version> environment, MetadataProvider provider) {
            this.environment = environment;
            this.provider = provider;
        }

        /**
         * Always takes the first mod, in candidate order, that has options and is not yet chosen.
         * Each option is put into selected and checked, and find recurses; on failure the option
         * is removed, so selected is back to its entry state whenever find returns false.
         */
        private boolean find(Map<String, List<Release>> candidates, Map<String, Release> selected) throws IOException {
            String nextModId = null;
            for (var entry : candidates.entrySet())
                if (!entry.getValue().isEmpty() && !selected.containsKey(entry.getKey())) {
                    nextModId = entry.getKey();
                    break;
                }
            // No open mod is left, so the set is rechecked as a whole and given to the provider's
            // complete hook.
            if (nextModId == null) return compatible(candidates, selected) && providerCheck(selected, true);
            for (Release candidate : candidates.get(nextModId)) {
                selected.put(nextModId, candidate);
                // The checks run cheapest first: metadata rules, then the provider's partial hook,
                // then the lookahead. The full recursion only runs when all three pass.
                if (compatible(candidates, selected) && providerCheck(selected, false)
                        && forwardCompatible(candidates, selected) && find(candidates, selected)) return true;
                selected.remove(nextModId);
            }
            return false;
        }

        /**
         * One-step lookahead. Each unchosen mod is tried on its own with every option, and the
         * finally block always removes the trial entry. Mods are never tried together, so passing
         * this does not guarantee that find will succeed.
         */
        private boolean forwardCompatible(Map<String, List<Release>> candidates, Map<String, Release> selected) throws IOException {
            for (var entry : candidates.entrySet()) {
                if (entry.getValue().isEmpty() || selected.containsKey(entry.getKey())) continue;
                boolean possible = false;
                for (Release option : entry.getValue()) {
                    selected.put(entry.getKey(), option);
                    try {
                        if (compatible(candidates, selected) && providerCheck(selected, false)) {
                            possible = true;
                            break;
                        }
                    } finally {
                        selected.remove(entry.getKey());
                    }
                }
                if (!possible) return false;
            }
            return true;
        }

        private boolean providerCheck(Map<String, Release> selected, boolean complete) throws IOException {
            // The counter rises before the call, so the 257th complete check throws. Partial
            // checks are not counted.
            if (complete && ++nativeChecks > MAX_NATIVE_CHECKS)
                throw new IOException("A teljes modkészlet keresése elérte a " + MAX_NATIVE_CHECKS
                        + " natív Fabric-ellenőrzés korlátját. Ettől még létezhet kompatibilis összeállítás; "
                        + "ellenőrzés nélkül a kiválasztás nem folytatható.");
            try {
                return complete ? provider.complete(immutable(selected)) : provider.compatible(immutable(selected));
            } catch (RuntimeException exception) {
                throw new IOException("A modkészlet további kompatibilitási ellenőrzése sikertelen.", exception);
            }
        }

        /**
         * Results are cached by release key. A read that throws or fails validation is not cached,
         * so it is retried the next time that release is checked.
         */
        private Inspected inspect(Release release) throws IOException {
            Inspected cached = inspected.get(release.key());
            if (cached != null) return cached;
            Metadata metadata;
            try {
                metadata = provider.read(release);
            } catch (RuntimeException exception) {
                throw new IOException("A modleírás nem olvasható: " + release.key(), exception);
            }
            if (metadata == null || !release.modId().equals(metadata.modId()))
                throw new IOException("A modleírás azonosítója hibás: " + release.key());
            Inspected value = inspectMetadata(metadata, 0);
            inspected.put(release.key(), value);
            return value;
        }

        /**
         * The root has depth 0. A description nested 65 levels deep throws, which also stops
         * endless self-nesting.
         */
        private Inspected inspectMetadata(Metadata metadata, int depth) throws IOException {
            if (metadata == null || blank(metadata.modId()) || blank(metadata.version())
                    || metadata.provides() == null || metadata.nested() == null || depth > 64)
                throw new IOException("Hiányos vagy túl mély beágyazott Fabric-modleírás.");
            List<String> provides = new ArrayList<>();
            for (String alias : metadata.provides()) {
                if (blank(alias) || BUILTINS.contains(alias))
                    throw new IOException("Érvénytelen Fabric-alias: " + alias);
                provides.add(alias);
            }
            List<Inspected> nested = new ArrayList<>();
            for (Metadata child : metadata.nested()) nested.add(inspectMetadata(child, depth + 1));
            return new Inspected(metadata.modId(), parseVersion(metadata.version()),
                    predicates(metadata.depends()), predicates(metadata.breaks()),
                    List.copyOf(provides), List.copyOf(nested));
        }

        /**
         * Builds a modId to metadata map of the selected mods. For each dependency it takes the
         * first source that applies: an environment version, a missing builtin (fail), a selected
         * mod with that id, open options for that id, or else any mod that provides it. Only the
         * depends and breaks of the selected mods themselves are checked here.
         */
        private boolean compatible(Map<String, List<Release>> candidates, Map<String, Release> selected) throws IOException {
            Map<String, Inspected> metadata = new LinkedHashMap<>();
            for (Release release : selected.values()) metadata.put(release.modId(), inspect(release));
            for (Inspected mod : metadata.values()) {
                for (var required : mod.depends().entrySet()) {
                    String dependency = required.getKey();
                    Version runtime = environment.get(dependency);
                    if (runtime != null) {
                        if (!matches(required.getValue(), runtime)) return false;
                    } else if (BUILTINS.contains(dependency)) {
                        return false;
                    } else if (metadata.containsKey(dependency)) {
                        if (!matches(required.getValue(), metadata.get(dependency).version())) return false;
                    } else if (!candidates.getOrDefault(dependency, List.of()).isEmpty()) {
                        if (!directSupport(dependency, candidates.get(dependency), metadata)) return false;
                    } else if (!possibleProvider(dependency, required.getValue(), candidates, selected, metadata)) {
                        return false;
                    }
                }
                for (var forbidden : mod.breaks().entrySet()) {
                    Version runtime = environment.get(forbidden.getKey());
                    // A break is checked against the environment and against every selected mod
                    // that supplies the id, including the mod that declares the break.
                    if (runtime != null && matches(forbidden.getValue(), runtime)) return false;
                    for (Inspected other : metadata.values())
                        if (other.supplies(forbidden.getKey()) && matches(forbidden.getValue(), other.version()))
                            return false;
                }
            }
            return true;
        }

        /**
         * Returns true if some option's version satisfies the depends of every selected mod on
         * that id and matches none of their breaks. For example, if A needs dep ">=2" and B breaks
         * dep "3.x", then option 3.0 is refused and option 2.5 is accepted.
         */
        private boolean directSupport(String dependency, List<Release> options, Map<String, Inspected> metadata) throws IOException {
            for (Release option : options) {
                Inspected optionMetadata = inspect(option);
                boolean refuses = false;
                for (Inspected selectedMod : metadata.values()) {
                    List<VersionPredicate> required = selectedMod.depends().get(dependency);
                    if (required != null && !matches(required, optionMetadata.version())) refuses = true;
                    List<VersionPredicate> forbidden = selectedMod.breaks().get(dependency);
                    if (forbidden != null && matches(forbidden, optionMetadata.version())) refuses = true;
                    if (refuses) break;
                }
                if (!refuses) return true;
            }
            return false;
        }

        private boolean possibleProvider(String dependency, List<VersionPredicate> predicates,
                                         Map<String, List<Release>> candidates, Map<String, Release> selected,
                                         Map<String, Inspected> metadata) throws IOException {
            // Each top-level check gets a fresh visiting set, so cycle tracking never leaks from
            // one dependency to the next.
            return potentialDependency(dependency, predicates, candidates, selected, metadata, new HashSet<>());
        }

        /**
         * Uses the same source order as compatible, but the chosen source's own dependencies must
         * in turn be satisfiable, recursively. It looks only at depends; breaks count only through
         * directSupport.
         */
        private boolean potentialDependency(String dependency, List<VersionPredicate> predicates,
                                            Map<String, List<Release>> candidates, Map<String, Release> selected,
                                            Map<String, Inspected> metadata, Set<Inspected> visiting) throws IOException {
            Version runtime = environment.get(dependency);
            if (runtime != null) return matches(predicates, runtime);
            if (BUILTINS.contains(dependency)) return false;
            Inspected existing = metadata.get(dependency);
            if (existing != null) {
                return matches(predicates, existing.version())
                        && potentialMetadata(existing, candidates, selected, metadata, visiting);
            }
            List<Release> directOptions = candidates.getOrDefault(dependency, List.of());
            if (!directOptions.isEmpty()) {
                for (Release option : directOptions) {
                    Inspected optionMetadata = inspect(option);
                    if (matches(predicates, optionMetadata.version())
                            && directSupport(dependency, List.of(option), metadata)
                            && potentialMetadata(optionMetadata, candidates, selected, metadata, visiting)) return true;
                }
                return false;
            }
            // Selected mods, including their nested descriptions, are searched first by id and
            // alias. After that come the options of mods that are not chosen yet.
            for (Inspected selectedMod : metadata.values())
                if (supplies(selectedMod, dependency, predicates, candidates, selected, metadata, visiting)) return true;
            for (var entry : candidates.entrySet()) {
                if (selected.containsKey(entry.getKey())) continue;
                for (Release option : entry.getValue())
                    if (supplies(inspect(option), dependency, predicates, candidates, selected, metadata, visiting))
                        return true;
            }
            return false;
        }

        /**
         * True if this description or any nested one supplies the id at a matching version and its
         * own dependencies could be met.
         */
        private boolean supplies(Inspected provider, String dependency, List<VersionPredicate> predicates,
                                 Map<String, List<Release>> candidates, Map<String, Release> selected,
                                 Map<String, Inspected> metadata, Set<Inspected> visiting) throws IOException {
            if (provider.supplies(dependency) && matches(predicates, provider.version())
                    && potentialMetadata(provider, candidates, selected, metadata, visiting)) return true;
            for (Inspected nested : provider.nested())
                if (supplies(nested, dependency, predicates, candidates, selected, metadata, visiting)) return true;
            return false;
        }

        private boolean potentialMetadata(Inspected mod, Map<String, List<Release>> candidates,
                                          Map<String, Release> selected, Map<String, Inspected> metadata,
                                          Set<Inspected> visiting) throws IOException {
            // Egy már vizsgálat alatt álló leírást körkörös függőségként elfogadottnak tekintünk.
            if (!visiting.add(mod)) return true;
            // visiting holds only the current recursion path, because the finally block removes
            // the mod. A mod reached again through another branch is checked again, not assumed to
            // pass.
            try {
                for (var required : mod.depends().entrySet())
                    if (!potentialDependency(required.getKey(), required.getValue(), candidates, selected, metadata, visiting))
                        return false;
                return true;
            } finally {
                visiting.remove(mod);
            }
        }
    }
}
