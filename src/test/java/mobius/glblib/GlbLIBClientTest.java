/*
 * Shows that the descriptor's entrypoints hook GlbModelLoader into client reloads: with only an
 * empty pack the sample id gives null, and once the entrypoints have run, a reload of the sample
 * pack through ResourceManagerHelper alone makes the sample load.
 */
package mobius.glblib;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.GlbExample;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

class GlbLIBClientTest {

    @Test
    void theDescriptorsEntrypointsHookTheLoaderIntoClientReloads(@TempDir Path emptyPack) throws Exception {
        TestGlb.reload(emptyPack);
        assertNull(GlbModelLoader.getOrLoad(TestGlb.SAMPLE));

        GlbExample.runEntrypoints();
        ResourceManagerHelper.get(class_3264.field_14188).reload(new class_3300(TestGlb.SAMPLE_PACK));

        assertNotNull(GlbModelLoader.getOrLoad(TestGlb.SAMPLE));
    }
}
