package mobius.glblib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.GlbExample.ExampleEntity;
import example.GlbExample.ExampleRenderer;
import mobius.glblib.model.GlbModel;
import mobius.glblib.render.GlbEntityRenderState;

import net.minecraft.class_12075;
import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_4587;

/** What the tests share: the example's sample, .glb bytes made in a test, and one frame as the host renders it. */
public final class TestGlb {
    public static final Path SAMPLE_PACK = Path.of("example/pack");
    public static final class_2960 SAMPLE = class_2960.method_60655("example", "models/sample.glb");

    /** One submission to the render queue: its texture and the x, y, z of each vertex drawn. */
    public record Draw(class_2960 texture, List<float[]> vertices) { }

    private TestGlb() {
    }

    /** Reloads the models from a pack, as the host's resource reload does. */
    public static void reload(Path pack) {
        new GlbModelLoader().method_14491(new class_3300(pack));
    }

    public static ByteBuffer bin(int size) {
        // GLB numbers are little-endian, so every buffer the tests build is little-endian too.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A GLB container with a JSON chunk and a BIN chunk, each left out when null. */
    public static byte[] glb(String json, byte[] bin) {
        // Chunks are padded to 4 bytes, JSON with spaces and BIN with zeros, as the GLB format
        // requires.
        byte[] js = json != null ? pad(json.getBytes(StandardCharsets.UTF_8), (byte) ' ') : null;
        byte[] bn = bin != null ? pad(bin, (byte) 0) : null;
        // The header is 12 bytes, and each chunk adds 8 bytes of length and type. JSON "{}" alone
        // pads to 4 bytes, which gives 24.
        int length = 12 + (js != null ? 8 + js.length : 0) + (bn != null ? 8 + bn.length : 0);
        ByteBuffer out = bin(length).putInt(0x46546C67).putInt(2).putInt(length);
        if (js != null) out.putInt(js.length).putInt(0x4E4F534A).put(js);
        if (bn != null) out.putInt(bn.length).putInt(0x004E4942).put(bn);
        return out.array();
    }

    private static byte[] pad(byte[] data, byte filler) {
        // Rounds up to a multiple of 4: 5 bytes become 8, 8 stay 8, and 0 stays 0.
        byte[] out = Arrays.copyOf(data, (data.length + 3) & ~3);
        // copyOf leaves zeros in the new tail, and the filler replaces them.
        Arrays.fill(out, data.length, out.length, filler);
        return out;
    }

    /** Writes the bytes as test:models/{name} of the pack, reloads, and loads that model. */
    public static GlbModel load(Path pack, String name, byte[] bytes) throws IOException {
        // The pack serves this file as test:models/{name}, the same id looked up below.
        Path file = pack.resolve("assets/test/models/" + name);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
        reload(pack);
        return GlbModelLoader.getOrLoad(class_2960.method_60655("test", "models/" + name));
    }

    /** A new state filled by the renderer, at a squared camera distance. */
    public static GlbEntityRenderState update(ExampleRenderer renderer, ExampleEntity entity, double distanceSq) {
        GlbEntityRenderState state = new GlbEntityRenderState();
        renderer.method_62354(entity, state, 1.0f);
        // Set after the update, as the host does, because the base renderer here leaves it unset.
        state.field_53332 = distanceSq;
        return state;
    }

    /** Renders the state, running each submission to the queue at once. */
    public static List<Draw> render(ExampleRenderer renderer, GlbEntityRenderState state) {
        List<Draw> draws = new ArrayList<>();
        // Running the callback inside the submission ties each vertex list to the texture of its
        // layer.
        renderer.method_3936(state, new class_4587(), (matrices, layer, callback) -> {
            List<float[]> vertices = new ArrayList<>();
            callback.render(matrices.method_23760(),
                    (x, y, z, color, u, v, overlay, light, nx, ny, nz) -> vertices.add(new float[] {x, y, z}));
            draws.add(new Draw(layer.texture, vertices));
        }, new class_12075());
        return draws;
    }
}
