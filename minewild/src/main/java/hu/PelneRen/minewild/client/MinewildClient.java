/*
 * The mod's client entrypoint. It registers the Iris shader reload listener of every supported
 * game version; each Iris*Compat checks the running version itself, so only the matching one
 * registers.
 */
package hu.PelneRen.minewild.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class MinewildClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        Iris1202Compat.registerShaderReload();
        Iris1203Compat.registerShaderReload();
        Iris1204Compat.registerShaderReload();
        Iris1205Compat.registerShaderReload();
        Iris1206Compat.registerShaderReload();
        Iris121Compat.registerShaderReload();
        Iris1211Compat.registerShaderReload();
        Iris1212Compat.registerShaderReload();
        Iris1213Compat.registerShaderReload();
        Iris1214Compat.registerShaderReload();
        Iris1215Compat.registerShaderReload();
        Iris1216Compat.registerShaderReload();
        Iris1217Compat.registerShaderReload();
        Iris1218Compat.registerShaderReload();
        Iris1219Compat.registerShaderReload();
        Iris12110Compat.registerShaderReload();
        Iris12111Compat.registerShaderReload();
    }
}
