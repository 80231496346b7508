/*
 * Encodes UTF-16 char ranges into UTF-8 bytes. Each range bound is inclusive and is clamped to its
 * array. outLength walks the input with the same branch rules as the buffer-filling convert and
 * returns the exact byte count, so the array-returning overloads size their result with it and
 * then fill it in one pass. A high surrogate followed by a low surrogate becomes one four-byte
 * sequence. Any lone surrogate becomes a single '#' byte, in both the counting path and the
 * encoding path.
 */
package com.sap.mw.jco.util;

public class SAPCharToUTF8ByteConverter
    extends BasicSAPConverter
    implements SAPCharToByteConverter
{
    //
    // Constructors
    //

    protected SAPCharToUTF8ByteConverter(String encName)
    {
        super(encName);
        // Marks the inherited codepage type as ASCII-class; apart from this, the constructor only
        // hands the name to the base class.
        this.codepageType = CODEPAGE_ASCII;
    }


    /**
     * Returns the number of bytes written from outBegin on, or 0 when either array is null or a
     * start index lies outside it. Conversion stops early, without splitting a sequence, when the
     * next multi-byte sequence no longer fits before outEnd, so a caller can compare the result
     * with outLength to detect truncation.
     */
    public int convert(char cInBuf[], int inBegin, int inEnd, byte bOutBuf[], int outBegin, int outEnd)
    {
        char c16;
        int c16p, c32;
        int converted;

        if (   cInBuf == null
            || inBegin < 0
            || inBegin >= cInBuf.length ) return 0;
        // Clamping makes an oversized inEnd mean "to the end of the array"; a negative inEnd is
        // not clamped and is caught by the next check instead.
        if (inEnd >= cInBuf.length) inEnd = cInBuf.length - 1;
        if (inBegin > inEnd) return 0;
        if (   bOutBuf == null
            || outBegin < 0
            || outBegin >= bOutBuf.length ) return 0;
        if (outEnd >= bOutBuf.length) outEnd = bOutBuf.length - 1;
        if (outBegin > outEnd) return 0;

        for (   c16p = inBegin, converted = outBegin;
                c16p <= inEnd && converted <= outEnd;
                ) {
            c16 = cInBuf[c16p];
            if (c16 < 0x80) {                       // one Byte UTF-8 character
                bOutBuf[converted++] = (byte)cInBuf[c16p++];
            } else if (c16 < 0x800) {               // two Byte UTF-8 character
                // The loop runs only while converted <= outEnd, so converted != outEnd guarantees
                // two free slots; for example U+00E9 becomes 0xC3 0xA9.
                if (converted != outEnd) {
                    bOutBuf[converted++] = (byte)((c16 >> 6) | 0xC0);
                    bOutBuf[converted++] = (byte)((cInBuf[c16p++]&0x3F) | 0x80);
                } else {
                    break;
                }
            } else if (c16 < 0xD800 || c16 > 0xDFFF) { // three Byte UTF-8 character
                if (converted+2 <= outEnd) {
                    bOutBuf[converted++] = (byte)((c16 >> 12) | 0xE0);
                    bOutBuf[converted++] = (byte)(((c16 >> 6)&0x3F) | 0x80);
                    bOutBuf[converted++] = (byte)((cInBuf[c16p++]&0x3F) | 0x80);
                } else {
                    break;
                }
            } else {                                // four Byte UTF-8 character
                if (c16 > 0xDBFF) {
                    bOutBuf[converted++] = '#'; // Replacement Character for illegal UCS-2
                    c16p++;
                } else {
                    // A high surrogate at the last input index has no partner to read, so '#' is
                    // written and the loop ends; the index is not advanced, but no input remains
                    // in range anyway.
                    if (c16p == inEnd) {
                        bOutBuf[converted++] = '#'; // Replacement Character for illegal UCS-2
                        break;
                    } else {
                        if (cInBuf[c16p+1] < 0xDC00 || cInBuf[c16p+1] > 0xDFFF) {
                            bOutBuf[converted++] = '#'; // Replacement Character for illegal UCS-2
                            c16p++;
                        } else {
                            if (converted+3 <= outEnd) {
                                // Combines the pair into a code point; for example D83D DE00 gives
                                // ((0x3D<<10) | 0x200) + 0x10000 = 0x1F600, which is written as F0
                                // 9F 98 80.
                                c32 = (((c16 &0x3FF)<<10) | (cInBuf[c16p+1]&0x3FF)) + 0x10000;
                                bOutBuf[converted++] = (byte)((c32 >> 18) | 0xF0);
                                bOutBuf[converted++] = (byte)(((c32 >> 12)&0x3F) | 0x80);
                                bOutBuf[converted++] = (byte)(((c32 >> 6)&0x3F) | 0x80);
                                bOutBuf[converted++] = (byte)((c32&0x3F) | 0x80);
                                c16p += 2;
                            } else {
                                break;
                            }
                        }
                    }
                }   
            }
        } /* for */

        // The count is relative to outBegin, not an absolute index into bOutBuf.
        return converted - outBegin;
    }


    public byte[] convert(char cInBuf[], int inBegin, int inEnd)
    {
        if (   cInBuf == null
            || inBegin < 0
            || inBegin >= cInBuf.length ) return new byte[0];
        if (inEnd >= cInBuf.length) inEnd = cInBuf.length - 1;
        if (inBegin > inEnd) return new byte[0];

        // outLength cannot return 0 here because inBegin <= inEnd and every char contributes at
        // least one byte, so the buffer is exactly full after conversion.
        byte lBuf[] = new byte[outLength(cInBuf, inBegin, inEnd)];
        convert(cInBuf, inBegin, inEnd, lBuf, 0, lBuf.length-1);
        return lBuf;
    }


    public byte[] convert(char cInBuf[])
    {
        if (cInBuf == null) return new byte[0];
        // For an empty array outLength returns 0, the buffer is empty and convert returns 0 on its
        // bounds check, so an empty array comes back.
        byte lBuf[] = new byte[outLength(cInBuf, 0, cInBuf.length-1)];
        convert(cInBuf, 0, cInBuf.length-1, lBuf, 0, lBuf.length-1);
        return lBuf;
    }


    /**
     * Counts bytes without writing them and must stay in step with convert branch by branch;
     * otherwise the array overloads would truncate or leave trailing zero bytes.
     */
    public int outLength(char cInBuf[], int inBegin, int inEnd)
    {
        char c16;
        int c16p, converted;

        if (   cInBuf == null
            || inBegin < 0
            || inBegin >= cInBuf.length ) return 0;
        if (inEnd >= cInBuf.length) inEnd = cInBuf.length - 1;
        if (inBegin > inEnd) return 0;

        for (   c16p = inBegin, converted = 0;
                c16p <= inEnd;
                ) {
            c16 = cInBuf[c16p];
            if (c16 < 0x80) {                       // one Byte UTF-8 character
                converted += 1;
                c16p++;
            } else if (c16 < 0x800) {               // two Byte UTF-8 character
                converted += 2;
                c16p++;
            } else if (c16 < 0xD800 || c16 > 0xDFFF) { // three Byte UTF-8 character
                converted += 3;
                c16p++;
            } else {                                // four Byte UTF-8 character
                if (c16 > 0xDBFF) {
                    converted += 1;                 // Replacement Character for illegal UCS-2
                    c16p++;
                } else {
                    if (c16p == inEnd) {        
                        converted += 1;             // Replacement Character for illegal UCS-2
                        break;
                    } else {
                        if (cInBuf[c16p+1] < 0xDC00 || cInBuf[c16p+1] > 0xDFFF) {
                            converted += 1;             // Replacement Character for illegal UCS-2
                            c16p++;
                        } else {
                            converted += 4;
                            c16p += 2;
                        }
                    }
                }
            }
        } /* for */

        return converted;
    }


    public int outLength(char cInBuf[])
    {
        if (cInBuf == null) return 0;
        return outLength(cInBuf, 0, cInBuf.length-1);
    }

}
