package com.sap.mw.jco.util;

/**
 * Converts chars to bytes in the charset chosen with setMode, which getCharacterEncoding reports.
 * The six-argument convert returns the number of input chars it consumed, not the number of bytes
 * it wrote. To size the out array, call outLength(in, offset, len) first instead of assuming one
 * byte per char. The variants returning byte[] allocate their own result.
 */
public interface SAPCharToByteConverter {
  /**
    * Converts the given chars into bytes in the Charset given by selection
    *
    * @param   in  charArray which has to be converted into byte[]
    * @param   offset  offset at which the conversion should begin
    * @param   len     number of chars tho convert
    * @param   out byte[] that will be filled with result of conversion
    * @param   outOffset start point for filling <code>out</code>
    * @param   outLen    maximum number of bytes to be written
    *
    * @return  The number of converted characters
    * @see     com.sap.mw.jco.util.SAPByteToCharConverter
    */
  int convert(char[] in, int offset, int len, byte[] out, int outOffset, int outLen);

  /**
    * Returns a byte array containing the converted characters.
    *
    * @param   in       char array which has to be converted into byte[]
    * @param   start    Start index for conversion inside <code>in</code> array
    * @param   len      Number of chars which have to be converted
    *
    * @return  The <code>byte</code> array containing the result
    * @see     com.sap.mw.jco.util.SAPCharToByteConverter#convert(char[], int, int, byte[], int, int)
    */
  byte[] convert(char[] in, int start, int len);

  /**
    * Returns a byte array containing the converted characters.
    *
    * @param   in       char array which has to be converted into byte[]
    * @return  The <code>byte</code> array containing the result
    * @see     com.sap.mw.jco.util.SAPCharToByteConverter#convert(char[], int, int, byte[], int, int)
    */
  byte[] convert(char[] in);

  /**
    * Returns the Charset the result was encoded with
    */
  String getCharacterEncoding();

  /**
    * Tells the Converter to be in the given mode.
    * @param   selection Mode the converter has to be set to
    */
  void setMode(int selection);

  /** returns the number of bytes nessesary up from <code>offset</code> offset up to
    * <code>len</code> for the correspondings string
    *
    * @param   in      char array which has to be converted into byte[]
    * @param   offset  offset at which the calculation should begin
    * @param   len     numbers of chars which have to be converted
    *
    * @return  number of bytes
    */
  int outLength(char[] in, int offset, int len);

  /** returns the number of bytes necessary up from <code>0</code> offset to
    * <code>in.length</code> offset for the correspondings string
    *
    * @param   in      char array which has to be converted into byte[]
    *
    * @return  number of bytes
    */
  int outLength(char[] in);
}
