// Stand-in for the custom-geometry callback of Minecraft's render queue (the host is not available here); not the real class.
package net.minecraft;

public interface class_11660 {
    /** Emits the geometry into the consumer, at the pose of the entry. */
    void render(class_4587.class_4665 entry, class_4588 consumer);
}
