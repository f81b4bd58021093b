// Stand-in for Minecraft's NativeImage (the host is not available here); not the real class.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** A decoded image. */
public class class_1011 {
    public final int width;
    public final int height;

    private class_1011(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** read(stream): decodes a PNG; bytes that are no image fail. */
    public static class_1011 method_4309(InputStream stream) throws IOException {
        // ImageIO also decodes JPEG, GIF and BMP, unlike Minecraft, which reads only PNG.
        BufferedImage image = ImageIO.read(stream);
        if (image == null) throw new IOException("Bad image: not a readable PNG");
        return new class_1011(image.getWidth(), image.getHeight());
    }
}
