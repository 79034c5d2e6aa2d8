// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

import java.nio.charset.StandardCharsets;

public class StringDecoder {

    /** Only makes a String of UTF-8 bytes: this stand-in decodes no hidden text. */
    public static String decode(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
