/*
 * AES helpers built on javax.crypto: the String methods convert the key with getBytes, run the
 * ECB-named byte methods and carry the ciphertext as Base64 using the same URL-safe, unwrapped
 * flags in both directions. The CBC byte methods take an IV as well. Every byte method returns an
 * empty array instead of running the cipher when any input is null or empty, and the String
 * methods turn a GeneralSecurityException into a null result. keyFilter is not called by the other
 * methods, so callers must apply it to get a 16-character key themselves.
 */
package li.yapp.sdk.model;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class YLSecurity {

    public YLSecurity() {
        super();
    }

    // 16桁キーにするフィルター
    public String keyFilter(String key) {

        // Forces the key to exactly 16 characters. Example: "abc" gets 13 spaces appended; a
        // 20-character key keeps its first 16; a 16-character key is returned unchanged. A null
        // key throws at length().
        String limitKey = key;

        // 16桁にするため、足りなければスペースでうめる
        if (limitKey.length() < 16) {
            int count = 16 - limitKey.length();
            for (int i = 0; i < count; i++) {
                limitKey += " ";
            }
        }

        // 16桁おおかったら先頭16桁のみにする
        if (limitKey.length() > 16) {
            limitKey = limitKey.substring(0, 16);
        }

        return limitKey;
    }

    // String type AES Encrypt
    public String encrypt(String key, String ivString, String src) {
        // Stays null when the cipher throws, for example when the key bytes are not a valid AES
        // key length such as 16, 24 or 32.
        String result = null;
        try {
            byte[] res = encryptECB(key.getBytes(), src.getBytes());
            // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP omits line breaks;
            // decrypt must decode with the same flags, which it does.
            result = Base64.encodeToString(res, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return result;
    }

    // AES Encrypt(CBC)
    public byte[] encrypt(byte[] raw, byte[] ivbyte, byte[] clear) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // Empty array rather than null is returned when any argument is null or empty.
        byte[] encodeData = {};

        if (raw != null && ivbyte != null && clear != null && raw.length != 0 && ivbyte.length != 0 && clear.length != 0) {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivbyte);
            // CBC with PKCS5 padding needs a 16-byte IV, or init throws
            // InvalidAlgorithmParameterException.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // 暗号化
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            encodeData = cipher.doFinal(clear);
        }

        return encodeData;
    }

    // AES Encrypt(ECB)
    public byte[] encryptECB(byte[] raw, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        byte[] encodeData = {};

        if (raw != null && clear != null && raw.length != 0 && clear.length != 0) {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            // The bare "AES" transformation leaves mode and padding to the provider's default.
            Cipher cipher = Cipher.getInstance("AES");
            // 暗号化
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            encodeData = cipher.doFinal(clear);
        }

        return encodeData;
    }

    // String type AES Decrypt
    public String decrypt(String key, String ivString, String encrypted) {

        try {
            byte[] result = decryptECB(key.getBytes(), Base64.decode(encrypted, Base64.URL_SAFE | Base64.NO_WRAP));
            // An empty result from the byte method, as for empty input, is reported as null, not
            // as an empty string.
            if (result == null || result.length == 0) return null;
            // Decodes with the platform default charset, matching the default-charset getBytes
            // used when encrypting.
            return new String(result);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        return null;
    }

    // AES Decrypt
    public byte[] decrypt(byte[] raw, byte[] ivbyte, byte[] encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        byte[] decodeData = {};

        if (raw != null && ivbyte != null && encrypted != null && raw.length != 0 && ivbyte.length != 0 && encrypted.length != 0) {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivbyte);
            // Must match the transformation, key and IV used by the CBC encrypt method, or doFinal
            // throws BadPaddingException.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // 復号
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            decodeData = cipher.doFinal(encrypted);
        }

        return decodeData;
    }

    // AES Decrypt(ECB)
    public byte[] decryptECB(byte[] raw, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        byte[] decodeData = {};

        if (raw != null && encrypted != null && raw.length != 0 && encrypted.length != 0) {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            // Uses the same provider-default transformation as encryptECB, so both must run on the
            // same provider defaults.
            Cipher cipher = Cipher.getInstance("AES");
            // 復号
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            decodeData = cipher.doFinal(encrypted);
        }

        return decodeData;
    }

}
