/* Stand-in for Fabric Loader's preLaunch entrypoint type, run by the stand-in host before the game. */
package net.fabricmc.loader.api.entrypoint;

@FunctionalInterface
public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
