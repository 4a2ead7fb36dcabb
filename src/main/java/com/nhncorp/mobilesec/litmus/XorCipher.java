package com.nhncorp.mobilesec.litmus;

/**
 * The report protocol's encoding: every byte is XORed with the repeating report key. Applying it
 * twice gives the original bytes.
 */
final class XorCipher {

	/**
	 * The key is 16 ASCII bytes, so byte i uses key byte i % 16. For example, data byte 17 uses
	 * key byte 1.
	 */
	private static final byte[] KEY = "litmus-report-21".getBytes();

	private XorCipher() {
	}

	static byte[] xor(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
		}
		return out;
	}
}
