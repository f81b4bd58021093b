package mobius.glblib.parser;

import java.util.List;
import java.util.Map;

/**
 * Plain field classes mirroring the glTF 2.0 JSON structure.
 *
 * <p>Only a subset of the glTF fields is modelled here.</p>
 */
public class GltfData {

    // ── Mesh / Primitive ──────────────────────────────────────────────────────

    public static class GltfMesh {
        public String name;
        public List<GltfPrimitive> primitives;
    }

    public static class GltfPrimitive {
        /** Map of vertex attribute semantic → accessor index. */
        public Map<String, Integer> attributes;
        /** Optional index accessor. If null, vertices are drawn sequentially. */
        public Integer indices;
        /**
         * Boxed so an absent material reads as null rather than 0, since index 0 is a valid
         * material.
         */
        public Integer material;
        /** Draw mode: 0=POINTS 1=LINES 4=TRIANGLES (default). */
        public int mode = 4;
    }

    // ── Accessor ──────────────────────────────────────────────────────────────

    public static class GltfAccessor {
        public int bufferView;
        /**
         * A primitive int reads 0 when the key is absent.
         */
        public int byteOffset;
        /** 5120=BYTE 5121=UBYTE 5122=SHORT 5123=USHORT 5125=UINT 5126=FLOAT */
        public int componentType;
        public int count;
        /** "SCALAR", "VEC2", "VEC3", "VEC4", "MAT4", etc. */
        public String type;
        public boolean normalized;
        public float[] min;
        public float[] max;
    }

    // ── BufferView ────────────────────────────────────────────────────────────

    public static class GltfBufferView {
        public int buffer;
        public int byteOffset;
        public int byteLength;
        /**
         * Null means the elements are tightly packed.
         */
        public Integer byteStride;
        /** 34962=ARRAY_BUFFER (vertex data), 34963=ELEMENT_ARRAY_BUFFER (index data) */
        public Integer target;
    }

    // ── Buffer ────────────────────────────────────────────────────────────────

    public static class GltfBuffer {
        public int byteLength;
        /** Null when the data lives in the GLB binary chunk. */
        public String uri;
    }

    // ── Material ──────────────────────────────────────────────────────────────

    public static class GltfMaterial {
        public String name;
        public GltfPbrMetallicRoughness pbrMetallicRoughness;
        public boolean doubleSided;
        /** "OPAQUE", "MASK", or "BLEND" */
        public String alphaMode;
        /**
         * Only meaningful when alphaMode is "MASK".
         */
        public float alphaCutoff = 0.5f;
        public GltfMaterialExtensions extensions;
    }

    /** glTF material extensions wrapper (found inside "extensions": { ... }). */
    public static class GltfMaterialExtensions {
        /** Present for GLBs using the pbrSpecularGlossiness workflow. */
        public GltfPbrSpecularGlossiness KHR_materials_pbrSpecularGlossiness;
    }

    /** KHR_materials_pbrSpecularGlossiness extension data. */
    public static class GltfPbrSpecularGlossiness {
        /**
         * The texture index points into the root textures list.
         */
        public GltfTextureInfo diffuseTexture;
        /** Linear RGBA diffuse colour factor. */
        public float[] diffuseFactor;
    }

    public static class GltfPbrMetallicRoughness {
        public GltfTextureInfo baseColorTexture;
        /** Linear RGBA multiplier for the base colour. */
        public float[] baseColorFactor;
        /**
         * The initialisers give the glTF defaults of 1.0 when factors are omitted.
         */
        public float metallicFactor = 1.0f;
        public float roughnessFactor = 1.0f;
    }

    public static class GltfTextureInfo {
        public int index;
        /**
         * Selects the TEXCOORD_n attribute set and defaults to 0.
         */
        public int texCoord;
    }

    // ── Texture / Image ───────────────────────────────────────────────────────

    public static class GltfTexture {
        /**
         * Both are indices into the root samplers and images lists and may be null.
         */
        public Integer sampler;
        public Integer source;
    }

    public static class GltfImage {
        public String name;
        /** Path relative to the model file for file-based textures, or null if embedded. */
        public String uri;
        /** "image/png" or "image/jpeg" — present when image data is in a bufferView. */
        public String mimeType;
        /** bufferView index when the image bytes are embedded in the GLB binary chunk. */
        public Integer bufferView;
    }

    // ── Skeleton / Animation ──────────────────────────────────────────────────

    public static class GltfNode {
        public String name;
        public int[] children;
        /** Present when this node carries mesh geometry (index into {@code meshes}). */
        public Integer mesh;
        /** Skin index, present when the node's mesh is skinned. */
        public Integer skin;
        /**
         * Null when absent; a node without T/R/S or matrix uses identity.
         */
        public float[] translation; // [x, y, z]
        public float[] rotation;    // [x, y, z, w] quaternion
        public float[] scale;       // [x, y, z]
        public float[] matrix;      // 4×4 column-major, overrides T/R/S when present
    }

    public static class GltfSkin {
        public String name;
        public int[] joints;
        /**
         * Accessor index of the MAT4 matrices, one per joint; null means identity.
         */
        public Integer inverseBindMatrices;
        public Integer skeleton;
    }

    public static class GltfAnimation {
        public String name;
        public List<GltfAnimationChannel> channels;
        public List<GltfAnimationSampler> samplers;
    }

    public static class GltfAnimationChannel {
        /**
         * Indexes this animation's own samplers list, not a root list.
         */
        public int sampler;
        public GltfChannelTarget target;
    }

    public static class GltfChannelTarget {
        /**
         * Index into the root nodes list.
         */
        public int node;
        /** "translation" | "rotation" | "scale" | "weights" */
        public String path;
    }

    public static class GltfAnimationSampler {
        public int input;   // keyframe times scalar accessor
        public int output;  // values accessor
        /**
         * Applies when the JSON omits interpolation.
         */
        public String interpolation = "LINEAR";
    }

    // ── Root ──────────────────────────────────────────────────────────────────

    /**
     * Root of the glTF JSON document.
     * Top-level lists are null when absent from the document.
     */
    public List<GltfMesh> meshes;
    /**
     * Index fields in the classes above point into these lists.
     */
    public List<GltfAccessor> accessors;
    public List<GltfBufferView> bufferViews;
    public List<GltfBuffer> buffers;
    public List<GltfMaterial> materials;
    public List<GltfTexture> textures;
    public List<GltfImage> images;
    public List<GltfNode> nodes;
    public List<GltfSkin> skins;
    public List<GltfAnimation> animations;
}
