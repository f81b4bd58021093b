// Stand-in for Minecraft's Identifier (the host is not available here); not the real class.
package net.minecraft;

import java.util.Objects;

/** A namespaced id, written "namespace:path". */
public final class class_2960 {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** of(namespace, path) */
    public static class_2960 method_60655(String namespace, String path) {
        // Takes any characters, whereas Minecraft throws on an invalid namespace or path.
        return new class_2960(namespace, path);
    }

    /** The namespace. */
    public String method_12836() { return namespace; }

    /** The path. */
    public String method_12832() { return path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() { return Objects.hash(namespace, path); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
