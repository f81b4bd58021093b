// Stand-in for Minecraft's AbstractTexture (the host is not available here); not the real class.
package net.minecraft;

public abstract class class_1044 {
}
