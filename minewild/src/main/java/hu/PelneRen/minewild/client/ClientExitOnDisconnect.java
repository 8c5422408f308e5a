/*
 * Ends the game when the client lands on the disconnected screen, unless the client is already
 * shutting down. MinecraftClientMixin calls handleTick after every client tick and
 * markShutdownRequested when the client's stop or close begins.
 */
package hu.PelneRen.minewild.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_419;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class ClientExitOnDisconnect {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinewildClientExitOnDisconnect");
    private static volatile boolean shutdownRequested;
    /**
     * The client whose stop was already scheduled here. The mixin's stop hook may be missing
     * (require = 0), so this record, not markShutdownRequested, keeps the stop to one call.
     */
    private static volatile class_310 stopScheduledFor;

    private ClientExitOnDisconnect() {
    }

    public static void handleTick(class_310 client) {
        if (shutdownRequested || stopScheduledFor == client || !(client.field_1755 instanceof class_419)) {
            return;
        }
        stopScheduledFor = client;
        LOGGER.info("A kapcsolat megszakadt a szerverrel; a játék bezárul.");
        client.method_1592();
    }

    public static void markShutdownRequested() {
        shutdownRequested = true;
    }
}
