package com.sap.mw.jco.util;

/**
 * Converts bytes to chars in the charset chosen with setMode, which getCharacterEncoding reports.
 * The six-argument convert returns the number of input bytes it consumed, not the number of chars
 * it wrote. To size the out array, call outLength(in, inStart, inLen) first instead of assuming
 * one char per byte. The single-array variants convert the whole array, or the given range of it,
 * and allocate the result themselves.
 */
public interface SAPByteToCharConverter {
  /**
    * Converts the given bytes into characters in the Charset given by selection
    *
    * @param   in       byte array which has to be converted into char[]
    * @param   inStart  Start point for conversion inside <code>in</code> array
    * @param   inLen    Number of bytes which have to be converted
    * @param   out      character array which has to hold the characters
    * @param   outStart Start point for filling <code>out</code> array
    * @param   outLen   Maximum number of characters have to be written
    *
    * @return  The number of converted bytes
    * @see     com.sap.mw.jco.util.SAPCharToByteConverter
    */
  int convert(byte[] in, int inStart, int inLen, char[] out, int outStart, int outLen);

  /**
    * Returns a character array containing the converted bytes.
    *
    * @param   in       byte array which has to be converted into char[]
    * @param   inStart  Start index for conversion inside <code>in</code> array
    * @param   inLen    Number of bytes which have to be converted
    *
    * @return  The <code>char</code> array containung the result
    * @see     com.sap.mw.jco.util.SAPByteToCharConverter#convert(byte[], int, int, char[], int, int)
    */
  char[] convert(byte[] in, int inStart, int inLen);

  /**
   * Returns a character array containing the converted bytes.
   *
   * @param   in       byte array which has to be converted into char[]
   *
   * @return  The <code>char</code> array containung the result
   * @see     com.sap.mw.jco.util.SAPByteToCharConverter#convert(byte[], int, int, char[], int, int)
   */
  char[] convert(byte[] in);

  /**
    * Returns the Charset used in the conversion process
    */
  String getCharacterEncoding();

  /**
   * Sets the mode that should be used in the conversion process
   *
   * @param selection   Charset code
   * @see com.sap.mw.jco.util.SAPCharToByteConverter#setMode(int)
   */
  void setMode(int selection);

  /** returns the number of characters nessesary up from offset up to len for the correspondings bytes to get converted properly.
    * Usefull befor using the pure convert(..) functions to allocate the nessesary space.
    *
    * @param   in      byte array which has to be converted into char[]
    * @param   offset  offset at which the calculation should begin.
    * @param   len     number of bytes which have to be converted
    *
    * @return  number of characters
    */
  int outLength(byte[] in, int offset, int len);

  /** returns the number of characters necessary up from <code>0</code> offset to
    * <code>in.length</code> offset for the correspondings bytes
    *
    * @param   in      byte array which has to be converted into char[]
    *
    * @return  number of characters
    */
  int outLength(byte[] in);
}
