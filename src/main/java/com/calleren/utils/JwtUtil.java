/*
 * Signs payload strings into compact RS256 tokens with jjwt and verifies such tokens against a
 * public key with jose4j, so the two libraries meet only through the compact dot-separated format.
 * The public verifying method simply delegates to jwtVerify, and two string helpers extract or
 * Base64-decode a token segment without checking any signature.
 */
package com.calleren.utils;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.IntegrityException;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtUtil {
    private static Logger logger = LoggerFactory.getLogger(JwtUtil.class);
    private static SignatureAlgorithm algorithm = SignatureAlgorithm.RS256;
    public final static String JWT_HEADER = "jwt";

    /**
     * The payload is embedded unchanged, with no claims added; a token made here passes jwtVerify
     * with the matching public key.
     */
    public static String generateJwt(String payload, PrivateKey privateKey) {
        return Jwts.builder().setPayload(payload).signWith(algorithm, privateKey).compact();
    }

    public static String verifyAndParseJwtMessage(String jwtMessage, PublicKey publicKey) throws JoseException {
        return jwtVerify(jwtMessage, publicKey);
    }

    /**
     * The whole argument is decoded, so pass a single segment, such as the result of
     * getBodyFromJwt, to get readable JSON.
     */
    public static String decodeUnsignedJwtBody(String jwt) throws UnsupportedEncodingException {
        byte[] data = Base64.decodeBase64(jwt);
        return new String(data, "UTF-8");
    }

    public static String getBodyFromJwt(String jwt) {
        // For "a.b.c" the dots sit at 1 and 3, giving substring(2, 3) = "b"; a string with fewer
        // than two dots throws StringIndexOutOfBoundsException.
        return jwt.substring(jwt.indexOf(".") + 1, jwt.lastIndexOf("."));
    }

    private static String normalizeMessageToOldView(String message) {

        JSONObject body = new JSONObject();
        try
        {
            body.put("body", new JSONObject(message));
        } catch (JSONException e) {
            logger.error("message=\"Exception in normalizeMessageToOldView\"", e);
        }
        return body.toString();

    }

    public static String jwtVerify(String data, PublicKey publicKey) throws JoseException {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setCompactSerialization(data);
        jws.setKey(publicKey);

        // verifySignature reports a mismatch as false rather than throwing, so this throw makes a
        // bad signature fail like other JoseExceptions, and the payload is returned only after a
        // successful check.
        if (!jws.verifySignature()) {
            throw new IntegrityException("JWS signature is invalid.");
        }
        return jws.getPayload();
    }

}
