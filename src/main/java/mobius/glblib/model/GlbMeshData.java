package mobius.glblib.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;

/**
 * Fully-parsed data for one mesh primitive from a .glb file.
 *
 * <p>All float data is stored as flat interleaved arrays.</p>
 *
 * <h3>Vertex format:</h3>
 * <pre>
 *   Position  float3  12 bytes  offset  0
 *   Normal    float3  12 bytes  offset 12
 *   UV0       float2   8 bytes  offset 24
 *   Total     float8  32 bytes  stride 32
 * </pre>
 */
public class GlbMeshData {

    /** Each quad-vertex occupies this many floats (pos3 + norm3 + uv2). */
    public static final int STRIDE = 8;

    /**
     * Final render-ready quad vertex data, expanded from triangles into
     * quad format (each triangle → 4 quad verts).
     */
    public final float[] quadVerts;

    /** MC texture identifier resolved from material. Null if no texture. */
    public final class_2960 texture;

    // ── Animation fields (null for non-skinned or stripped meshes) ────
    /** Flat [x,y,z, x,y,z, ...] bind-pose vertex positions. Null if already stripped. */
    public final float[] rawPositions;

    /** Flat [nx,ny,nz, ...] per-vertex normals. Null if not available. */
    public final float[] rawNormals;

    /** Flat [u,v, u,v, ...] per-vertex UVs. Null if not available. */
    public final float[] rawUVs;

    /** Flat [j0,j1,j2,j3, ...] 4 joint indices per vertex. Null if not skinned. */
    public final int[] joints0;

    /** Flat [w0,w1,w2,w3, ...] 4 joint weights per vertex. Null if not skinned. */
    public final float[] weights0;

    /** Triangle index array used for skinning. Null for stripped/non-animated models. */
    public final int[] rawIndices;

    /** {@code true} if this mesh has skin data for animation. */
    public boolean isSkinned() {
        return joints0 != null;
    }

    /** Float count for a fully-expanded quad vertex array (4 verts per triangle). */
    public int animatedQuadVertsSize() {
        // Each triangle becomes 4 quad verts of 8 floats, so 32 floats per triangle; 12 indices
        // give 4 triangles and 128 floats. Leftover indices past a multiple of 3 are ignored, and
        // the result is 0 when rawIndices is null.
        return rawIndices != null ? (rawIndices.length / 3) * 4 * STRIDE : 0;
    }

    public GlbMeshData(float[] quadVerts, class_2960 texture,
                       float[] rawPositions, float[] rawNormals,
                       float[] rawUVs, int[] joints0,
                       float[] weights0, int[] rawIndices) {
        this.quadVerts = quadVerts;
        this.texture = texture;
        this.rawPositions = rawPositions;
        this.rawNormals = rawNormals;
        this.rawUVs = rawUVs;
        this.joints0 = joints0;
        this.weights0 = weights0;
        this.rawIndices = rawIndices;
    }

    /** Minimal constructor for pre-baked quadVerts (e.g. LOD levels, no skin support). */
    public GlbMeshData(float[] quadVerts, class_2960 texture) {
        this.quadVerts = quadVerts;
        this.texture = texture;
        this.rawPositions = null;
        this.rawNormals = null;
        this.rawUVs = null;
        this.joints0 = null;
        this.weights0 = null;
        this.rawIndices = null;
    }

    /**
     * Skins mesh vertices into the supplied output array.
     *
     * @param skinMats per-joint 4×4 skinning matrices (column-major, 16 floats each)
     * @param out      pre-allocated array of size {@link #animatedQuadVertsSize()}
     */
    public void computeSkinnedQuadVerts(float[][] skinMats, float[] out) {
        // Requires rawPositions, joints0, weights0 and rawIndices to be non-null, so stripped or
        // unskinned meshes cannot call this. Each unique vertex is skinned once here, before
        // triangle expansion, so shared vertices are not transformed again for every corner.
        int vertCount = rawPositions.length / 3;
        float[] sp = new float[vertCount * 3];
        float[] sn = rawNormals != null ? new float[vertCount * 3] : null;
        float[] blended = new float[16];

        for (int v = 0; v < vertCount; v++) {
            int j0 = joints0[v*4], j1 = joints0[v*4+1], j2 = joints0[v*4+2], j3 = joints0[v*4+3];
            float w0 = weights0[v*4], w1 = weights0[v*4+1], w2 = weights0[v*4+2], w3 = weights0[v*4+3];
            float[] m0 = skinMats[j0], m1 = skinMats[j1], m2 = skinMats[j2], m3 = skinMats[j3];
            // Linear blend of the four joint matrices. Weights are not normalised here, so weights
            // that do not sum to 1 scale the vertex.
            for (int k = 0; k < 16; k++)
                blended[k] = w0*m0[k] + w1*m1[k] + w2*m2[k] + w3*m3[k];

            // Column-major 4×4: [12,13,14]=translation
            float px = rawPositions[v*3], py = rawPositions[v*3+1], pz = rawPositions[v*3+2];
            sp[v*3]   = blended[0]*px + blended[4]*py + blended[8]*pz  + blended[12];
            sp[v*3+1] = blended[1]*px + blended[5]*py + blended[9]*pz  + blended[13];
            sp[v*3+2] = blended[2]*px + blended[6]*py + blended[10]*pz + blended[14];

            // Normals use only the upper 3×3 block, without translation. They are not
            // renormalised, so scaled joints yield non-unit normals.
            if (sn != null) {
                float nx = rawNormals[v*3], ny = rawNormals[v*3+1], nz = rawNormals[v*3+2];
                sn[v*3]   = blended[0]*nx + blended[4]*ny + blended[8]*nz;
                sn[v*3+1] = blended[1]*nx + blended[5]*ny + blended[9]*nz;
                sn[v*3+2] = blended[2]*nx + blended[6]*ny + blended[10]*nz;
            }
        }

        // Expand triangles into quad format (4 verts per triangle, last duplicated).
        int triCount = rawIndices.length / 3;
        int outIdx = 0;
        for (int t = 0; t < triCount; t++) {
            int base = t * 3;
            for (int c = 0; c < 4; c++) {
                // Math.min(c, 2) picks corners 0, 1, 2, 2, the same layout bake produces.
                int idx = rawIndices[base + Math.min(c, 2)];
                out[outIdx++] = sp[idx*3];
                out[outIdx++] = sp[idx*3+1];
                out[outIdx++] = sp[idx*3+2];
                // Missing normals default to (0, 1, 0) and missing UVs to (0, 0), matching bake.
                out[outIdx++] = sn != null ? sn[idx*3]   : 0f;
                out[outIdx++] = sn != null ? sn[idx*3+1] : 1f;
                out[outIdx++] = sn != null ? sn[idx*3+2] : 0f;
                out[outIdx++] = rawUVs != null ? rawUVs[idx*2]   : 0f;
                out[outIdx++] = rawUVs != null ? rawUVs[idx*2+1] : 0f;
            }
        }
    }

    /**
     * Expands triangle-list position/normal/UV arrays into quad format.
     *
     * <p>For each triangle (v0, v1, v2) the last vertex is duplicated so each
     * triangle maps to exactly one degenerate quad: [v0, v1, v2, v2].</p>
     *
     * @param positions flat float3 position array
     * @param normals   flat float3 normal array (null → write (0, 1, 0))
     * @param uvs       flat float2 UV array (null → write (0, 0))
     * @param indices   triangle index array
     * @return quad-expanded float array with length = (indices.length/3) * 4 * 8
     */
    public static float[] bake(float[] positions, float[] normals, float[] uvs, int[] indices) {
        // Every index must be below positions.length / 3. For example, 6 indices give 2 triangles
        // and an output of 2 * 4 * 8 = 64 floats.
        int triCount = indices.length / 3;
        float[] out  = new float[triCount * 4 * STRIDE];
        int outIdx   = 0;

        for (int t = 0; t < triCount; t++) {
            int base = t * 3;
            // Emit 3 original + 1 duplicate (last) = 4 verts = 1 degenerate quad
            for (int c = 0; c < 4; c++) {
                int idx = indices[base + Math.min(c, 2)];
                // Position
                out[outIdx++] = positions[idx * 3];
                out[outIdx++] = positions[idx * 3 + 1];
                out[outIdx++] = positions[idx * 3 + 2];
                // Normal
                out[outIdx++] = normals != null ? normals[idx * 3]     : 0f;
                out[outIdx++] = normals != null ? normals[idx * 3 + 1] : 1f;
                out[outIdx++] = normals != null ? normals[idx * 3 + 2] : 0f;
                // UV
                out[outIdx++] = uvs != null ? uvs[idx * 2]     : 0f;
                out[outIdx++] = uvs != null ? uvs[idx * 2 + 1] : 0f;
            }
        }
        return out;
    }

    /**
     * Returns a decimated copy using uniform 3D grid-based vertex clustering.
     *
     * <p>Vertices in the same grid cell are merged to their first representative.
     * Triangles where any two corners merge collapse and are dropped.
     * Returns this instance if every triangle collapses.</p>
     *
     * @param gridSize cell size relative to the bounding box; larger values → more aggressive reduction
     */
    public GlbMeshData decimate(float gridSize) {
        // Assumes quadVerts holds whole 4-vertex quads as written by bake; a trailing partial quad
        // is not counted as a triangle.
        int quadVertCount = quadVerts.length / STRIDE;
        int triCount      = quadVertCount / 4;

        // Recover per-vertex position+normal+UV from quadVerts
        float[] pos = new float[quadVertCount * 3];
        float[] nrm = new float[quadVertCount * 3];
        float[] uvs = new float[quadVertCount * 2];
        for (int i = 0; i < quadVertCount; i++) {
            int v = i * STRIDE;
            pos[i*3]=quadVerts[v];   pos[i*3+1]=quadVerts[v+1]; pos[i*3+2]=quadVerts[v+2];
            nrm[i*3]=quadVerts[v+3]; nrm[i*3+1]=quadVerts[v+4]; nrm[i*3+2]=quadVerts[v+5];
            uvs[i*2]=quadVerts[v+6]; uvs[i*2+1]=quadVerts[v+7];
        }

        // Compute bounding box for grid normalisation
        float minX=pos[0], minY=pos[1], minZ=pos[2];
        float maxX=pos[0], maxY=pos[1], maxZ=pos[2];
        for (int i=3; i<pos.length; i+=3) {
            if (pos[i]  <minX) minX=pos[i];   if (pos[i]  >maxX) maxX=pos[i];
            if (pos[i+1]<minY) minY=pos[i+1]; if (pos[i+1]>maxY) maxY=pos[i+1];
            if (pos[i+2]<minZ) minZ=pos[i+2]; if (pos[i+2]>maxZ) maxZ=pos[i+2];
        }
        // A flat axis uses a range of 1 to avoid dividing by zero, which puts every vertex in cell
        // 0 on that axis.
        float rx=maxX-minX; if(rx<1e-10f) rx=1f;
        float ry=maxY-minY; if(ry<1e-10f) ry=1f;
        float rz=maxZ-minZ; if(rz<1e-10f) rz=1f;

        // Cluster vertices by grid cell — first occurrence is the representative
        int[] remap = new int[quadVertCount];
        Map<Long,Integer> cellMap = new HashMap<>();
        float[] np = new float[quadVertCount * 3];
        float[] nn = new float[quadVertCount * 3];
        float[] nu = new float[quadVertCount * 2];
        int nv = 0;
        for (int vi=0; vi<quadVertCount; vi++) {
            // Normalised position divided by gridSize. With gridSize 0.25, values 0..1 map to
            // cells 0..4, and only the maximum coordinate reaches cell 4.
            int cx=(int)((pos[vi*3]  -minX)/rx/gridSize);
            int cy=(int)((pos[vi*3+1]-minY)/ry/gridSize);
            int cz=(int)((pos[vi*3+2]-minZ)/rz/gridSize);
            // Packs three cell indices into one long key, masking each to 20 bits.
            long key=(cx&0xFFFFFL)|((cy&0xFFFFFL)<<20)|((cz&0xFFFFFL)<<40);
            Integer rep=cellMap.get(key);
            if (rep==null){
                rep=nv++;
                cellMap.put(key,rep);
                // The representative keeps the first vertex's position, normal and UV unchanged;
                // the attributes of merged vertices are not averaged.
                np[rep*3]=pos[vi*3]; np[rep*3+1]=pos[vi*3+1]; np[rep*3+2]=pos[vi*3+2];
                nn[rep*3]=nrm[vi*3]; nn[rep*3+1]=nrm[vi*3+1]; nn[rep*3+2]=nrm[vi*3+2];
                nu[rep*2]=uvs[vi*2]; nu[rep*2+1]=uvs[vi*2+1];
            }
            remap[vi]=rep;
        }

        // Rebuild triangle index buffer, dropping degenerate triangles
        int[] ni = new int[triCount * 3];
        int vt = 0;
        for (int q = 0; q < triCount; q++) {
            int base=q*4;
            // Reads only the first three verts of each quad, because the fourth repeats the third.
            int v0=remap[base], v1=remap[base+1], v2=remap[base+2];
            if (v0==v1||v1==v2||v0==v2) continue;
            ni[vt*3]=v0; ni[vt*3+1]=v1; ni[vt*3+2]=v2; vt++;
        }
        // Returns the original when every triangle collapses, so callers never receive an empty
        // mesh.
        if (vt==0) return this;

        int[] trimmed=new int[vt*3];
        System.arraycopy(ni, 0, trimmed, 0, vt*3);
        // Uses the minimal constructor, so the decimated copy carries no skin data and isSkinned()
        // is false.
        return new GlbMeshData(bake(np, nn, nu, trimmed), texture);
    }
}
