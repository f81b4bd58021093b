/*
 * Stores the per-node keyframe channels of one animation and samples them at a given time. The add
 * methods put a times array and a flat values array under the same node index, replacing any
 * earlier pair. The sample methods look both arrays up and pass them to a shared interpolation
 * routine that writes into a caller-supplied buffer. Translation and scale interpolate linearly
 * per component, and rotation uses spherical interpolation of quaternions. A node with no entry
 * yields null arrays from the maps, so callers check the matching has method before sampling.
 */
package mobius.glblib.animation;

import java.util.HashMap;
import java.util.Map;

/**
 * A single named animation loaded from a GLB file.
 * Holds keyframe samples for translation, rotation, and scale per node.
 */
public class GlbAnimationClip {

    public final String name;
    public final float duration; // seconds

    // Per-node keyframe arrays; nodeIndex → times[] and values[]
    // Translation/scale: float[numKeys * 3]
    // Rotation: float[numKeys * 4] (x, y, z, w quaternion)
    private final Map<Integer, float[]> translationTimes = new HashMap<>();
    private final Map<Integer, float[]> translationValues = new HashMap<>();
    private final Map<Integer, float[]> rotationTimes = new HashMap<>();
    private final Map<Integer, float[]> rotationValues = new HashMap<>();
    private final Map<Integer, float[]> scaleTimes = new HashMap<>();
    private final Map<Integer, float[]> scaleValues = new HashMap<>();

    public GlbAnimationClip(String name, float duration) {
        this.name = name;
        this.duration = duration;
    }

    /**
     * The arrays are stored by reference, not copied; values needs three floats per entry in
     * times.
     */
    public void addTranslation(int nodeIdx, float[] times, float[] values) {
        translationTimes.put(nodeIdx, times);
        translationValues.put(nodeIdx, values);
    }

    public void addRotation(int nodeIdx, float[] times, float[] values) {
        rotationTimes.put(nodeIdx, times);
        rotationValues.put(nodeIdx, values);
    }

    public void addScale(int nodeIdx, float[] times, float[] values) {
        scaleTimes.put(nodeIdx, times);
        scaleValues.put(nodeIdx, values);
    }

    /**
     * Only the times map is checked, since each add method fills its times and values maps
     * together.
     */
    public boolean hasTranslation(int nodeIdx) { return translationTimes.containsKey(nodeIdx); }
    public boolean hasRotation(int nodeIdx) { return rotationTimes.containsKey(nodeIdx); }
    public boolean hasScale(int nodeIdx) { return scaleTimes.containsKey(nodeIdx); }

    /**
     * Sample translation at {@code t} (clamped to the keyframe range).
     * @param out float[3]
     */
    public void sampleTranslation(int nodeIdx, float t, float[] out) {
        sample3(translationTimes.get(nodeIdx), translationValues.get(nodeIdx), t, out);
    }

    /**
     * Sample rotation quaternion at {@code t}, SLERP for smooth interpolation.
     * @param out float[4] xyzw
     */
    public void sampleRotation(int nodeIdx, float t, float[] out) {
        sampleQuat(rotationTimes.get(nodeIdx), rotationValues.get(nodeIdx), t, out);
    }

    /**
     * Sample scale at {@code t}.
     * @param out float[3]
     */
    public void sampleScale(int nodeIdx, float t, float[] out) {
        sample3(scaleTimes.get(nodeIdx), scaleValues.get(nodeIdx), t, out);
    }

    // -------------------------------------------------------------------------
    // Interpolation
    // -------------------------------------------------------------------------

    private static void sample3(float[] times, float[] values, float t, float[] out) {
        int n = times.length;
        // An empty channel writes (0, 0, 0), for scale as well as translation.
        if (n == 0) { out[0]=0; out[1]=0; out[2]=0; return; }
        // With a single key, or at or before the first key, the first triple is held, which clamps
        // the low end.
        if (n == 1 || t <= times[0]) {
            out[0]=values[0]; out[1]=values[1]; out[2]=values[2]; return;
        }
        if (t >= times[n-1]) {
            // At or after the last key, the last triple is held; b is its offset, so 4 keys give b
            // = 9.
            int b = (n-1)*3; out[0]=values[b]; out[1]=values[b+1]; out[2]=values[b+2]; return;
        }
        // Binary search for surrounding keyframes
        int lo = 0, hi = n-1;
        // The guards above ensure times[0] < t < times[n-1], and the loop keeps times[lo] <= t <
        // times[hi]. Example: times {0, 1, 2, 3} and t = 1.5 give m = 1, so lo = 1, then m = 2, so
        // hi = 2.
        while (hi - lo > 1) { int m = (lo+hi)>>1; if (times[m] <= t) lo=m; else hi=m; }
        // The denominator is positive because times[hi] > t >= times[lo]; in the example alpha =
        // (1.5 - 1) / (2 - 1) = 0.5.
        float alpha = (t - times[lo]) / (times[hi] - times[lo]);
        int ai = lo*3, bi = hi*3;
        out[0] = values[ai]   + alpha*(values[bi]   - values[ai]);
        out[1] = values[ai+1] + alpha*(values[bi+1] - values[ai+1]);
        out[2] = values[ai+2] + alpha*(values[bi+2] - values[ai+2]);
    }

    private static void sampleQuat(float[] times, float[] values, float t, float[] out) {
        int n = times.length;
        // An empty rotation channel writes the identity quaternion (0, 0, 0, 1).
        if (n == 0) { out[0]=0; out[1]=0; out[2]=0; out[3]=1; return; }
        if (n == 1 || t <= times[0]) {
            out[0]=values[0]; out[1]=values[1]; out[2]=values[2]; out[3]=values[3]; return;
        }
        if (t >= times[n-1]) {
            int b = (n-1)*4; out[0]=values[b]; out[1]=values[b+1]; out[2]=values[b+2]; out[3]=values[b+3]; return;
        }
        int lo = 0, hi = n-1;
        while (hi - lo > 1) { int m = (lo+hi)>>1; if (times[m] <= t) lo=m; else hi=m; }
        float alpha = (t - times[lo]) / (times[hi] - times[lo]);
        // Each rotation key owns four consecutive floats, so key k starts at k*4.
        int ai = lo*4, bi = hi*4;
        // Normalized quaternion SLERP
        float ax=values[ai], ay=values[ai+1], az=values[ai+2], aw=values[ai+3];
        float bx=values[bi], by=values[bi+1], bz=values[bi+2], bw=values[bi+3];
        float dot = ax*bx + ay*by + az*bz + aw*bw;
        // q and -q describe the same rotation, so flipping b when the dot product is negative
        // makes the blend take the shorter arc.
        if (dot < 0) { bx=-bx; by=-by; bz=-bz; bw=-bw; dot=-dot; }
        float sa, sb;
        // Near 1 the angle approaches zero and sin(theta) in the SLERP weights would approach
        // zero, so a linear blend is used instead.
        if (dot > 0.9995f) {
            // LERP fallback for small angles
            float nx=ax+alpha*(bx-ax), ny=ay+alpha*(by-ay), nz=az+alpha*(bz-az), nw=aw+alpha*(bw-aw);
            // A linear blend of two unit quaternions is shorter than unit length, so it is
            // rescaled to unit length.
            float invLen = (float)(1.0/Math.sqrt(nx*nx+ny*ny+nz*nz+nw*nw));
            out[0]=nx*invLen; out[1]=ny*invLen; out[2]=nz*invLen; out[3]=nw*invLen;
        } else {
            // After the sign flip, dot lies in [0, 0.9995], so theta is positive and at most pi/2.
            float theta = (float)Math.acos(dot);
            float st = (float)Math.sin(theta);
            // At alpha = 0 the weights are 1 and 0, and at alpha = 1 they are 0 and 1, so the ends
            // match the keys. For unit inputs the result stays unit length.
            sa = (float)Math.sin((1-alpha)*theta)/st;
            sb = (float)Math.sin(alpha*theta)/st;
            out[0] = sa*ax + sb*bx; out[1] = sa*ay + sb*by;
            out[2] = sa*az + sb*bz; out[3] = sa*aw + sb*bw;
        }
    }
}
