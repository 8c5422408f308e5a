/* Stand-in for Minecraft's TitleScreen (class_442): a screen the host or a test sets on the client. */
package net.minecraft;

public class class_442 extends class_437 {
}
