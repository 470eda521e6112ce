/*
 * Keeps a per-device AES key and IV for encrypting strings. initCrypto must run first: when any of
 * the uuid, salt or iv preferences is empty, it creates a random 8-byte salt, a random UUID and a
 * cipher-block-sized IV, and saves them Base64-encoded in default shared preferences. The
 * constructor reads them back, XORs the UUID bytes with the package name bytes, and Base64-encodes
 * the result as the password. It then derives the key through PKCSUtils.getKey. encrypt and
 * decrypt hand the stored key and IV to PKCSUtils.
 */
package com.fenvavel.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class CryptoUtils {
	
	/**
	 * Derived once in the constructor and reused by every encrypt and decrypt call.
	 */
	public SecretKey key;
	/**
	 * IV decoded from preferences and passed unchanged to each cipher call.
	 */
	public byte [] iv;
	public byte [] salt;

	public String uuid;
	public String seed;
	
	@SuppressLint("TrulyRandom")
	public static void initCrypto(Context context) throws NoSuchPaddingException, NoSuchAlgorithmException,
			UnsupportedEncodingException {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Nothing is regenerated while all three values exist, so the derived key stays stable
        // across runs; a new salt would yield a different key, and earlier ciphertext could no
        // longer be decrypted.
        if ( settings.getString("uuid", "").equals("") || settings.getString("salt", "").equals("") || settings.getString("iv", "").equals("") ) {
        	
        	//	Create new set of crypto variables for this device and preserve it when it's needed
            SecureRandom random = new SecureRandom();

            // Generate a 8 bytes (64 bits) salt
            byte[] salt = new byte[8];
        	random.nextBytes(salt);

            String uuid = UUID.randomUUID().toString();
            
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[cipher.getBlockSize()]; //16 bytes IV
            random.nextBytes(iv);
            
            String passwd = context.getPackageName();
            String seed = Base64.encodeToString(CommonUtils.xor(uuid.getBytes(), salt), Base64.DEFAULT);
	        
			// Create editor and save it in shared preference
        	SharedPreferences.Editor editor = settings.edit();

        	editor.putString("uuid", uuid);
        	editor.putString("salt", Base64.encodeToString(salt, Base64.DEFAULT));
        	editor.putString("iv", Base64.encodeToString(iv, Base64.DEFAULT));
        	// apply updates the in-memory preferences at once and writes to disk later, so a
        	// constructor call right after this one already reads the new values.
        	editor.apply();
        }
	}

	
	public CryptoUtils(Context context) throws NoSuchAlgorithmException,
			UnsupportedEncodingException, InvalidKeySpecException {
		
		//	Restore crypto variables from shared preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // These reads depend on initCrypto having stored the values; without them the salt and IV
        // decode from empty strings.
        salt = Base64.decode(settings.getString("salt", ""), Base64.DEFAULT);
        iv = Base64.decode(settings.getString("iv", ""), Base64.DEFAULT);
        uuid = settings.getString("uuid", "");
        
        // Password for key derivation: the UUID bytes XORed with the package name bytes, padded to
        // the longer length, then Base64-encoded. The same stored UUID and package always give the
        // same password.
        seed = Base64.encodeToString(CommonUtils.xor(uuid.getBytes(), context.getPackageName().getBytes()), Base64.DEFAULT);
        
        //	Derive the AES key from seed and salt
        key = PKCSUtils.getKey(seed, salt);        
	}
	
	public String decrypt(String cipherText) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {

		// Expects Base64 text produced by encrypt with this same key and IV; a mismatch normally
		// surfaces as BadPaddingException.
		return PKCSUtils.decrypt(key, iv, cipherText);
	}

	public String encrypt(String cleartext) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		
		// The text is encoded with the platform default charset before encryption, and Base64 text
		// is returned.
		return PKCSUtils.encrypt(key, iv, cleartext);
	}

}
