/*
 * Checks AesUtils with a 16-byte key and text that mixes Latin and Chinese characters, so both
 * UTF-8 conversions are exercised.
 */
package com.galtaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class AesUtilsTest {

    private static final String TEXT = "s测试 mixed 文本";
    private static final String KEY = "1234567890123456";

    @Test
    public void roundTripGivesBackTheText() throws Exception {
        String cipherText = AesUtils.doAesEncrypt(TEXT, KEY);
        assertNotEquals(TEXT, cipherText);
        assertEquals(TEXT, AesUtils.doAesDecrypt(cipherText, KEY));
    }

    @Test
    public void anotherKeyDoesNotGiveBackTheText() throws Exception {
        String cipherText = AesUtils.doAesEncrypt(TEXT, KEY);
        String result;
        // A wrong key usually fails the PKCS5 padding check and throws. When the padding happens
        // to look valid, the test instead requires the decrypted text to differ.
        try {
            result = AesUtils.doAesDecrypt(cipherText, "6543210987654321");
        } catch (javax.crypto.BadPaddingException e) {
            return;
        }
        assertNotEquals(TEXT, result);
    }
}
