package hu.PelneRen.minewild.compat;

import java.util.function.Function;

public final class Polytone1204Compat {
    private static final String MINECRAFT_NAMESPACE = "minecraft:";

    private Polytone1204Compat() {
    }

    /// Olyan feloldót ad vissza, amely ha az eredeti feloldás `null`-t ad egy
    /// `minecraft:` előtagú névre (a puszta névtér kivételével), az előtag
    /// nélküli névvel is megpróbálja a feloldást.
    public static <T> Function<String, T> wrapMinecraftReferences(
            final Function<String, T> original) {
        return name -> {
            final T exact = original.apply(name);

            if (exact != null || name == null
                    || !name.startsWith(MINECRAFT_NAMESPACE)
                    || name.length() == MINECRAFT_NAMESPACE.length()) {
                return exact;
            }

            return original.apply(
                    name.substring(MINECRAFT_NAMESPACE.length()));
        };
    }
}
