package app.device;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

public class Base64Util {

    /**
     * Standard Base64 of data[offset, offset + length), with no line breaks.
     */
    public static String encode(byte[] data, int offset, int length) {
        // A range that runs past the end of data is padded with zero bytes rather than rejected.
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, offset, offset + length));
    }

    /**
     * Throws IOException when the text isn't standard Base64.
     */
    public static byte[] decode(String text) throws IOException {
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            // Callers get one checked exception type for malformed input.
            throw new IOException(e.getMessage(), e);
        }
    }
}
