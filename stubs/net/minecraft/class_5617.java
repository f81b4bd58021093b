// Stand-in for Minecraft's EntityRendererFactory (the host is not available here); not the real class.
package net.minecraft;

public interface class_5617 {
    /** The context that the host hands to each entity renderer it creates. */
    class class_5618 {
    }
}
