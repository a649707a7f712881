/*
 * Computes an MD5 hex digest of a string, and does AES/CBC/PKCS5 encryption and decryption keyed
 * by a caller-supplied string. Both encrypt overloads return Base64 bytes, and both decrypt
 * overloads Base64-decode their input first, so the output of either encrypt can be passed to
 * either decrypt. Every cipher method builds the key from the whole secret's UTF-8 bytes and the
 * IV from its first 16 characters, so both sides need the identical secret string. No state is
 * kept between calls.
 */
package renbefen.cloud.utils;

import android.util.Base64;

import renbefen.cloud.Mobster;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataUtils {
    private static final String MD5 = "MD5";
    private static final String UTF_8_CHARSET = "UTF-8";
    private static final String AES_ALHORITM = "AES";

    /**
     * Hashes the platform-default-charset bytes of input and renders the 16-byte digest as 32
     * lowercase hex characters. A null input throws a NullPointerException inside the inner try,
     * which only the outer catch handles, so the method returns null.
     */
    public static String md5Creator(String input) {
        try {

            // If MD5 is unavailable, the empty array survives, BigInteger of it is zero, and the
            // method returns 32 zeros instead of failing.
            byte[] result = new byte[0];
            try {
                MessageDigest messageDigest = MessageDigest.getInstance(MD5);
                messageDigest.reset();
                messageDigest.update(input.getBytes());
                result = messageDigest.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // Signum 1 reads the digest as a positive number, so a first byte with its high bit
            // set does not produce a minus sign.
            BigInteger bigInt = new BigInteger(1, result);
            StringBuilder hashtext = new StringBuilder(bigInt.toString(16));
            // toString drops leading zero nibbles. For example, a digest starting with 0x0A gives
            // 31 characters, so zeros are prepended until there are 32.
            while (hashtext.length() < 32) {
                hashtext.insert(0, "0");
            }
            return hashtext.toString();
        } catch (Exception ex) {
            if (Mobster.getSdkMode() == Mobster.DEBUG) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Encrypts the UTF-8 bytes of data and returns Base64 text as bytes, wrapped per
     * Base64.DEFAULT. A secret shorter than 16 characters throws from substring. A secret whose
     * UTF-8 length is not an AES key size (16, 24 or 32 bytes) makes init throw
     * InvalidKeyException.
     */
    public static byte[] encrypt(String secretKey, String data) throws UnsupportedEncodingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        if (secretKey == null) {
            throw new IllegalArgumentException("Please provide SecretKey");
        } else if (data == null) {
            throw new IllegalArgumentException();
        }

        // With an ASCII secret, the first 16 characters give exactly the 16-byte block CBC needs.
        // Multibyte characters give a longer array, which init rejects with
        // InvalidAlgorithmParameterException.
        byte[] iv = secretKey.substring(0, 16).getBytes(UTF_8_CHARSET);
        byte[] keyBytes = secretKey.getBytes(UTF_8_CHARSET);

        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, AES_ALHORITM);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

        byte[] encrypted = cipher.doFinal(data.getBytes(UTF_8_CHARSET));

        return Base64.encode(encrypted, Base64.DEFAULT);
    }

    /**
     * Same steps as the String overload, but it encrypts the raw bytes, so the caller picks the
     * plaintext encoding.
     */
    public static byte[] encrypt(String secretKey, byte[] data) throws UnsupportedEncodingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        if (secretKey == null) {
            throw new IllegalArgumentException("Please provide SecretKey");
        } else if (data == null) {
            throw new IllegalArgumentException();
        }

        byte[] iv = secretKey.substring(0, 16).getBytes(UTF_8_CHARSET);
        byte[] keyBytes = secretKey.getBytes(UTF_8_CHARSET);

        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, AES_ALHORITM);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

        byte[] encrypted = cipher.doFinal(data);

        return Base64.encode(encrypted, Base64.DEFAULT);
    }

    /**
     * Returns the raw plaintext bytes. A different secret or altered input usually surfaces as
     * BadPaddingException from doFinal.
     */
    public static byte[] decrypt(String secretKey, String encrypted) throws UnsupportedEncodingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        if (secretKey == null) {
            throw new IllegalArgumentException("Please provide SecretKey");
        } else if (encrypted == null) {
            throw new IllegalArgumentException();
        }

        // Malformed Base64 throws IllegalArgumentException here, before any cipher work.
        byte[] encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT);
        byte[] iv = secretKey.substring(0, 16).getBytes(UTF_8_CHARSET);
        byte[] keyBytes = secretKey.getBytes(UTF_8_CHARSET);

        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, AES_ALHORITM);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

        return cipher.doFinal(encryptedBytes);
    }

    /**
     * Inverse of encrypt(String, String): decodes the Base64 bytes, decrypts them, and reads the
     * plaintext as UTF-8.
     */
    public static String decrypt(String secretKey, byte[] cipherText) throws IllegalArgumentException, UnsupportedEncodingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        if (secretKey == null) {
            throw new IllegalArgumentException("Please provide SecretKey");
        } else if (cipherText == null) {
            throw new IllegalArgumentException();
        }

        byte[] iv = secretKey.substring(0, 16).getBytes(UTF_8_CHARSET);
        byte[] keyBytes = secretKey.getBytes(UTF_8_CHARSET);

        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, AES_ALHORITM);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

        byte[] decrypted = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));

        return new String(decrypted, UTF_8_CHARSET);
    }
}
