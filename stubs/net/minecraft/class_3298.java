// Stand-in for Minecraft's Resource (the host is not available here); not the real class.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** One file of a resource pack. */
public class class_3298 {
    private final Path file;

    public class_3298(Path file) {
        this.file = file;
    }

    /** getInputStream(): a new stream over the file; the caller closes it. */
    public InputStream method_14482() throws IOException {
        return Files.newInputStream(file);
    }
}
