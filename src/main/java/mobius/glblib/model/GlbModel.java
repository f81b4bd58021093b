package mobius.glblib.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import mobius.glblib.animation.GlbAnimationClip;
import mobius.glblib.animation.GlbSkeleton;

/**
 * A complete, parsed glb model ready for rendering.
 *
 * <h3>LOD system:</h3>
 * <ul>
 *   <li>LOD0 (full detail) — camera distance &le; {@link #LOD1_DIST_SQ}</li>
 *   <li>LOD1 (medium)      — camera distance &le; {@link #LOD2_DIST_SQ}</li>
 *   <li>LOD2 (low)         — camera distance &gt;  {@link #LOD2_DIST_SQ}</li>
 * </ul>
 */
public class GlbModel {

    /**
     * These are compared against squared distance: 256 = 16² and 2304 = 48².
     */
    public static final double LOD1_DIST_SQ = 256.0;   // 16 blocks
    public static final double LOD2_DIST_SQ = 2304.0;  // 48 blocks

    private final List<GlbMeshData> meshes;
    private final List<GlbMeshData> meshesLod1;
    private final List<GlbMeshData> meshesLod2;
    private final GlbSkeleton skeleton;
    private final Map<String, GlbAnimationClip> animationClips;

    public GlbModel(List<GlbMeshData> meshes,
                    List<GlbMeshData> meshesLod1,
                    List<GlbMeshData> meshesLod2,
                    GlbSkeleton skeleton,
                    Map<String, GlbAnimationClip> animationClips) {
        // List.copyOf rejects null lists and null elements, so all three LOD lists must be
        // supplied. The copies are immutable.
        this.meshes          = List.copyOf(meshes);
        this.meshesLod1      = List.copyOf(meshesLod1);
        this.meshesLod2      = List.copyOf(meshesLod2);
        this.skeleton        = skeleton;
        // A null map becomes an empty map. Map.copyOf rejects null keys and values.
        this.animationClips  = animationClips != null ? Map.copyOf(animationClips) : Collections.emptyMap();
    }

    /** Returns the full-detail mesh list (LOD0). */
    public List<GlbMeshData> getMeshes() { return meshes; }

    /**
     * Returns the appropriate LOD mesh list based on squared distance to camera.
     */
    public List<GlbMeshData> getMeshes(double squaredDistanceToCamera) {
        // The farther threshold is checked first. A distance of exactly 256 still returns LOD0,
        // and exactly 2304 returns LOD1.
        if (squaredDistanceToCamera > LOD2_DIST_SQ) return meshesLod2;
        if (squaredDistanceToCamera > LOD1_DIST_SQ) return meshesLod1;
        return meshes;
    }

    /**
     * Only LOD0 is checked; the LOD1 and LOD2 lists may differ in size.
     */
    public boolean isEmpty() { return meshes.isEmpty(); }

    /** Returns the skeleton if this model is skinned, otherwise null. */
    public GlbSkeleton getSkeleton() { return skeleton; }

    /** Returns {@code true} if the model has an armature / skeleton. */
    public boolean hasSkeleton() { return skeleton != null; }

    /** Returns all named animation clips embedded in this model. */
    public Map<String, GlbAnimationClip> getAnimationClips() { return animationClips; }

    /** Returns {@code true} if this model has any animation clips. */
    public boolean hasAnimations() { return !animationClips.isEmpty(); }
}
