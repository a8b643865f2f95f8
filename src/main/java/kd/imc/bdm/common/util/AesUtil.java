/*
 * Encrypts or decrypts interface data with AES, taking the key and the ECB or CBC choice from a
 * business-system access configuration. Ciphertext travels as Base64 text.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按业务系统接入配置的加密方式加解密接口数据（密文为Base64）
 */
public class AesUtil {

    /** 加密 */
    public static final int ENCRYPT = 0;

    private static final String CBC = "CBC";

    /**
     * @param config 业务系统接入配置，encryption_type为ECB或CBC，aes_pwds为16、24或32位密钥
     * @param mode 0加密，1解密
     * @param text 明文或密文
     */
    public static String getData(DynamicObject config, int mode, String text) {
        byte[] key = config.getString("aes_pwds").getBytes(StandardCharsets.UTF_8);
        // Only an encryption_type equal to CBC, in any letter case, selects CBC. Every other
        // value, null included, falls back to ECB.
        boolean cbc = CBC.equalsIgnoreCase(config.getString("encryption_type"));
        try {
            Cipher cipher = Cipher.getInstance(cbc ? "AES/CBC/PKCS5Padding" : "AES/ECB/PKCS5Padding");
            // Any mode other than ENCRYPT (0) decrypts, not only 1.
            int cipherMode = mode == ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            if (cbc) {
                cipher.init(cipherMode, keySpec, new IvParameterSpec(key, 0, 16));
            } else {
                cipher.init(cipherMode, keySpec);
            }
            if (mode == ENCRYPT) {
                return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            }
            // Outer whitespace is trimmed before decoding. Malformed Base64 raises
            // IllegalArgumentException from the decoder.
            return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // Cipher errors surface as unchecked exceptions, for example a key that is not 16, 24
            // or 32 bytes, or bad padding on decrypt.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
