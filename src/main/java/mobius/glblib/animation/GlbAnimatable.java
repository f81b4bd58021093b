package mobius.glblib.animation;

/**
 * Implemented by objects whose GLB model is animated through a
 * {@link GlbAnimationController}.
 */
public interface GlbAnimatable {
    /**
     * Callers expect one controller per animated object, because playback state and matrix buffers
     * live inside the controller.
     */
    GlbAnimationController getAnimationController();
}
