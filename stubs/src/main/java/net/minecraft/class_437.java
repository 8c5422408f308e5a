/* Stand-in for Minecraft's Screen (class_437): the base type of what the client shows as its current screen. */
package net.minecraft;

public abstract class class_437 {
}
