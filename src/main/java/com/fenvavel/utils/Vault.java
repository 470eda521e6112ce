/*
 * Licensing helpers. One getLicenseKey overload joins nine fixed string parts into one constant;
 * the other decrypts a payload with AES. getDeveloperToken picks an identifying string by token
 * type. The class holds no state.
 */
package com.fenvavel.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Vault {

    /**
     * Token type codes read by the switch in getDeveloperToken.
     */
    public final static int TOKEN_UNLIMITED = 0;
    public final static int TOKEN_LIMIT_DEVICE = 1;
    public final static int TOKEN_LIMIT_TIME = 2;

    public static String getLicenseKey(Context ctx) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String part0 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApI";
        String part1 = "uP4ogQvQd/QWoZyL02vnhyTRVxchp+iD6KKEvHkhKnbhqw";
        String part2 = "1kQoLcIPqEamEvAdQY1EEo+HwjH0ONabxK8iOQp4ndAWuS";
        String part3 = "mU5oCzxYtYf15FzkJNfLaxYg8gMbS1o8XDc6Yu0+3QalRc";
        String part4 = "fUOoL8KnDtnixyxcZXriE1YvHR3WWzbxJznj25wH5RibVO";
        String part5 = "Az5pFY5gSviG3br4FogWF/nFh6IQjP/6I6f0vaTVVtWe3W";
        String part6 = "vRPqsVtQyqATQ9souEUwJUSO0/+k+za2HvTo5LrKTX8ARJ";
        String part7 = "FDv4b5kgubFoYGRLklA9zLTaJYi78NzUmBax6lE3b255/F";
        String part8 = "cBSXVN4YXcVTyFO53QIDAQAB";

        // Returns the same concatenation on every call.
        return part0 + part1 + part2 + part3 + part4 + part5 + part6 + part7 + part8;
    }

    /*
    Decrypts content whose first 32 hex characters are the IV and the rest is Base64 ciphertext,
    using the SHA-256 of the package name as AES key.
     */
    public static String getLicenseKey(String content, String packageName) throws NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        // content must hold at least 32 characters; those 32 hex characters give the 16-byte IV
        // that AES CBC needs.
        String ivHexString = content.substring(0, 32);
        String encryptedText = content.substring(32);

        byte[] ivByteData = CommonUtils.parseHexStringToByteArray(ivHexString);
        byte[] encryptedByteArray = Base64.decode(encryptedText, Base64.DEFAULT);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        IvParameterSpec ivParams = new IvParameterSpec(ivByteData);

        SecretKeySpec sks = new SecretKeySpec(HashUtils.SHA256(packageName.getBytes()), "AES");

        cipher.init(Cipher.DECRYPT_MODE, sks, ivParams);

        byte[] decryptedByteArray = cipher.doFinal(encryptedByteArray);

        // UTF-8 is named explicitly here, unlike the platform default charset used in PKCSUtils.
        return new String(decryptedByteArray, Charset.forName("UTF-8"));
    }

    public static String getDeveloperToken(Context ctx, int tokenType) {
        String result = "";
        // Unlimited tokens return the package name and device-limited tokens the Android ID;
        // time-limited and unknown types return an empty string.
        switch (tokenType) {
            case TOKEN_UNLIMITED:
                result = ctx.getPackageName();
                break;
            case TOKEN_LIMIT_DEVICE:
                result = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
                break;
            case TOKEN_LIMIT_TIME:
                break;
            default:
                break;
        }

        return result;
    }

}
