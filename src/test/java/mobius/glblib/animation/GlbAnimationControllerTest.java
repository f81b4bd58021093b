/*
 * Checks the animation controller on the example's sample model and on a hand-built one-bone
 * skeleton. It covers clip time under ticks, looping and one-shot play, speed, the bind pose after
 * stop, the skinned vertices the example renderer draws, and a bind rotation that a
 * translation-only clip must keep.
 */
package mobius.glblib.animation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.GlbExample.ExampleEntity;
import example.GlbExample.ExampleRenderer;
import mobius.glblib.GlbModelLoader;
import mobius.glblib.TestGlb;
import mobius.glblib.model.GlbModel;
import mobius.glblib.render.GlbEntityRenderState;

import net.minecraft.class_5617;

class GlbAnimationControllerTest {

    /**
     * Runs once before the tests so that getOrLoad finds the sample model in the reloaded pack.
     */
    @BeforeAll
    static void reload() {
        TestGlb.reload(TestGlb.SAMPLE_PACK);
    }

    private static void tick(GlbAnimationController controller, int ticks) {
        for (int i = 0; i < ticks; i++) controller.tick();
    }

    @Test
    void playTickLoopOneShotSpeedAndStop() {
        GlbModel model = GlbModelLoader.getOrLoad(TestGlb.SAMPLE);
        GlbAnimationController controller = new GlbAnimationController();
        // The controller needs the skeleton and clips before play can find a clip by name.
        controller.initIfNeeded(model.getSkeleton(), model.getAnimationClips());
        // A copy of the bind-pose matrix, compared against after ticking and again after stop.
        float[] bindTip = controller.skinMatrices[1].clone();

        controller.play("missing");
        assertFalse(controller.isPlaying());
        controller.play("bend");
        // Each tick moves 0.05 s at speed 1, so 10 ticks reach 0.5 s.
        tick(controller, 10);
        assertEquals(0.5f, controller.getCurrentTime(), 1e-5f);
        assertFalse(Arrays.equals(bindTip, controller.skinMatrices[1]));
        tick(controller, 12);
        assertEquals(0.1f, controller.getCurrentTime(), 1e-4f); // looped past the 1 s clip

        controller.play("bend", false, 2f); // the same clip goes on from its time, once, twice as fast
        tick(controller, 5);
        assertTrue(controller.isPlaying("bend"));
        // At speed 2 each tick moves 0.1 s, so 0.1 plus 5 ticks gives 0.6.
        assertEquals(0.6f, controller.getCurrentTime(), 1e-4f);
        tick(controller, 5);
        // The next 5 ticks would reach 1.1 s; without looping the time stops at the clip's 1 s end
        // and playback ends.
        assertFalse(controller.isPlaying());
        assertEquals(1f, controller.getCurrentTime());

        controller.stop();
        assertNull(controller.getCurrentAnimation());
        assertArrayEquals(bindTip, controller.skinMatrices[1]);
    }

    @Test
    void theRendererDrawsTheSkinnedVerticesOfTheCurrentPose() {
        ExampleEntity entity = new ExampleEntity();
        ExampleRenderer renderer = new ExampleRenderer(new class_5617.class_5618(), TestGlb.SAMPLE);
        TestGlb.update(renderer, entity, 0); // sets the controller up from the model
        entity.getAnimationController().play("bend");
        // Ten entity ticks take the clip to the 0.5 s that the vertex check below depends on.
        for (int i = 0; i < 10; i++) entity.tick();

        GlbEntityRenderState state = TestGlb.update(renderer, entity, 0);
        assertEquals("bend", state.currentAnimation);
        assertNotNull(state.animatedQuadVerts[0]);
        assertNull(state.animatedQuadVerts[1]); // the hat has no skin
        List<TestGlb.Draw> draws = TestGlb.render(renderer, state);
        // At 0.5 s the tip bone is turned 90 degrees about Z: the strip's top corner (0.25, 2, 0)
        // is at (-1, 1.25, 0), which the entity's yaw of 0 turns to (1, 1.25, 0).
        assertTrue(draws.get(0).vertices().stream().anyMatch(
                v -> Math.abs(v[0] - 1) < 1e-5f && Math.abs(v[1] - 1.25f) < 1e-5f && Math.abs(v[2]) < 1e-5f));
    }

    @Test
    void aBindRotationOf180DegreesStaysWhileAClipOnlyMovesTheBone() {
        // A 180 degree turn about Y negates x and z, so the diagonal is -1, 1, -1, 1.
        float[] halfTurnAboutY = {-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1};
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        GlbSkeleton skeleton = new GlbSkeleton(1, new int[] {-1}, new float[][] {halfTurnAboutY},
                1, new int[] {0}, new float[][] {identity});
        GlbAnimationClip move = new GlbAnimationClip("move", 1f);
        // Keyframes at 0 s and 1 s move bone 0 from the origin to x = 2.
        move.addTranslation(0, new float[] {0, 1}, new float[] {0, 0, 0, 2, 0, 0});
        GlbAnimationController controller = new GlbAnimationController();
        controller.initIfNeeded(skeleton, Map.of("move", move));
        controller.play("move");
        // One tick is 0.05 s, so the interpolated x is 2 * 0.05 = 0.1.
        controller.tick();

        float[] m = controller.skinMatrices[0];
        // m[0] and m[10] still at -1 show the bind rotation kept; m[12], the x translation in
        // column-major order, carries the clip's 0.1.
        assertEquals(-1f, m[0], 1e-5f);
        assertEquals(-1f, m[10], 1e-5f);
        assertEquals(0.1f, m[12], 1e-5f);
    }
}
