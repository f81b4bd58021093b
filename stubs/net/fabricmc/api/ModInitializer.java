// Stand-in for Fabric Loader's ModInitializer (the host is not available here); not the real class.
package net.fabricmc.api;

/** The descriptor's "main" entrypoint; the host calls it once at start. */
public interface ModInitializer {
    void onInitialize();
}
