/*
 * Builds GlbModels from .glb resources on demand and caches them per id until the next reload,
 * which swaps in the new resource manager and empties the cache. A lookup reads the resource,
 * parses it with GlbParser, decodes the JSON chunk with Gson and hands both chunks to a Builder.
 * The Builder first orders the nodes so that every parent comes before its children and computes
 * local and world bind matrices. Meshes, skeleton and clips then all use positions in that order
 * as node indices, so they agree with each other. Each triangle primitive yields a full mesh plus
 * two decimated ones for coarser levels of detail.
 */
package mobius.glblib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import com.google.gson.Gson;

import mobius.glblib.animation.GlbAnimationClip;
import mobius.glblib.animation.GlbAnimationController;
import mobius.glblib.animation.GlbSkeleton;
import mobius.glblib.model.GlbMeshData;
import mobius.glblib.model.GlbModel;
import mobius.glblib.parser.GlbParser;
import mobius.glblib.parser.GltfData;
import mobius.glblib.parser.GltfData.GltfAccessor;
import mobius.glblib.parser.GltfData.GltfAnimation;
import mobius.glblib.parser.GltfData.GltfAnimationChannel;
import mobius.glblib.parser.GltfData.GltfAnimationSampler;
import mobius.glblib.parser.GltfData.GltfBufferView;
import mobius.glblib.parser.GltfData.GltfImage;
import mobius.glblib.parser.GltfData.GltfMaterial;
import mobius.glblib.parser.GltfData.GltfNode;
import mobius.glblib.parser.GltfData.GltfPrimitive;
import mobius.glblib.parser.GltfData.GltfSkin;
import mobius.glblib.parser.GltfData.GltfTextureInfo;
import mobius.glblib.parser.ParsedGlb;

import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Turns the .glb files of the client resource packs into {@link GlbModel}s. A model is built the
 * first time its id is asked for and kept until the next resource reload.
 */
public class GlbModelLoader implements SimpleSynchronousResourceReloadListener {

    /**
     * Identifies this reload listener to the Fabric resource API.
     */
    private static final class_2960 ID = class_2960.method_60655(GlbLIB.MOD_ID, "glb_models");

    /** Decimation grid sizes of LOD1 and the coarser LOD2, relative to each mesh's bounding box. */
    private static final float LOD1_GRID_SIZE = 0.1f;
    private static final float LOD2_GRID_SIZE = 0.25f;

    /**
     * Column-major 4x4 identity, used as each joint's inverse bind matrix when the skin gives
     * none.
     */
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private static final Gson GSON = new Gson();

    /**
     * Set by each reload; while it is still null, getOrLoad reads nothing and returns null.
     */
    private static class_3300 resourceManager;

    /** Models by id; a null value marks a model that failed and is not read again until a reload. */
    private static final Map<class_2960, GlbModel> MODELS = new HashMap<>();

    @Override
    public class_2960 getFabricId() {
        return ID;
    }

    @Override
    public void method_14491(class_3300 manager) {
        // Keeps the new manager and drops every cached model and cached failure, so each id is
        // read again from the new packs on its next use.
        resourceManager = manager;
        MODELS.clear();
    }

    /**
     * Returns the model of the .glb resource {@code id}, building it on first use; null when the
     * resource is missing or cannot be read, or before the first reload.
     */
    public static GlbModel getOrLoad(class_2960 id) {
        // containsKey rather than a null check on get: a cached failure holds null and must return
        // null without reading the file again, so each broken file is logged once per reload.
        if (resourceManager == null || MODELS.containsKey(id)) return MODELS.get(id);
        GlbModel model = null;
        try {
            // A missing resource becomes an IOException, so it takes the same log-and-cache path
            // as an unreadable one.
            class_3298 resource = resourceManager.method_14486(id)
                    .orElseThrow(() -> new IOException("no such resource"));
            // The stream is closed once building ends, whether or not it succeeds.
            try (InputStream in = resource.method_14482()) {
                model = new Builder(id, GlbParser.parse(in)).build();
            }
        } catch (IOException | RuntimeException e) {
            GlbLIB.LOGGER.error("[glbLIB] Could not load GLB model {}: {}", id, e.getMessage());
        }
        // The result is cached even when null; that null is what marks the failure.
        MODELS.put(id, model);
        return model;
    }

    /** Builds the model of one parsed file. */
    private static final class Builder {
        private final class_2960 id;
        private final GltfData gltf;
        /**
         * Binary chunk of the file; accessor and image reads all index it absolutely, so its
         * position never moves.
         */
        private final ByteBuffer bin;
        private final List<GltfNode> nodes;
        /** Parent of each node, by file index; -1 for roots. */
        private final int[] parent;
        /** File indices of the nodes, every parent before its children. */
        private final int[] order;
        /** Position of each node in {@link #order}, by file index. */
        private final int[] renumbered;
        /** Local and world bind matrices of each node, by file index. */
        private final float[][] local;
        private final float[][] world;
        /** Texture id of each image read so far; null for an image that has none. */
        private final Map<Integer, class_2960> imageTextures = new HashMap<>();

        Builder(class_2960 id, ParsedGlb glb) {
            this.id = id;
            // Gson maps the JSON chunk onto GltfData; a field of the wrong shape, such as nodes
            // given as a number, throws here and the model fails.
            this.gltf = GSON.fromJson(glb.jsonChunk, GltfData.class);
            this.bin = glb.binaryChunk;
            // A file with no nodes gets an empty list, so ordering, meshes and skeleton all see
            // zero nodes.
            this.nodes = gltf.nodes != null ? gltf.nodes : List.of();
            int n = nodes.size();
            parent = new int[n];
            // Parents come from the children lists; a node listed by no one stays -1 and counts as
            // a root, and a node listed under two parents keeps the later one.
            Arrays.fill(parent, -1);
            for (int i = 0; i < n; i++) {
                int[] children = nodes.get(i).children;
                if (children != null) for (int c : children) parent[c] = i;
            }
            // Roots first, then each visited node's children, so parents always come first.
            order = new int[n];
            int count = 0;
            for (int i = 0; i < n; i++) if (parent[i] < 0) order[count++] = i;
            // count grows as children are appended, so this loop reaches them in turn. In the
            // sample, the file lists the tip bone (0) before its parent, the root (1): order
            // becomes [1, 0], so renumbered[1] = 0 and renumbered[0] = 1.
            for (int k = 0; k < count; k++) {
                int[] children = nodes.get(order[k]).children;
                if (children != null) for (int c : children) order[count++] = c;
            }
            renumbered = new int[n];
            local = new float[n][];
            world = new float[n][];
            // Walking in parent-first order guarantees that world[parent] is ready; world =
            // parentWorld · local. In the accessors test, a scale-2 node under a matrix that moves
            // 10 up in y maps (1, 0, 0) to (2, 10, 0).
            for (int k = 0; k < n; k++) {
                int i = order[k];
                renumbered[i] = k;
                local[i] = localMatrix(nodes.get(i));
                if (parent[i] < 0) {
                    // A root's world matrix is its local array itself, not a copy.
                    world[i] = local[i];
                } else {
                    world[i] = new float[16];
                    GlbAnimationController.mulMat4Into(world[parent[i]], local[i], world[i]);
                }
            }
        }

        /**
         * The three lists stay parallel: entry k of each LOD list is the decimation of mesh k on a
         * coarser grid.
         */
        GlbModel build() {
            List<GlbMeshData> meshes = new ArrayList<>();
            List<GlbMeshData> lod1 = new ArrayList<>();
            List<GlbMeshData> lod2 = new ArrayList<>();
            for (int i = 0; i < nodes.size(); i++) {
                GltfNode node = nodes.get(i);
                // Nodes without a mesh, such as bones, contribute nothing.
                if (node.mesh == null) continue;
                for (GltfPrimitive primitive : gltf.meshes.get(node.mesh).primitives) {
                    // Only glTF mode 4 (triangles) is built; in the accessors test the mode-1
                    // primitive is skipped, while a primitive with no mode is kept.
                    if (primitive.mode != 4) continue;
                    GlbMeshData mesh = mesh(node, world[i], primitive);
                    meshes.add(mesh);
                    lod1.add(mesh.decimate(LOD1_GRID_SIZE));
                    lod2.add(mesh.decimate(LOD2_GRID_SIZE));
                }
            }
            return new GlbModel(meshes, lod1, lod2, skeleton(), clips());
        }

        /**
         * The texture slot is resolved before the UVs because the material's texCoord picks the UV
         * set: texCoord 1 reads TEXCOORD_1, and a primitive with no material reads TEXCOORD_0.
         * Missing normals or UVs pass on as null, and a primitive without indices draws its
         * vertices in order, 0 to n-1.
         */
        private GlbMeshData mesh(GltfNode node, float[] worldMatrix, GltfPrimitive primitive) {
            Map<String, Integer> attributes = primitive.attributes;
            GltfTextureInfo textureInfo = textureInfo(primitive.material);
            float[] positions = floats(attributes.get("POSITION"));
            Integer normalAccessor = attributes.get("NORMAL");
            float[] normals = normalAccessor != null ? floats(normalAccessor) : null;
            Integer uvAccessor = attributes.get("TEXCOORD_" + (textureInfo != null ? textureInfo.texCoord : 0));
            float[] uvs = uvAccessor != null ? floats(uvAccessor) : null;
            int[] indices = primitive.indices != null ? ints(primitive.indices)
                    : IntStream.range(0, positions.length / 3).toArray();
            class_2960 texture = textureInfo != null ? texture(textureInfo.index) : null;

            Integer joints = attributes.get("JOINTS_0");
            Integer weights = attributes.get("WEIGHTS_0");
            // Skinning needs a skin on the node and both joint and weight attributes; a skinned
            // node missing either attribute falls through to the static, world-space path below.
            if (node.skin != null && joints != null && weights != null) {
                // Skinned vertices stay in bind space; the renderer poses them through the skeleton.
                return new GlbMeshData(GlbMeshData.bake(positions, normals, uvs, indices), texture,
                        positions, normals, uvs, ints(joints), floats(weights), indices);
            }
            // Changing the arrays in place does not reach other primitives that read the same
            // accessor, since floats() returns a new array on each call; baking comes after, so it
            // sees world-space data.
            transform(positions, normals, worldMatrix);
            return new GlbMeshData(GlbMeshData.bake(positions, normals, uvs, indices), texture);
        }

        /** The base colour texture of a material, else its specular-glossiness diffuse texture. */
        private GltfTextureInfo textureInfo(Integer materialIndex) {
            // No material means no texture and UV set 0.
            if (materialIndex == null) return null;
            GltfMaterial material = gltf.materials.get(materialIndex);
            // The base colour texture takes precedence over the specular-glossiness diffuse
            // texture when a material has both.
            if (material.pbrMetallicRoughness != null && material.pbrMetallicRoughness.baseColorTexture != null) {
                return material.pbrMetallicRoughness.baseColorTexture;
            }
            if (material.extensions != null && material.extensions.KHR_materials_pbrSpecularGlossiness != null) {
                return material.extensions.KHR_materials_pbrSpecularGlossiness.diffuseTexture;
            }
            return null;
        }

        /**
         * The texture id of a glTF texture: a file image is named beside the model, and an embedded
         * one is decoded and registered once with the client's texture manager.
         */
        private class_2960 texture(int textureIndex) {
            // A texture without a source image has no id.
            Integer source = gltf.textures.get(textureIndex).source;
            if (source == null) return null;
            // Results, null included, are cached per image, so an embedded image is decoded and
            // registered at most once per build even when several textures share it.
            if (imageTextures.containsKey(source)) return imageTextures.get(source);
            GltfImage image = gltf.images.get(source);
            String modelPath = id.method_12832();
            // An image with neither a uri nor a bufferView keeps this null.
            class_2960 texture = null;
            if (image.uri != null) {
                // An external image resolves beside the model: path "models/rules.glb" gives
                // folder "models/" and then "models/skin.png". A path without a slash gives the
                // folder "", since lastIndexOf returns -1.
                String folder = modelPath.substring(0, modelPath.lastIndexOf('/') + 1);
                texture = class_2960.method_60655(id.method_12836(), folder + image.uri);
            } else if (image.bufferView != null) {
                // An embedded image is named under the model's own path, e.g.
                // "models/sample.glb/image_0", so images of different models get different ids.
                texture = class_2960.method_60655(id.method_12836(), modelPath + "/image_" + source);
                try {
                    class_1011 decoded = class_1011.method_4309(new ByteArrayInputStream(bytes(image.bufferView)));
                    // Registered with the client's texture manager under that id, so it can be
                    // looked up like any other texture.
                    class_310.method_1551().method_1531().method_4616(texture, new class_1043(texture::toString, decoded));
                } catch (IOException e) {
                    GlbLIB.LOGGER.error("[glbLIB] Could not read image {} of GLB model {}: {}", source, id, e.getMessage());
                    texture = null;
                }
            }
            imageTextures.put(source, texture);
            return texture;
        }

        /**
         * Only the first skin is used, and a file without skins gives no skeleton. Node arrays are
         * indexed by position in order, with parents renumbered, so a node's parent always has a
         * smaller index.
         */
        private GlbSkeleton skeleton() {
            if (gltf.skins == null || gltf.skins.isEmpty()) return null;
            GltfSkin skin = gltf.skins.get(0);
            int n = nodes.size();
            int[] nodeParent = new int[n];
            float[][] nodeBindLocal = new float[n][];
            for (int k = 0; k < n; k++) {
                int i = order[k];
                nodeParent[k] = parent[i] < 0 ? -1 : renumbered[parent[i]];
                // Bind locals are the same arrays as local, not copies.
                nodeBindLocal[k] = local[i];
            }
            int jointCount = skin.joints.length;
            int[] jointNodeIndex = new int[jointCount];
            float[][] jointIBM = new float[jointCount][];
            // Inverse bind matrices come as 16 column-major floats per joint, so joint j takes
            // floats 16j to 16j + 15. In the sample, joint 1's slice has -1 at index 13, the y
            // translation.
            float[] ibms = skin.inverseBindMatrices != null ? floats(skin.inverseBindMatrices) : null;
            for (int j = 0; j < jointCount; j++) {
                jointNodeIndex[j] = renumbered[skin.joints[j]];
                jointIBM[j] = ibms != null ? Arrays.copyOfRange(ibms, j * 16, j * 16 + 16) : IDENTITY.clone();
            }
            return new GlbSkeleton(n, nodeParent, nodeBindLocal, jointCount, jointNodeIndex, jointIBM);
        }

        /**
         * Sampler data is gathered first and the clip is created afterwards, because the clip
         * needs the duration: the latest last key time over the kept channels.
         */
        private Map<String, GlbAnimationClip> clips() {
            record Channel(String path, int node, float[] times, float[] values) { }
            Map<String, GlbAnimationClip> clips = new HashMap<>();
            List<GltfAnimation> animations = gltf.animations != null ? gltf.animations : List.of();
            for (int a = 0; a < animations.size(); a++) {
                GltfAnimation animation = animations.get(a);
                List<Channel> channels = new ArrayList<>();
                float duration = 0f;
                for (GltfAnimationChannel channel : animation.channels) {
                    // Morph target weights are not animated.
                    if ("weights".equals(channel.target.path)) continue;
                    GltfAnimationSampler sampler = animation.samplers.get(channel.sampler);
                    // Key times must be non-empty, or times[times.length - 1] throws; getOrLoad
                    // catches that, and the whole model fails.
                    float[] times = floats(sampler.input);
                    float[] values = floats(sampler.output);
                    // For CUBICSPLINE only the key values are kept, so the clip gets one value per
                    // key.
                    if ("CUBICSPLINE".equals(sampler.interpolation)) values = splineValues(values, times.length);
                    duration = Math.max(duration, times[times.length - 1]);
                    // The channel's node is stored by its position in order, matching the
                    // skeleton: in the clips test, file node 0, a child of node 1, is animated as
                    // node 1.
                    channels.add(new Channel(channel.target.path, renumbered[channel.target.node], times, values));
                }
                // Unnamed animations are named after their index in the file, e.g. "animation_0";
                // when two animations share a name, only the later one stays in the map.
                String name = animation.name != null ? animation.name : "animation_" + a;
                GlbAnimationClip clip = new GlbAnimationClip(name, duration);
                for (Channel c : channels) {
                    // Only translation, rotation and scale are added; any other path is dropped
                    // without notice.
                    switch (c.path()) {
                        case "translation" -> clip.addTranslation(c.node(), c.times(), c.values());
                        case "rotation" -> clip.addRotation(c.node(), c.times(), c.values());
                        case "scale" -> clip.addScale(c.node(), c.times(), c.values());
                    }
                }
                clips.put(name, clip);
            }
            return clips;
        }

        /**
         * Copies a buffer view's bytes with the absolute get, leaving the buffer's position
         * unchanged; only embedded images use it.
         */
        private byte[] bytes(int bufferViewIndex) {
            GltfBufferView view = gltf.bufferViews.get(bufferViewIndex);
            byte[] out = new byte[view.byteLength];
            bin.get(view.byteOffset, out);
            return out;
        }

        /**
         * Each call returns a new array, so callers may change it in place.
         */
        private float[] floats(int accessorIndex) {
            double[] values = read(accessorIndex);
            float[] out = new float[values.length];
            for (int i = 0; i < values.length; i++) out[i] = (float) values[i];
            return out;
        }

        /**
         * Casts truncate; for unnormalized integer accessors such as indices and joints, the
         * values are already whole.
         */
        private int[] ints(int accessorIndex) {
            return Arrays.stream(read(accessorIndex)).mapToInt(v -> (int) v).toArray();
        }

        /** Every component of an accessor in order, normalized integers mapped as glTF defines. */
        private double[] read(int accessorIndex) {
            GltfAccessor accessor = gltf.accessors.get(accessorIndex);
            GltfBufferView view = gltf.bufferViews.get(accessor.bufferView);
            int components = componentCount(accessor.type);
            int size = componentSize(accessor.componentType);
            // Without a byteStride, elements are tightly packed, so a float VEC3 advances 12
            // bytes. In the accessors test, the UV accessor in the 16-byte-stride view at
            // byteOffset 12 reads element i, component c at 12 + 16i + 2c.
            int stride = view.byteStride != null ? view.byteStride : components * size;
            // The accessor's own offset adds to its view's offset within the one binary chunk.
            int start = view.byteOffset + accessor.byteOffset;
            // count times components values, e.g. 3 × 3 = 9 for three VEC3 positions.
            double[] out = new double[accessor.count * components];
            for (int i = 0; i < accessor.count; i++) {
                for (int c = 0; c < components; c++) {
                    out[i * components + c] = component(start + i * stride + c * size,
                            accessor.componentType, accessor.normalized);
                }
            }
            return out;
        }

        private double component(int offset, int componentType, boolean normalized) {
            return switch (componentType) {
                // Signed normalized values divide by the type's maximum and clamp at -1, so byte
                // -128 gives -1 rather than about -1.0079, which is how the test's normal (0, -1,
                // 0) arises.
                case 5120 -> normalized ? Math.max(bin.get(offset) / 127.0, -1.0) : bin.get(offset);
                // Unsigned types mask off sign extension first; normalized, 65535 gives 1 and
                // 32768 gives 32768/65535.
                case 5121 -> (bin.get(offset) & 0xFF) / (normalized ? 255.0 : 1.0);
                case 5122 -> normalized ? Math.max(bin.getShort(offset) / 32767.0, -1.0) : bin.getShort(offset);
                case 5123 -> (bin.getShort(offset) & 0xFFFF) / (normalized ? 65535.0 : 1.0);
                // The int is masked into a long, so values above 2^31 - 1 stay positive.
                case 5125 -> (bin.getInt(offset) & 0xFFFFFFFFL) / (normalized ? 4294967295.0 : 1.0);
                case 5126 -> bin.getFloat(offset);
                // An unknown component type fails the whole model through getOrLoad's catch.
                default -> throw new IllegalArgumentException("Unknown accessor component type " + componentType);
            };
        }
    }

    /**
     * Byte size of one component; 5125, 5126 and any unknown type give 4, and an unknown type then
     * fails in component().
     */
    private static int componentSize(int componentType) {
        return switch (componentType) {
            case 5120, 5121 -> 1;
            case 5122, 5123 -> 2;
            default -> 4;
        };
    }

    /**
     * Components per element; matrix types other than MAT4 throw.
     */
    private static int componentCount(String type) {
        return switch (type) {
            case "SCALAR" -> 1;
            case "VEC2" -> 2;
            case "VEC3" -> 3;
            case "VEC4" -> 4;
            case "MAT4" -> 16;
            default -> throw new IllegalArgumentException("Unsupported accessor type " + type);
        };
    }

    /** A node's local matrix: its {@code matrix}, else T·R·S with absent parts as identity. */
    private static float[] localMatrix(GltfNode node) {
        // An explicit matrix is returned as the node's own array, read as column-major.
        if (node.matrix != null) return node.matrix;
        float[] t = node.translation != null ? node.translation : new float[] {0, 0, 0};
        // Rotation is a quaternion x, y, z, w; the default 0, 0, 0, 1 is no rotation.
        float[] r = node.rotation != null ? node.rotation : new float[] {0, 0, 0, 1};
        float[] s = node.scale != null ? node.scale : new float[] {1, 1, 1};
        float[] m = new float[16];
        GlbAnimationController.buildTRSMatrix(t[0], t[1], t[2], r[0], r[1], r[2], r[3], s[0], s[1], s[2], m);
        return m;
    }

    /** Moves positions and normals in place through a column-major matrix; normals stay unit length. */
    private static void transform(float[] positions, float[] normals, float[] m) {
        for (int i = 0; i < positions.length; i += 3) {
            float x = positions[i], y = positions[i + 1], z = positions[i + 2];
            // Positions take the full matrix, including the translation in m[12] to m[14].
            positions[i]     = m[0] * x + m[4] * y + m[8] * z + m[12];
            positions[i + 1] = m[1] * x + m[5] * y + m[9] * z + m[13];
            positions[i + 2] = m[2] * x + m[6] * y + m[10] * z + m[14];
            if (normals == null) continue;
            float nx = normals[i], ny = normals[i + 1], nz = normals[i + 2];
            // Normals use only the upper 3x3 and are then rescaled to unit length, and one of
            // length 1e-10 or less is left as it is. With scale 2, (0, -1, 0) becomes (0, -2, 0)
            // and then (0, -1, 0) again.
            float tx = m[0] * nx + m[4] * ny + m[8] * nz;
            float ty = m[1] * nx + m[5] * ny + m[9] * nz;
            float tz = m[2] * nx + m[6] * ny + m[10] * nz;
            float length = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
            if (length > 1e-10f) { tx /= length; ty /= length; tz /= length; }
            normals[i] = tx;
            normals[i + 1] = ty;
            normals[i + 2] = tz;
        }
    }

    /** Keeps the value of each in-tangent, value, out-tangent triple of a CUBICSPLINE output. */
    private static float[] splineValues(float[] values, int keys) {
        // Each key holds an in-tangent, a value and an out-tangent, so components = length / (3 ×
        // keys). The clips test has 2 keys and 18 floats: 3 components, copied from offsets 3 and
        // 12, giving (1, 2, 3) and (4, 5, 6).
        int components = values.length / (3 * keys);
        float[] out = new float[keys * components];
        for (int k = 0; k < keys; k++) System.arraycopy(values, (3 * k + 1) * components, out, k * components, components);
        return out;
    }
}
