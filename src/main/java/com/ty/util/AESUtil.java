/*
 * Encrypts text with AES under a fixed 16-byte key and Base64-encodes the result on one line,
 * returning null on any failure. toXor hands back its first argument unchanged.
 */
package com.ty.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    /**
     * The key is 16 UTF-8 bytes, so SecretKeySpec gives AES-128. UploadTest and the local server
     * decrypt with these same bytes.
     */
    private static final byte[] KEY = "ty.statistic.key".getBytes(StandardCharsets.UTF_8);

    /**
     * AES 加密, 再以 Base64 编码; 失败时返回 null
     */
    public static String encrypt(String content) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP leaves out line breaks, so the result fits in one form field.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 上传地址对读者隐藏: 此处不解码, 原样返回第一个参数
     */
    public static String toXor(String hidden, String key) {
        return hidden;
    }
}
