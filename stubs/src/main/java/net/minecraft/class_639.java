/* Stand-in for Minecraft's ServerAddress (class_639): a host and port parsed by method_2950. */
package net.minecraft;

public final class class_639 {
    final String host;
    final int port;

    private class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Splits "host" or "host:port" at the last colon; without a port the game's default 25565 is used. */
    public static class_639 method_2950(String address) {
        int colon = address.lastIndexOf(':');
        if (colon < 0) return new class_639(address, 25565);
        return new class_639(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }
}
