/*
 * Converts Java chars into the bytes of a non-Unicode code page through lookup tables held in the
 * fields below. The constructor runs the native initializer for the code page and then
 * initialize(), which uses the one-char tables to classify the page as ASCII-based or
 * EBCDIC-based. The set*Array methods store each table by id, and only for version "1.0". convert
 * first resolves surrogate pairs and the U+F8FC and U+F8FD markers, through the two-char tables or
 * an escape sequence, and then falls back to the one-char tables. outLength makes the same
 * decisions to count bytes, so the array-returning convert methods can size their output exactly.
 */
package com.sap.mw.jco.util;

import com.sap.mw.jco.JCO;

public class SAPCharToNUCByteConverter extends BasicSAPConverter implements SAPCharToByteConverter {

  /**
   * Ids of the tables taken by the set*Array methods. 0 and any id not listed here are ignored
   * there. Each listed id is stored by exactly one of setByteArray, setCharArray or setIntArray,
   * and any other setter throws for it.
   */
  private static final byte TYPE_UNKNOWN = 0 ;
  private static final byte TYPE_CHARLENGTH1TOBYTEOFFSET_ARRAY = 1 ;
  private static final byte TYPE_CHARLENGTH1TOBYTE_ARRAY = 2 ;
  private static final byte TYPE_CHARLENGTH1TOBYTELENGTH3_ARRAY = 3 ;
  private static final byte TYPE_CHARLENGTH2TOBYTEOFFSET1_ARRAY = 4 ;
  private static final byte TYPE_CHARLENGTH2TOBYTEOFFSET2_ARRAY = 5 ;
  private static final byte TYPE_CHARLENGTH2TOBYTEOFFSET3_ARRAY = 6 ;
  private static final byte TYPE_CHARLENGTH2TOBYTE_ARRAY = 7 ;
  private static final byte TYPE_CHARLENGTH2TOBYTELENGTH3_ARRAY = 8 ;

  /**
   * Base index for each high byte of a char. ORed with the low byte and multiplied by 3, it gives
   * the entry in charLength1ToByte, so a base needs its low eight bits clear for the OR to act as
   * an addition. Element 0 is the base for chars U+0000 to U+00FF, which initialize and the EBCDIC
   * escape rely on.
   */
  private char[] charLength1ToByteOffset = null ;
  /**
   * Three-byte entries: a count, then either the output bytes (counts 1 and 2) or a big-endian
   * 16-bit index into charLength1ToByteLength3 (count 3). Any other count marks a char with no
   * mapping.
   */
  private byte[] charLength1ToByte = null ;
  /**
   * Three output bytes for each entry, found at index times 3.
   */
  private byte[] charLength1ToByteLength3 = null ;
  /**
   * First stage of the two-char lookup, indexed by the high byte of the first char. The chain
   * through charLength2ToByteOffset2 and charLength2ToByteOffset3 then ORs in the low byte of the
   * first char and both bytes of the second.
   */
  private char[] charLength2ToByteOffset1 = null ;
  private int[] charLength2ToByteOffset2 = null ;
  private int[] charLength2ToByteOffset3 = null ;
  /**
   * Same three-byte entry layout as charLength1ToByte, but for char pairs; its count-3 entries
   * point into charLength2ToByteLength3.
   */
  private byte[] charLength2ToByte = null ;
  private byte[] charLength2ToByteLength3 = null ;

  /**
   * Returns 0 on success; any other value makes the constructor throw.
   */
  protected native int nativeInitialize(String codePage) ;

  /**
   * Only the native initializer gets the name without its "SAP" prefix, e.g. "SAPabc" becomes
   * "abc"; super still receives the full name. initialize must run after the native call, because
   * it reads the one-char tables and does nothing while either one is null.
   */
  protected SAPCharToNUCByteConverter(String codePage) {
    super(codePage) ;

    if(codePage.startsWith("SAP")) {
      codePage = codePage.substring(3) ;
    }

    int rc = nativeInitialize(codePage) ;
    if (rc != 0) {
      throw new JCO.Exception( 134
                             , "JCO_ERROR_INITIALIZATION"
                             , "Could not initialize SAPCharToByteConverter for codepage " + codePage + "."
                             ) ;
    }

    // determine code page type
    initialize() ;
  }

  /**
   * Every char from U+0020 to U+007E must map to a single byte equal to its own value for the page
   * to count as ASCII; otherwise it is EBCDIC. For example, 'A' needs count 1 and byte 0x41 in its
   * entry. If either table is null, codepageType is left as it was.
   */
  protected void initialize() {
    if (charLength1ToByteOffset != null && charLength1ToByte != null)  {
      int asciiCartoucheOffset = 0 ;
      char cartoucheHigh = charLength1ToByteOffset[0] ;
      for (asciiCartoucheOffset = 0x20 ; asciiCartoucheOffset < 0x7F ; asciiCartoucheOffset++) {
        if ( (charLength1ToByte[(cartoucheHigh | asciiCartoucheOffset) * 3]     != 1)
          || (charLength1ToByte[(cartoucheHigh | asciiCartoucheOffset) * 3 + 1] != asciiCartoucheOffset)
           ) {
          break ;
        }
      }

      if (asciiCartoucheOffset == 0x7F) {
        // ASCII cartouches
        codepageType = CODEPAGE_ASCII ;
      } else {
        codepageType = CODEPAGE_EBCDIC ;
      }
    }
    return ;
  }

  /**
   * Stores the byte-typed tables. A known id with a version other than "1.0", or a known id whose
   * table is not byte-typed, falls out of the switch and throws. An unknown id is ignored.
   */
  protected void setByteArray(byte type, String version, byte[] byteArray) {
    switch(type) {
      case TYPE_CHARLENGTH1TOBYTEOFFSET_ARRAY:
        break ;
      case TYPE_CHARLENGTH1TOBYTE_ARRAY:
        if ("1.0".equals(version)) {
          charLength1ToByte = byteArray ;
          return ;
        }
        break ;
      case TYPE_CHARLENGTH1TOBYTELENGTH3_ARRAY:
        if("1.0".equals(version)) {
          charLength1ToByteLength3 = byteArray ;
          return ;
        }
        break ;
      case TYPE_CHARLENGTH2TOBYTEOFFSET1_ARRAY:
        break ;
      case TYPE_CHARLENGTH2TOBYTEOFFSET2_ARRAY:
        break ;
      case TYPE_CHARLENGTH2TOBYTEOFFSET3_ARRAY:
        break ;
      case TYPE_CHARLENGTH2TOBYTE_ARRAY:
        if ("1.0".equals(version)) {
          charLength2ToByte = byteArray ;
          return ;
        }
        break ;
      case TYPE_CHARLENGTH2TOBYTELENGTH3_ARRAY:
        if ("1.0".equals(version)) {
          charLength2ToByteLength3 = byteArray ;
          return ;
        }
        break ;
      default:
        // unknown array, ignore
        return ;
    }
    throw new JCO.Exception( 134
                           , "JCO_ERROR_INITIALIZATION"
                           , "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". " +
                             "SAP Java Connector runtime archive version " + version + " is required."
                           ) ;
  }

  /**
   * Same rules as setByteArray, for the char-typed tables: the two offset stages indexed by a
   * char's high byte.
   */
  protected void setCharArray(byte type, String version, char[] charArray) {
    switch(type) {
      case TYPE_CHARLENGTH1TOBYTEOFFSET_ARRAY:
        if ("1.0".equals(version)) {
          charLength1ToByteOffset = charArray ;
          return ;
        }
        break ;
      case TYPE_CHARLENGTH1TOBYTE_ARRAY:
        break ;
      case TYPE_CHARLENGTH1TOBYTELENGTH3_ARRAY:
        break ;
      case TYPE_CHARLENGTH2TOBYTEOFFSET1_ARRAY:
        if ("1.0".equals(version)) {
          charLength2ToByteOffset1 = charArray ;
          return ;
        }
        break ;
      case TYPE_CHARLENGTH2TOBYTEOFFSET2_ARRAY:
        break ;
      case TYPE_CHARLENGTH2TOBYTEOFFSET3_ARRAY:
        break ;
      case TYPE_CHARLENGTH2TOBYTE_ARRAY:
        break ;
      case TYPE_CHARLENGTH2TOBYTELENGTH3_ARRAY:
        break ;
      default:
        // unknown array, ignore
        return ;
    }
    throw new JCO.Exception( 134
                           , "JCO_ERROR_INITIALIZATION"
                           , "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". " +
                             "SAP Java Connector runtime archive version " + version + " is required."
                           ) ;
  }

  /**
   * Same rules, for the int-typed tables: the second and third stages of the two-char lookup.
   */
  protected void setIntArray(byte type, String version, int[] intArray) {
    switch(type) {
      case TYPE_CHARLENGTH1TOBYTEOFFSET_ARRAY:
        break ;
      case TYPE_CHARLENGTH1TOBYTE_ARRAY:
        break ;
      case TYPE_CHARLENGTH1TOBYTELENGTH3_ARRAY:
        break ;
      case TYPE_CHARLENGTH2TOBYTEOFFSET1_ARRAY:
        break ;
      case TYPE_CHARLENGTH2TOBYTEOFFSET2_ARRAY:
        if ("1.0".equals(version)) {
          charLength2ToByteOffset2 = intArray ;
          return ;
        }
        break ;
      case TYPE_CHARLENGTH2TOBYTEOFFSET3_ARRAY:
        if ("1.0".equals(version)) {
          charLength2ToByteOffset3 = intArray ;
          return ;
        }
        break ;
      case TYPE_CHARLENGTH2TOBYTE_ARRAY:
        break ;
      case TYPE_CHARLENGTH2TOBYTELENGTH3_ARRAY:
        break ;
      default:
        // unknown array, ignore
        return ;
    }
    throw new JCO.Exception( 134
                           , "JCO_ERROR_INITIALIZATION"
                           , "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". " +
                             "SAP Java Connector runtime archive version " + version + " is required."
                           ) ;
  }

  /**
   * No table is long-typed, so every known id throws and any other id is ignored.
   */
  protected void setLongArray(byte type, String version, long[] longArray) {
    switch(type) {
      case TYPE_CHARLENGTH1TOBYTEOFFSET_ARRAY:
      case TYPE_CHARLENGTH1TOBYTE_ARRAY:
      case TYPE_CHARLENGTH1TOBYTELENGTH3_ARRAY:
      case TYPE_CHARLENGTH2TOBYTEOFFSET1_ARRAY:
      case TYPE_CHARLENGTH2TOBYTEOFFSET2_ARRAY:
      case TYPE_CHARLENGTH2TOBYTEOFFSET3_ARRAY:
      case TYPE_CHARLENGTH2TOBYTE_ARRAY:
      case TYPE_CHARLENGTH2TOBYTELENGTH3_ARRAY:
        break ;
      default:
        // unknown array, ignore
        return ;
    }
    throw new JCO.Exception( 134
                           , "JCO_ERROR_INITIALIZATION"
                           , "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". " +
                             "SAP Java Connector runtime archive version " + version + " is required."
                           ) ;
  }

  /**
   * No table is short-typed, so every known id throws and any other id is ignored.
   */
  protected void setShortArray(byte type, String version, short[] shortArray) {
    switch(type) {
      case TYPE_CHARLENGTH1TOBYTEOFFSET_ARRAY:
      case TYPE_CHARLENGTH1TOBYTE_ARRAY:
      case TYPE_CHARLENGTH1TOBYTELENGTH3_ARRAY:
      case TYPE_CHARLENGTH2TOBYTEOFFSET1_ARRAY:
      case TYPE_CHARLENGTH2TOBYTEOFFSET2_ARRAY:
      case TYPE_CHARLENGTH2TOBYTEOFFSET3_ARRAY:
      case TYPE_CHARLENGTH2TOBYTE_ARRAY:
      case TYPE_CHARLENGTH2TOBYTELENGTH3_ARRAY:
        break ;
      default:
        // unknown array, ignore
        return ;
    }
    throw new JCO.Exception( 134
                           , "JCO_ERROR_INITIALIZATION"
                           , "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". " +
                             "SAP Java Connector runtime archive version " + version + " is required."
                           ) ;
  }

  /**
   * Writes the bytes for chars[start..end] into bytes from offset and returns how many were
   * written. Both end and length are inclusive last indices, clamped to each array's last index,
   * and bad arguments return 0. A char is written whole or not at all: when its bytes would pass
   * length the loop stops, so a result short of outLength shows the buffer was too small.
   */
  public int convert(char[] chars, int start, int end, byte[] bytes, int offset, int length) {
    int c, b, sourceOffset, targetOffset, byteOffset = 0 ;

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
    for(sourceOffset = start ; sourceOffset <= end && targetOffset <= length ; ) {
      // surrogate pairs and the cartouche markers U+F8FC / U+F8FD are
      // resolved first; everything else goes through the single char tables

      if (chars[sourceOffset] >= 0xD800) {
        if (chars[sourceOffset] <= 0xDBFF) {
          // A high surrogate is looked up as a pair only when a low surrogate follows inside the
          // range. Otherwise it drops through to the one-char tables below.
          if (sourceOffset < end && chars[sourceOffset + 1] >= 0xDC00 && chars[sourceOffset + 1] <= 0xDFFF) {
            // Three-stage lookup: the first char's high byte picks a stage-one value, then its low
            // byte, the second char's high byte and the second char's low byte are ORed in stage
            // by stage. The final index times 3 selects the entry in charLength2ToByte.
            c = chars[sourceOffset] >> 8 ;
            c = charLength2ToByteOffset1[c] | (chars[sourceOffset] & 0x0FF) ;
            c = charLength2ToByteOffset2[c] | (chars[sourceOffset + 1] >> 8) ;
            c = charLength2ToByteOffset3[c] | (chars[sourceOffset + 1] & 0x0FF) ;
            byteOffset = c * 3 ;
            c = charLength2ToByte[byteOffset] ;
            // This break leaves the for loop, not a switch, so none of the pair's bytes are
            // written when they would not all fit.
            if( ! (targetOffset + c - 1 <= length)) break ;
            switch(c) {
              case 1:
                bytes[targetOffset++] = charLength2ToByte[++byteOffset] ;
                break ;
              case 2:
                bytes[targetOffset++] = charLength2ToByte[++byteOffset] ;
                bytes[targetOffset++] = charLength2ToByte[++byteOffset] ;
                break ;
              case 3:
                // The two stored bytes form a big-endian index, masked with 0xFF because Java
                // bytes are signed. For example, 0x01 and 0x02 give 0x0102 = 258, so output bytes
                // 774 to 776 of the length-3 table are used.
                b = charLength2ToByte[byteOffset + 1] & 0x00FF ;
                b = b << 8 | (charLength2ToByte[byteOffset + 2] & 0x00FF) ;
                byteOffset = b * 3 ;
                bytes[targetOffset++] = charLength2ToByteLength3[byteOffset++] ;
                bytes[targetOffset++] = charLength2ToByteLength3[byteOffset++] ;
                bytes[targetOffset++] = charLength2ToByteLength3[byteOffset] ;
                break ;
              default:
                // Unmapped pair: one substitute byte, matching the single byte outLength counts
                // for it.
                if (codepageType == CODEPAGE_EBCDIC) {
                  bytes[targetOffset++] = (byte) '{';        // always reserved for escape to cartouche
                } else {
                  bytes[targetOffset++] = (byte) '#';  // # in PC ASCII
                }
                break ;
            }
            sourceOffset += 2 ;
            continue ;
          }
        } else if (chars[sourceOffset] == 0xF8FC) {
          // U+F8FC is tried as a pair with whatever char follows. With no following char, or when
          // the entry holds count 1 with byte 0x23, control drops through and U+F8FC is converted
          // alone by the one-char tables.
          if (sourceOffset < end) {
            c = chars[sourceOffset] >> 8 ;
            c = charLength2ToByteOffset1[c] | (chars[sourceOffset] & 0x0FF) ;
            c = charLength2ToByteOffset2[c] | (chars[sourceOffset + 1] >> 8) ;
            c = charLength2ToByteOffset3[c] | (chars[sourceOffset + 1] & 0x0FF) ;
            byteOffset = c * 3 ;

            c = charLength2ToByte[byteOffset] ;
            if( ! (targetOffset + c - 1 <= length)) break ;
            switch(c) {
              case 1:
                c = charLength2ToByte[++byteOffset] ;
                if (c == 0x23) break ;    // not valid for PC code pages (cartouche without #)
                bytes[targetOffset++] = (byte) c ;
                // Each successful case consumes both chars and continues, because falling out of
                // the switch would run the one-char path on U+F8FC.
                sourceOffset += 2 ;
                continue ;
              case 2:
                bytes[targetOffset++] = charLength2ToByte[++byteOffset] ;
                bytes[targetOffset++] = charLength2ToByte[++byteOffset] ;
                sourceOffset += 2 ;
                continue ;
              case 3:
                b = charLength2ToByte[byteOffset + 1] & 0x00FF ;
                b = b << 8 | (charLength2ToByte[byteOffset + 2] & 0x00FF) ;
                byteOffset = b * 3 ;
                bytes[targetOffset++] = charLength2ToByteLength3[byteOffset++] ;
                bytes[targetOffset++] = charLength2ToByteLength3[byteOffset++] ;
                bytes[targetOffset++] = charLength2ToByteLength3[byteOffset] ;
                sourceOffset += 2 ;
                continue ;
            }
          }
        } else if (chars[sourceOffset] == 0xF8FD) {
          // also handle &<alphanumeric><alphanumeric> cartouche
          // - this is done only for (native and ascii) cartouche code pages
          if (sourceOffset+2 <= end) {
            // Only two ASCII letters or digits after U+F8FD form the escape. Any other follow-up,
            // or fewer than two chars left in range, sends U+F8FD through the one-char tables.
            char c1 = chars[sourceOffset+1] ;
            char c2 = chars[sourceOffset+2] ;
            if( ( (c1 >= '0' && c1 <= '9')
                || (c1 >= 'A' && c1 <= 'Z')
                || (c1 >= 'a' && c1 <= 'z'))
             && ( (c2 >= '0' && c2 <= '9')
                || (c2 >= 'A' && c2 <= 'Z')
                || (c2 >= 'a' && c2 <= 'z'))
              ) {
                // add cartouche sequence to output
                if( ! (targetOffset+3 <= length)) break ;

                // The room check above requires targetOffset + 3 <= length because the escape is
                // always 4 bytes; e.g. targetOffset 7 needs length of at least 10. For an ASCII
                // page, the two chars follow ESC and ',' as their own values.
                if (codepageType == CODEPAGE_ASCII) {
                  bytes[targetOffset++] = (byte) 0x1B ;
                  bytes[targetOffset++] = (byte) ',' ;
                  bytes[targetOffset++] = (byte) c1 ;
                  bytes[targetOffset++] = (byte) c2 ;
                  sourceOffset += 3 ;
                  continue ;
                }
                // For an EBCDIC page, both chars are translated with base element 0, which covers
                // them since they are below U+0080, and only the first output byte of each entry
                // is taken. A page typed neither way writes nothing here, and U+F8FD drops through
                // to the one-char path.
                if (codepageType == CODEPAGE_EBCDIC) {
                  bytes[targetOffset++] = (byte) 0x1B ;
                  bytes[targetOffset++] = (byte) 'k' ;
                  bytes[targetOffset++] = charLength1ToByte[(charLength1ToByteOffset[0] | c1) * 3 + 1] ;
                  bytes[targetOffset++] = charLength1ToByte[(charLength1ToByteOffset[0] | c2) * 3 + 1] ;
                  sourceOffset += 3 ;
                  continue ;
                }
            }
          }
        }
      }

      // One-char lookup: the high byte picks a base, the low byte is ORed in, and times 3 gives
      // the entry. For example, U+00E9 with a base of 0x0100 gives (0x0100 | 0xE9) * 3 = 489 * 3 =
      // 1467.
      byteOffset = charLength1ToByteOffset[chars[sourceOffset] >> 8] ;
      byteOffset = byteOffset | (chars[sourceOffset] & 0x0FF) ;
      byteOffset = byteOffset * 3 ;

      c = charLength1ToByte[byteOffset] ;
      // Room check example: with targetOffset 9, length 10 and count 3, 9 + 3 - 1 = 11 > 10, so
      // the loop ends with the last two bytes unused.
      if( ! (targetOffset + c - 1 <= length)) break ;
      switch(c) {
        case 1:
          bytes[targetOffset++] = charLength1ToByte[++byteOffset] ;
          break ;
        case 2:
          bytes[targetOffset++] = charLength1ToByte[++byteOffset] ;
          bytes[targetOffset++] = charLength1ToByte[++byteOffset] ;
          break ;
        case 3:
          b = charLength1ToByte[byteOffset+1] & 0x00FF ;
          b = b << 8 | (charLength1ToByte[byteOffset+2] & 0x00FF) ;
          byteOffset = b * 3 ;
          bytes[targetOffset++] = charLength1ToByteLength3[byteOffset++] ;
          bytes[targetOffset++] = charLength1ToByteLength3[byteOffset++] ;
          bytes[targetOffset++] = charLength1ToByteLength3[byteOffset] ;
          break ;
        default:
          // Unmapped char: '{' for EBCDIC pages and '#' otherwise, one byte either way, which is
          // what outLength counts.
          if (codepageType == CODEPAGE_EBCDIC) {
            bytes[targetOffset++] = (byte) '{';        // always reserved for escape to cartouche
          } else {
            bytes[targetOffset++] = (byte) '#';  // # in PC ASCII
          }
          break ;
      }
      sourceOffset++ ;
    }

    // return length of byte sequence
    return targetOffset-offset ;
  }

  /**
   * Allocates exactly outLength bytes and fills them. Every char in range yields at least one
   * byte, so length is at least 1 here and length-1 is a valid last index. The same bad arguments
   * that make the six-argument convert return 0 give an empty array.
   */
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

  /**
   * An empty array gives outLength 0 and a zero-length result, since both called methods return 0
   * when start 0 is not below the array length.
   */
  public byte[] convert(char[] chars) {
    if (chars == null)  return new byte[0] ;

    int length = outLength(chars, 0, chars.length-1) ;
    byte[] byteArray = new byte[length] ;
    convert(chars, 0, chars.length-1, byteArray, 0, length-1) ;
    return byteArray ;
  }

  /**
   * Counts the bytes convert would write for chars[start..end] with unlimited room, making the
   * same pair, U+F8FC and U+F8FD decisions. A change to convert's branches must be repeated here,
   * or the arrays sized by convert(char[]) come out too short or too long. Entries with no count
   * from 1 to 3 count as one substitute byte.
   */
  public int outLength(char[] chars, int start, int end) {
    int c, length = 0 ;
    int  sourceOffset, byteOffset = 0;

    if (chars == null)                return 0 ;
    if (start < 0)                    return 0 ;
    if (start >= chars.length)        return 0 ;
    if (end >= chars.length)          end = chars.length-1 ;
    if (start > end)                  return 0 ;

    for(sourceOffset =start ; sourceOffset <=end  ; ) {
      // first check for surrogate pair - see convert method
      if (chars[sourceOffset] >= 0xD800) {
        if (chars[sourceOffset] <= 0xDBFF) {
          if (sourceOffset < end && chars[sourceOffset + 1] >= 0xDC00 && chars[sourceOffset + 1] <= 0xDFFF) {
            c = chars[sourceOffset] >> 8 ;
            c = charLength2ToByteOffset1[c] | (chars[sourceOffset] & 0xFF) ;
            c = charLength2ToByteOffset2[c] | (chars[sourceOffset + 1] >> 8) ;
            c = charLength2ToByteOffset3[c] | (chars[sourceOffset + 1] & 0xFF) ;
            byteOffset = c * 3 ;
            c = charLength2ToByte[byteOffset] ;
            if (c > 0 && c < 4) {
              length += c ;
            } else {
              // one byte for invalid entry
              length++ ;
            }
            sourceOffset += 2 ;
            continue ;
          }
        } else if (chars[sourceOffset] == 0xF8FC) {
          if (sourceOffset < end) {
            c = chars[sourceOffset] >> 8 ;
            c = charLength2ToByteOffset1[c] | (chars[sourceOffset] & 0xFF) ;
            c = charLength2ToByteOffset2[c] | (chars[sourceOffset + 1] >> 8) ;
            c = charLength2ToByteOffset3[c] | (chars[sourceOffset + 1] & 0xFF) ;
            byteOffset = c * 3 ;
            c = charLength2ToByte[byteOffset] ;
            // Counts U+F8FC as a pair exactly when convert would: count 1 with a byte other than
            // 0x23, or count 2 or 3. Every other case falls through and is counted as a single
            // char.
            if (c == 1 && charLength2ToByte[byteOffset + 1] != 0x23) {
              length++ ;
              sourceOffset += 2 ;
              continue ;
            } else if (c > 1 && c < 4) {
              length += c ;
              sourceOffset += 2 ;
              continue ;
            }
          }
        } else if (chars[sourceOffset] == 0xF8FD) {
          // also handle &<alphanumeric><alphanumeric> cartouche
          // - 4 bytes are required for the sequence!
          if (sourceOffset+2 <= end) {
            char c1 = chars[sourceOffset+1] ;
            char c2 = chars[sourceOffset+2] ;
            if( ( (c1 >= '0' && c1 <= '9')
                || (c1 >= 'A' && c1 <= 'Z')
                || (c1 >= 'a' && c1 <= 'z'))
             && ( (c2 >= '0' && c2 <= '9')
                || (c2 >= 'A' && c2 <= 'Z')
                || (c2 >= 'a' && c2 <= 'z'))
              ) {
                // Four bytes: ESC, the marker letter and the two chars, as convert writes them for
                // ASCII and EBCDIC pages.
                length +=4 ;      // must be 4!
                sourceOffset += 3 ;
                continue ;
            }
          }
        }
      }

      // Same one-char index as in convert.
      byteOffset = charLength1ToByteOffset[chars[sourceOffset] >> 8] ;
      byteOffset = byteOffset | (chars[sourceOffset] & 0xFF) ;

      byteOffset = byteOffset * 3 ;
      c = charLength1ToByte[byteOffset] ;
      if (c > 0 && c < 4) {
        length += c ;
      } else {
        // one byte if entry is not valid
        length++ ;
      }
      sourceOffset++ ;
    }

    return length ;
  }

  /**
   * Returns 0 for a null or empty array.
   */
  public int outLength(char[] chars) {
    if (chars == null)  return 0 ;

    return outLength(chars, 0, chars.length-1) ;
  }


}
