/*
 * Static GZIP helpers over byte arrays: zip compresses in memory and unzip reads the result back
 * in 4096-byte chunks.
 */
package com.hp.ods.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of stored payloads and session data.
 */
public class Zipper {

  public static byte[] zip(byte[] bytes) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    GZIPOutputStream out = new GZIPOutputStream(baos);
    out.write(bytes);
    // close writes the GZIP trailer, so it must run before toByteArray.
    out.close();
    return baos.toByteArray();
  }

  public static byte[] unzip(byte[] bytes) throws IOException {
    GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes));
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    try {
      while( (n = in.read(buf)) != -1 ) {
        baos.write(buf, 0, n);
      }
    } finally {
      // Runs even when corrupt input makes read throw IOException.
      in.close();
    }
    return baos.toByteArray();
  }
}
