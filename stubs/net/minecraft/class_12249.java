// Stand-in for Minecraft's RenderLayers (the host is not available here); not the real class.
package net.minecraft;

public final class class_12249 {
    private class_12249() {
    }

    /** The layer for an entity drawn with this texture. */
    public static class_1921 method_75994(class_2960 texture) {
        return new class_1921(texture);
    }
}
