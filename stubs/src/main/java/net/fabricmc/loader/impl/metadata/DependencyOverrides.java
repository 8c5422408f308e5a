/* Stand-in for Fabric Loader's DependencyOverrides: the stand-in overrides no dependencies. */
package net.fabricmc.loader.impl.metadata;

import java.nio.file.Path;

public final class DependencyOverrides {
    public DependencyOverrides(Path configDir) {
    }
}
