/* Stand-in for Fabric Loader's ModMetadata: a mod's id and version. */
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    Version getVersion();
}
