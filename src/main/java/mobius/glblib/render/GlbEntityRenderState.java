package mobius.glblib.render;

import net.minecraft.class_10017;
import net.minecraft.class_2960;

/**
 * Extended entity render state carrying GLB model information for rendering.
 */
public class GlbEntityRenderState extends class_10017 {
    /**
     * Null makes the renderer skip the GLB model and draw only what the base renderer draws.
     */
    public class_2960 modelId;
    public class_2960 textureOverride;
    /**
     * A value of exactly 1.0 skips the scale call in the renderer.
     */
    public float modelScale = 1.0f;
    /** Cached entity yaw for rendering. */
    public float glbYaw = 0.0f;
    /** Current animation name (synced from entity). */
    public String currentAnimation = null;

    /**
     * Pre-computed skinned vertex data per mesh for animated rendering.
     * Null means no animation active, use mesh.quadVerts directly.
     */
    public float[][] animatedQuadVerts = null;
}
