// Stand-in for the MD5 class of the com.twmacinta.util library, which no registry serves. The
// digest is handed on to java.security.MessageDigest.
package com.twmacinta.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    private final byte[] data;

    public MD5(byte[] data) {
        this.data = data;
    }

    public byte[] doFinal() {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toHex(byte[] hash) {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            hex.append(Character.forDigit((hash[i] >> 4) & 0xf, 16));
            hex.append(Character.forDigit(hash[i] & 0xf, 16));
        }
        return hex.toString();
    }
}
