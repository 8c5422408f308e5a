/* Stand-in for Fabric Loader's VersionOverrides: the stand-in overrides no versions. */
package net.fabricmc.loader.impl.metadata;

import java.util.Collection;
import java.util.HashSet;

public final class VersionOverrides {
    private final Collection<String> affected = new HashSet<>();

    public Collection<String> getAffectedModIds() {
        return affected;
    }
}
