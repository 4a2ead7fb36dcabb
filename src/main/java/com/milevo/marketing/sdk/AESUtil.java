package com.milevo.marketing.sdk;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The marketing API's request encryption: AES-128/CBC/PKCS5 under the SDK's key with a fixed IV, so
 * that the same text always gives the same cipher text, written as URL-safe Base64 without padding
 * so that it can follow "param=" in a form body.
 */
public class AESUtil {

	/**
	 * Each must be 16 bytes: the AES-128 key size and the block size.
	 */
	private static final byte[] KEY = "mlv-mkt-sdk-key1".getBytes();
	private static final byte[] IV = "mlv-mkt-sdk-iv-1".getBytes();

	public static String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		// UTF-8 is named explicitly so the cipher text doesn't depend on the device's default
		// charset.
		byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
		return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
