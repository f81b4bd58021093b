// Stand-in for Minecraft's RotationAxis (the host is not available here); not the real class.
package net.minecraft;

import org.joml.Quaternionf;

public interface class_7833 {
    /** The positive Y axis. */
    class_7833 field_40716 = degrees -> new Quaternionf().rotationY((float) Math.toRadians(degrees));

    /** A rotation by this many degrees about the axis. */
    Quaternionf rotationDegrees(float degrees);
}
