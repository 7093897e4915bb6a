package com.elnoren.customclass;

import android.content.Context;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** DES (ECB, PKCS5 padding) with a key from the key string's UTF-8 bytes; cipher text as Base64. */
public class DES {
	private static DES instance;

	public static synchronized DES getInstance(Context ctx) {
		if (instance == null)
			instance = new DES();
		return instance;
	}

	private Cipher cipher(String key, int mode) throws Exception {
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return c;
	}

	// "" (or null) stays ""
	public String EncrypString(String key, String plain) {
		if (plain == null || plain.length() == 0)
			return "";
		try {
			return Base64.encodeToString(cipher(key, Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	// "" for "" or for text that does not decrypt with this key
	public String DecrypString(String key, String data) {
		if (data == null || data.length() == 0)
			return "";
		try {
			return new String(cipher(key, Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
