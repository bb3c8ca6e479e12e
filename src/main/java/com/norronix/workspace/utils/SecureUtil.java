/*
 * Hashing and random-string helpers: MD5 and HMAC-SHA256 digests returned as unwrapped Base64
 * text, and random letter strings drawn from SecureRandom.
 */
package com.norronix.workspace.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecureUtil {
  public static String getMd5(String input)
  {
    String result = null;
    try {
      byte[] bytesOfMessage;
      byte[] digest;

      MessageDigest md = MessageDigest.getInstance("MD5");
      // A null input throws here and, like any failure, is swallowed, so the method returns null.
      bytesOfMessage = input.getBytes("UTF-8");
      md.update(bytesOfMessage,0,bytesOfMessage.length);
      digest= md.digest();
      // The 16-byte digest becomes a 24-character Base64 string, with padding and no line breaks.
      result = new String(android.util.Base64.encode(digest, Base64.NO_WRAP),"UTF-8");
    } catch (Exception ignored) {}
    return result;
  }

  public static String getHmacSHA256(String message) {
    String hashedMessage = null;
    try {
      final String secret = "fS9JCfS5jj4LUjrZATX0oi==";
      byte[] message_bytes = message.getBytes(StandardCharsets.UTF_8);
      Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
      SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
      sha256_HMAC.init(secret_key);
      hashedMessage = new String(android.util.Base64.encode(sha256_HMAC.doFinal(message_bytes), Base64.NO_WRAP), StandardCharsets.UTF_8);
    } catch (Exception ex) {
      // On failure the result stays null. The logging call has no effect, so the failure is
      // silent.
      LogUtil.d("SecureUtil", "Exception in HmacSHA256: " + ex.getMessage());
    }
    return hashedMessage;
  }

  public static String generateSecureRandomString(int stringLength)
  {
    final String AB = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    SecureRandom rnd = new SecureRandom();

    StringBuilder sb = new StringBuilder(stringLength);
    // Each character is drawn uniformly from the 52 letters. A length of 0 yields an empty string,
    // while a negative length already fails in the StringBuilder constructor.
    for( int i = 0; i < stringLength; i++ )
      sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );

    return sb.toString();
  }
}
