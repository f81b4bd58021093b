// Stand-in for Minecraft's ResourceManager (the host is not available here); not the real class.
package net.minecraft;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/** Serves the files of one resource-pack folder: the id "ns:path" is the file assets/ns/path. */
public class class_3300 {
    private final Path packFolder;

    public class_3300(Path packFolder) {
        this.packFolder = packFolder;
    }

    /** getResource(id): the resource, or empty when the pack has no such file. */
    public Optional<class_3298> method_14486(class_2960 id) {
        Path file = packFolder.resolve("assets").resolve(id.method_12836()).resolve(id.method_12832());
        return Files.isRegularFile(file) ? Optional.of(new class_3298(file)) : Optional.empty();
    }
}
