/*
 * Converts bytes to and from standard Base64 text, using the A-Z, a-z, 0-9, '+', '/' alphabet with
 * '=' padding. Two lookup tables are built once in the static block and drive both directions:
 * encode maps each 6-bit group to a character, and decode maps a character back to its 6-bit
 * value. isBase64 screens input against the decode table.
 */
package com.nhncorp.mobilesec.litmus;

public final class Base64Codec {
  static private final byte decodeTable[];
  static private final byte encodeTable[];

  static {
    decodeTable = new byte[255];
    encodeTable = new byte[64];

    // Every slot starts at -1, so any byte not assigned below counts as outside the alphabet; '='
    // (61) also stays -1, which is why isValidBase64 tests for it separately.
    for(int i = 0; i < 255; i++) decodeTable[i] = -1;
    
    for(int i = 'Z'; i >= 'A'; i--) decodeTable[i] = (byte)(i - 'A');
    for(int i = 'z'; i >= 'a'; i--) decodeTable[i] = (byte)(i - 'a' + 26);
    for(int i = '9'; i >= '0'; i--) decodeTable[i] = (byte)(i - '0' + 52);
    
    decodeTable['+'] = 62;
    decodeTable['/'] = 63;

    for(int i = 0; i <= 25; i++) encodeTable[i] = (byte)('A' + i);
    for(int i = 26, j = 0; i <= 51; i++, j++) encodeTable[i] = (byte)('a' + j);
    for(int i = 52, j = 0; i <= 61; i++, j++) encodeTable[i] = (byte)('0' + j);
    encodeTable[62] = (byte)'+';
    encodeTable[63] = (byte)'/';
  }

  static public boolean isBase64(byte[] octect) {
    int octectLen = octect.length;

    if (octectLen == 0) {
      return true;
    }

    for(int i = 0; i < octectLen; i++) {
      if (!isValidBase64(octect[i])) {
        return false;
      }
    }
    
    return true;
  }

  private static boolean isValidBase64(byte octect) {
    if (octect >= decodeTable.length) return false;
    // Bytes above 0x7F arrive as negative values and are rejected before they can be used as a
    // table index.
    if (octect < 0) return false;
    if (octect == '=') return true;
    if (decodeTable[octect] == -1) return false;

    return true;
  }

  static public byte[] encode(byte[] binaryData) {
    int oneByte = 8;
    int bits6 = 6;

    int dataSize = binaryData.length;
    // Data is handled in whole 3-byte groups, and the leftover bits are 0, 8 or 16 for 0, 1 or 2
    // leftover bytes. A 20-byte SHA-1 digest gives 160 bits: 6 triplets with remainder 16, so the
    // result is 28 characters ending in one '='.
    int fewerThan24bits = (dataSize * oneByte) % (bits6 * 4);
    int numberTriplets = (dataSize * oneByte) / (bits6 * 4);
    byte base64Data[];

    if (fewerThan24bits != 0) {
      base64Data = new byte[(numberTriplets + 1) * 4];
    } else {
      base64Data = new byte[numberTriplets * 4];
    }

    byte k, l, m;
    byte lowK, lowL;
    byte sixBit;

    for(int i = 0; i < numberTriplets; i++) {
      int binOctet = i * 3;

      k = binaryData[binOctet];
      l = binaryData[binOctet + 1];
      m = binaryData[binOctet + 2];
      lowL = (byte)(l & 0x0f);
      lowK = (byte)(k & 0x03);

      int base64Octect = i << 2;

      // Java's >> copies the sign bit, so for a negative byte the XOR clears the copied top bits
      // and leaves only the wanted high bits. Example: 'Man' (0x4D 0x61 0x6E) gives 19, 22, 5, 46,
      // which encodes as "TWFu".
      sixBit = (byte)((k & 0x80) == 0 ? k >> 2 : (k >> 2) ^ 0xc0);
      base64Data[base64Octect] = encodeTable[sixBit];

      sixBit = (byte)((l & 0x80) == 0 ? l >> 4 : (l >> 4) ^ 0xf0);
      sixBit |= lowK << 4;
      base64Data[base64Octect + 1] = encodeTable[sixBit];

      sixBit = (byte)((m & 0x80) == 0 ? m >> 6 : (m >> 6) ^ 0xfc);
      sixBit |= lowL << 2;
      base64Data[base64Octect + 2] = encodeTable[sixBit];

      sixBit = (byte)(m & 0x3f);
      base64Data[base64Octect + 3] = encodeTable[sixBit];
    }

    int adjust = numberTriplets * 3;
    int octect = numberTriplets << 2;

    // One leftover byte makes two characters plus "=="; two leftover bytes (the branch below) make
    // three characters plus one '='. Missing low bits in the last character are taken as zero.
    if (fewerThan24bits == 8) {
      k = binaryData[adjust];
      lowK = (byte)(k & 0x03);

      sixBit = (byte)((k & 0x80) == 0 ? k >> 2 : (k >> 2) ^ 0xc0);
      base64Data[octect] = encodeTable[sixBit];

      sixBit = (byte)(lowK << 4);
      base64Data[octect + 1] = encodeTable[sixBit];

      base64Data[octect + 2] = (byte)'=';
      base64Data[octect + 3] = (byte)'=';
    } else if (fewerThan24bits == 16) {
      k = binaryData[adjust];
      l = binaryData[adjust + 1];
      lowL = (byte)(l & 0x0f);
      lowK = (byte)(k & 0x03);

      sixBit = (byte)((k & 0x80) == 0 ? k >> 2 : (k >> 2) ^ 0xc0);
      base64Data[octect] = encodeTable[sixBit];

      sixBit = (byte)((l & 0x80) == 0 ? l >> 4 : (l >> 4) ^ 0xf0);
      sixBit |= lowK << 4;
      base64Data[octect + 1] = encodeTable[sixBit];

      sixBit = (byte)(lowL << 2);
      base64Data[octect + 2] = encodeTable[sixBit];

      base64Data[octect + 3] = (byte)'=';
    }
    return base64Data;
  }

  static public byte[] decode(byte[] base64Data) {    
    if (base64Data.length == 0) {
      return new byte[0];
    }

    int numberQuadruple = base64Data.length / 4;
    int dataLen = base64Data.length;
    int temp = dataLen;
    // Counts back over trailing '=' characters, so temp ends as the number of data characters.
    do {
        if (base64Data[temp - 1] != '=') break;
        temp--;
    } while (temp != 0);

    // input made only of padding
    if (temp == 0) {
      return new byte[0];
    }

    // The output is 3 bytes per quadruple, less one byte per padding character: for "QUI=", temp
    // is 3 and numberQuadruple is 1, which gives 2 bytes.
    byte decodedData[] = new byte[temp - numberQuadruple];
    byte a, b, c, d;
    byte b0, b1, b2, b3;
    int binaryOctect = 0;
    int base64Octect;

    for(int i = 0; i < numberQuadruple; i++) {
      base64Octect = (i << 2);
      c = base64Data[base64Octect + 2];
      d = base64Data[base64Octect + 3];
      a = base64Data[base64Octect];
      b = base64Data[base64Octect + 1];

      b0 = decodeTable[a];
      b1 = decodeTable[b];

      // Padding in the third position means the group carries one byte; padding only in the fourth
      // position means two bytes.
      if (c != '=' && d != '=') {
        b2 = decodeTable[c];
        b3 = decodeTable[d];

        decodedData[binaryOctect] = (byte)(b0 << 2 | b1 >> 4);
        decodedData[binaryOctect + 1] = (byte)((b1 & 0x0f) << 4 | (b2 >> 2) & 0x0f);
        decodedData[binaryOctect + 2] = (byte)(b2 << 6 | b3);
      } else if (c == '=') {
        decodedData[binaryOctect] = (byte)(b1 >> 4 | b0 << 2);
      } else if (d == '=') {
        b2 = decodeTable[c];

        decodedData[binaryOctect] = (byte)(b0 << 2 | b1 >> 4);
        decodedData[binaryOctect + 1] = (byte)((b1 & 0x0f) <<4 | ((b2 >> 2) & 0x0f));
      }

      binaryOctect += 3;
    }

    return decodedData;
  }
}
