// Stand-in for Fabric Loader's ClientModInitializer (the host is not available here); not the real class.
package net.fabricmc.api;

/** The descriptor's "client" entrypoint; the host calls it once at client start, after "main". */
public interface ClientModInitializer {
    void onInitializeClient();
}
