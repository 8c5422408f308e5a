/*
 * Stand-in for Fabric Loader's ModMetadataParser. It reads a real fabric.mod.json with Gson: id
 * and version (required), environment ("*", "client", "server" or a list of them), depends and
 * breaks (a predicate string or a list per mod id), provides, jars, entrypoints and mixins.
 */
package net.fabricmc.loader.impl.metadata;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

public final class ModMetadataParser {
    private ModMetadataParser() {}

    public static LoaderModMetadata parseMetadata(InputStream is, String modPath, List<String> modParentPaths,
            VersionOverrides versionOverrides, DependencyOverrides depOverrides, boolean isDevelopment) throws IOException {
        try {
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8)).getAsJsonObject();
            String id = mod.get("id").getAsString();
            Version version = Version.parse(mod.get("version").getAsString());
            List<NestedJarEntry> jars = new ArrayList<>();
            for (JsonElement jar : list(mod.get("jars"))) {
                String file = jar.getAsJsonObject().get("file").getAsString();
                jars.add(() -> file);
            }
            Map<String, List<String>> entrypoints = new LinkedHashMap<>();
            if (mod.get("entrypoints") instanceof JsonObject types) {
                for (String type : types.keySet()) {
                    List<String> classes = new ArrayList<>();
                    for (JsonElement entry : list(types.get(type))) {
                        classes.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
                    }
                    entrypoints.put(type, List.copyOf(classes));
                }
            }
            List<String> mixins = new ArrayList<>();
            for (JsonElement mixin : list(mod.get("mixins"))) {
                mixins.add(mixin.isJsonObject() ? mixin.getAsJsonObject().get("config").getAsString() : mixin.getAsString());
            }
            return new ParsedModMetadata(id, version, environments(mod.get("environment")),
                    predicates(mod.get("depends")), predicates(mod.get("breaks")), strings(mod.get("provides")),
                    List.copyOf(jars), Map.copyOf(entrypoints), List.copyOf(mixins));
        } catch (RuntimeException | VersionParsingException exception) {
            throw new IOException("Hibás fabric.mod.json: " + modPath, exception);
        }
    }

    private static Set<EnvType> environments(JsonElement value) {
        Set<EnvType> result = EnumSet.noneOf(EnvType.class);
        for (String name : value == null ? List.of("*") : strings(value)) {
            switch (name) {
                case "*" -> result.addAll(EnumSet.allOf(EnvType.class));
                case "client" -> result.add(EnvType.CLIENT);
                case "server" -> result.add(EnvType.SERVER);
                default -> throw new IllegalArgumentException("Ismeretlen környezet: " + name);
            }
        }
        return result;
    }

    private static Map<String, List<String>> predicates(JsonElement value) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (value != null) {
            JsonObject object = value.getAsJsonObject();
            for (String id : object.keySet()) result.put(id, strings(object.get(id)));
        }
        return Map.copyOf(result);
    }

    private static List<String> strings(JsonElement value) {
        List<String> result = new ArrayList<>();
        for (JsonElement element : list(value)) result.add(element.getAsString());
        return List.copyOf(result);
    }

    private static List<JsonElement> list(JsonElement value) {
        if (value == null || value.isJsonNull()) return List.of();
        if (!value.isJsonArray()) return List.of(value);
        List<JsonElement> result = new ArrayList<>();
        value.getAsJsonArray().forEach(result::add);
        return result;
    }
}
