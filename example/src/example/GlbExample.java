/*
 * Drives glbLIB from the command line the way the game would. It runs the entrypoints listed in
 * the bundled fabric.mod.json, reloads client resources from the given folder, then builds one
 * entity and a renderer fixed to the given model id. Each frame renders the entity once per
 * squared camera distance in DISTANCES_SQ, through a queue that draws at once and prints the
 * texture, vertex count and bounds. Given an animation name, it plays that animation on the
 * entity's controller, ticks it (10 times by default) and renders a second frame.
 */
package example;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mobius.glblib.animation.GlbAnimatable;
import mobius.glblib.animation.GlbAnimationController;
import mobius.glblib.render.GlbEntityRenderState;
import mobius.glblib.render.GlbEntityRenderer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_1043;
import net.minecraft.class_1297;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5617;

/**
 * Plays the host's part for glbLIB, and no more: starts the mod from its descriptor, reloads the
 * client resources from a resource-pack folder, and renders one entity, printing what is drawn.
 *
 * <p>Arguments: {@code <resource-pack folder> <model id> [<animation> [<ticks>]]}.</p>
 */
public class GlbExample {

    /** Squared camera distances of the frames: LOD0, LOD1 and LOD2. */
    private static final double[] DISTANCES_SQ = {0, 400, 3600};

    /** An entity with its own animation controller. */
    public static class ExampleEntity extends class_1297 implements GlbAnimatable {
        /**
         * Each entity creates its own controller, so animation state is never shared between
         * entities.
         */
        private final GlbAnimationController controller = new GlbAnimationController();

        @Override
        public GlbAnimationController getAnimationController() { return controller; }

        /**
         * Advancing the entity only advances its controller; main calls this once per requested
         * tick before the second frame.
         */
        public void tick() { controller.tick(); }
    }

    /** Draws the entity with one model. */
    public static class ExampleRenderer extends GlbEntityRenderer<ExampleEntity, GlbEntityRenderState> {
        /**
         * One id for every entity this renderer draws; getModelLocation ignores the entity.
         */
        private final class_2960 model;

        public ExampleRenderer(class_5617.class_5618 context, class_2960 model) {
            super(context);
            this.model = model;
        }

        @Override
        protected class_2960 getModelLocation(ExampleEntity entity) { return model; }
    }

    public static void main(String[] args) throws Exception {
        // Both the folder and the model id are required; a shorter command prints usage and exits
        // with status 2.
        if (args.length < 2) {
            System.err.println("usage: <resource-pack folder> <model id> [<animation> [<ticks>]]");
            System.exit(2);
        }
        // Entrypoints run before the reload so that any reload listener they register is in place
        // when the reload below happens; the client test checks this hookup for the model loader.
        runEntrypoints();
        ResourceManagerHelper.get(class_3264.field_14188).reload(new class_3300(Path.of(args[0])));

        // Splits at the first colon only, so "example:models/sample.glb" gives namespace "example"
        // and path "models/sample.glb"; an id without a colon leaves one element, and id[1] then
        // throws.
        String[] id = args[1].split(":", 2);
        ExampleEntity entity = new ExampleEntity();
        ExampleRenderer renderer = new ExampleRenderer(new class_5617.class_5618(), class_2960.method_60655(id[0], id[1]));
        // The first frame shows the entity before any animation is played.
        renderFrame(renderer, entity);
        if (args.length > 2) {
            entity.getAnimationController().play(args[2]);
            // Ticks default to 10; a non-numeric value throws NumberFormatException, and zero or a
            // negative count renders the second frame with no ticks.
            int ticks = args.length > 3 ? Integer.parseInt(args[3]) : 10;
            for (int i = 0; i < ticks; i++) entity.tick();
            renderFrame(renderer, entity);
        }
    }

    /** Creates and calls the descriptor's "main" entrypoints, then its "client" ones. */
    public static void runEntrypoints() throws IOException, ReflectiveOperationException {
        JsonObject entrypoints;
        try (InputStream in = GlbExample.class.getResourceAsStream("/fabric.mod.json")) {
            entrypoints = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) newInstance(name)).onInitialize();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) newInstance(name)).onInitializeClient();
        }
    }

    private static Object newInstance(JsonElement className) throws ReflectiveOperationException {
        return Class.forName(className.getAsString()).getDeclaredConstructor().newInstance();
    }

    /** Renders the entity as the game does, once at each camera distance. */
    private static void renderFrame(ExampleRenderer renderer, ExampleEntity entity) {
        // Each frame is three renders, one per squared distance, so each level of detail prints
        // its own lines.
        for (double distanceSq : DISTANCES_SQ) {
            GlbEntityRenderState state = new GlbEntityRenderState();
            // A fresh state is filled from the entity each time; the distance is written after the
            // fill, so the value chosen here is the one the render sees.
            renderer.method_62354(entity, state, 1.0f);
            state.field_53332 = distanceSq;
            // The animation name comes from the state, so it is printed once per frame, at the
            // nearest distance only.
            if (distanceSq == 0) System.out.println("frame: animation=" + state.currentAnimation);
            // Submissions go to a printing queue labelled with this distance, and each one prints
            // as soon as it is submitted.
            renderer.method_3936(state, new class_4587(), printingQueue(distanceSq), new class_12075());
        }
    }

    /** A queue that runs each submission at once and prints one line of what it drew. */
    private static class_11659 printingQueue(double distanceSq) {
        // Bounds hold min x, y, z then max x, y, z, started at the extreme floats so that the
        // first vertex sets both ends; a submission with no vertices prints these extremes and a
        // count of 0. The maximum starts at -Float.MAX_VALUE because Float.MIN_VALUE is the
        // smallest positive float.
        return (matrices, layer, callback) -> {
            float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            // A one-element array, because the lambda below can only change captured state through
            // a reference.
            int[] vertices = {0};
            // Only the position of each vertex is used; colour, UV, overlay, light and normal are
            // ignored.
            class_4588 consumer = (x, y, z, color, u, v, overlay, light, nx, ny, nz) -> {
                float[] p = {x, y, z};
                for (int a = 0; a < 3; a++) {
                    bounds[a] = Math.min(bounds[a], p[a]);
                    bounds[a + 3] = Math.max(bounds[a + 3], p[a]);
                }
                vertices[0]++;
            };
            // The callback draws right away into the counting consumer, so the count and bounds
            // are final before the line is printed.
            callback.render(matrices.method_23760(), consumer);
            String texture = layer.texture.toString();
            // Only textures registered as class_1043, as the loader does for images embedded in a
            // .glb, report a size here; other textures print just their id.
            if (class_310.method_1551().method_1531().method_4619(layer.texture) instanceof class_1043 image) {
                texture += " (embedded " + image.image.width + "x" + image.image.height + ")";
            }
            System.out.printf("  d2=%.0f texture=%s vertices=%d x=[%.3f, %.3f] y=[%.3f, %.3f] z=[%.3f, %.3f]%n",
                    distanceSq, texture, vertices[0], bounds[0], bounds[3], bounds[1], bounds[4], bounds[2], bounds[5]);
        };
    }
}
