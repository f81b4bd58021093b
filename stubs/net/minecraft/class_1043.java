// Stand-in for Minecraft's NativeImageBackedTexture (the host is not available here); not the real class.
package net.minecraft;

import java.util.function.Supplier;

/** A texture made from an image in memory; nothing is uploaded, and the debug name is not kept. */
public class class_1043 extends class_1044 {
    public final class_1011 image;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.image = image;
    }
}
