/*
 * Client entry point that registers a new GlbModelLoader as a reload listener with the resource
 * manager helper for the given resource type, then logs one confirmation message.
 */
package mobius.glblib;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_3264;

public class GlbLIBClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new GlbModelLoader());
        GlbLIB.LOGGER.info("[glbLIB] Client initialized — GLB model loader registered.");
    }
}
