// Stand-in for Minecraft's EntityRenderer (the host is not available here); not the real class.
package net.minecraft;

/**
 * The base entity renderer. In the stand-in it draws nothing of its own, and the host sets the
 * camera distance and light of the state itself.
 */
public abstract class class_897<T extends class_1297, S extends class_10017> {
    protected class_897(class_5617.class_5618 context) {
    }

    /** updateRenderState(entity, state, tickDelta) */
    public void method_62354(T entity, S state, float tickDelta) {
    }

    /** render(state, matrices, queue, cameraState) */
    public void method_3936(S state, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
    }
}
