/*
 * Stand-in for Fabric Loader's FabricLoaderImpl. It holds what the real loader learns at start:
 * the game and config directories, the loaded mod containers and the game arguments. The stand-in
 * host (standin.GameLauncher) or a test sets them.
 */
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.impl.game.GameProvider;
import net.fabricmc.loader.impl.util.Arguments;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private volatile Path gameDir;
    private volatile Path configDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private volatile Arguments arguments = new Arguments();

    private FabricLoaderImpl() {}

    /** Starts over with this game directory (config in gameDir/config), no mods and no arguments. */
    public synchronized void reset(Path gameDir) {
        this.gameDir = gameDir;
        this.configDir = gameDir.resolve("config");
        this.arguments = new Arguments();
        mods.clear();
    }

    public synchronized void addMod(ModContainer mod) {
        mods.put(mod.getMetadata().getId(), mod);
    }

    public synchronized Map<String, ModContainer> getMods() {
        return Map.copyOf(mods);
    }

    public GameProvider getGameProvider() {
        Arguments current = arguments;
        return () -> current;
    }

    @Override public Path getGameDir() {
        return gameDir;
    }

    @Override public Path getConfigDir() {
        return configDir;
    }

    @Override public synchronized Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override public synchronized boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }
}
