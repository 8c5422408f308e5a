/* Stand-in for Fabric Loader's net.fabricmc.api.EnvType: the two sides a mod can run on. */
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
