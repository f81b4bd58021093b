/*
 * Drives the example renderer through one frame as the host would: update fills a render state
 * from an entity, then render submits each mesh, and the tests read back textures and vertex
 * positions. They cover yaw, scale and texture choice, the texture override, detail that drops
 * with camera distance, and a model id with no file.
 */
package mobius.glblib.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.GlbExample.ExampleEntity;
import example.GlbExample.ExampleRenderer;
import mobius.glblib.TestGlb;
import mobius.glblib.TestGlb.Draw;

import net.minecraft.class_2960;
import net.minecraft.class_5617;

class GlbEntityRendererTest {
    private static final class_5617.class_5618 CONTEXT = new class_5617.class_5618();

    @BeforeAll
    static void reload() {
        TestGlb.reload(TestGlb.SAMPLE_PACK);
    }

    @Test
    void drawsEachMeshFacingTheYawScaledWithItsTexture() {
        ExampleEntity entity = new ExampleEntity();
        entity.yaw = 90f;
        ExampleRenderer renderer = new ExampleRenderer(CONTEXT, TestGlb.SAMPLE) {
            @Override
            protected float getModelScale(ExampleEntity e) { return 2f; }
        };
        GlbEntityRenderState state = TestGlb.update(renderer, entity, 0);
        assertEquals(TestGlb.SAMPLE, state.modelId);
        assertEquals(90f, state.glbYaw);
        assertEquals(2f, state.modelScale);
        // No clip has been played, so the state holds no animated vertices.
        assertNull(state.animatedQuadVerts);

        List<Draw> draws = TestGlb.render(renderer, state);
        // The skinned strip uses the image embedded in the .glb, named after the model id; the hat
        // draws with the plain white texture.
        assertEquals(List.of(class_2960.method_60655("example", "models/sample.glb/image_0"),
                class_2960.method_60655("minecraft", "textures/misc/white.png")),
                draws.stream().map(Draw::texture).toList());
        // The hat's first vertex (-0.3, 2.5, 0), scaled by 2 and turned 180 - 90 degrees about Y.
        assertArrayEquals(new float[] {0, 5, 0.6f}, draws.get(1).vertices().get(0), 1e-5f);
    }

    @Test
    void theTextureOverrideWinsAndTheLodFollowsTheCameraDistance() {
        class_2960 skin = class_2960.method_60655("test", "textures/skin.png");
        ExampleRenderer renderer = new ExampleRenderer(CONTEXT, TestGlb.SAMPLE) {
            @Override
            protected class_2960 getTextureOverride(ExampleEntity e) { return skin; }
        };
        int[] hatVertices = new int[3];
        // Squared distances of 0, 400 and 3600 are distances of 0, 20 and 60.
        double[] distancesSq = {0, 400, 3600};
        for (int i = 0; i < 3; i++) {
            // A fresh entity each time, so only the distance differs between the frames.
            List<Draw> draws = TestGlb.render(renderer, TestGlb.update(renderer, new ExampleEntity(), distancesSq[i]));
            assertEquals(List.of(skin, skin), draws.stream().map(Draw::texture).toList());
            hatVertices[i] = draws.get(1).vertices().size();
        }
        // The hat must lose vertices at each step out; the message lists the three counts if it
        // fails.
        assertTrue(hatVertices[0] > hatVertices[1] && hatVertices[1] > hatVertices[2], () -> Arrays.toString(hatVertices));
    }

    @Test
    void withoutAModelOnlyTheBaseRendererDraws() {
        ExampleRenderer renderer = new ExampleRenderer(CONTEXT, class_2960.method_60655("test", "models/missing.glb"));
        // The id names no file in the pack, so nothing is submitted.
        assertEquals(List.of(), TestGlb.render(renderer, TestGlb.update(renderer, new ExampleEntity(), 0)));
    }
}
