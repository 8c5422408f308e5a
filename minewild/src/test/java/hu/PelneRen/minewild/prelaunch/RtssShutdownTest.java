/*
 * Checks that RtssShutdown.beforeMinecraftStart runs its command only for Minecraft 1.20.2 on
 * Windows among the cases given. Results 0 and 10 pass, while result 21 or an IOException becomes
 * an IllegalStateException.
 */
package hu.PelneRen.minewild.prelaunch;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class RtssShutdownTest {
    @Test
    void onlyWindowsOn1202RunsTheShutdownAndChecksItsResult() {
        // This command throws if it is ever called, showing that 1.20.1 and Linux skip it.
        RtssShutdown.ShutdownCommand never = () -> {
            throw new AssertionError("nem futhat");
        };
        RtssShutdown.beforeMinecraftStart("1.20.1", "Windows 10", never);
        RtssShutdown.beforeMinecraftStart("1.20.2", "Linux", never);
        RtssShutdown.beforeMinecraftStart("1.20.2", "Windows 11", () -> 0);
        RtssShutdown.beforeMinecraftStart("1.20.2", "Windows 11", () -> 10);
        assertTrue(assertThrows(IllegalStateException.class,
                () -> RtssShutdown.beforeMinecraftStart("1.20.2", "Windows 11", () -> 21)).getMessage().endsWith(": 21"));
        // The same IOException instance must come back as the cause.
        IOException missing = new IOException("powershell.exe");
        assertSame(missing, assertThrows(IllegalStateException.class,
                () -> RtssShutdown.beforeMinecraftStart("1.20.2", "Windows 11", () -> {
                    throw missing;
                })).getCause());
    }
}
