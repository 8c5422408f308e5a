/*
 * Stand-in for Fabric Loader's Version. parse gives a semantic version (dot-separated numbers, an
 * optional pre-release after '-', build metadata after '+' that does not count in comparisons), or
 * a plain string version when the text is not semantic. Semantic versions compare part by part,
 * missing parts counting as 0; a pre-release sorts before its release, and pre-release identifiers
 * compare numerically when both are numbers, otherwise as text, numbers first.
 */
package net.fabricmc.loader.api;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public interface Version extends Comparable<Version> {
    String getFriendlyString();

    static Version parse(String string) throws VersionParsingException {
        if (string == null || string.isBlank()) throw new VersionParsingException("Üres verzió.");
        Semantic semantic = Semantic.parse(string, false);
        return semantic != null ? semantic : new Text(string);
    }

    /** A semantic version; wildcard is true when the text ended in .x (only predicates allow it). */
    record Semantic(String text, List<BigInteger> parts, String preRelease, boolean wildcard) implements Version {
        public static Semantic parse(String string, boolean allowWildcard) {
            String core = string;
            int build = core.indexOf('+');
            if (build >= 0) core = core.substring(0, build);
            String preRelease = null;
            int dash = core.indexOf('-');
            if (dash >= 0) {
                preRelease = core.substring(dash + 1);
                core = core.substring(0, dash);
                if (!preRelease.matches("[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*")) return null;
            }
            List<BigInteger> parts = new ArrayList<>();
            boolean wildcard = false;
            String[] pieces = core.split("\\.", -1);
            for (int i = 0; i < pieces.length; i++) {
                String piece = pieces[i];
                if (allowWildcard && i > 0 && i == pieces.length - 1 && (piece.equals("x") || piece.equals("X") || piece.equals("*"))) {
                    wildcard = true;
                } else if (piece.matches("[0-9]+")) {
                    parts.add(new BigInteger(piece));
                } else {
                    return null;
                }
            }
            return new Semantic(string, List.copyOf(parts), preRelease, wildcard);
        }

        @Override public String getFriendlyString() { return text; }

        @Override public int compareTo(Version other) {
            if (!(other instanceof Semantic that)) return text.compareTo(other.getFriendlyString());
            for (int i = 0; i < Math.max(parts.size(), that.parts.size()); i++) {
                int order = part(i).compareTo(that.part(i));
                if (order != 0) return order;
            }
            if (preRelease == null || that.preRelease == null) {
                return preRelease == null ? (that.preRelease == null ? 0 : 1) : -1;
            }
            String[] left = preRelease.split("\\."), right = that.preRelease.split("\\.");
            for (int i = 0; i < Math.min(left.length, right.length); i++) {
                boolean leftNumber = left[i].matches("[0-9]+"), rightNumber = right[i].matches("[0-9]+");
                int order = leftNumber && rightNumber ? new BigInteger(left[i]).compareTo(new BigInteger(right[i]))
                        : leftNumber != rightNumber ? (leftNumber ? -1 : 1) : left[i].compareTo(right[i]);
                if (order != 0) return order;
            }
            return Integer.compare(left.length, right.length);
        }

        public BigInteger part(int index) {
            return index < parts.size() ? parts.get(index) : BigInteger.ZERO;
        }

        @Override public boolean equals(Object other) {
            return other instanceof Version version && compareTo(version) == 0;
        }

        @Override public int hashCode() {
            List<BigInteger> significant = new ArrayList<>(parts);
            while (!significant.isEmpty() && significant.get(significant.size() - 1).signum() == 0) significant.remove(significant.size() - 1);
            return significant.hashCode() * 31 + String.valueOf(preRelease).hashCode();
        }

        @Override public String toString() { return text; }
    }

    /** A version that is not semantic; it compares as text. */
    record Text(String text) implements Version {
        @Override public String getFriendlyString() { return text; }

        @Override public int compareTo(Version other) { return text.compareTo(other.getFriendlyString()); }

        @Override public String toString() { return text; }
    }
}
