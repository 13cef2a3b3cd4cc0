/*
 * Checks the response converter that CustomGsonConverterFactory builds for a key. A reply
 * encrypted with that key is decrypted and parsed into LoginResult. A reply that is already plain
 * JSON is parsed unchanged. A reply encrypted under another key makes convert throw IOException.
 */
package com.aldetia.artplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.aldetia.artplatform.ui.result.LoginResult;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.EncryptUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.annotation.Annotation;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class WireSchemeTest {

    /**
     * Builds the converter for key and runs body through it as a text/plain response, passing null
     * as the Retrofit argument.
     */
    private LoginResult read(String key, String body) throws Exception {
        return (LoginResult) CustomGsonConverterFactory.create(key)
                .responseBodyConverter(LoginResult.class, new Annotation[0], null)
                .convert(ResponseBody.create(MediaType.parse("text/plain"), body));
    }

    @Test
    public void encryptedReplyIsReadWithTheRequestKey() throws Exception {
        String key = EncryptUtils.md5("0" + 1700000000000L).substring(0, 16);
        String cipher = EncryptUtils.encrypt(key, "{\"code\":\"0\",\"message\":\"成功\"}");
        // The ciphertext must not start like a JSON object, so the read below goes through
        // decryption rather than the plain-reply path.
        assertNotEquals('{', cipher.charAt(0));
        LoginResult result = read(key, cipher);
        assertEquals("0", result.getCode());
        assertEquals("成功", result.getMessage());
    }

    @Test
    public void plainErrorReplyIsReadAsIs() throws Exception {
        LoginResult result = read("0123456789abcdef", "{\"code\":\"401\",\"message\":\"签名错误\"}");
        assertEquals("401", result.getCode());
    }

    @Test(expected = java.io.IOException.class)
    public void replyUnderAnotherKeyIsRefused() throws Exception {
        String cipher = EncryptUtils.encrypt("0123456789abcdef", "{\"code\":\"0\"}");
        read("fedcba9876543210", cipher);
    }
}
