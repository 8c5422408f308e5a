/* Stand-in for Fabric Loader's ModResolutionException: no mod set satisfies the constraints. */
package net.fabricmc.loader.impl.discovery;

public class ModResolutionException extends Exception {
    public ModResolutionException(String message) {
        super(message);
    }
}
