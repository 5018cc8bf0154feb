/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns Base64 text, and decrypts
 * such text back. Both methods derive the same 16-byte key from a UTF-8 string and pass that same
 * array as the IV, so each call stands alone and keeps no state.
 */
package com.bellarex.psjoy.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*This class provides encryption and decryption methods for texts encrypted using
 * AES algorithm.
 */
public class AesCipher {

    public static String encrypt(String plainText) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher= Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] fixedKey = new byte[16];
        byte[] bytesKey = "YOUR_SECRET_KEY".getBytes("UTF-8");

        // Copies at most 16 bytes: a 20-byte string keeps its first 16, while a 10-byte one leaves
        // bytes 10 to 15 zero, giving the 16-byte length an AES-128 key needs.
        System.arraycopy(bytesKey, 0, fixedKey, 0, bytesKey.length>fixedKey.length ? fixedKey.length : bytesKey.length );
        SecretKeySpec key = new SecretKeySpec(fixedKey, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(fixedKey));
        byte[] results=cipher.doFinal(plainText.getBytes("UTF-8"));
        // Base64.DEFAULT may break the text into lines; decrypt decodes with the same flag.
        return Base64.encodeToString(results, Base64.DEFAULT);
    }

    public static String decrypt(String textToDecrypt) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher= Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] fixedKey = new byte[16];
        byte[] bytesKey = "YOUR_SECRET_KEY".getBytes("UTF-8");

        System.arraycopy(bytesKey, 0, fixedKey, 0, bytesKey.length>fixedKey.length ? fixedKey.length : bytesKey.length );
        SecretKeySpec key = new SecretKeySpec(fixedKey, "AES");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(fixedKey));
        // Fallback if decryption throws: the catch only logs, so the method then returns a string
        // decoded from this zero-filled array, one byte per input character.
        byte[] results = new byte[textToDecrypt.length()];
        try {
            results=cipher.doFinal(Base64.decode(textToDecrypt, Base64.DEFAULT));
        }catch(Exception e) {
            android.util.Log.i("Erron in Decryption",e.toString());
        }
        return new String(results,"UTF-8");
    }
}
