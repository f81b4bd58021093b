// Stand-in for Fabric API's SimpleSynchronousResourceReloadListener (the host is not available here); not the real class.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_4013;

/** A named listener that reloads at once, on the thread that runs the reload. */
public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener, class_4013 {
}
