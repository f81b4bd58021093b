// Stand-in for Minecraft's Entity (the host is not available here); not the real class.
package net.minecraft;

public abstract class class_1297 {
    /** Yaw in degrees; the stand-in keeps one value, so it is the same at every tickDelta. */
    public float yaw;

    /** getYaw(tickDelta) */
    public float method_5705(float tickDelta) {
        return yaw;
    }
}
