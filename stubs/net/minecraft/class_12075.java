// Stand-in for Minecraft's CameraRenderState (the host is not available here); not the real class.
package net.minecraft;

public class class_12075 {
}
