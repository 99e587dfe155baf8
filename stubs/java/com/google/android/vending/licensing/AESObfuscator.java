/*
 * Stand-in for the Play licensing library's AESObfuscator (see LicenseChecker.java in this
 * folder): AES encryption under a key derived from the salt, the application id and the device
 * id, so cached licence data is bound to this app on this device.
 */
package com.google.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {
    private static final String HEADER = "renratia.licensing.";

    private final SecretKeySpec secret;
    private final IvParameterSpec iv;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            char[] password = (applicationId + deviceId).toCharArray();
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password, salt, 1024, 256)).getEncoded();
            secret = new SecretKeySpec(key, "AES");
            // The IV is taken from the salt's first 16 bytes, zero-padded when it is shorter; the
            // Play licensing library uses one fixed IV.
            byte[] ivBytes = new byte[16];
            System.arraycopy(salt, 0, ivBytes, 0, Math.min(16, salt.length));
            iv = new IvParameterSpec(ivBytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No AES key derivation on this device", e);
        }
    }

    @Override
    public String obfuscate(String original, String key) {
        if (original == null) {
            return null;
        }
        try {
            byte[] plain = (HEADER + key + original).getBytes(StandardCharsets.UTF_8);
            return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, plain));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encryption failed", e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String key) {
        if (obfuscated == null) {
            return null;
        }
        try {
            // Wrong header, bad Base64 or failed decryption give null here; the Play licensing
            // library throws ValidationException instead.
            String plain = new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(obfuscated)), StandardCharsets.UTF_8);
            String prefix = HEADER + key;
            return plain.startsWith(prefix) ? plain.substring(prefix.length()) : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private byte[] crypt(int mode, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, secret, iv);
        return cipher.doFinal(input);
    }
}
