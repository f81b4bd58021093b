// Stand-in for Minecraft's SynchronousResourceReloader (the host is not available here); not the real class.
package net.minecraft;

public interface class_4013 {
    /** reload(manager): called with the new resource manager on every reload. */
    void method_14491(class_3300 manager);
}
