package hu.PelneRen.minewild.compat;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class PolytoneCompatTest {
    @Test
    void minecraftPrefixFallsBackToPlainName() {
        Function<String, Integer> lookup = Polytone1204Compat.wrapMinecraftReferences(
                Map.of("stone", 1, "minecraft:dirt", 2, "dirt", 3, "", 4)::get);
        assertEquals(1, lookup.apply("minecraft:stone"));
        assertEquals(2, lookup.apply("minecraft:dirt"));
        assertNull(lookup.apply("other:stone"));
        assertNull(lookup.apply("minecraft:"));
    }

    private static JsonElement biome(String type) {
        return JsonParser.parseString("{\"particle\":{\"options\":{\"type\":\"" + type + "\"}},\"other\":1}");
    }

    private static JsonElement particle(String type, Map<String, String> copyFrom) {
        return Polytone1206Compat.resolveBiomeParticle(biome(type), Set.of("minecraft:ash", "minecraft:snow")::contains,
                name -> copyFrom.containsKey(name) ? JsonParser.parseString("{\"copy_from\":\"" + copyFrom.get(name) + "\"}") : null);
    }

    @Test
    void copyFromChainResolvesBiomeParticle() {
        Map<String, String> chain = Map.of("my:a", "my:b", "my:b", "minecraft:ash", "my:c", "my:d", "my:d", "my:c");
        assertEquals(biome("minecraft:ash"), particle("my:a", chain));
        assertEquals(biome("minecraft:snow"), particle("minecraft:snow", chain));
        assertEquals(biome("my:c"), particle("my:c", chain)); // cycle
        assertEquals(biome("my:x"), particle("my:x", chain)); // no definition
    }
}
