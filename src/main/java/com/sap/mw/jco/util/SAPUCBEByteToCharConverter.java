/*
 * Decodes big-endian UTF-16 bytes into chars, two bytes per char with the first byte as the high
 * half. outLength gives the char count from the byte count, and the array-returning convert
 * methods use it to size their result before filling it.
 */
package com.sap.mw.jco.util;

public class SAPUCBEByteToCharConverter extends BasicSAPConverter implements SAPByteToCharConverter {

  protected SAPUCBEByteToCharConverter(String codepage) {
    super(codepage);
    // Unicode codepage
    codepageType = CODEPAGE_UNICODE;
  }

    /**
     * Both ranges have inclusive bounds, clamped to the arrays, and the method returns the number
     * of chars written. A trailing odd byte is left undecoded, and the loop stops once out is
     * full.
     */
    public int convert(byte[] in, int inBegin, int inEnd, char[] out, int outBegin, int outEnd) {
    if (in == null) return 0;
    if (inBegin < 0) return 0;
    if (inBegin >= in.length) return 0;
    if (inEnd >= in.length) inEnd = in.length - 1;
    if (inBegin > inEnd) return 0;
    if (out == null) return 0;
    if (outBegin < 0) return 0;
    if (outBegin >= out.length) return 0;
    if (outEnd >= out.length) outEnd = out.length - 1;
    if (outBegin > outEnd) return 0;

    int iIn = inBegin;
    int iOut = outBegin;
    while ((iIn + 1) <= inEnd) {
      // The cast keeps only the low 16 bits of the sign-extended shifted byte. Bytes 0xFF, 0x80
      // give 0xFF00 | 0x80 = 0xFF80, and masking the second byte keeps its sign bits out.
      out[iOut] = (char)( in[iIn++] << 8);
      out[iOut++] |= (in[iIn++] & 0x00ff);
      if ((iOut) > outEnd) {
        break;
      }
    }
    return (iOut-outBegin);
    }

    public char[] convert(byte[] in, int inBegin, int inEnd) {
    if (in == null) return new char[0];
    if (inBegin < 0) return new char[0];
    if (inBegin >= in.length) return new char[0];
    if (inEnd >= in.length) inEnd = in.length - 1;
    if (inBegin > inEnd) return new char[0];
    int out_length = outLength(in, inBegin, inEnd);
    char[] out = new char[out_length];
    convert(in, inBegin, inEnd, out, 0, out_length - 1);
    return out;
    }


    public char[] convert(byte[] in) {
    if (in == null) return new char[0];
    int out_length = outLength(in, 0, in.length - 1);
    char[] out = new char[out_length];
    convert(in, 0, in.length - 1, out, 0, out_length - 1);
    return out;
  }

    public int outLength(byte[] in, int inBegin, int inEnd) {
    if (in == null) return 0;
    if (inBegin < 0) return 0;
    if (inBegin >= in.length) return 0;
    if (inEnd >= in.length) inEnd = in.length - 1;
    if (inBegin > inEnd) return 0;

    // An odd byte count drops the last byte: 5 bytes give 2 chars.
    return (inEnd - inBegin + 1) / 2;
  }

    public int outLength(byte[] in) {
    if (in == null) return 0;
    return outLength(in, 0, in.length - 1);
  }
}
