package mobius.glblib.parser;

import java.nio.ByteBuffer;

/**
 * Holds the result of parsing a GLB container file.
 * Contains the raw JSON string chunk and the raw binary data chunk.
 */
public class ParsedGlb {

    /** The UTF-8 JSON string chunk containing the glTF structure. */
    public final String jsonChunk;

    /** The raw binary chunk, or null if the file has none. Little-endian byte order. */
    public final ByteBuffer binaryChunk;

    /**
     * Performs no validation. GlbParser always passes a non-null jsonChunk, but binaryChunk may be
     * null.
     */
    public ParsedGlb(String jsonChunk, ByteBuffer binaryChunk) {
        this.jsonChunk   = jsonChunk;
        this.binaryChunk = binaryChunk;
    }
}
