/* Stand-in for Fabric Loader's BuiltinModMetadata: metadata of a mod the game provides. */
package net.fabricmc.loader.impl.metadata;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class BuiltinModMetadata {
    private BuiltinModMetadata() {}

    public static final class Builder {
        private final String id;
        private final String version;

        public Builder(String id, String version) {
            this.id = id;
            this.version = version;
        }

        public ModMetadata build() {
            try {
                return new ParsedModMetadata(id, Version.parse(version), EnumSet.allOf(EnvType.class),
                        Map.of(), Map.of(), List.of(), List.of(), Map.of(), List.of());
            } catch (VersionParsingException exception) {
                throw new IllegalArgumentException(exception.getMessage(), exception);
            }
        }
    }
}
