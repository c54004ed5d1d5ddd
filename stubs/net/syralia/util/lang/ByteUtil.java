// Stand-in for the platform's class of the same name.
package net.syralia.util.lang;

public class ByteUtil {

    // Hex text (two digits a byte) to bytes
    public static byte[] parseHexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
