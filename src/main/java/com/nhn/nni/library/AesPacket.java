package com.nhn.nni.library;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The push protocol's packet frame. A frame is a 4-byte big-endian length of what follows, a flag
 * byte (0: the body is the packet's UTF-8 JSON; 1: it is encrypted) and the body. An encrypted
 * body is a random 16-byte IV followed by the packet encrypted with AES/CBC/PKCS5Padding under the
 * session key, whose bytes are the UTF-8 bytes of the key string the server sent (16 characters:
 * AES-128). Until a session key is in use, packets go unencrypted; the server's key becomes
 * pending with {@link #setNewSecretKey} and in use with {@link #setAesSecretKey}(true), and every
 * closed connection ends its use.
 */
public final class AesPacket {

	/**
	 * A 4-byte length plus the flag byte.
	 */
	public static final int HEADER_SIZE = 5;
	private static final byte PLAIN = 0;
	private static final byte ENCRYPTED = 1;
	private static final String TRANSFORM = "AES/CBC/PKCS5Padding";
	private static final SecureRandom sRandom = new SecureRandom();
	private static final AesPacket sInstance = new AesPacket();

	/**
	 * Volatile, so a key set on one thread is seen by the sending and receiving threads.
	 */
	private volatile byte[] mPendingKey;
	private volatile byte[] mKey;
	private byte[] mPacket;

	private AesPacket() {
	}

	public static AesPacket getInstance() {
		return sInstance;
	}

	/** Puts the pending key in use, or, with false, ends the use of any key. */
	public void setAesSecretKey(boolean valid) {
		// True before any setNewSecretKey puts null in use, so packets stay plain.
		mKey = valid ? mPendingKey : null;
	}

	public void setNewSecretKey(String key) {
		// The string must encode to an AES key length. Otherwise frame and open throw
		// InvalidKeyException.
		mPendingKey = key.getBytes(StandardCharsets.UTF_8);
	}

	/** The key in use, or null. */
	byte[] getKey() {
		return mKey;
	}

	public synchronized void createPacket(byte[] json) throws IOException {
		try {
			// Uses whichever key is in use at the moment of the call.
			mPacket = frame(json, mKey);
		} catch (GeneralSecurityException e) {
			throw new IOException("packet encryption failed", e);
		}
	}

	public synchronized byte[] getPacketBytes() {
		return mPacket;
	}

	/** A frame of the packet: encrypted under the key, or plain when the key is null. */
	public static byte[] frame(byte[] json, byte[] key) throws GeneralSecurityException {
		byte[] body = json;
		if (key != null) {
			// A fresh random IV per frame, sent ahead of the cipher text, so the same packet never
			// encrypts the same way twice.
			byte[] iv = new byte[16];
			sRandom.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORM);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(iv, 0, iv.length);
			byte[] encrypted = cipher.doFinal(json);
			out.write(encrypted, 0, encrypted.length);
			body = out.toByteArray();
		}
		// For example, 20 bytes of plain JSON give length 21 and a 25-byte frame. Encrypted, PKCS5
		// pads them to 32, plus the 16-byte IV makes a 48-byte body, length 49 and a 53-byte
		// frame.
		return ByteBuffer.allocate(HEADER_SIZE + body.length).putInt(body.length + 1)
				.put(key != null ? ENCRYPTED : PLAIN).put(body).array();
	}

	/** The packet of a frame's flag and body; an encrypted body needs the key. */
	public static byte[] open(byte flag, byte[] body, byte[] key) throws GeneralSecurityException {
		// Any flag other than 0 is treated as encrypted.
		if (flag == PLAIN) {
			return body;
		}
		if (key == null) {
			throw new GeneralSecurityException("encrypted packet without a session key");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORM);
		// The first 16 bytes are the IV and the rest is the cipher text.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(body, 0, 16));
		return cipher.doFinal(body, 16, body.length - 16);
	}
}
