/*
 * Loads an RSA public key from its base64 form and encrypts text with it into hex.
 */
package cn.jiguang.verifysdk.operator.auth.provider.ct.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtil {

    /** The key from its X.509 encoding in base64. */
    public static PublicKey getPublicKey(String base64) throws GeneralSecurityException {
        // Base64.DEFAULT also accepts line breaks in the input.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
    }

    /** RSA with PKCS#1 padding, as hex. */
    public static String encrypt(String text, RSAPublicKey key) throws GeneralSecurityException {
        // PKCS#1 v1.5 padding takes 11 bytes, so a 2048-bit key encrypts at most 245 bytes of
        // UTF-8 text and yields 512 hex digits.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return SignUtil.toHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
