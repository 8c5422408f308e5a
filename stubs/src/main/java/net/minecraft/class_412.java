/*
 * Stand-in for Minecraft's ConnectScreen (class_412). method_36877 has the parameter list of
 * 1.20.5 and later (with class_9112); it records the address and sets itself as the client's
 * screen. No connection is opened.
 */
package net.minecraft;

public class class_412 extends class_437 {
    private final class_639 address;

    private class_412(class_639 address) {
        this.address = address;
    }

    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info,
            boolean quickPlay, class_9112 cookieStorage) {
        client.method_1507(new class_412(address));
    }

    /** Stand-in only: the address this screen connects to, as host:port. */
    public String address() {
        return address.host + ":" + address.port;
    }
}
