/*
 * Wraps a javax.crypto Mac chosen by algorithm name and turns the checked JCE exceptions into
 * SecurityException. Callers construct it, call init with raw key bytes, feed data through the
 * update methods, then call doFinal.
 */
package com.hierynomus.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class JceMac {

    private final Mac mac;
    private final String algorithm;

    public JceMac(String algorithm) throws SecurityException {
        this.algorithm = algorithm;
        try {
            this.mac = Mac.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException(e);
        }
    }

    public void init(byte[] key) throws SecurityException {
        try {
            // The key is tagged with the same algorithm string that was given to the constructor,
            // e.g. "HmacSHA256".
            mac.init(new SecretKeySpec(key, algorithm));
        } catch (InvalidKeyException e) {
            throw new SecurityException(e);
        }
    }

    public void update(byte b) {
        mac.update(b);
    }

    public void update(byte[] array) {
        mac.update(array);
    }

    public void update(byte[] array, int offset, int length) {
        mac.update(array, offset, length);
    }

    public byte[] doFinal() {
        // Under the JCE Mac contract, doFinal returns the tag and resets the Mac, so it can be
        // reused with the same key.
        return mac.doFinal();
    }

    public void reset() {
        mac.reset();
    }
}
