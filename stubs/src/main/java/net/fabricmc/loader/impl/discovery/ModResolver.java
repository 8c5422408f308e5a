/*
 * Stand-in for Fabric Loader's ModResolver, a plain backtracking search instead of a SAT solver.
 * It chooses at most one candidate per mod id: every root (builtin or plain jar) must be chosen,
 * and a nested candidate may be chosen only together with one of its parents. Every chosen mod's
 * depends must be met by a chosen mod (its id or a provides alias) at a matching version, and no
 * chosen mod may match a chosen mod's breaks. Higher versions are tried first, and loading a
 * nested mod is tried before leaving it out. Without a fitting choice it throws
 * ModResolutionException without a cause.
 */
package net.fabricmc.loader.impl.discovery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

public final class ModResolver {
    private ModResolver() {}

    public static List<ModCandidateImpl> resolve(Collection<ModCandidateImpl> candidates, EnvType envType,
            Map<String, Set<ModCandidateImpl>> envDisabledMods) throws ModResolutionException {
        Map<String, List<ModCandidateImpl>> byId = new LinkedHashMap<>();
        for (ModCandidateImpl candidate : candidates) {
            if (candidate.getMetadata().loadsInEnvironment(envType)) {
                byId.computeIfAbsent(candidate.getId(), id -> new ArrayList<>()).add(candidate);
            }
        }
        List<List<ModCandidateImpl>> options = new ArrayList<>();
        for (List<ModCandidateImpl> group : byId.values()) {
            long roots = group.stream().filter(ModCandidateImpl::isRoot).count();
            if (roots > 1) throw new ModResolutionException("Több betöltendő mod azonos azonosítóval: " + group);
            group.sort(Comparator.comparing(ModCandidateImpl::isRoot).reversed()
                    .thenComparing((ModCandidateImpl candidate) -> candidate.getMetadata().getVersion(), Comparator.reverseOrder()));
            List<ModCandidateImpl> choices = new ArrayList<>(roots == 1 ? group.subList(0, 1) : group);
            // null leaves an optional (nested) mod out.
            if (roots == 0) choices.add(null);
            options.add(choices);
        }
        Map<String, ModCandidateImpl> chosen = new LinkedHashMap<>();
        if (!choose(options, 0, chosen)) {
            throw new ModResolutionException("Nincs a függőségeknek megfelelő modkészlet.");
        }
        return List.copyOf(chosen.values());
    }

    private static boolean choose(List<List<ModCandidateImpl>> options, int index, Map<String, ModCandidateImpl> chosen) {
        if (index == options.size()) return satisfied(chosen);
        for (ModCandidateImpl option : options.get(index)) {
            if (option == null) {
                if (choose(options, index + 1, chosen)) return true;
                continue;
            }
            chosen.put(option.getId(), option);
            if (choose(options, index + 1, chosen)) return true;
            chosen.remove(option.getId());
        }
        return false;
    }

    private static boolean satisfied(Map<String, ModCandidateImpl> chosen) {
        for (ModCandidateImpl mod : chosen.values()) {
            if (!mod.isRoot() && mod.getParentMods().stream().noneMatch(parent -> chosen.get(parent.getId()) == parent)) {
                return false;
            }
            for (Map.Entry<String, List<String>> depends : mod.getMetadata().getDepends().entrySet()) {
                if (suppliers(chosen, depends.getKey()).stream().noneMatch(version -> matches(depends.getValue(), version))) {
                    return false;
                }
            }
            for (Map.Entry<String, List<String>> breaks : mod.getMetadata().getBreaks().entrySet()) {
                if (suppliers(chosen, breaks.getKey()).stream().anyMatch(version -> matches(breaks.getValue(), version))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The versions of the chosen mods that are, or provide, the id. */
    private static List<Version> suppliers(Map<String, ModCandidateImpl> chosen, String id) {
        List<Version> versions = new ArrayList<>();
        for (ModCandidateImpl mod : chosen.values()) {
            if (mod.getId().equals(id) || mod.getMetadata().getProvides().contains(id)) versions.add(mod.getMetadata().getVersion());
        }
        return versions;
    }

    private static boolean matches(List<String> predicates, Version version) {
        for (String predicate : predicates) {
            try {
                if (VersionPredicate.parse(predicate).test(version)) return true;
            } catch (VersionParsingException exception) {
                // An unreadable predicate is no resolution failure: the caller cannot finish the check.
                throw new IllegalArgumentException(exception);
            }
        }
        return false;
    }
}
