/*
 * Runs AES in CBC mode with PKCS5 padding over a key and IV supplied by the caller, in byte-array
 * and Base64-string forms, and derives password-based keys. The string overloads convert text with
 * the platform default charset and wrap the byte overloads. getKey turns a password and salt into
 * a 256-bit AES key using 1024 iterations. Encryption and decryption must use the same key and IV
 * to round-trip.
 */
package com.fenvavel.utils;

import android.os.Build;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PKCSUtils {
	
	public static byte[] encrypt(SecretKey key, byte[] iv, byte[] clearText)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {

		// A new Cipher is created on each call, so no cipher state is shared; the IV must be 16
		// bytes, the AES block size.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec ivParams = new IvParameterSpec(iv);
		cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
		
		return cipher.doFinal(clearText);
	}

	public static String encrypt(SecretKey key, byte[] iv, String clearText)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {
		
		byte[] clearBytes = clearText.getBytes();
		
		// Base64.DEFAULT inserts line breaks, which the decoding overload accepts.
		return Base64.encodeToString(encrypt(key, iv, clearBytes), Base64.DEFAULT);
	}

	public static byte[] decrypt(SecretKey key, byte[] iv, byte[] cipherText)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec ivParams = new IvParameterSpec(iv);
		cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
		
		return cipher.doFinal(cipherText);
	}

	public static String decrypt(SecretKey key, byte[] iv, String cipherText)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {

		byte[] cipherBytes = Base64.decode(cipherText,Base64.DEFAULT);
		byte[] uncipherBytes = decrypt(key, iv, cipherBytes);
		
		// Decoded with the platform default charset, matching the encoding overload.
		return new String(uncipherBytes);
	}
	
	public static SecretKey getKey(String passwd, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// From Gingerbread on, PBKDF2WithHmacSHA1 is used; older SDKs fall back to a SHA-256 AES
		// PBE algorithm.
		String algorithm = Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD?"PBKDF2WithHmacSHA1":"PBEWITHSHA256AND256BITAES-CBC-BC";
		// 1024 iterations with a 256-bit output. The encoded bytes become a raw AES key, so the
		// same password and salt always give the same key.
		KeySpec keySpec = new PBEKeySpec(passwd.toCharArray(), salt, 1024, 256);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
		byte [] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
		SecretKey result = new SecretKeySpec(keyBytes, "AES");

		return result;
	}

}
