/*
 * Converts Java chars to little-endian UTF-16 bytes, two per char with the low byte first, with no
 * table or code-page lookup; surrogates are copied as their two code units. outLength is twice the
 * clamped char count, and the array-returning convert methods allocate that many bytes before
 * filling them.
 */
package com.sap.mw.jco.util;

public class SAPCharToUCLEByteConverter extends BasicSAPConverter implements SAPCharToByteConverter {

  protected SAPCharToUCLEByteConverter(String codePage) {
    super(codePage) ;

    codepageType = CODEPAGE_UNICODE ;
  }

  /**
   * Writes chars[start..end] from offset; length is an inclusive last index, clamped to the array.
   * Each char needs two bytes, so the loop stops when fewer than two remain. For example, offset 1
   * and length 4 hold two chars in indices 1 to 4.
   */
  public int convert(char[] chars, int start, int end, byte[] bytes, int offset, int length) {
    int sourceOffset, targetOffset = 0 ;

    if (chars == null)                return 0 ;
    if (start < 0)                    return 0 ;
    if (start >= chars.length)        return 0 ;
    if (end >= chars.length)          end = chars.length-1 ;
    if (start > end)                  return 0 ;

    if(bytes == null)                 return 0 ;
    if(offset < 0)                    return 0 ;
    if(offset >= bytes.length)        return 0 ;
    if(length >= bytes.length)        length = bytes.length-1 ;
    if(offset > length)               return 0 ;

    targetOffset = offset ;
    for(sourceOffset = start ; sourceOffset <= end  && targetOffset <= length - 1; ) {
      // U+20AC becomes 0xAC then 0x20; the mask keeps the low byte, and >>> 8 gives the high one.
      bytes[targetOffset++] = (byte) (chars[sourceOffset] & 0x00FF) ;
      bytes[targetOffset++] = (byte) (chars[sourceOffset++] >>> 8) ;
    }

    return targetOffset-offset ;
  }

  public byte[] convert(char[] chars, int start, int end) {
    if (chars == null)  return new byte[0] ;
    if (start < 0)  return new byte[0] ;
    if (start >= chars.length) return new byte[0] ;
    if (end >= chars.length) end = chars.length-1 ;
    if (start > end) return new byte[0] ;

    int length = outLength(chars, start, end) ;
    byte[] byteArray = new byte[length] ;
    convert(chars, start, end, byteArray, 0, length-1) ;
    return byteArray ;
  }

  public byte[] convert(char[] chars) {
    if (chars == null)  return new byte[0] ;

    int length = outLength(chars, 0, chars.length-1) ;
    byte[] byteArray = new byte[length] ;
    convert(chars, 0, chars.length-1, byteArray, 0, length-1) ;
    return byteArray ;
  }

  public int outLength(char[] chars, int start, int end) {
    if (chars == null)                return 0 ;
    if (start < 0)                    return 0 ;
    if (start >= chars.length)        return 0 ;
    if (end >= chars.length)          end = chars.length-1 ;
    if (start > end)                  return 0 ;

    return 2 * (end-start+1) ;
  }

  public int outLength(char[] chars) {
    if (chars == null)  return 0 ;
    return outLength(chars, 0, chars.length-1) ;
  }

}
