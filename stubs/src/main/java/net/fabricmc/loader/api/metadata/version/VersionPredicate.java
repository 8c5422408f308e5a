/*
 * Stand-in for Fabric Loader's VersionPredicate. A predicate is one or more space-separated terms
 * that must all hold: "*" (any), "=v" or a bare "v" (equal), ">v", ">=v", "<v", "<=v", "~v" (at
 * least v, below the next minor; below the next major when v has one part), "^v" (at least v,
 * below the next major), and "1.2.x" (any 1.2 version).
 */
package net.fabricmc.loader.api.metadata.version;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

public final class VersionPredicate implements Predicate<Version> {
    private final String text;
    private final List<Predicate<Version>> terms;

    private VersionPredicate(String text, List<Predicate<Version>> terms) {
        this.text = text;
        this.terms = terms;
    }

    public static VersionPredicate parse(String predicate) throws VersionParsingException {
        if (predicate == null || predicate.isBlank()) throw new VersionParsingException("Üres verziófeltétel.");
        List<Predicate<Version>> terms = new ArrayList<>();
        for (String term : predicate.trim().split("\\s+")) terms.add(term(term));
        return new VersionPredicate(predicate, List.copyOf(terms));
    }

    private static Predicate<Version> term(String term) throws VersionParsingException {
        if (term.equals("*")) return version -> true;
        String operator = term.startsWith(">=") || term.startsWith("<=") ? term.substring(0, 2)
                : term.startsWith(">") || term.startsWith("<") || term.startsWith("=") || term.startsWith("~") || term.startsWith("^")
                ? term.substring(0, 1) : "";
        String value = term.substring(operator.length());
        Version.Semantic bound = Version.Semantic.parse(value, operator.isEmpty() || operator.equals("="));
        if (bound == null) {
            if (!operator.isEmpty() && !operator.equals("=") || value.isEmpty()) throw new VersionParsingException("Érvénytelen verziófeltétel: " + term);
            Version exact = Version.parse(value);
            return version -> version.compareTo(exact) == 0;
        }
        if (bound.wildcard()) {
            Version upper = next(bound, bound.parts().size() - 1);
            return version -> version.compareTo(bound) >= 0 && version.compareTo(upper) < 0;
        }
        return switch (operator) {
            case ">=" -> version -> version.compareTo(bound) >= 0;
            case "<=" -> version -> version.compareTo(bound) <= 0;
            case ">" -> version -> version.compareTo(bound) > 0;
            case "<" -> version -> version.compareTo(bound) < 0;
            case "~" -> range(bound, next(bound, Math.min(1, bound.parts().size() - 1)));
            case "^" -> range(bound, next(bound, 0));
            default -> version -> version.compareTo(bound) == 0;
        };
    }

    private static Predicate<Version> range(Version lower, Version upper) {
        return version -> version.compareTo(lower) >= 0 && version.compareTo(upper) < 0;
    }

    /** The smallest version above every version that shares the first index + 1 parts with bound. */
    private static Version next(Version.Semantic bound, int index) {
        List<BigInteger> parts = new ArrayList<>();
        for (int i = 0; i < index; i++) parts.add(bound.part(i));
        parts.add(bound.part(index).add(BigInteger.ONE));
        // The "-" pre-release of the bumped version sorts below its every pre-release.
        return new Version.Semantic(parts.toString(), List.copyOf(parts), "", false);
    }

    @Override public boolean test(Version version) {
        return terms.stream().allMatch(term -> term.test(version));
    }

    @Override public String toString() {
        return text;
    }
}
