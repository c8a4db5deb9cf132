package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions to convert between a cleartext and an encrypted string
 * and vice versa
 */
public interface HashUtils {

    // AES GCM params
    int GCM_TAG_BITS = 128;
    int GCM_IV_LEN = 12;
    // prefix for new ciphertext schemes
    String V2_PREFIX = "v2:";

    Logger LOGGER = LoggerFactory.getLogger(HashUtils.class);


    /**
     * Encrypt a cleartext
     *
     * Returns a versioned compact ciphertext ("v2:" + Base64(iv||ciphertextWithTag))
     * using AES-GCM. Falls back to null on failure.
     *
     * @param content the cleartext
     * @return the encrypted string
     */
    static String encrypt(final String content) {
        return encryptV2(content);
    }

    /**
     * Decrypt a blob or array
     * Supports both versioned blobs and legacy raw Base64.
     *
     * @param data Base64 blob (v2) or raw Base64 ciphertext (v1)
     * @return the cleartext or null on failure
     */
    static String decrypt(final String data) {
        if (data == null) return null;
        final String PREFIX = V2_PREFIX;
        if (data.startsWith(PREFIX)) {
            return decryptV2(data.substring(PREFIX.length()));
        } else {
            return decryptV1(data);
        }
    }

    static SecretKeySpec getKey() throws Exception {
        final MessageDigest sha = MessageDigest.getInstance("SHA-256");
        final byte[] raw = "CHANGE_ME_KEY".getBytes(StandardCharsets.UTF_8);
        final byte[] encoded = sha.digest(raw);
        // Keep 16 bytes (128-bit key)
        final byte[] key = Arrays.copyOfRange(encoded, 0, 16);
        return new SecretKeySpec(key, "AES");
    }

    // New scheme: AES-GCM; output blob = "v2:" + base64( iv || ct||tag )
    static String encryptV2(final String content) {
        try {
            final SecretKeySpec skey = getKey();
            final byte[] iv = new byte[GCM_IV_LEN];
            new SecureRandom().nextBytes(iv);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            final GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_BITS, iv);
            cipher.init(Cipher.ENCRYPT_MODE, skey, spec);
            final byte[] ctAndTag = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            // iv || ctAndTag
            final byte[] out = new byte[iv.length + ctAndTag.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ctAndTag, 0, out, iv.length, ctAndTag.length);
            final String b64 = android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP);
            return V2_PREFIX + b64;
        } catch (Exception e) {
            LOGGER.warn(e.getMessage());
        }
        return null;
    }

    static String decryptV2(final String b64) {
        try {
            final SecretKeySpec skey = getKey();
            final byte[] in = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
            if (in.length < GCM_IV_LEN + 1) return null;
            final byte[] iv = Arrays.copyOfRange(in, 0, GCM_IV_LEN);
            final byte[] ctAndTag = Arrays.copyOfRange(in, GCM_IV_LEN, in.length);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            final GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_BITS, iv);
            cipher.init(Cipher.DECRYPT_MODE, skey, spec);
            final byte[] plain = cipher.doFinal(ctAndTag);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.warn(e.getMessage());
        }
        return null;
    }

    // Legacy scheme: AES-CBC with fixed IV
    static String decryptV1(final String b64) {
        try {
            final SecretKeySpec skey = getKey();
            final byte[] iv = new byte[]{125, 17, 42, 21, -44, -43, 22, 112, 24, -110, 34, 27, 60, 48, 3, -17};
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(iv));
            final byte[] plain = cipher.doFinal(android.util.Base64.decode(b64, android.util.Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.warn(e.getMessage());
        }
        return null;
    }
}
