/*
 * Stand-in for Minecraft's ServerInfo (class_642), the server entry handed to the connect screen,
 * with its ServerType (class_8678; field_45611 is OTHER). No server list is kept here.
 */
package net.minecraft;

public class class_642 {
    public class_642(String name, String address, class_8678 serverType) {
    }

    public enum class_8678 {
        field_45611
    }
}
