// Stand-in for Minecraft's OrderedRenderCommandQueue (the host is not available here); not the real class.
package net.minecraft;

/** Collects what a renderer submits; the host runs each submission when it draws. */
public interface class_11659 {
    /** submitCustom(matrices, layer, callback) */
    void method_73483(class_4587 matrices, class_1921 layer, class_11660 callback);
}
