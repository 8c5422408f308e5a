package hu.PelneRen.minewild.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.util.Arguments;
import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_419;
import net.minecraft.class_442;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientHooksTest {
    @Test
    void autoConnectJoinsOnceAtTheFirstTitleScreenOnlyWithServerArgument(@TempDir Path gameDir) {
        FabricLoaderImpl.INSTANCE.reset(gameDir);
        class_310 client = new class_310();
        client.method_1507(new class_442());
        AutoConnectController.tick(client);
        assertInstanceOf(class_442.class, client.field_1755);

        Arguments arguments = FabricLoaderImpl.INSTANCE.getGameProvider().getArguments();
        arguments.put("server", "127.0.0.1");
        arguments.put("port", "25570");
        client.method_1507(null);
        AutoConnectController.tick(client);
        assertNull(client.field_1755);
        client.method_1507(new class_442());
        AutoConnectController.tick(client);
        assertEquals("127.0.0.1:25570", assertInstanceOf(class_412.class, client.field_1755).address());

        client.method_1507(new class_442());
        AutoConnectController.tick(client);
        assertInstanceOf(class_442.class, client.field_1755);
    }

    @Test
    void disconnectedScreenSchedulesOneStopUntilShutdownIsMarked() {
        StopCountingClient client = new StopCountingClient();
        client.method_1507(new class_442());
        ClientExitOnDisconnect.handleTick(client);
        assertEquals(0, client.stops);
        client.method_1507(new class_419());
        ClientExitOnDisconnect.handleTick(client);
        ClientExitOnDisconnect.handleTick(client);
        assertEquals(1, client.stops);

        ClientExitOnDisconnect.markShutdownRequested();
        StopCountingClient next = new StopCountingClient();
        next.method_1507(new class_419());
        ClientExitOnDisconnect.handleTick(next);
        assertEquals(0, next.stops);
    }

    private static final class StopCountingClient extends class_310 {
        int stops;

        @Override public void method_1592() {
            stops++;
        }
    }
}
