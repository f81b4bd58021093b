/*
 * Mod entry point whose common initialization does nothing but log one message through the logger
 * named by the mod id.
 */
package mobius.glblib;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlbLIB implements ModInitializer {

    public static final String MOD_ID = "glblib";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("[glbLIB] Initialized.");
    }
}
