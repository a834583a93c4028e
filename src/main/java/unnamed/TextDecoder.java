package unnamed;

import calrarel.CalraRel;

/**
 * Turns the UTF-8 bytes of a server answer (a view descriptor, an object entry) into a String.
 */
public final class TextDecoder {

    static {
        CalraRel.classLoaded("aw");
    }

    private TextDecoder() {
    }

    /**
     * Decodes length bytes from offset; bytes that are not well-formed UTF-8 give null.
     */
    public static String decode(byte[] data, int offset, int length) {
        // Each byte yields at most one char, so length is always enough capacity.
        StringBuffer sb = new StringBuffer(length);
        int end = offset + length;
        int i = offset;
        while (i < end) {
            int b = data[i++] & 0xff;
            if (b < 0x80) {
                sb.append((char) b);
                continue;
            }
            // Lead byte 110xxxxx starts two bytes, 1110xxxx three; each next byte is 10xxxxxx.
            int more;
            int c;
            if ((b & 0xe0) == 0xc0) {
                more = 1;
                c = b & 0x1f;
            } else if ((b & 0xf0) == 0xe0) {
                more = 2;
                c = b & 0x0f;
            } else {
                // Any other lead byte, including a stray 10xxxxxx or a four-byte lead, gives null.
                return null;
            }
            // A sequence cut off by end gives null rather than reading past it.
            if (i + more > end) {
                return null;
            }
            for (int k = 0; k < more; k++) {
                int next = data[i++] & 0xff;
                if ((next & 0xc0) != 0x80) {
                    return null;
                }
                // For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                c = (c << 6) | (next & 0x3f);
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("aw");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
