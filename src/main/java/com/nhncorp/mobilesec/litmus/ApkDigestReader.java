package com.nhncorp.mobilesec.litmus;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkDigestReader {
  public Map<String, String> digestMap = new HashMap<>();
  public List<String> entries = new ArrayList<>();

  ApkDigestReader() {}
  
  /**
   * Returns the SHA-1 digest of classes.dex as Base64 text, taken from the classes.dex section of
   * META-INF/MANIFEST.MF. Only when the archive has no manifest is it computed from the
   * classes.dex entry itself. Any exception gives null.
   */
  public static String readDexDigest(String apkPath) {
    ZipFile zf = null;
    ZipEntry dex = null;
    String sha1digest = null;
    InputStream in = null;
    
    try {
      zf = new ZipFile(apkPath);
      
      Enumeration enumer = zf.entries();
      boolean existManifest = false;
      
      while (enumer.hasMoreElements()) {
        ZipEntry zipEntry = (ZipEntry) enumer.nextElement();
        // The name match ignores case. The loop breaks once the manifest is handled, so a
        // classes.dex entry after it is never recorded; that entry is only needed when there is no
        // manifest.
        if (zipEntry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) {
          in = zf.getInputStream(zipEntry);
          
          // read the manifest in 1024-byte chunks behind a 100-byte carry-over area.
          byte[] reading = new byte[100 + 1024];
          String chunkText = "";
          
          // Each chunk lands at offset 100, behind the tail of the previous chunk, so a name split
          // across two chunks still matches.
          while (readFully(in, reading, 100, 1024) > 0) {
            chunkText = new String(reading);
            int pos = chunkText.indexOf("classes.dex");
            if (pos != -1) {
              // shift the text from the match to the head of the buffer.
              int i;
              // When the loop ends, i equals reading.length - pos, and the following read refills
              // from there. For example, a match at 900 in the 1124-byte buffer keeps 224 bytes
              // and reads 900 more.
              for (i = 0; i < reading.length - pos; i++) {
                reading[i] = reading[i + pos];
              }
              
              readFully(in, reading, i, reading.length - i);
              
              chunkText = new String(reading);
              pos = chunkText.indexOf("classes.dex");
              if (pos != -1) {
                chunkText = chunkText.substring(pos);
                String[] tokensDelName = chunkText.split("Name:");
                if (tokensDelName != null)
                  chunkText = tokensDelName[0];                
                String[] tokensDelSHA1 = chunkText.split("SHA1-Digest:");
                if (tokensDelSHA1 != null) {
                  chunkText = tokensDelSHA1[1];
                  chunkText = chunkText.trim();
                  // 28 characters is the Base64 length of a 20-byte SHA-1: 27 characters plus one
                  // '='.
                  String digest = chunkText.substring(0, 28);
                  sha1digest = digest;
                }
              } else {
                sha1digest = null;
              }
              break;
            } else {
              // keep the last 100 bytes.
              reading = keepLast100Bytes(reading);
            }
          }
          
          existManifest = true;              
          break;       
        } else if (zipEntry.getName().equalsIgnoreCase("classes.dex")) {
          dex = zipEntry;
        }
      }
      
      // Hashing the dex entry is only the fallback when no manifest entry was seen.
      if (existManifest == false)
        sha1digest = readDigestFromEntry(zf, dex);
      
    } catch (Exception e) {
      
    } finally {
      if (zf != null) {
        try {
          zf.close();
        } catch (IOException e) { }        
      }
    }  
    
    return sha1digest;   
  }
  
  /**
   * read a digest from an entry
   * @param zf
   * @param dex
   * @return calculated sha1 digest data
   */
  public static String readDigestFromEntry(ZipFile zf, ZipEntry dex) {
    String sha1digest = null;
    if (null != dex) {
      try {
        byte[] hashedData = computeSha1(zf.getInputStream(dex));
        sha1digest = new String(Base64Codec.encode(hashedData));
      } catch (Exception e) { }
    }
    
    return sha1digest;
  }
  
  /**
   * calculate sha1 digest
   * @param is
   * @return calculated sha1 digest
   * @throws IOException
   */
  public static byte[] computeSha1(InputStream is) throws IOException {
    MessageDigest messageDigest;
    try {
      // If no provider offers SHA1 this returns null; readDigestFromEntry then catches the failure
      // and returns null.
      messageDigest = MessageDigest.getInstance("SHA1");
      byte[] bytes = new byte[1024];
      
      // Reads to the end of the stream and does not close it.
      for (int byteRead = -1; (byteRead = is.read(bytes)) != -1;) {
        messageDigest.update(bytes, 0, byteRead);
      }
      
      return messageDigest.digest();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    
    return null;
  }
  
  /**
   * read until len bytes are in, or the stream ends; what the stream could not fill is zeroed,
   * so no bytes of an earlier chunk stay behind.
   * @return the number of bytes read
   */
  private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
    int total = 0;
    for (int n; total < len && (n = in.read(b, off + total, len - total)) != -1;)
      total += n;
    // This zeroing matters because callers turn the whole buffer into a String.
    Arrays.fill(b, off + total, off + len, (byte) 0);
    return total;
  }

  /**
   * copy the last 100 bytes of the buffer to its head.
   * @param reading byte buffer
   * @return the same buffer with its last 100 bytes moved to the head, or null if it is not longer than 100 bytes.
   */
  private static byte[] keepLast100Bytes(byte[] reading) {    
    // Every buffer here is 1124 bytes, so the null branch is not reached from readDexDigest.
    if (reading.length  <=  100)
      return null;
    for (int i = 0; i < 100; i++)
      reading[i] = reading[reading.length-100+i];
    
    return reading;
  }
}
