// Stand-in for Minecraft's OverlayTexture (the host is not available here); not the real class.
package net.minecraft;

public final class class_4608 {
    /** The overlay of an entity with no hurt or white flash; the stand-in draws no overlay. */
    public static final int field_21444 = 0;

    private class_4608() {
    }
}
