// Stand-in for Minecraft's RenderLayer (the host is not available here); not the real class.
package net.minecraft;

/** How submitted geometry is drawn; here only the texture that it is drawn with. */
public class class_1921 {
    public final class_2960 texture;

    public class_1921(class_2960 texture) {
        this.texture = texture;
    }
}
