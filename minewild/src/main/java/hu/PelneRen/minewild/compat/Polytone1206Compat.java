/*
 * Rewrites a biome JSON object whose particle.options.type names an unregistered particle type,
 * following custom definitions through their copy_from links until one names a registered type.
 * The two private helpers turn absent or wrongly typed JSON into null, so each lookup step can
 * stop with a plain null check. The original element comes back unchanged whenever no registered
 * type is reached.
 */
package hu.PelneRen.minewild.compat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public final class Polytone1206Compat {
    /// A `copy_from` lánc legfeljebb ennyi lépésig követhető.
    private static final int MAX_DEFINITION_DEPTH = 16;

    private Polytone1206Compat() {
    }

    /// Ha a biome `particle.options.type` értéke nem regisztrált
    /// részecsketípus, az egyéni definíciók `copy_from` láncát követi
    /// ciklustól védetten. Az első regisztrált típusra lecserélt másolatot
    /// adja vissza; ha ilyen nincs, az eredeti elemet.
    public static JsonElement resolveBiomeParticle(
            final JsonElement original,
            final Predicate<String> registered,
            final Function<String, JsonElement> customDefinition) {
        final JsonObject biome = asObject(original);
        final JsonObject particle = biome == null ? null
                : asObject(biome.get("particle"));
        final JsonObject options = particle == null ? null
                : asObject(particle.get("options"));
        final String type = options == null ? null
                : asNonBlankString(options.get("type"));

        // A missing or blank type, or one that is already registered, needs no rewrite.
        if (type == null || registered.test(type)) {
            return original;
        }

        String current = type;
        final Set<String> visited = new HashSet<>();

        for (int depth = 0; depth < MAX_DEFINITION_DEPTH; depth++) {
            // A name seen twice means the copy_from links form a loop, e.g. a -> b -> a, so
            // resolving stops and returns the original.
            if (!visited.add(current)) {
                return original;
            }

            final JsonObject definition =
                    asObject(customDefinition.apply(current));
            final String sourceType = definition == null ? null
                    : asNonBlankString(definition.get("copy_from"));

            if (sourceType == null) {
                return original;
            }

            if (registered.test(sourceType)) {
                // Only a deep copy is edited, never the input. The getAsJsonObject calls cannot
                // fail, because the same particle and options objects were found above.
                final JsonObject resolved = biome.deepCopy();

                resolved.getAsJsonObject("particle")
                        .getAsJsonObject("options")
                        .addProperty("type", sourceType);
                return resolved;
            }

            current = sourceType;
        }

        // After 16 unregistered hops without a loop, the chain counts as unresolvable.
        return original;
    }

    private static JsonObject asObject(final JsonElement value) {
        return value != null && value.isJsonObject()
                ? value.getAsJsonObject() : null;
    }

    private static String asNonBlankString(final JsonElement value) {
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isString()) {
            return null;
        }

        final String string = value.getAsString();

        // Blank strings are treated like absent values.
        return string.isBlank() ? null : string;
    }
}
