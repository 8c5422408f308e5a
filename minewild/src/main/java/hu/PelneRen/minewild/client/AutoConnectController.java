/*
 * Joins the server given by the --server (and optional --port) game arguments once per launch, on
 * the first client tick that shows the title screen. The connect method of class_412 is found by
 * its intermediary name, because its parameter list grew across the supported game versions
 * (1.20.2 to 1.21.11): the parameters all of them share are filled, any later ones get null.
 */
package hu.PelneRen.minewild.client;

import java.lang.reflect.Method;
import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.util.Arguments;
import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_642;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class AutoConnectController {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinewildAutoConnectController");
    private static final String CONNECT_METHOD = "method_36877";
    /**
     * Set before the first attempt, so a failing connect is not retried on every later tick and a
     * later title screen (after leaving the server) does not join again.
     */
    private static volatile boolean connectAttempted;

    private AutoConnectController() {
    }

    public static void tick(class_310 client) {
        if (connectAttempted || !(client.field_1755 instanceof class_442)) {
            return;
        }
        // Read like the player name in ProfileRelaunch; the arguments do not change during a
        // launch, so without --server every title screen tick stays a no-op.
        Arguments arguments = FabricLoaderImpl.INSTANCE.getGameProvider().getArguments();
        String server = arguments.get("server");
        if (server == null) {
            return;
        }
        connectAttempted = true;
        String port = arguments.get("port");
        String address = port == null ? server : server + ":" + port;
        try {
            connect(client, address);
            LOGGER.info("Automatikus csatlakozás a szerverhez: {}", address);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("Nem sikerült automatikusan csatlakozni a szerverhez: {}", address, e);
        }
    }

    private static void connect(class_310 client, String address) throws ReflectiveOperationException {
        // Parent screen, client, address, server entry and quick play exist in every supported
        // version; 1.20.5 added a cookie storage after them, which stays null for a fresh join.
        Object[] shared = {
                client.field_1755,
                client,
                class_639.method_2950(address),
                new class_642(address, address, class_642.class_8678.field_45611),
                false
        };
        for (Method method : class_412.class.getMethods()) {
            if (CONNECT_METHOD.equals(method.getName())) {
                method.invoke(null, Arrays.copyOf(shared, method.getParameterCount()));
                return;
            }
        }
        throw new NoSuchMethodException(class_412.class.getName() + "." + CONNECT_METHOD);
    }
}
