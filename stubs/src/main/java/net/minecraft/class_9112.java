/*
 * Stand-in for Minecraft's CookieStorage (class_9112), the parameter that 1.20.5 added to the
 * connect method of class_412. Nothing here carries cookies.
 */
package net.minecraft;

public final class class_9112 {
    private class_9112() {
    }
}
