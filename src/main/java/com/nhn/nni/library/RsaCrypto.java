/*
 * Generates a 2048-bit RSA key pair, publishes its public modulus and exponent as base-36 strings,
 * and encrypts or decrypts with PKCS#1 padding. The key pair is static and is set only by
 * createKey, so that call must come before getPublicKey, encrypt or either decrypt. The String
 * form of decrypt turns a radix-encoded number from the server into a modulus-length block before
 * decrypting it. It then builds a String from the result using the platform default charset.
 */
package com.nhn.nni.library;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RsaCrypto {
    private static final String TRANSFORM_RSA = "RSA";
    /**
     * Key length in bits; RsaBufferPool derives its 256-byte block size from it.
     */
    static final int RSA_KEY_SIZE = 2048;
    private static final int STRING_RADIX = 36;
    
    private static final String TRANSFORM_PKCS1 = "RSA" + "/" + "ECB/PKCS1Padding";
    private static final String TRANSFORM_NOPADDING = "RSA" + "/" + "ECB/NoPadding";
	
	private static RsaCrypto instance = null;
	
    private static KeyPair rsaKeyPair;
	
	private String publicKeyModulus;
	private String publicKeyExponent;
	

	public static RsaCrypto getInstance() {
		if (instance == null) {
			instance = new RsaCrypto();
		}

		return instance;
	}
	
	public PublicKey getPublicKey() {
		return rsaKeyPair.getPublic();
	}
	
	public String getPublicKeyModulus() {
		return publicKeyModulus;
	}
	
	public String getPublicKeyExponent() {
		return publicKeyExponent;
	}
	
	public int getStringRadix() {
		return STRING_RADIX;
	}
	
    public void createKey() throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(TRANSFORM_RSA);

        keyPairGenerator.initialize(RSA_KEY_SIZE);
        rsaKeyPair = keyPairGenerator.generateKeyPair();
        
        //PublicKey를 Modulus와 PublicKeyExponent로 변환
        KeyFactory keyFactory = KeyFactory.getInstance(TRANSFORM_RSA);
        RSAPublicKeySpec publicSpec = (RSAPublicKeySpec) keyFactory.getKeySpec(rsaKeyPair.getPublic(),RSAPublicKeySpec.class);
        // getStringRadix reports the same radix, so a peer can parse these strings back into
        // numbers.
        publicKeyModulus = publicSpec.getModulus().toString(STRING_RADIX);
        publicKeyExponent = publicSpec.getPublicExponent().toString(STRING_RADIX);
    }
    
    public byte[] encrypt(byte[] plainByte) throws Exception {
    	PublicKey publicKey = rsaKeyPair.getPublic();
    	
        Cipher rsaCipher = Cipher.getInstance(TRANSFORM_PKCS1);

        rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
        
        return rsaCipher.doFinal(plainByte);
    }

    public byte[] decrypt(byte[] cipherByte) throws Exception {
    	PrivateKey privateKey = rsaKeyPair.getPrivate();    	
    	
        // A new Cipher is created on each call, so no cipher state carries over between calls.
        Cipher rsaCipher = Cipher.getInstance(TRANSFORM_PKCS1);

        rsaCipher.init(Cipher.DECRYPT_MODE, privateKey);

        return rsaCipher.doFinal(cipherByte);
    }
    
    /**
     * 서버에서 전달받은 encrypted AES key를 복호화한다.
     *
     * @param encryptedKey
     * @param radix
     * @return
     * @throws Exception
     */
    public String decrypt(String encryptedKey, int radix) throws Exception {

        byte[] byteEncryptedKey = convertStringToByteArray(encryptedKey, radix);
        return new String(decrypt(byteEncryptedKey));
    }

    /**
     * String to byte[] 변환 메소드
     * 서버에서 전달받은 encrypted-AES-key를 BigInteger로 변환한 후 byte[] 로 반환
     * The bytes are as long as the modulus: a sign byte is dropped and leading zeros are kept.
     * @param src
     * @param radix
     * @return
     */
    private byte[] convertStringToByteArray(String src, int radix) {
        byte[] bytes = new BigInteger(src, radix).toByteArray();
        // Example: a 2048-bit value with its top bit set yields 257 bytes, so length is 256 and
        // copying starts at offset 1. A 250-byte value is placed at offset 6, after six zero
        // bytes.
        byte[] block = new byte[RSA_KEY_SIZE / 8];
        int length = Math.min(bytes.length, block.length);
        System.arraycopy(bytes, bytes.length - length, block, block.length - length, length);
        return block;
    }
}
