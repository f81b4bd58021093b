/*
 * Fills a GLB render state from an entity each frame and then draws that state's model as textured
 * quads. The state-filling method gets the model id, texture override, scale and yaw through
 * overridable hooks. For entities whose animation controller is playing, it also writes skinned
 * vertex buffers into state.animatedQuadVerts. The drawing method reads only the state: it rotates
 * by yaw, scales, applies the subclass transform, then hands each mesh to renderMesh. renderMesh
 * uses the skinned buffer for that mesh index when one is present and the static mesh.quadVerts
 * otherwise.
 */
package mobius.glblib.render;

import java.util.List;

import mobius.glblib.GlbModelLoader;
import mobius.glblib.animation.GlbAnimatable;
import mobius.glblib.animation.GlbAnimationController;
import mobius.glblib.model.GlbMeshData;
import mobius.glblib.model.GlbModel;

import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_7833;
import net.minecraft.class_897;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Abstract entity renderer that draws GLB models in the entity render pipeline.
 * Handles animation and rendering of all meshes for an entity.
 */
public abstract class GlbEntityRenderer<T extends class_1297, S extends GlbEntityRenderState> extends class_897<T, S> {

    /**
     * Fallback used by renderMesh when neither the state nor the mesh supplies a texture.
     */
    private static final class_2960 MISSING_TEXTURE = class_2960.method_60655("minecraft", "textures/misc/white.png");

    protected GlbEntityRenderer(class_5617.class_5618 context) {
        super(context);
    }

    /**
     * The returned id is passed to GlbModelLoader.getOrLoad; null skips the skinning pass and
     * makes the draw produce only the superclass output.
     */
    protected abstract class_2960 getModelLocation(T entity);

    /** Override to return a texture override for this entity. Null uses model's texture. */
    protected class_2960 getTextureOverride(T entity) {
        return null;
    }

    /** Override to adjust model scale. */
    protected float getModelScale(T entity) {
        return 1.0f;
    }

    /** Override to apply transforms between root matrix and model rendering (e.g. flip/rotate). */
    protected void applyModelTransform(S state, class_4587 matrices) {
    }

    /** Override to update animations. */
    protected void updateAnimations(T entity, S state, float tickDelta) {
    }

    @Override
    public void method_62354(T entity, S state, float tickDelta) {
        super.method_62354(entity, state, tickDelta);
        state.modelId = getModelLocation(entity);
        state.textureOverride = getTextureOverride(entity);
        state.modelScale = getModelScale(entity);
        // Sampled once here, so the draw uses the value at this tickDelta without touching the
        // entity again.
        state.glbYaw = entity.method_5705(tickDelta);
        // Runs after model, texture and scale are stored and before the controller is queried
        // below, so animation changes made here show up in currentAnimation and in the skinning
        // pass.
        updateAnimations(entity, state, tickDelta);

        // Copy animation name to state if entity implements GlbAnimatable
        if (entity instanceof GlbAnimatable animatable) {
            GlbAnimationController ctrl = animatable.getAnimationController();
            state.currentAnimation = ctrl != null ? ctrl.getCurrentAnimation() : null;
        } else {
            state.currentAnimation = null;
        }

        // Pre-compute skinned vertex positions
        if (entity instanceof GlbAnimatable animatable) {
            GlbAnimationController ctrl = animatable.getAnimationController();
            if (ctrl != null && state.modelId != null) {
                GlbModel model = GlbModelLoader.getOrLoad(state.modelId);
                if (model != null && model.hasSkeleton()) {
                    // Called every frame before isPlaying is checked, so a controller is set up as
                    // soon as a model with a skeleton is available.
                    ctrl.initIfNeeded(model.getSkeleton(), model.getAnimationClips());
                    if (ctrl.isPlaying()) {
                        List<GlbMeshData> meshes = model.getMeshes();
                        float[][] skinMats = ctrl.skinMatrices;

                        // Resize animatedQuadVerts array if needed
                        if (state.animatedQuadVerts == null || state.animatedQuadVerts.length != meshes.size()) {
                            state.animatedQuadVerts = new float[meshes.size()][];
                        }

                        for (int i = 0; i < meshes.size(); i++) {
                            GlbMeshData mesh = meshes.get(i);
                            if (mesh.isSkinned() && skinMats != null) {
                                int needed = mesh.animatedQuadVertsSize();
                                // Per-mesh buffers are likewise reused while animatedQuadVertsSize
                                // stays the same, so no new array is made each frame.
                                if (state.animatedQuadVerts[i] == null || state.animatedQuadVerts[i].length != needed) {
                                    state.animatedQuadVerts[i] = new float[needed];
                                }
                                mesh.computeSkinnedQuadVerts(skinMats, state.animatedQuadVerts[i]);
                            } else {
                                // A null entry makes renderMesh use that mesh's static quadVerts,
                                // so unskinned meshes, or a controller without skin matrices,
                                // still draw.
                                state.animatedQuadVerts[i] = null;
                            }
                        }
                        // Returning here keeps the buffers just filled; every other path falls
                        // through and clears them.
                        return; // animatedQuadVerts is set
                    }
                }
            }
        }

        // No animation active
        state.animatedQuadVerts = null;
    }

    @Override
    public void method_3936(S state, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
        // Only the state is read here; a null id, a missing model or an empty model leaves just
        // the superclass drawing.
        GlbModel model = state.modelId != null ? GlbModelLoader.getOrLoad(state.modelId) : null;
        if (model == null || model.isEmpty()) {
            super.method_3936(state, matrices, queue, cameraState);
            return;
        }

        matrices.method_22903();
        // Example: glbYaw 90 gives a 90-degree rotation, and glbYaw 180 gives none.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f - state.glbYaw));

        float scale = state.modelScale;
        if (scale != 1.0f) {
            // Skipped at 1.0 because that scale would change nothing.
            matrices.method_22905(scale, scale, scale);
        }

        applyModelTransform(state, matrices);

        // When animated, use all meshes (skinning already applied in animatedQuadVerts);
        // otherwise let the model select meshes for the render state.
        boolean animated = state.animatedQuadVerts != null;
        // The full list keeps index i aligned with animatedQuadVerts, which was built from
        // getMeshes(). The filtered list is used only when there are no skinned buffers, so its
        // indices are never looked up in them.
        List<GlbMeshData> meshes = animated ? model.getMeshes() : model.getMeshes(state.field_53332);
        for (int i = 0; i < meshes.size(); i++) {
            renderMesh(meshes.get(i), state, matrices, queue, i);
        }

        // Closes the matrix scope opened before the rotation, so the yaw, scale and subclass
        // transforms do not reach the superclass call.
        matrices.method_22909();
        super.method_3936(state, matrices, queue, cameraState);
    }

    protected void renderMesh(GlbMeshData mesh, S state, class_4587 matrices, class_11659 queue, int meshIdx) {
        // Priority is the state override, then the mesh texture, then MISSING_TEXTURE.
        class_2960 texture = state.textureOverride != null ? state.textureOverride
                : mesh.texture != null ? mesh.texture : MISSING_TEXTURE;
        int light = state.field_61820;

        // Use animated vertex positions if available, otherwise static
        float[] v = (state.animatedQuadVerts != null && meshIdx < state.animatedQuadVerts.length
                && state.animatedQuadVerts[meshIdx] != null)
                ? state.animatedQuadVerts[meshIdx] : mesh.quadVerts;

        // Pre-extract matrix components once, outside the per-vertex lambda
        Matrix4f pm = matrices.method_23760().method_23761();
        Matrix3f nm = matrices.method_23760().method_23762();
        // These are copied into local variables now, so the lambda uses the transform as it stands
        // at this call, whenever it runs.
        float pm00 = pm.m00(), pm10 = pm.m10(), pm20 = pm.m20(), pm30 = pm.m30();
        float pm01 = pm.m01(), pm11 = pm.m11(), pm21 = pm.m21(), pm31 = pm.m31();
        float pm02 = pm.m02(), pm12 = pm.m12(), pm22 = pm.m22(), pm32 = pm.m32();
        float nm00 = nm.m00(), nm10 = nm.m10(), nm20 = nm.m20();
        float nm01 = nm.m01(), nm11 = nm.m11(), nm21 = nm.m21();
        float nm02 = nm.m02(), nm12 = nm.m12(), nm22 = nm.m22();

        queue.method_73483(matrices, class_12249.method_75994(texture), (entry, consumer) -> {
            // Each step of STRIDE reads eight floats: position at offsets 0-2, normal at 3-5 and
            // texture coordinates at 6-7.
            for (int i = 0; i < v.length; i += GlbMeshData.STRIDE) {
                float x = v[i], y = v[i+1], z = v[i+2];
                float nx = v[i+3], ny = v[i+4], nz = v[i+5];
                float u = v[i+6], vt = v[i+7];

                // The position is transformed as the point (x, y, z, 1), so m30..m32 add the
                // translation, while the normal uses the 3x3 matrix with no translation. With
                // identity matrices a vertex passes through unchanged. The -1 sets every color
                // bit.
                consumer.method_23919(
                        pm00 * x + pm10 * y + pm20 * z + pm30,
                        pm01 * x + pm11 * y + pm21 * z + pm31,
                        pm02 * x + pm12 * y + pm22 * z + pm32,
                        -1, u, vt, class_4608.field_21444, light,
                        nm00 * nx + nm10 * ny + nm20 * nz,
                        nm01 * nx + nm11 * ny + nm21 * nz,
                        nm02 * nx + nm12 * ny + nm22 * nz);
            }
        });
    }
}
