/* Stand-in for Fabric Loader's GameProvider: the game's arguments and its builtin mods. */
package net.fabricmc.loader.impl.game;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.impl.util.Arguments;

public interface GameProvider {
    Arguments getArguments();

    class BuiltinMod {
        public final List<Path> paths;
        public final ModMetadata metadata;

        public BuiltinMod(List<Path> paths, ModMetadata metadata) {
            this.paths = paths;
            this.metadata = metadata;
        }
    }
}
