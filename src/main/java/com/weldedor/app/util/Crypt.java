/*
 * XOR-encodes UTF-8 text with every byte of a key, and decode repeats the same XORs to reverse it.
 * Each data byte is XORed with all key bytes in turn, so the effect equals a single XOR with the
 * XOR of the whole key; key bytes 0x0F and 0xF0 act like 0xFF. decode changes the passed array in
 * place and builds its string with the platform default charset.
 */
package com.weldedor.app.util;

import java.nio.charset.Charset;

public class Crypt {
    private static final Charset charset = Charset.forName("UTF-8");

    public static byte[] encode(String enc, String code) {
        byte[] b_code = code.getBytes(charset);
        byte[] b_enc = enc.getBytes(charset);
        int size = b_enc.length;
        for (int i = 0; i < size; i++) {
            for (byte b_c : b_code)
                b_enc[i] = (byte) (b_enc[i] ^ b_c);
        }
        return b_enc;
    }

    public static String decode(byte[] enc, String code) {
        byte[] b_code = code.getBytes(charset);
        byte[] b_enc = enc;
        int size = b_enc.length;
        for (int i = 0; i < size; i++) {
            for (byte b_c : b_code)
                b_enc[i] = (byte) (b_enc[i] ^ b_c);
        }
        return new String(b_enc);
    }
}
