/*
 * Drives ModpackCompatibilityResolver.resolve with candidate releases grouped by mod id, plus a
 * provider that looks up each release's Metadata by its key. The release helpers fill both maps in
 * one call, so every candidate has metadata. Tests add a mod's newer release first and check which
 * one is chosen once conflicts, environment rules, provides entries, nested metadata or the
 * complete hook rule it out. The final test runs the same kind of case through
 * SodiumCompatibilityResolver and its own record types.
 */
package hu.PelneRen.minewild.installer;

import static org.junit.jupiter.api.Assertions.*;

import hu.PelneRen.minewild.installer.ModpackCompatibilityResolver.Metadata;
import hu.PelneRen.minewild.installer.ModpackCompatibilityResolver.MetadataProvider;
import hu.PelneRen.minewild.installer.ModpackCompatibilityResolver.Release;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ModpackCompatibilityResolverTest {
    /**
     * There is no java key, so a java rule has nothing to match here.
     */
    private static final Map<String, String> ENVIRONMENT = Map.of("minecraft", "1.20.4", "fabricloader", "0.15.0");
    private final Map<String, Metadata> metadata = new HashMap<>();
    /**
     * The LinkedHashMap keeps mod ids in insertion order, and each list keeps releases in the
     * order they were added. providesAndNestedSupplyDependency compares against that order.
     */
    private final Map<String, List<Release>> candidates = new LinkedHashMap<>();

    /** Adds a release keyed "id@version" with depends and breaks given as id, predicate pairs. */
    private Release release(String modId, String version, String type, Map<String, List<String>> depends,
                            Map<String, List<String>> breaks, List<String> provides, List<Metadata> nested) {
        Release release = new Release(modId + "@" + version, modId, type);
        metadata.put(release.key(), new Metadata(modId, version, depends, breaks, provides, nested));
        candidates.computeIfAbsent(modId, id -> new ArrayList<>()).add(release);
        return release;
    }

    /**
     * Takes either no dependency or one id and predicate pair. Only depends[0] and depends[1] are
     * read.
     */
    private Release release(String modId, String version, String type, String... depends) {
        return release(modId, version, type, depends.length == 0 ? Map.of() : Map.of(depends[0], List.of(depends[1])),
                Map.of(), List.of(), List.of());
    }

    private Map<String, Release> resolve() throws IOException {
        // The lambda compiles because read is the interface's single abstract method. complete is
        // overridden only in completeHookRejectsSet.
        return ModpackCompatibilityResolver.resolve(candidates, ENVIRONMENT, release -> metadata.get(release.key()));
    }

    @Test
    void stableFirstBetaOnlyWhenNeeded() throws IOException {
        // The beta 2.0.0 is added before the stable 1.0.0, yet the stable one is expected until a
        // user requires >=2.0.0.
        Release beta = release("lib", "2.0.0", "beta");
        Release stable = release("lib", "1.0.0", "release");
        assertEquals(Map.of("lib", stable), resolve());
        Release user = release("user", "1.0.0", null, "lib", ">=2.0.0");
        assertEquals(Map.of("lib", beta, "user", user), resolve());
    }

    @Test
    void conflictsPrune() throws IOException {
        // a 2.0.0 breaks every b version ("*"), so with b present a 1.0.0 is expected. c 2.0.0
        // needs minecraft 1.21 against 1.20.4, so c 1.0.0 with 1.20.x wins.
        release("a", "2.0.0", "release", Map.of(), Map.of("b", List.of("*")), List.of(), List.of());
        Release a1 = release("a", "1.0.0", "release");
        Release b = release("b", "1.0.0", "release");
        release("c", "2.0.0", "release", "minecraft", "1.21");
        Release c1 = release("c", "1.0.0", "release", "minecraft", "1.20.x");
        assertEquals(Map.of("a", a1, "b", b, "c", c1), resolve());
    }

    @Test
    void providesAndNestedSupplyDependency() throws IOException {
        Release api = release("api-user", "1.0.0", "release", "fabric-api-base", ">=0.80.0");
        release("lib-user", "1.0.0", "release", "jankson", "1.2.x");
        // Nothing yet supplies fabric-api-base or jankson, so resolving fails.
        assertThrows(IOException.class, this::resolve);
        // fabric-api provides fabric-api-base, and its nested jankson 1.2.3 meets the 1.2.x rule,
        // so both earlier dependents become resolvable.
        Release fapi = release("fabric-api", "0.90.0", "release", Map.of(), Map.of(), List.of("fabric-api-base"),
                List.of(new Metadata("jankson", "1.2.3", Map.of(), Map.of())));
        // The expected order is api-user, lib-user, fabric-api, which is the order in which the
        // mod ids were inserted.
        assertEquals(List.of(api, candidates.get("lib-user").get(0), fapi), List.copyOf(resolve().values()));
    }

    @Test
    void completeHookRejectsSet() throws IOException {
        release("a", "2.0.0", "release");
        Release a1 = release("a", "1.0.0", "release");
        // The hook accepts only a set holding a1, so a 2.0.0, though listed first, must be
        // dropped.
        Map<String, Release> chosen = ModpackCompatibilityResolver.resolve(candidates, ENVIRONMENT, new MetadataProvider() {
            public Metadata read(Release release) { return metadata.get(release.key()); }
            public boolean complete(Map<String, Release> selected) { return selected.get("a") == a1; }
        });
        assertEquals(Map.of("a", a1), chosen);
    }

    @Test
    void noFittingSetFails() {
        // b needs a >=2.0.0, but the only a is 1.0.0, so no set fits.
        release("a", "1.0.0", "beta", "java", ">=17");
        release("b", "1.0.0", "release", "a", ">=2.0.0");
        assertThrows(IOException.class, this::resolve);
    }

    @Test
    void sodiumResolverFallsBackToBetaInModOrder() throws IOException {
        var iris = new SodiumCompatibilityResolver.Release("iris-1.8", "iris", "release");
        var sodium5 = new SodiumCompatibilityResolver.Release("sodium-0.5", "sodium", "release");
        var sodium6 = new SodiumCompatibilityResolver.Release("sodium-0.6", "sodium", "beta");
        Map<String, SodiumCompatibilityResolver.Metadata> read = Map.of(
                "iris-1.8", new SodiumCompatibilityResolver.Metadata("iris", "1.8.0", Map.of("sodium", List.of(">=0.6.0")), Map.of()),
                "sodium-0.5", new SodiumCompatibilityResolver.Metadata("sodium", "0.5.0", Map.of(), Map.of()),
                "sodium-0.6", new SodiumCompatibilityResolver.Metadata("sodium", "0.6.0", Map.of("minecraft", List.of("1.20.4")), Map.of()));
        // Map.of has no fixed iteration order, so the expected iris-then-sodium order of values
        // comes from the resolver, not from the input. Only the beta sodium 0.6.0 meets iris's
        // >=0.6.0, and its minecraft 1.20.4 rule matches the environment.
        var chosen = SodiumCompatibilityResolver.resolve(Map.of("sodium", List.of(sodium5, sodium6), "iris", List.of(iris)),
                ENVIRONMENT, release -> read.get(release.key()));
        assertEquals(List.of(iris, sodium6), List.copyOf(chosen.values()));
    }
}
