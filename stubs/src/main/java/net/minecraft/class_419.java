/* Stand-in for Minecraft's DisconnectedScreen (class_419): a screen the host or a test sets on the client. */
package net.minecraft;

public class class_419 extends class_437 {
}
