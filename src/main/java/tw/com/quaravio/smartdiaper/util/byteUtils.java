/*
 * Helpers that turn bytes into printable hex and unsigned values.
 */
package tw.com.quaravio.smartdiaper.util;

public class byteUtils {
    public static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        for (byte b : in) {
            // Each byte becomes two lowercase hex digits and a dash, so {0x0A, (byte) 0xFF} gives
            // "0a-ff-", with a trailing dash.
            builder.append(String.format("%02x-", b));
        }
        return builder.toString();
    }

    public static int toUnsignedInt(byte in) {
        // Masking removes sign extension, so -1 becomes 255.
        return in & 0xFF;
    }
}
