// Stand-in for Minecraft's MatrixStack (the host is not available here); not the real class.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of pose and normal matrices; each operation applies to the top entry. */
public class class_4587 {
    /** One entry: the pose matrix and the matrix that its normals go through. */
    public static class class_4665 {
        final Matrix4f position;
        final Matrix3f normal;

        class_4665(Matrix4f position, Matrix3f normal) {
            this.position = position;
            this.normal = normal;
        }

        /** getPositionMatrix() */
        public Matrix4f method_23761() { return position; }

        /** getNormalMatrix() */
        public Matrix3f method_23762() { return normal; }
    }

    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    /** push() */
    public void method_22903() {
        class_4665 top = stack.peek();
        stack.push(new class_4665(new Matrix4f(top.position), new Matrix3f(top.normal)));
    }

    /** pop() */
    public void method_22909() {
        stack.pop();
    }

    /** peek() */
    public class_4665 method_23760() {
        return stack.peek();
    }

    /** multiply(rotation) */
    public void method_22907(Quaternionf rotation) {
        class_4665 top = stack.peek();
        top.position.rotate(rotation);
        top.normal.rotate(rotation);
    }

    /** scale(x, y, z): normals take the inverse scale, so a uniform scale leaves their length alone. */
    public void method_22905(float x, float y, float z) {
        class_4665 top = stack.peek();
        top.position.scale(x, y, z);
        // Minecraft compares magnitudes, so scale(-2, 2, 2) only flips X of the normals there.
        // Here the normals are also halved.
        if (x == y && y == z) {
            if (x < 0) top.normal.scale(-1f);
        } else {
            top.normal.scale(1f / x, 1f / y, 1f / z);
        }
    }
}
