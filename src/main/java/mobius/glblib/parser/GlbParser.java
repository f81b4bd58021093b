package mobius.glblib.parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Low-level parser for the GLB binary container format (glTF 2.0 spec).
 *
 * <p>Extracts the JSON and binary chunks from a .glb byte stream, performing
 * magic / version validation so corrupt files are rejected early with a clear
 * error message.</p>
 *
 * <p>This class has no concept of meshes, accessors, or buffers —
 * it only splits the container into its two chunks and returns them as a
 * {@link ParsedGlb} result.</p>
 */
public class GlbParser {

    /**
     * The header is read in little-endian order, so these constants are compared as little-endian
     * ints.
     */
    private static final int MAGIC        = 0x46546C67; // "glTF" in little-endian
    private static final int VERSION      = 2;
    private static final int CHUNK_JSON   = 0x4E4F534A; // "JSON"
    private static final int CHUNK_BIN    = 0x004E4942; // "BIN\0"

    /**
     * Parses a GLB stream into its JSON and BIN chunks.
     *
     * @param stream an {@link InputStream} positioned at the start of the GLB file.
     * @return a {@link ParsedGlb} containing the JSON string and binary ByteBuffer.
     * @throws IOException if the magic number, version, or chunk structure is invalid.
     */
    public static ParsedGlb parse(InputStream stream) throws IOException {
        // Reads the whole stream into memory. The stream is not closed here.
        byte[] bytes = stream.readAllBytes();
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        // Header (12 bytes): magic, version, total length
        int magic = buf.getInt();
        if (magic != MAGIC) {
            throw new IOException("[glbLIB] Not a GLB file — bad magic: 0x"
                    + Integer.toHexString(magic));
        }
        int version = buf.getInt();
        if (version != VERSION) {
            throw new IOException("[glbLIB] Unsupported GLB version: " + version + " (expected 2)");
        }
        // The declared total length is not checked; the chunk loop relies only on the bytes
        // actually read.
        buf.getInt(); // total length, consumed but not used

        String jsonString = null;
        ByteBuffer binaryChunk = null;

        // Iterate over chunks
        while (buf.remaining() >= 8) {
            int chunkLength = buf.getInt();
            int chunkType   = buf.getInt();

            if (buf.remaining() < chunkLength) {
                throw new IOException("[glbLIB] Truncated GLB chunk (expected "
                        + chunkLength + " bytes, got " + buf.remaining() + ")");
            }

            byte[] chunkData = new byte[chunkLength];
            buf.get(chunkData);

            // A later chunk of the same type replaces an earlier one.
            if (chunkType == CHUNK_JSON) {
                jsonString = new String(chunkData, StandardCharsets.UTF_8);
            } else if (chunkType == CHUNK_BIN) {
                // Wraps a fresh array, so the returned buffer shares nothing with the file buffer.
                binaryChunk = ByteBuffer.wrap(chunkData).order(ByteOrder.LITTLE_ENDIAN);
            }
            // Unknown chunk types are skipped.
        }

        // Only the JSON chunk is mandatory; binaryChunk stays null when no BIN chunk is present.
        if (jsonString == null) {
            throw new IOException("[glbLIB] GLB file contains no JSON chunk.");
        }

        return new ParsedGlb(jsonString, binaryChunk);
    }
}
