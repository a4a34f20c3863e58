/*
 * Encrypts a short sample string with AesUtils under a fixed key, prints the result, then decrypts
 * it and prints the recovered text.
 */
package com.galtaria;

import com.galtaria.util.AesUtils;

public class MainTest {


    public static void main(String[] args) throws Exception {

        // Mixes an ASCII letter with non-ASCII characters, so multi-byte text goes through the
        // round trip.
        String srcPlainText = "s测试";

        String key = "1234567890123456";

        String cipherText = AesUtils.doAesEncrypt(srcPlainText,key);

        System.out.println("密文:" + cipherText);

        // Uses the same key as encryption.
        String plainText = AesUtils.doAesDecrypt(cipherText,key);

        System.out.println("原文:" + plainText);
    }


}
