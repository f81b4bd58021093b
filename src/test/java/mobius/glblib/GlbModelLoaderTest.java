/*
 * Checks GlbModelLoader end to end, against the bundled sample pack and against small files that
 * TestGlb assembles in temporary packs. The tests cover what a built model holds, the caching of
 * models and failures across reloads, one log line per broken file, how accessors, node matrices
 * and material texture slots are read, and how clips are renumbered, named and stripped of spline
 * tangents.
 */
package mobius.glblib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mobius.glblib.animation.GlbAnimationClip;
import mobius.glblib.animation.GlbSkeleton;
import mobius.glblib.model.GlbMeshData;
import mobius.glblib.model.GlbModel;

import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

class GlbModelLoaderTest {

    @Test
    void buildsTheSampleAndKeepsItUntilTheNextReload() {
        TestGlb.reload(TestGlb.SAMPLE_PACK);
        GlbModel model = GlbModelLoader.getOrLoad(TestGlb.SAMPLE);

        // The sample's first mesh is a skinned body with an embedded texture; the second is a
        // static hat.
        GlbMeshData body = model.getMeshes().get(0), hat = model.getMeshes().get(1);
        assertTrue(body.isSkinned());
        // The embedded image is named under the model path and registered as a 4-pixel-wide
        // class_1043.
        assertEquals(class_2960.method_60655("example", "models/sample.glb/image_0"), body.texture);
        class_1043 texture = (class_1043) class_310.method_1551().method_1531().method_4619(body.texture);
        assertEquals(4, texture.image.width);
        assertFalse(hat.isSkinned());
        assertNull(hat.texture);
        // Index 1 is the first baked vertex's y, so the hat was moved into world space.
        assertEquals(2.5f, hat.quadVerts[1]); // the hat node's own translation
        // Each coarser level has fewer vertices than the level before it.
        assertTrue(model.getMeshes(400).get(1).quadVerts.length < hat.quadVerts.length);
        assertTrue(model.getMeshes(3600).get(1).quadVerts.length < model.getMeshes(400).get(1).quadVerts.length);

        // The file writes the tip bone before its parent, the root bone.
        GlbSkeleton skeleton = model.getSkeleton();
        int root = skeleton.jointNodeIndex[0], tip = skeleton.jointNodeIndex[1];
        // Renumbering puts the root first although the file lists the tip first, and the tip's
        // parent points at the root's new index.
        assertTrue(root < tip);
        assertEquals(root, skeleton.nodeParent[tip]);
        // Index 13 of a column-major matrix is the y translation: the tip sits 1 up in bind pose,
        // and its inverse bind matrix holds -1.
        assertEquals(1f, skeleton.nodeBindLocal[tip][13]);
        assertEquals(-1f, skeleton.jointIBM[1][13]);
        GlbAnimationClip bend = model.getAnimationClips().get("bend");
        assertEquals(1f, bend.duration);
        assertTrue(bend.hasRotation(tip));

        // Same instance until a reload, a new one after it.
        assertSame(model, GlbModelLoader.getOrLoad(TestGlb.SAMPLE));
        TestGlb.reload(TestGlb.SAMPLE_PACK);
        assertNotSame(model, GlbModelLoader.getOrLoad(TestGlb.SAMPLE));
    }

    @Test
    void aBrokenFileYieldsNullIsLoggedOnceAndIsNotReadAgain(@TempDir Path pack) throws IOException {
        byte[] valid = Files.readAllBytes(TestGlb.SAMPLE_PACK.resolve("assets/example/models/sample.glb"));
        byte[] badMagic = valid.clone();
        // Each file breaks one stage: the first byte (magic), the byte at offset 4 (version), the
        // last 4 bytes cut off, a file with only a binary chunk, and JSON whose nodes is a number.
        badMagic[0] = 'x';
        byte[] badVersion = valid.clone();
        badVersion[4] = 1;
        Map<String, byte[]> broken = new LinkedHashMap<>();
        broken.put("magic.glb", badMagic);
        broken.put("version.glb", badVersion);
        broken.put("truncated.glb", Arrays.copyOf(valid, valid.length - 4));
        broken.put("nojson.glb", TestGlb.glb(null, new byte[8]));
        broken.put("badjson.glb", TestGlb.glb("{\"nodes\": 7}", null));

        // Log output is read from System.err, which is restored in finally so later tests print
        // normally.
        PrintStream stderr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            for (Map.Entry<String, byte[]> file : broken.entrySet()) {
                // The broken bytes load to null; the file is then replaced with valid bytes, and
                // the id still gives null, because the failure stays cached until a reload.
                assertNull(TestGlb.load(pack, file.getKey(), file.getValue()), file.getKey());
                Files.write(pack.resolve("assets/test/models/" + file.getKey()), valid);
                assertNull(GlbModelLoader.getOrLoad(class_2960.method_60655("test", "models/" + file.getKey())));
            }
        } finally {
            System.setErr(stderr);
        }
        // One log line per broken file shows that each failure was logged once and not again on
        // the second lookup.
        List<String> lines = log.toString().lines().filter(l -> l.contains("Could not load GLB model")).toList();
        assertEquals(broken.size(), lines.size(), String.join("\n", lines));
        assertTrue(lines.get(0).contains("test:models/magic.glb") && lines.get(0).contains("bad magic"), lines.get(0));
        assertTrue(lines.get(3).contains("no JSON chunk"), lines.get(3));

        // After a reload, the now-valid file builds.
        TestGlb.reload(pack);
        assertNotNull(GlbModelLoader.getOrLoad(class_2960.method_60655("test", "models/magic.glb")));
    }

    @Test
    void accessorsNodeMatricesAndTextureChoice(@TempDir Path pack) throws IOException {
        // 68 bytes: three 16-byte vertices (float position, ushort UV) at 0, normals at 48 in
        // 4-byte steps, three index bytes at 60 plus one pad, and four bytes at 64 that do not
        // form an image.
        ByteBuffer bin = TestGlb.bin(68);
        float[][] positions = {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}};
        int[][] uv1 = {{0, 65535}, {65535, 32768}, {0, 0}};
        for (int i = 0; i < 3; i++) {
            bin.putFloat(positions[i][0]).putFloat(positions[i][1]).putFloat(positions[i][2]);
            bin.putShort((short) uv1[i][0]).putShort((short) uv1[i][1]);
        }
        bin.put(new byte[] {0, 0, 127, 0, 0, -128, 0, 0, 127, 0, 0, 0}); // normals, stride 4
        bin.put(new byte[] {1, 2, 0, 0});                                // indices
        bin.put(new byte[] {1, 2, 3, 4});                                // no image
        // Five primitives: material 0 picks TEXCOORD_1 and skin.png, material 1 reaches skin.png
        // through specular-glossiness, material 2 names the undecodable embedded image, the fourth
        // has no material, and the mode-1 one is dropped.
        String json = """
                {"nodes": [{"mesh": 0, "scale": [2, 2, 2]},
                           {"children": [0], "matrix": [1,0,0,0, 0,1,0,0, 0,0,1,0, 0,10,0,1]}],
                 "meshes": [{"primitives": [
                   {"attributes": {"POSITION": 0, "NORMAL": 2, "TEXCOORD_0": 4, "TEXCOORD_1": 1}, "indices": 3, "material": 0},
                   {"attributes": {"POSITION": 0}, "material": 1},
                   {"attributes": {"POSITION": 0}, "material": 2},
                   {"attributes": {"POSITION": 0}},
                   {"attributes": {"POSITION": 0}, "mode": 1}]}],
                 "materials": [{"pbrMetallicRoughness": {"baseColorTexture": {"index": 0, "texCoord": 1}}},
                               {"extensions": {"KHR_materials_pbrSpecularGlossiness": {"diffuseTexture": {"index": 0}}}},
                               {"pbrMetallicRoughness": {"baseColorTexture": {"index": 1}}}],
                 "textures": [{"source": 0}, {"source": 1}],
                 "images": [{"uri": "skin.png"}, {"mimeType": "image/png", "bufferView": 3}],
                 "bufferViews": [{"buffer": 0, "byteOffset": 0, "byteLength": 48, "byteStride": 16},
                                 {"buffer": 0, "byteOffset": 48, "byteLength": 12, "byteStride": 4},
                                 {"buffer": 0, "byteOffset": 60, "byteLength": 3},
                                 {"buffer": 0, "byteOffset": 64, "byteLength": 4}],
                 "accessors": [{"bufferView": 0, "componentType": 5126, "count": 3, "type": "VEC3"},
                               {"bufferView": 0, "byteOffset": 12, "componentType": 5123, "normalized": true, "count": 3, "type": "VEC2"},
                               {"bufferView": 1, "componentType": 5120, "normalized": true, "count": 3, "type": "VEC3"},
                               {"bufferView": 2, "componentType": 5121, "count": 3, "type": "SCALAR"},
                               {"bufferView": 0, "componentType": 5126, "count": 3, "type": "VEC2"}]}
                """;
        List<GlbMeshData> meshes = TestGlb.load(pack, "rules.glb", TestGlb.glb(json, bin.array())).getMeshes();

        assertEquals(4, meshes.size());
        // Index 1 first; scaled by its node, moved by the parent's matrix; the UV set that the material names.
        assertArrayEquals(new float[] {2, 10, 0, 0, -1, 0, 1, 32768 / 65535f},
                Arrays.copyOf(meshes.get(0).quadVerts, GlbMeshData.STRIDE), 1e-6f);
        // The uri image resolves beside the model, in models/.
        class_2960 skin = class_2960.method_60655("test", "models/skin.png");
        assertEquals(skin, meshes.get(0).texture);
        assertEquals(skin, meshes.get(1).texture);
        // A failed embedded decode and a missing material both leave the mesh with no texture.
        assertNull(meshes.get(2).texture);
        assertNull(meshes.get(3).texture);
    }

    @Test
    void clipsAreRenumberedNamedAndKeepOnlySplineValues(@TempDir Path pack) throws IOException {
        // 120 bytes: translation times (0, 2) at 0, 18 spline floats at 8, rotation times (0, 0.5)
        // at 80, two normalized short quaternions at 88, weight times (0, 3) at 104 and weight
        // values at 112.
        ByteBuffer bin = TestGlb.bin(120);
        bin.putFloat(0).putFloat(2);
        for (float v : new float[] {9, 9, 9, 1, 2, 3, 9, 9, 9, 9, 9, 9, 4, 5, 6, 9, 9, 9}) bin.putFloat(v);
        bin.putFloat(0).putFloat(0.5f);
        bin.putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 32767);
        bin.putShort((short) 0).putShort((short) 0).putShort((short) -32768).putShort((short) 0);
        bin.putFloat(0).putFloat(3).putFloat(0).putFloat(1);
        // File node 0 is a child of node 1, so it becomes node 1 after renumbering; the second
        // animation is named and has no channels.
        String json = """
                {"nodes": [{"name": "arm"}, {"children": [0]}],
                 "bufferViews": [{"buffer": 0, "byteLength": 120}],
                 "accessors": [{"bufferView": 0, "componentType": 5126, "count": 2, "type": "SCALAR"},
                               {"bufferView": 0, "byteOffset": 8, "componentType": 5126, "count": 6, "type": "VEC3"},
                               {"bufferView": 0, "byteOffset": 80, "componentType": 5126, "count": 2, "type": "SCALAR"},
                               {"bufferView": 0, "byteOffset": 88, "componentType": 5122, "normalized": true, "count": 2, "type": "VEC4"},
                               {"bufferView": 0, "byteOffset": 104, "componentType": 5126, "count": 2, "type": "SCALAR"},
                               {"bufferView": 0, "byteOffset": 112, "componentType": 5126, "count": 2, "type": "SCALAR"}],
                 "animations": [
                   {"channels": [{"sampler": 0, "target": {"node": 0, "path": "translation"}},
                                 {"sampler": 1, "target": {"node": 0, "path": "rotation"}},
                                 {"sampler": 2, "target": {"node": 0, "path": "weights"}}],
                    "samplers": [{"input": 0, "output": 1, "interpolation": "CUBICSPLINE"},
                                 {"input": 2, "output": 3}, {"input": 4, "output": 5}]},
                   {"name": "named", "channels": [], "samplers": []}]}
                """;
        Map<String, GlbAnimationClip> clips = TestGlb.load(pack, "clips.glb", TestGlb.glb(json, bin.array())).getAnimationClips();

        // The unnamed animation is stored as animation_0, beside the one called named.
        assertEquals(2, clips.size());
        GlbAnimationClip clip = clips.get("animation_0");
        assertEquals(2f, clip.duration); // the weights channel, up to 3 s, is skipped
        // File node 0 is node 1 in the clip, so nothing is stored under 0.
        assertFalse(clip.hasTranslation(0));
        float[] out = new float[4];
        clip.sampleTranslation(1, 2f, out);
        // At t = 2 the spline channel gives the second key's value, not a tangent.
        assertArrayEquals(new float[] {4, 5, 6}, Arrays.copyOf(out, 3));
        clip.sampleRotation(1, 0.5f, out);
        // The second key's z, -32768 / 32767, clamps to -1.
        assertArrayEquals(new float[] {0, 0, -1, 0}, out);
    }
}
