package com.ElsaNex.SmartCounter.IDUtils;

/**
 * Hex text to bytes, two hex digits a byte: "CA10" gives {0xCA, 0x10}.
 */
public class HexUtil {

    public static byte[] hexStringToBytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
