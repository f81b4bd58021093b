// Stand-in for Minecraft's ResourceType (the host is not available here); not the real class.
package net.minecraft;

/**
 * Lacks Minecraft's server data type.
 */
public enum class_3264 {
    /** Client resources (resource packs). */
    field_14188
}
