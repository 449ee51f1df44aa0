// Replacement for the maker's org.accells.util library, which no registry serves: called members only.
package org.accells.util.otp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Counter-based OTPs as RFC 4226 (HOTP) defines them.
 */
public class OtpMgr {

    private static final OtpMgr INSTANCE = new OtpMgr();

    public static OtpMgr get() {
        return INSTANCE;
    }

    /** HMAC-SHA1 over the 8-byte counter, dynamic truncation, the given number of digits. */
    public String createOtp(String key, long counter, int digits) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int offset = hash[hash.length - 1] & 0x0F;
        int binary = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
                | ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
        long otp = binary % (long) Math.pow(10, digits);
        return String.format("%0" + digits + "d", otp);
    }

    /** The next counter, wrapping within the mask. */
    public long getIncreasedOtpCounter(long counter, long mask) {
        return (counter + 1) & mask;
    }
}
