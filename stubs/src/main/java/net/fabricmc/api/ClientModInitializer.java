/* Stand-in for Fabric Loader's client entrypoint type, run by the stand-in host after the client is created. */
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
