package mobius.glblib.animation;

/**
 * Holds the parsed skeleton & node hierarchy from a GLB model.
 */
public class GlbSkeleton {

    /** Total number of nodes in the scene hierarchy. */
    public final int nodeCount;

    /**
     * Parent node index for each node.
     * Negative for root nodes.
     */
    public final int[] nodeParent;

    /**
     * Bind-pose local TRS matrix for each node, column-major 4×4 (16 floats).
     */
    public final float[][] nodeBindLocal;

    /** Number of skinning joints. */
    public final int jointCount;

    /**
     * Node index for each joint.
     * {@code jointNodeIndex[ji]} = node index corresponding to joint {@code ji}.
     */
    public final int[] jointNodeIndex;

    /**
     * Inverse Bind Matrix for each joint, column-major 4×4 (16 floats).
     * Transforms from mesh space into bone-local space at bind time.
     */
    public final float[][] jointIBM;

    /**
     * The arrays are stored by reference and the counts are not checked against the array lengths.
     */
    public GlbSkeleton(int nodeCount, int[] nodeParent, float[][] nodeBindLocal,
                       int jointCount, int[] jointNodeIndex, float[][] jointIBM) {
        this.nodeCount      = nodeCount;
        this.nodeParent     = nodeParent;
        this.nodeBindLocal  = nodeBindLocal;
        this.jointCount     = jointCount;
        this.jointNodeIndex = jointNodeIndex;
        this.jointIBM       = jointIBM;
    }
}
