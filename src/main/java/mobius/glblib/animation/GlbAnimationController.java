package mobius.glblib.animation;

import java.util.Collections;
import java.util.Map;

/**
 * Controls animation playback for a single {@link GlbAnimatable} instance.
 *
 * <p>Call {@link #tick()} once per game tick. The controller advances time,
 * samples all keyframe channels, computes bone world matrices, and writes
 * the result into the {@code skinMatrices} array.
 */
public class GlbAnimationController {

    // --- Setup ---
    private GlbSkeleton skeleton;
    /**
     * This starts empty rather than null, so play and hasAnimation are harmless before
     * initIfNeeded.
     */
    private Map<String, GlbAnimationClip> clips = Collections.emptyMap();

    // --- Playback state ---
    private String currentClipName = null;
    private GlbAnimationClip currentClip = null;
    private float currentTime = 0f;   // seconds
    private boolean looping = true;
    private float speed = 1.0f;
    private boolean playing = false;

    // --- Render output (allocated in initIfNeeded(), updated in place) ---
    /** World-space skinning matrices, indexed by joint index. Length = skeleton.jointCount. */
    public float[][] skinMatrices;

    // --- Internal matrix buffers ---
    private float[][] localMats;   // [nodeCount][16]
    private float[][] worldMats;   // [nodeCount][16]

    // Reusable output buffers for keyframe sampling
    private final float[] tmpT = new float[3];
    private final float[] tmpR = new float[4];
    private final float[] tmpS = new float[3];

    /**
     * Initializes the controller for a new skeleton.
     * Safe to call multiple times; re-initializes only if the skeleton instance changed.
     */
    public void initIfNeeded(GlbSkeleton skeleton, Map<String, GlbAnimationClip> clips) {
        // The check compares by reference, so a different skeleton object always reallocates, even
        // when it holds equal data.
        if (this.skeleton == skeleton) return;
        this.skeleton = skeleton;
        this.clips = clips != null ? clips : Collections.emptyMap();
        // Buffers are sized from the skeleton; nodeBindLocal, nodeParent and the joint arrays must
        // match these counts.
        skinMatrices = new float[skeleton.jointCount][16];
        localMats    = new float[skeleton.nodeCount][16];
        worldMats    = new float[skeleton.nodeCount][16];
        // If a clip was playing, resolve it against the new clips map
        if (currentClipName != null) {
            // The clip is looked up by name, so a clip with the same name in the new map keeps
            // playing from the current time.
            currentClip = this.clips.get(currentClipName);
            if (currentClip == null) playing = false;
        }
        // The pose resets to bind even when a clip is still set; the next tick re-samples it.
        computeBindPose();
    }

    public boolean isInitialized() { return skeleton != null; }

    // -------------------------------------------------------------------------
    // Playback control
    // -------------------------------------------------------------------------

    /** Play a named clip, looping at normal speed. */
    public void play(String name) { play(name, true, 1.0f); }

    public void play(String name, boolean loop) { play(name, loop, 1.0f); }

    public void play(String name, boolean loop, float speed) {
        if (clips == null) return;
        GlbAnimationClip clip = clips.get(name);
        if (clip == null) return;
        // Replaying the current clip keeps its time and only updates loop and speed. A different
        // name restarts it at 0.
        if (!name.equals(currentClipName)) {
            currentClipName = name;
            currentClip = clip;
            currentTime = 0f;
        }
        this.looping = loop;
        this.speed = speed;
        // Unknown names return early above, leaving the existing playback untouched.
        this.playing = true;
    }

    /** Stop playback and reset to bind pose. */
    public void stop() {
        playing = false;
        currentClipName = null;
        currentClip = null;
        currentTime = 0f;
        // The bind-pose rebuild is skipped before initialization because the buffers do not exist
        // yet.
        if (skeleton != null) computeBindPose();
    }

    public boolean isPlaying() { return playing; }

    public boolean isPlaying(String name) {
        return playing && name.equals(currentClipName);
    }

    public String getCurrentAnimation() { return currentClipName; }
    public float getCurrentTime() { return currentTime; }
    public float getDuration() { return currentClip != null ? currentClip.duration : 0f; }

    public boolean hasAnimation(String name) {
        return clips != null && clips.containsKey(name);
    }

    /** Playback speed multiplier (1.0 = normal, 0.5 = half speed). */
    public void setSpeed(float speed) { this.speed = speed; }

    // -------------------------------------------------------------------------
    // Tick (call each game tick; one tick advances 1/20 second at speed 1.0)
    // -------------------------------------------------------------------------

    public void tick() {
        if (!playing || currentClip == null || skeleton == null) return;

        // At 20 ticks per second, speed 1.0 adds 0.05 s per tick, and speed 0.5 adds 0.025 s.
        currentTime += speed / 20.0f;
        if (looping) {
            // A zero-duration looping clip keeps growing in time; sampling clamps it to the last
            // key.
            if (currentClip.duration > 0) currentTime %= currentClip.duration;
        } else {
            if (currentTime >= currentClip.duration) {
                // A one-shot clip is clamped to its end and stops. The final pose is still
                // computed below for this tick.
                currentTime = currentClip.duration;
                playing = false;
            }
        }

        recomputeMatrices();
    }

    // -------------------------------------------------------------------------
    // Matrix computation
    // -------------------------------------------------------------------------

    private void computeBindPose() {
        for (int ni = 0; ni < skeleton.nodeCount; ni++) {
            System.arraycopy(skeleton.nodeBindLocal[ni], 0, localMats[ni], 0, 16);
        }
        buildWorldAndSkinMatrices();
    }

    private void recomputeMatrices() {
        GlbAnimationClip clip = currentClip;
        for (int ni = 0; ni < skeleton.nodeCount; ni++) {
            // A node with no channels in the clip keeps its exact bind matrix, which avoids a
            // lossy TRS round trip.
            boolean hasT = clip.hasTranslation(ni), hasR = clip.hasRotation(ni), hasS = clip.hasScale(ni);
            if (!hasT && !hasR && !hasS) {
                System.arraycopy(skeleton.nodeBindLocal[ni], 0, localMats[ni], 0, 16);
                continue;
            }

            float tx, ty, tz;
            if (hasT) { clip.sampleTranslation(ni, currentTime, tmpT); tx = tmpT[0]; ty = tmpT[1]; tz = tmpT[2]; }
            else      { float[] bm = skeleton.nodeBindLocal[ni]; tx = bm[12]; ty = bm[13]; tz = bm[14]; }

            float qx, qy, qz, qw;
            if (hasR) { clip.sampleRotation(ni, currentTime, tmpR); qx = tmpR[0]; qy = tmpR[1]; qz = tmpR[2]; qw = tmpR[3]; }
            else      { float[] q = matToQuat(skeleton.nodeBindLocal[ni]); qx = q[0]; qy = q[1]; qz = q[2]; qw = q[3]; }

            float sx, sy, sz;
            if (hasS) { clip.sampleScale(ni, currentTime, tmpS); sx = tmpS[0]; sy = tmpS[1]; sz = tmpS[2]; }
            else {
                float[] bm = skeleton.nodeBindLocal[ni];
                sx = (float)Math.sqrt(bm[0]*bm[0]+bm[1]*bm[1]+bm[2]*bm[2]);
                sy = (float)Math.sqrt(bm[4]*bm[4]+bm[5]*bm[5]+bm[6]*bm[6]);
                sz = (float)Math.sqrt(bm[8]*bm[8]+bm[9]*bm[9]+bm[10]*bm[10]);
                // A degenerate column falls back to scale 1 to avoid a zero scale.
                if (sx < 1e-10f) sx = 1f;
                if (sy < 1e-10f) sy = 1f;
                if (sz < 1e-10f) sz = 1f;
            }

            buildTRSMatrix(tx, ty, tz, qx, qy, qz, qw, sx, sy, sz, localMats[ni]);
        }
        buildWorldAndSkinMatrices();
    }

    /**
     * Parents must have smaller indices than their children; otherwise worldMats[p] is read before
     * it is computed for this frame.
     */
    private void buildWorldAndSkinMatrices() {
        for (int ni = 0; ni < skeleton.nodeCount; ni++) {
            int p = skeleton.nodeParent[ni];
            if (p < 0) {
                System.arraycopy(localMats[ni], 0, worldMats[ni], 0, 16);
            } else {
                mulMat4Into(worldMats[p], localMats[ni], worldMats[ni]);
            }
        }
        // skinMatrices = worldMats[jointNode] * ibm[joint]
        for (int ji = 0; ji < skeleton.jointCount; ji++) {
            // Joint nodes must be valid node indices. The result maps bind-time mesh space to the
            // current posed space.
            mulMat4Into(worldMats[skeleton.jointNodeIndex[ji]], skeleton.jointIBM[ji], skinMatrices[ji]);
        }
    }

    // -------------------------------------------------------------------------
    // Matrix utilities
    // -------------------------------------------------------------------------

    /** Build a TRS matrix (translation * rotation * scale) into {@code m}[16], column-major. */
    public static void buildTRSMatrix(float tx, float ty, float tz,
                                       float qx, float qy, float qz, float qw,
                                       float sx, float sy, float sz, float[] m) {
        // Quaternion to rotation-scale columns
        float x2 = qx+qx, y2 = qy+qy, z2 = qz+qz;
        float xx = qx*x2, xy = qx*y2, xz = qx*z2;
        float yy = qy*y2, yz = qy*z2, zz = qz*z2;
        float wx = qw*x2, wy = qw*y2, wz = qw*z2;

        // Column 0 — scaled by sx
        m[0]  = (1-(yy+zz)) * sx;
        m[1]  = (xy+wz)     * sx;
        m[2]  = (xz-wy)     * sx;
        m[3]  = 0f;
        // Column 1 — scaled by sy
        m[4]  = (xy-wz)     * sy;
        m[5]  = (1-(xx+zz)) * sy;
        m[6]  = (yz+wx)     * sy;
        m[7]  = 0f;
        // Column 2 — scaled by sz
        m[8]  = (xz+wy)     * sz;
        m[9]  = (yz-wx)     * sz;
        m[10] = (1-(xx+yy)) * sz;
        m[11] = 0f;
        // Column 3 — translation
        m[12] = tx;
        m[13] = ty;
        m[14] = tz;
        m[15] = 1f;
    }

    /** Multiply two column-major 4×4 matrices into {@code r}[16]. */
    public static void mulMat4Into(float[] a, float[] b, float[] r) {
        // result = a * b
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                r[col*4+row] = a[row  ]*b[col*4  ]
                             + a[4+row]*b[col*4+1]
                             + a[8+row]*b[col*4+2]
                             + a[12+row]*b[col*4+3];
            }
        }
    }

    /**
     * Extract quaternion [x, y, z, w] from a column-major 4×4 matrix.
     * Strips per-column scale first; when the trace is not positive, the largest diagonal element
     * picks the component to solve first.
     */
    private static float[] matToQuat(float[] m) {
        // Normalize column lengths to strip scale before extracting rotation
        float sx = (float)Math.sqrt(m[0]*m[0]+m[1]*m[1]+m[2]*m[2]);  if (sx < 1e-10f) sx = 1f;
        float sy = (float)Math.sqrt(m[4]*m[4]+m[5]*m[5]+m[6]*m[6]);  if (sy < 1e-10f) sy = 1f;
        float sz = (float)Math.sqrt(m[8]*m[8]+m[9]*m[9]+m[10]*m[10]);if (sz < 1e-10f) sz = 1f;

        float r00=m[0]/sx,  r11=m[5]/sy,  r22=m[10]/sz;
        float r10=m[1]/sx, r20=m[2]/sx, r01=m[4]/sy, r21=m[6]/sy, r02=m[8]/sz, r12=m[9]/sz;
        float trace = r00+r11+r22;
        float[] q = new float[4];
        if (trace > 0) {
            // For the identity rotation, trace=3 and s=0.25, giving w=1.
            float s = 0.5f / (float)Math.sqrt(trace + 1f);
            q[3] = 0.25f/s;
            q[0] = (r21 - r12) * s;
            q[1] = (r02 - r20) * s;
            q[2] = (r10 - r01) * s;
        } else if (r00 > r11 && r00 > r22) {
            float s = 2f * (float)Math.sqrt(1f + r00 - r11 - r22); // s = 4x
            q[0] = 0.25f*s; q[1] = (r01+r10)/s; q[2] = (r02+r20)/s; q[3] = (r21-r12)/s;
        } else if (r11 > r22) {
            float s = 2f * (float)Math.sqrt(1f + r11 - r00 - r22); // s = 4y
            q[0] = (r01+r10)/s; q[1] = 0.25f*s; q[2] = (r12+r21)/s; q[3] = (r02-r20)/s;
        } else {
            float s = 2f * (float)Math.sqrt(1f + r22 - r00 - r11); // s = 4z
            q[0] = (r02+r20)/s; q[1] = (r12+r21)/s; q[2] = 0.25f*s; q[3] = (r10-r01)/s;
        }
        // Normalize
        float len = (float)Math.sqrt(q[0]*q[0]+q[1]*q[1]+q[2]*q[2]+q[3]*q[3]);
        if (len > 1e-10f) { q[0]/=len; q[1]/=len; q[2]/=len; q[3]/=len; }
        return q;
    }
}
