/*
 * Signs a text with HMAC-SHA1 under a key, both encoded as UTF-8, and returns the digest as
 * Base64; MqttSimple uses it for the connection password.
 */
package com.aldetia.artplatform.ui.utils.mqtt;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MQTTTool {


  public static String macSignature(String text, String key) throws InvalidKeyException, NoSuchAlgorithmException {
    Charset charset = Charset.forName("UTF-8");
    String algorithm = "HmacSHA1";
    Mac mac = Mac.getInstance(algorithm);
    mac.init(new SecretKeySpec(key.getBytes(charset), algorithm));
    byte[] bytes = mac.doFinal(text.getBytes(charset));
    // NO_WRAP leaves out line breaks, so a 20-byte SHA1 digest becomes a single 28-character
    // string.
    return new String(Base64.encode(bytes, Base64.NO_WRAP),charset);
  }


}
