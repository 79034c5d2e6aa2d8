package cn.jiguang.verifysdk.operator.auth.provider.ct.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC with the session key. A key is 16 random bytes as hex; a cipher text is the IV and
 * the encrypted bytes as hex, so that it passes unchanged in a form body.
 */
public class CipherUtil {

    /** A fresh key from the given random source, or from a new SecureRandom when it is null. */
    public static String generateKey(SecureRandom random) {
        // 16 bytes make an AES-128 key, 32 hex characters long.
        byte[] key = new byte[16];
        (random == null ? new SecureRandom() : random).nextBytes(key);
        return SignUtil.toHex(key);
    }

    public static String encrypt(String text, String key) {
        try {
            byte[] iv = new byte[16];
            // A fresh IV for each message makes equal texts encrypt differently; it travels as the
            // first 16 bytes of the output.
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Example: a 5-byte text pads to 16, so out is 16 + 16 = 32 bytes, 64 hex characters.
            byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return SignUtil.toHex(out);
        } catch (Exception e) {
            // A key that is not 16, 24 or 32 bytes once decoded fails here, wrapped as unchecked.
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    public static String decrypt(String hex, String key) throws Exception {
        byte[] data = fromHex(hex);
        // The first 16 bytes are the IV. Input shorter than 16 bytes makes the length negative and
        // throws, as does a wrong key, usually through bad padding.
        return new String(cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 16))
                .doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(fromHex(key), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static byte[] fromHex(String hex) {
        // An odd length drops the last character; a pair that is not hex throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
