/*
 * Produces a Base64 SHA1withRSA signature of a string, turning the string into bytes with the
 * given charset; the verifier must use the same charset.
 */
package com.lorrotor.thirdpart;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Signs payment orders: SHA1withRSA with a Base64 PKCS#8 private key, Base64 signature.
 */
public class RSASignature {
    private static final String SIGN_ALGORITHMS = "SHA1withRSA";

    /** Throws when the key is no RSA PKCS#8 key, so that no unsigned order is sent. */
    public static String sign(String content, String privateKey, String charset) throws GeneralSecurityException, UnsupportedEncodingException {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
        Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
        signature.initSign(key);
        signature.update(content.getBytes(charset));
        // NO_WRAP keeps the signature on one line, with no line breaks or trailing newline.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
