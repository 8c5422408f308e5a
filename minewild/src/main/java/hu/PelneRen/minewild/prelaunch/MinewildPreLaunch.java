/*
 * The preLaunch entrypoint: opens the early loading window, stops RTSS where the game version
 * needs it, and prepares the mod set. When EarlyModStartup says the game may not continue (the
 * staged changes wait for the restart helper, or the user cancelled), the game process ends, so the
 * helper can apply the files once this process is gone.
 */
package hu.PelneRen.minewild.prelaunch;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class MinewildPreLaunch implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        EarlyLoadingWindow.open();
        RtssShutdown.beforeMinecraftStart();
        if (!EarlyModStartup.beforeGame()) {
            System.exit(0);
        }
    }
}
