/*
 * Static helpers that read a raw Android resource into a string, capitalize a word, turn a hex
 * string into bytes and XOR two byte arrays. CryptoUtils uses the XOR helper to build its key
 * password, and Vault uses the hex parser to read its IV. The methods share no state.
 */
package com.fenvavel.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;

public class CommonUtils {
	/**
	 * Read text response from raw resource in APK
	 * 
	 * @param context
	 * @param resId
	 * @return String
	 */
	public static String readRawResource(Context context, int resId) {
		// The stream is closed in the finally block; a read or decoding failure is only printed,
		// so the caller gets whatever text was copied before it.
		InputStream inputStream = context.getResources().openRawResource(resId);
		Writer writer = new StringWriter();

		char[] buffer = new char[4096];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(
					inputStream, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
            reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return writer.toString();
	}
	
	public static String initCap(String input) {
        // Upper-cases the first character and lower-cases the rest under US rules, so "hELLO"
        // becomes "Hello"; null returns null, and a non-null input must hold at least one
        // character.
        return input!=null ? input.substring(0, 1).toUpperCase(Locale.US) + input.substring(1, input.length()).toLowerCase(Locale.US) : null;
	}

	public static void handleException(String tag, String message) {
	}

	public static byte[] parseHexStringToByteArray(String s) {
	    int len = s.length();
	    // Each pair of hex digits makes one byte, so "0aFF" gives {0x0A, (byte) 0xFF}; the string
	    // is expected to have an even length.
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}	
	
	public static byte[] xor(byte[] x, byte[] y) {
	    // The result is as long as the longer array and the shorter one is padded with zeros, so
	    // the extra bytes copy the longer array unchanged.
	    byte[] result = new byte[Math.max(x.length, y.length)];
	    for (int i=0; i<result.length; i++) {
	        result[i] = (byte) ( (i<x.length?x[i]:0) ^ (i<y.length?y[i]:0));
	    }
	    return result;
	}	
}
