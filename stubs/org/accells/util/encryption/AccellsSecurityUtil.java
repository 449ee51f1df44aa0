// Replacement for the maker's org.accells.util library, which no registry serves: called members only.
package org.accells.util.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.accells.util.exception.AccellsSecurityException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class AccellsSecurityUtil {

    private static final long COUNTER_MASK = 0xFFFFFFFFFFFFFFL;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An RSA public key from its X.509 encoding. */
    public static PublicKey getPublicKeyFromBytes(byte[] x509) throws AccellsSecurityException {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
        } catch (GeneralSecurityException e) {
            throw new AccellsSecurityException("Not an X.509 RSA public key", e);
        }
    }

    public static String toBase64(PublicKey publicKey) {
        return Base64.encodeBase64String(publicKey.getEncoded());
    }

    /** A random OTP counter within the counter mask. */
    public static long generateRandomNumber() {
        return RANDOM.nextLong() & COUNTER_MASK;
    }

    /** Sixteen hex digits, leading zeros kept. */
    public static String longToHexWithLeadingZero(long value) {
        return String.format("%016x", value);
    }

    /** RSA encryption of the UTF-8 text with the given X.509 public key, in Base64. */
    public static String encrypt(byte[] x509PublicKey, String text) throws AccellsSecurityException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKeyFromBytes(x509PublicKey));
            return Base64.encodeBase64String(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new AccellsSecurityException("Encryption failed", e);
        }
    }

    /** The OTP key of a device: HMAC-SHA256 of the fingerprint keyed with the SID, in hex. */
    public static String generateSid(String deviceFp, String sid) throws AccellsSecurityException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sid.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Hex.encodeHexString(mac.doFinal(deviceFp.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new AccellsSecurityException("Can not derive the OTP key", e);
        }
    }
}
