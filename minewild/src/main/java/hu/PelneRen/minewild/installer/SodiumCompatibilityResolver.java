/*
 * Chooses at most one release for each of four mod ids so that every chosen release's Fabric
 * depends and breaks constraints hold against the other choices and against the given environment
 * versions. resolve checks the candidates and splits each id's list into stable and preview
 * releases. It then runs a depth-first backtracking Search over stable releases only, and if that
 * finds nothing, over all releases with stable ones tried first. Search caches parsed metadata per
 * release key and, after each pick, checks constraints and the provider's whole-set hook.
 */
package hu.PelneRen.minewild.installer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

public final class SodiumCompatibilityResolver {
	/**
	 * The order fixes both the search order (index 0 is chosen first) and the iteration order of
	 * the returned map.
	 */
	public static final List<String> MOD_IDS = List.of("iris", "sodium", "sodium-extra", "reeses-sodium-options");
	/**
	 * A dependency on one of these ids fails when the environment gives no version for it, while a
	 * missing dependency on an unknown id is ignored.
	 */
	private static final Set<String> BUILTINS = Set.of("minecraft", "fabricloader", "java");

	public record Release(String key, String modId, String releaseType) {}
	public record Metadata(String modId, String version, Map<String, List<String>> depends, Map<String, List<String>> breaks) {}

	@FunctionalInterface
	public interface MetadataProvider {
		Metadata read(Release release) throws IOException;

		/**
		 * Called after every pick with the partial selection, not only with the complete set, so
		 * an override must accept incomplete maps.
		 */
		default boolean compatible(Map<String, Release> selected) throws IOException {
			return true;
		}
	}

	private SodiumCompatibilityResolver() {}

	/**
	 * An id with an empty or absent candidate list is skipped and left out of the result; invalid
	 * input or no compatible set raises IOException.
	 */
	public static Map<String, Release> resolve(Map<String, List<Release>> candidates, Map<String, String> environment, MetadataProvider provider) throws IOException {
		if (candidates == null || environment == null || provider == null) throw new IOException("A modkészlet kiválasztásához hiányos bemenet érkezett.");
		Map<String, List<Release>> all = new LinkedHashMap<>();
		Map<String, List<Release>> stable = new LinkedHashMap<>();
		Map<String, Release> keys = new HashMap<>();
		boolean stablePossible = true;
		for (String id : MOD_IDS) {
			List<Release> releases = candidates.getOrDefault(id, List.of());
			if (releases == null) throw new IOException("Hiányzó kiadáslista: " + id);
			List<Release> preferred = new ArrayList<>();
			List<Release> previews = new ArrayList<>();
			for (Release release : releases) {
				if (release == null || blank(release.key()) || !id.equals(release.modId())) throw new IOException("Érvénytelen kiadásjelölt: " + id);
				// A key may repeat only for equal records, because Search caches parsed metadata
				// by key and two different releases under one key would share it.
				Release previous = keys.putIfAbsent(release.key(), release);
				if (previous != null && !previous.equals(release)) throw new IOException("Eltérő kiadások azonos kulccsal: " + release.key());
				if (isStable(release)) preferred.add(release);
				else previews.add(release);
			}
			stable.put(id, List.copyOf(preferred));
			// The stable pass is disabled when some id has candidates but none are stable;
			// otherwise its empty stable list would make the search silently drop that mod.
			stablePossible &= releases.isEmpty() || !preferred.isEmpty();
			// preferred now holds the stable releases followed by the previews, each in input
			// order, so the second pass still tries stable releases first.
			preferred.addAll(previews);
			all.put(id, List.copyOf(preferred));
		}
		Map<String, Version> versions = new HashMap<>();
		for (Map.Entry<String, String> entry : environment.entrySet()) {
			if (blank(entry.getKey()) || blank(entry.getValue()) || MOD_IDS.contains(entry.getKey())) throw new IOException("Érvénytelen környezeti modverzió: " + entry.getKey());
			versions.put(entry.getKey(), parseVersion(entry.getValue()));
		}
		Search search = new Search(versions, provider);
		Map<String, Release> selected = new LinkedHashMap<>();
		// The same Search serves both passes, so metadata read in the first pass is not read
		// again.
		if (stablePossible && search.find(stable, 0, selected)) return immutable(selected);
		selected.clear();
		if (search.find(all, 0, selected)) return immutable(selected);
		throw new IOException("Nem található egymással és a futó Minecraft/Loader/Java verzióval kompatibilis Iris, Sodium, Sodium Extra és Reese's Sodium Options készlet.");
	}

	private static Map<String, Release> immutable(Map<String, Release> selected) {
		return Collections.unmodifiableMap(new LinkedHashMap<>(selected));
	}

	private static boolean blank(String value) {
		return value == null || value.isBlank();
	}

	private static boolean isStable(Release release) {
		// A null release type counts as stable.
		return release.releaseType() == null || "release".equalsIgnoreCase(release.releaseType().trim());
	}

	private static Version parseVersion(String value) throws IOException {
		try { return Version.parse(value); }
		catch (VersionParsingException | IllegalArgumentException exception) { throw new IOException("Érvénytelen Fabric-verzió: " + value, exception); }
	}

	/**
	 * Each key maps to alternatives that are ORed, so a version satisfies the key when any one
	 * predicate matches; an empty list is rejected.
	 */
	private static Map<String, List<VersionPredicate>> predicates(Map<String, List<String>> source) throws IOException {
		if (source == null) throw new IOException("Hiányzó Fabric-függőségleírás.");
		Map<String, List<VersionPredicate>> result = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> entry : source.entrySet()) {
			if (blank(entry.getKey()) || entry.getValue() == null || entry.getValue().isEmpty()) throw new IOException("Érvénytelen Fabric-függőség: " + entry.getKey());
			List<VersionPredicate> alternatives = new ArrayList<>();
			for (String condition : entry.getValue()) {
				if (blank(condition)) throw new IOException("Üres Fabric-verziófeltétel: " + entry.getKey());
				try { alternatives.add(VersionPredicate.parse(condition)); }
				catch (VersionParsingException | IllegalArgumentException exception) { throw new IOException("Érvénytelen Fabric-verziófeltétel: " + entry.getKey() + " " + condition, exception); }
			}
			result.put(entry.getKey(), List.copyOf(alternatives));
		}
		return result;
	}

	private record Inspected(Version version, Map<String, List<VersionPredicate>> depends, Map<String, List<VersionPredicate>> breaks) {}

	private static final class Search {
		private final Map<String, Version> environment;
		private final MetadataProvider provider;
		private final Map<String, Inspected> inspected = new HashMap<>();

		private Search(Map<String, Version> environment, MetadataProvider provider) {
			this.environment = environment;
			this.provider = provider;
		}

		/**
		 * Returns true with selected filled in; on false, selected is back to its state at the
		 * call, because each failed pick is removed again.
		 */
		private boolean find(Map<String, List<Release>> choices, int index, Map<String, Release> selected) throws IOException {
			if (index == MOD_IDS.size()) return true;
			String id = MOD_IDS.get(index);
			List<Release> releases = choices.get(id);
			if (releases.isEmpty()) return find(choices, index + 1, selected);
			for (Release release : releases) {
				inspect(release);
				selected.put(id, release);
				// compatible rechecks every selected release, so constraints from earlier picks on
				// this id are tested now. For example, if iris depends on sodium ">=0.5", the
				// check passes while sodium is still unchosen and has candidates; once sodium 0.4
				// is picked, it fails and the next sodium release is tried.
				if (compatible(choices, selected) && providerCompatible(selected) && find(choices, index + 1, selected)) return true;
				selected.remove(id);
			}
			return false;
		}

		private boolean providerCompatible(Map<String, Release> selected) throws IOException {
			try { return provider.compatible(immutable(selected)); }
			catch (RuntimeException exception) { throw new IOException("A modkészlet további kompatibilitási ellenőrzése sikertelen.", exception); }
		}

		/**
		 * Only successful reads are cached, so a failing release is read again if it is met once
		 * more, although its exception normally ends the search.
		 */
		private Inspected inspect(Release release) throws IOException {
			Inspected cached = inspected.get(release.key());
			if (cached != null) return cached;
			Metadata metadata;
			try { metadata = provider.read(release); }
			catch (RuntimeException exception) { throw new IOException("A modleírás nem olvasható: " + release.key(), exception); }
			if (metadata == null || !release.modId().equals(metadata.modId()) || blank(metadata.version())) throw new IOException("A modleírás azonosítója vagy verziója hibás: " + release.key());
			Inspected value = new Inspected(parseVersion(metadata.version()), predicates(metadata.depends()), predicates(metadata.breaks()));
			inspected.put(release.key(), value);
			return value;
		}

		/**
		 * An unresolved depends target is tolerated only while it is a managed mod that still has
		 * candidates, or an id that is neither builtin nor managed. A breaks entry applies only to
		 * targets that have a known version.
		 */
		private boolean compatible(Map<String, List<Release>> choices, Map<String, Release> selected) throws IOException {
			for (Release release : selected.values()) {
				Inspected metadata = inspect(release);
				for (Map.Entry<String, List<VersionPredicate>> dependency : metadata.depends().entrySet()) {
					String target = dependency.getKey();
					Version version = targetVersion(target, selected);
					if (version != null) {
						if (!matches(dependency.getValue(), version)) return false;
					} else if (BUILTINS.contains(target) || (MOD_IDS.contains(target) && choices.get(target).isEmpty())) return false;
				}
				for (Map.Entry<String, List<VersionPredicate>> dependency : metadata.breaks().entrySet()) {
					Version version = targetVersion(dependency.getKey(), selected);
					if (version != null && matches(dependency.getValue(), version)) return false;
				}
			}
			return true;
		}

		/**
		 * A selected release takes precedence over the environment; null means the id is neither
		 * selected nor in the environment.
		 */
		private Version targetVersion(String id, Map<String, Release> selected) throws IOException {
			Release release = selected.get(id);
			return release == null ? environment.get(id) : inspect(release).version();
		}

		private static boolean matches(List<VersionPredicate> alternatives, Version version) {
			return alternatives.stream().anyMatch(predicate -> predicate.test(version));
		}
	}
}
