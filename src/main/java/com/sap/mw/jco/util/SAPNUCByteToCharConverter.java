/*
 * Decodes bytes in a non-Unicode SAP codepage of one, two or three bytes per character into Java
 * chars, using lookup tables passed in through the set*Array methods. At each position it reads
 * the sequence length from the first two bytes, then maps the sequence through the tables for that
 * length. When a table yields '#', it retries the same position as a shorter sequence. It also
 * recognises a 4-byte escape that carries two alphanumeric characters. outLength repeats the same
 * walk but only counts chars, and the array-returning convert methods call it to size their
 * result, so the two walks must stay in step.
 */
package com.sap.mw.jco.util;

import com.sap.mw.jco.JCO;

public class SAPNUCByteToCharConverter extends BasicSAPConverter implements SAPByteToCharConverter {


  /**
   * Tags naming which table a set*Array call delivers; every tag except TYPE_UNKNOWN is stored by
   * exactly one setter and rejected by the others.
   */
  private static final byte TYPE_UNKNOWN      = 0;
  private static final byte TYPE_BYTELENGTHOFFSET_ARRAY  = 1;
  private static final byte TYPE_BYTELENGTH_ARRAY        = 2;
  private static final byte TYPE_BYTELENGTH1TOCHARLENGTH1_ARRAY  = 3;
  private static final byte TYPE_BYTELENGTH2TOCHAROFFSET_ARRAY    = 4;
  private static final byte TYPE_BYTELENGTH2TOCHAR_ARRAY          = 5;
  private static final byte TYPE_BYTELENGTH3TOCHAROFFSET1_ARRAY    = 6;
  private static final byte TYPE_BYTELENGTH3TOCHAROFFSET2_ARRAY    = 7;
  private static final byte TYPE_BYTELENGTH3TOCHAR_ARRAY           = 8;


  /**
   * byteLengthOffset[first byte] OR-ed with the second byte indexes byteLength, which gives the
   * length of the sequence starting at a position.
   */
  private char[] byteLengthOffset  = null;
  private byte[] byteLength        = null;
  /**
   * Single-byte table indexed by the unsigned byte value; it also decodes the characters carried
   * by an EBCDIC escape and decides the codepage type in initialize.
   */
  private char[] byteLength1ToCharLength1 = null;
  /**
   * Two-byte lookup: byteLength2ToCharOffset[first] OR-ed with the second byte, then doubled,
   * indexes byteLength2ToChar, whose entries come in pairs so that one sequence can yield two
   * chars.
   */
  private char[] byteLength2ToCharOffset  = null;
  private char[] byteLength2ToChar  = null;
  /**
   * Three-byte lookup chains two offset tables:
   * byteLength3ToCharOffset2[byteLength3ToCharOffset1[first] | second] | third, doubled, indexes
   * pairs in byteLength3ToChar.
   */
  private char[] byteLength3ToCharOffset1 = null;
  private int[] byteLength3ToCharOffset2 = null;
  private char[] byteLength3ToChar    = null;


  /**
   * The base class gets the codepage name as given, but the native initializer gets it without a
   * leading "SAP". A nonzero native result aborts construction with error 134 before initialize
   * runs.
   */
  protected SAPNUCByteToCharConverter(String codepage) {
    super(codepage);
    if (codepage.startsWith("SAP")) {
      codepage = codepage.substring("SAP".length());
    }
    if (nativeInitialize(codepage) != 0) {
      throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + codepage + ".");
    }
    initialize();
  }

  protected native int nativeInitialize(String codepage);

  /**
   * If every printable ASCII byte from 32 to 126 maps to the same char value, the codepage is
   * ASCII; otherwise it is EBCDIC. Without a single-byte table, codepageType is left unchanged.
   * The result decides which escape form convert and outLength recognise.
   */
  protected void initialize() {
    if (byteLength1ToCharLength1 != null) {
      int i;
      for (i = 32; i < 0x7f; i++) {
        if (byteLength1ToCharLength1[i] != i) {
          break;
        }
      }
      if (i == 0x7f) {
        // printable ASCII range maps onto itself
        codepageType = CODEPAGE_ASCII;
      } else {
        codepageType = CODEPAGE_EBCDIC;
      }
    }
  }




  /**
   * Only the byteLength table arrives as bytes. A tag that belongs to another element type, or any
   * version other than "1.0", throws error 134. TYPE_UNKNOWN and unlisted tags are ignored.
   */
  protected void setByteArray(byte type, String version, byte[] array) {
    switch (type) {
      case TYPE_UNKNOWN: return;
      case TYPE_BYTELENGTH_ARRAY: if (! "1.0".equals(version)) {throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");} byteLength = array; return;
      case TYPE_BYTELENGTHOFFSET_ARRAY:case TYPE_BYTELENGTH1TOCHARLENGTH1_ARRAY:case TYPE_BYTELENGTH2TOCHAROFFSET_ARRAY:case TYPE_BYTELENGTH2TOCHAR_ARRAY:case TYPE_BYTELENGTH3TOCHAROFFSET1_ARRAY:case TYPE_BYTELENGTH3TOCHAROFFSET2_ARRAY:case TYPE_BYTELENGTH3TOCHAR_ARRAY: throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
      default: return;
    }
  }

  /**
   * Same contract for char tables: six of the tags are stored here, and the byte-typed and
   * int-typed tags throw.
   */
  protected void setCharArray(byte type, String version, char[] array) {
    switch (type) {
      case TYPE_UNKNOWN: return;
      case TYPE_BYTELENGTHOFFSET_ARRAY: if (! "1.0".equals(version)) {throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");} byteLengthOffset = array; return;
      case TYPE_BYTELENGTH1TOCHARLENGTH1_ARRAY: if (! "1.0".equals(version)) {throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");} byteLength1ToCharLength1 = array; return;
      case TYPE_BYTELENGTH2TOCHAROFFSET_ARRAY: if (! "1.0".equals(version)) {throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");} byteLength2ToCharOffset = array; return;
      case TYPE_BYTELENGTH2TOCHAR_ARRAY: if (! "1.0".equals(version)) {throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");} byteLength2ToChar = array; return;
      case TYPE_BYTELENGTH3TOCHAROFFSET1_ARRAY: if (! "1.0".equals(version)) {throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");} byteLength3ToCharOffset1 = array; return;
      case TYPE_BYTELENGTH3TOCHAR_ARRAY: if (! "1.0".equals(version)) {throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");} byteLength3ToChar = array; return;
      case TYPE_BYTELENGTH_ARRAY:case TYPE_BYTELENGTH3TOCHAROFFSET2_ARRAY: throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
      default: return;
    }
  }

  /**
   * Only byteLength3ToCharOffset2 is stored as ints; every other known tag throws.
   */
  protected void setIntArray(byte type, String version, int[] array) {
    switch (type) {
      case TYPE_UNKNOWN: return;
      case TYPE_BYTELENGTH3TOCHAROFFSET2_ARRAY: if (! "1.0".equals(version)) {throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");} byteLength3ToCharOffset2 = array; return;
      case TYPE_BYTELENGTHOFFSET_ARRAY:case TYPE_BYTELENGTH_ARRAY:case TYPE_BYTELENGTH1TOCHARLENGTH1_ARRAY:case TYPE_BYTELENGTH2TOCHAROFFSET_ARRAY:case TYPE_BYTELENGTH2TOCHAR_ARRAY:case TYPE_BYTELENGTH3TOCHAROFFSET1_ARRAY:case TYPE_BYTELENGTH3TOCHAR_ARRAY: throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
      default: return;
    }
  }

  /**
   * No table is long-typed, so every known tag except TYPE_UNKNOWN throws and unlisted tags are
   * ignored.
   */
  protected void setLongArray(byte type, String version, long[] array) {
    switch (type) {
      case TYPE_UNKNOWN: return;
      case TYPE_BYTELENGTHOFFSET_ARRAY:case TYPE_BYTELENGTH_ARRAY:case TYPE_BYTELENGTH1TOCHARLENGTH1_ARRAY:case TYPE_BYTELENGTH2TOCHAROFFSET_ARRAY:case TYPE_BYTELENGTH2TOCHAR_ARRAY:case TYPE_BYTELENGTH3TOCHAROFFSET1_ARRAY:case TYPE_BYTELENGTH3TOCHAROFFSET2_ARRAY:case TYPE_BYTELENGTH3TOCHAR_ARRAY: throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
      default: return;
    }
  }

  /**
   * No table is short-typed, so every known tag except TYPE_UNKNOWN throws and unlisted tags are
   * ignored.
   */
  protected void setShortArray(byte type, String version, short[] array) {
    switch (type) {
      case TYPE_UNKNOWN: return;
      case TYPE_BYTELENGTHOFFSET_ARRAY:case TYPE_BYTELENGTH_ARRAY:case TYPE_BYTELENGTH1TOCHARLENGTH1_ARRAY:case TYPE_BYTELENGTH2TOCHAROFFSET_ARRAY:case TYPE_BYTELENGTH2TOCHAR_ARRAY:case TYPE_BYTELENGTH3TOCHAROFFSET1_ARRAY:case TYPE_BYTELENGTH3TOCHAROFFSET2_ARRAY:case TYPE_BYTELENGTH3TOCHAR_ARRAY: throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
      default: return;
    }
  }


  /**
   * Decodes in[inBegin..inEnd] into out[outBegin..outEnd] and returns the number of chars written;
   * both ranges have inclusive bounds. Null arrays or begins outside the arrays give 0, and ends
   * past an array are clamped to its last index. Decoding stops when either range is used up. A
   * two- or three-char result that no longer fits ends the loop without writing any part of it.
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

    // The length lookup needs two bytes, so a lone final byte is treated as single-byte. A length
    // that runs past inEnd is cut down: with iIn 8, inEnd 9 and length 3, 8 + 3 - 1 = 10 > 9, so
    // the length becomes 2.
    byte inLength = 1;
    if (iIn < inEnd) {
      inLength = byteLength[ byteLengthOffset[ 0xff & in[iIn] ] | (0xff & in[iIn+1]) ];
      if ((iIn + inLength - 1) > inEnd) {
        inLength = (byte)((inEnd - iIn) + 1);
      }
    }
    while ((iIn <= inEnd) && (iOut <= outEnd)) {
      int o = 0;
      char c = 0;
      switch (inLength) {
        case 1:
        {
          out[iOut++] = byteLength1ToCharLength1[in[iIn] & 0x00ff];
          iIn++;
          break;
        }
        case 2:
        {
          // Entries come in pairs, hence the shift: a combined lookup value of 0x141 gives o =
          // 0x282, and the pair is read at 0x282 and 0x283.
          o = ((byteLength2ToCharOffset[in[iIn] & 0x00ff] | (in[iIn+1] & 0x00ff )) << 1);
          c = byteLength2ToChar[o];
          // A surrogate in the first slot means the pair holds a full surrogate pair. Both halves
          // need room, so when only one slot is left the loop ends instead of writing half of it.
          if (c >= '\ud800' && c <= '\udfff') {
             if (iOut >= outEnd) {
               iIn = inEnd + 1;
               continue;
             }
             out[iOut++] = c;
             c = byteLength2ToChar[o+1];
          } else {
             // '#' sends the same position back through the switch as a single byte, without
             // advancing iIn.
             if (c == '#') {
               inLength = 1;
               continue;
             } else if (c == '\uF8FC') {
               if (byteLength2ToChar[o+1] != 0x0) {
                 if (iOut >= outEnd) {
                   iIn = inEnd + 1;
                   continue;
                 }
                 out[iOut++] = c;
                 c = byteLength2ToChar[o+1];
               }
             }
          }
          out[iOut++] = c;
          iIn += 2;
          break;
        }
        case 3:
        {
          // The first two bytes pick an entry in byteLength3ToCharOffset2, which is OR-ed with the
          // third byte and doubled to address a pair in byteLength3ToChar.
          o = ((byteLength3ToCharOffset2[byteLength3ToCharOffset1[in[iIn] & 0x00ff] | (in[iIn+1] & 0x00ff)] | (in[iIn+2] & 0x00ff)) << 1);
          c = byteLength3ToChar[o];
          if (c >= '\ud800' && c <= '\udfff') {
             if (iOut >= outEnd) {
               iIn = inEnd + 1;
               continue;
             }
             out[iOut++] = c;
             c = byteLength3ToChar[o+1];
          } else {
             // '#' retries the position as a two-byte sequence, which can itself fall back to one
             // byte.
             if (c == '#') {
               inLength = 2;
               continue;
             } else if (c == '\uF8FC') {
               if (byteLength3ToChar[o+1] != 0x0) {
                 if (iOut >= outEnd) {
                   iIn = inEnd + 1;
                   continue;
                 }
                 out[iOut++] = c;
                 c = byteLength3ToChar[o+1];
               }
             }
          }
          out[iOut++] = c;
          iIn += 3;
          break;
        }
        // Reached for any length other than 1 to 3. Only a recognised escape is consumed here;
        // anything else is retried as a three-byte sequence.
        default:
        {
          // ESC sequence carrying two alphanumeric characters
          if (in[iIn] == 0x1b) {
            char cc1 = 0;
            char cc2 = 0;
            // The second escape byte differs by codepage family. In ASCII codepages the two
            // carried bytes are taken as raw char values, and in EBCDIC codepages they go through
            // the single-byte table.
            if ((codepageType == CODEPAGE_ASCII) && (in[iIn+1] == 0x2c)) {
              cc1 = (char)(0xff & in[iIn+2]);
              cc2 = (char)(0xff & in[iIn+3]);
            } else if ((codepageType == CODEPAGE_EBCDIC) && (in[iIn+1] == 0x6b)) {
              cc1 = byteLength1ToCharLength1[ 0xff & in[iIn+2] ];
              cc2 = byteLength1ToCharLength1[ 0xff & in[iIn+3] ];
            }
            // Both carried chars must be ASCII letters or digits. cc1 stays 0 when the second byte
            // did not match, so an unrecognised escape falls through to the three-byte retry.
            if ((cc1 != 0) &&
              (   ((cc1 >= '0' && cc1 <= '9')||
                   (cc1 >= 'A' && cc1 <= 'Z')||
                   (cc1 >= 'a' && cc1 <= 'z')) &&
                  ((cc2 >= '0' && cc2 <= '9')||
                   (cc2 >= 'A' && cc2 <= 'Z')||
                   (cc2 >= 'a' && cc2 <= 'z')))) {
              // Three slots are needed, iOut through iOut + 2, so iOut + 1 must be below outEnd.
              if ((iOut +1) >= outEnd) {
                iIn = inEnd + 1;
                continue;
              }
              // The four input bytes become the 0xF8FD marker followed by the two carried chars.
              out[iOut++] = 0xF8FD;
              out[iOut++] = cc1;
              out[iOut++] = cc2;
              iIn += 4;
              break;
            }
          }
          inLength = 3;
          continue;
        }
      }
      // Picks the next sequence length the same way as before the loop, including the single-byte
      // case at the last position and the cut at inEnd.
      if (iIn < inEnd) {
        inLength = byteLength[ byteLengthOffset[ 0xff & in[iIn] ] | (0xff & in[iIn+1]) ];
        if ((iIn + inLength - 1) > inEnd) {
          inLength = (byte)((inEnd - iIn) + 1);
        }
      } else {
        inLength = 1;
      }
    }
    return (iOut - outBegin);
  }

  /**
   * Allocates exactly outLength chars and fills them, so the result holds the whole decoded range
   * with no slack. Invalid ranges give an empty array.
   */
  public char[] convert(byte[] in, int inBegin, int inEnd) {
    if (in == null) return new char[0];
    if (inBegin < 0) return new char[0];
    if (inBegin >= in.length) return new char[0];
    if (inEnd >= in.length) inEnd = in.length - 1;
    if (inBegin > inEnd) return new char[0];
    int out_len = outLength(in, inBegin, inEnd);
    char[] out = new char[out_len];
    convert(in, inBegin, inEnd, out, 0, out_len - 1);
    return out;
  }

  /**
   * An empty input gives outLength 0 and an empty result.
   */
  public char[] convert(byte[] in) {
    if (in == null) return new char[0];
    int out_len = outLength(in, 0, in.length - 1);
    char[] out = new char[out_len];
    convert(in, 0, in.length - 1, out, 0, out_len - 1);
    return out;
  }


  /**
   * Counts the chars convert would write for in[inBegin..inEnd] if output were unlimited, by
   * repeating its walk. A surrogate pair, or 0xF8FC with a nonzero partner, counts 2; an escape
   * counts 3 for 4 bytes; anything else counts 1. Any change to the decoding in convert must be
   * mirrored here, or the sizes the array-returning convert methods allocate will not match what
   * convert writes.
   */
  public int outLength(byte[] in, int inBegin, int inEnd) {
    if (in == null) return 0;
    if (inBegin < 0) return 0;
    if (inBegin >= in.length) return 0;
    if (inEnd >= in.length) inEnd = in.length - 1;
    if (inBegin > inEnd) return 0;

    int out_len = 0;
    int iIn = inBegin;
    byte inLength = 1;
    if (iIn < inEnd) {
      inLength = byteLength[ byteLengthOffset[ 0xff & in[iIn] ] | (0xff & in[iIn+1]) ];
      if ((iIn + inLength - 1) > inEnd) {
        inLength = (byte)((inEnd - iIn) + 1);
      }
    }
    while (iIn <= inEnd) {
      switch (inLength) {
        case 1:
        {
          out_len++;
          iIn++;
          break;
        }
        case 2:
        {
          // Only the first slot of the pair is read, unless the marker check below needs the
          // second.
          char c = byteLength2ToChar[ (byteLength2ToCharOffset[in[iIn] & 0x00ff] | (in[iIn+1] & 0x00ff )) << 1 ];
          if (c >= '\ud800' && c <= '\udfff') {
             out_len++;
          } else {
             if (c == '#') {
               inLength = 1;
               continue;
             } else if (c == '\uF8FC') {
               if (byteLength2ToChar[ ((byteLength2ToCharOffset[in[iIn] & 0x00ff] | (in[iIn+1] & 0x00ff )) << 1) + 1 ] != 0x0) {
                 out_len++;
               }
             }
          }
          out_len++;
          iIn += 2;
          break;
        }
        case 3:
        {
          char c = byteLength3ToChar[ ((byteLength3ToCharOffset2[byteLength3ToCharOffset1[in[iIn] & 0x00ff] | (in[iIn+1] & 0x00ff)] | (in[iIn+2] & 0x00ff)) << 1) ];
          if (c >= '\ud800' && c <= '\udfff') {
             out_len++;
          } else {
             if (c == '#') {
               inLength = 2;
               continue;
             } else if (c == '\uF8FC') {
               if (byteLength3ToChar[ ((byteLength3ToCharOffset2[byteLength3ToCharOffset1[in[iIn] & 0x00ff] | (in[iIn+1] & 0x00ff)] | (in[iIn+2] & 0x00ff)) << 1) + 1 ] != 0x0) {
                 out_len++;
               }
             }
          }
          out_len++;
          iIn += 3;
          break;
        }
        default:
        {
          if ((in[iIn] == 0x1b)) {
            char cc1 = 0;
            char cc2 = 0;
            if ((codepageType == CODEPAGE_ASCII) && (in[iIn+1] == 0x2c)) {
              cc1 = (char)(0xff & in[iIn+2]);
              cc2 = (char)(0xff & in[iIn+3]);
            } else if ((codepageType == CODEPAGE_EBCDIC) && (in[iIn+1] == 0x6b)) {
              cc1 = byteLength1ToCharLength1[ 0xff & in[iIn+2] ];
              cc2 = byteLength1ToCharLength1[ 0xff & in[iIn+3] ];
            }
            if ((cc1 != 0) &&
              (   ((cc1 >= '0' && cc1 <= '9')||
                   (cc1 >= 'A' && cc1 <= 'Z')||
                   (cc1 >= 'a' && cc1 <= 'z')) &&
                  ((cc2 >= '0' && cc2 <= '9')||
                   (cc2 >= 'A' && cc2 <= 'Z')||
                   (cc2 >= 'a' && cc2 <= 'z')))) {
              // An escape yields the marker plus two chars.
              out_len += 3;
              iIn += 4;
              break;
            }
          }
          inLength = 3;
          continue;
        }
      }
      if (iIn < inEnd) {
        inLength = byteLength[ byteLengthOffset[ 0xff & in[iIn] ] | (0xff & in[iIn+1]) ];
        if ((iIn + inLength - 1) > inEnd) {
          inLength = (byte)((inEnd - iIn) + 1);
        }
      } else {
        inLength = 1;
      }
    }
    return out_len;
  }

  /**
   * Whole-array form; an empty array counts 0.
   */
  public int outLength(byte[] in) {
    if (in == null) return 0;
    return outLength(in, 0, in.length - 1);
  }
}
