// Stand-in for Fabric API's IdentifiableResourceReloadListener (the host is not available here); not the real class.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_2960;

/** A reload listener that names itself. */
public interface IdentifiableResourceReloadListener {
    class_2960 getFabricId();
}
