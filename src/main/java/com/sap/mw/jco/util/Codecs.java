package com.sap.mw.jco.util;

/**
 * Codecs used by the connector and its tools.
 */
public class Codecs {

  /**
   * Base64 encoding (RFC 4648, standard alphabet, no line breaks).
   */
  public static class Base64 {

    public static char[] encode(byte[] data) {
      return encode(data, 0, data.length);
    }

    /** Encodes <code>length</code> bytes of <code>data</code>, beginning at <code>offset</code>. */
    public static char[] encode(byte[] data, int offset, int length) {
      byte[] part = java.util.Arrays.copyOfRange(data, offset, offset + length);
      return java.util.Base64.getEncoder().encodeToString(part).toCharArray();
    }

    public static byte[] decode(String text) {
      return java.util.Base64.getDecoder().decode(text.trim());
    }
  }
}
