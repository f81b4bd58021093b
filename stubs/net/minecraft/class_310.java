// Stand-in for Minecraft's MinecraftClient (the host is not available here); not the real class.
package net.minecraft;

/** The one client; here it holds only its texture manager. */
public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    private final class_1060 textureManager = new class_1060();

    /** getInstance() */
    public static class_310 method_1551() { return INSTANCE; }

    /** getTextureManager() */
    public class_1060 method_1531() { return textureManager; }
}
