/* Stand-in for Fabric Loader's game argument holder: "--key value" pairs of the game's command line. */
package net.fabricmc.loader.impl.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Arguments {
    private final Map<String, String> values = new LinkedHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    /** Reads "--key value" pairs; a key with no value after it is stored with an empty value. */
    public void parse(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) continue;
            boolean valued = i + 1 < args.length && !args[i + 1].startsWith("--");
            put(args[i].substring(2), valued ? args[++i] : "");
        }
    }
}
