package com.sap.mw.jco.util;

/**
 * The <code>SAPUTF8ByteToCharConverter</code> class converts byte values in the UTF8 encoding to
 * char values in Unicode.
 */
public class SAPUTF8ByteToCharConverter extends BasicSAPConverter implements
		SAPByteToCharConverter {
	/**
	 * Constructor with the codepage number only.
	 *
	 * @param codepage String that contains the codepage number.
	 */
	protected SAPUTF8ByteToCharConverter(String codepage) {
		super(codepage);
		// Only the codepage type is set here; decoding does not read it.
		codepageType = CODEPAGE_ASCII;
	}

	/**
	 * Converts selected bytes in a byte array and places the char values into the specified array
	 * part.
	 *
	 * @param bytes Source byte array.
	 * @param offset Start position in the byte array.
	 * @param endOffset End position in the byte array.
	 * @param carr Target char array.
	 * @param coffset Start position in the char array.
	 * @param cendOffset End position in the char array.
	 * @return The number of converted characters written to the char array.
	 */
	public int convert(byte[] bytes,
	                   int offset,
	                   int endOffset,
	                   char[] carr,
	                   int coffset,
	                   int cendOffset) {
		// check input
		if (null == bytes) {
			return (0);
		}
		if (offset < 0) {
			return (0);
		}
		if (offset >= bytes.length) {
			return (0);
		}
		// Both end positions are inclusive and are clamped to the last array element rather than
		// rejected.
		if (endOffset >= bytes.length) {
			endOffset = bytes.length - 1;
		}
		if (offset > endOffset) {
			return (0);
		}
		if (null == carr) {
			return (0);
		}
		if (coffset < 0) {
			return (0);
		}
		if (coffset >= carr.length) {
			return (0);
		}
		if (cendOffset >= carr.length) {
			cendOffset = carr.length - 1;
		}
		if (coffset > cendOffset) {
			return (0);
		}
		int b = offset;
		int c = coffset;

		// Stops when either the input or the output range is used up, so the return value can be
		// less than the input would produce.
		while ((b <= endOffset) && (c <= cendOffset)) {
			// A non-negative byte is 0x00-0x7F, a one-byte character copied as is.
			if (bytes[b] >= 0) {
				carr[c++] = (char) bytes[b++];
			} else {
				int value;
				// The high nibble of the lead byte selects the sequence length. Stray continuation
				// bytes 0x80-0xBF fall to default and become a placeholder.
				switch (bytes[b] & 0xF0) {
					case 0xC0:;
					case 0xD0:
						if (b + 1 <= endOffset) {
							if ((bytes[b + 1] & 0xC0) == 0x80) {
								// Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
								value = (bytes[b] & 0x1F) << 6;
								value |= (bytes[b + 1] & 0x3F);
								carr[c++] = (char) value;
								b += 2;
								continue;
							}
						} else {
							// A lead byte with too few bytes left before endOffset ends decoding
							// after one placeholder, because the b++ below moves past endOffset.
							b = endOffset;
						}
						break;
					case 0xE0:
						if (b + 2 <= endOffset) {
							if (((bytes[b + 1] & 0xC0) == 0x80)
							    && ((bytes[b + 2] & 0xC0) == 0x80)) {
								// Example: E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C =
								// 0x20AC.
								value = (bytes[b] & 0x0F) << 6;
								value |= (bytes[b + 1] & 0x3F);
								value <<= 6;
								value |= (bytes[b + 2] & 0x3F);
								carr[c++] = (char) value;
								b += 3;
								continue;
							}
						} else {
							b = endOffset;
						}
						break;
					case 0xF0:
						// F0-F7 start four-byte forms, F8-FB five-byte forms and FC-FD six-byte
						// forms. FE and FF become a placeholder.
						if ((bytes[b] & 0x08) == 0x00) {
							if (b + 3 <= endOffset) {
								if (((bytes[b + 1] & 0xC0) == 0x80)
								    && ((bytes[b + 2] & 0xC0) == 0x80)
								    && ((bytes[b + 3] & 0xC0) == 0x80)) {
									value = (bytes[b] & 0x07) << 6;
									value |= (bytes[b + 1] & 0x3F);
									value <<= 6;
									value |= (bytes[b + 2] & 0x3F);
									value <<= 6;
									value |= (bytes[b + 3] & 0x3F);
									b += 4;
								} else {
									break;
								}
							} else {
								b = endOffset;
								break;
							}
						} else if ((bytes[b] & 0x04) == 0x00) {
							if (b + 4 <= endOffset) {
								if (((bytes[b + 1] & 0xC0) == 0x80)
								    && ((bytes[b + 2] & 0xC0) == 0x80)
								    && ((bytes[b + 3] & 0xC0) == 0x80)
								    && ((bytes[b + 4] & 0xC0) == 0x80)) {
									value = (bytes[b] & 0x03) << 6;
									value |= (bytes[b + 1] & 0x3F);
									value <<= 6;
									value |= (bytes[b + 2] & 0x3F);
									value <<= 6;
									value |= (bytes[b + 3] & 0x3F);
									value <<= 6;
									value |= (bytes[b + 4] & 0x3F);
									b += 5;
								} else {
									break;
								}
							} else {
								b = endOffset;
								break;
							}
						} else if ((bytes[b] & 0x02) == 0x00) {
							if (b + 5 <= endOffset) {
								if (((bytes[b + 1] & 0xC0) == 0x80)
								    && ((bytes[b + 2] & 0xC0) == 0x80)
								    && ((bytes[b + 3] & 0xC0) == 0x80)
								    && ((bytes[b + 4] & 0xC0) == 0x80)
								    && ((bytes[b + 5] & 0xC0) == 0x80)) {
									value = (bytes[b] & 0x01) << 6;
									value |= (bytes[b + 1] & 0x3F);
									value <<= 6;
									value |= (bytes[b + 2] & 0x3F);
									value <<= 6;
									value |= (bytes[b + 3] & 0x3F);
									value <<= 6;
									value |= (bytes[b + 4] & 0x3F);
									value <<= 6;
									value |= (bytes[b + 5] & 0x3F);
									b += 6;
								} else {
									break;
								}
							} else {
								b = endOffset;
								break;
							}
						} else {
							break;
						}
						// Values up to 0xFFFF take one char. Values up to 0x10FFFF take a
						// surrogate pair. Larger values, possible only from the five- and six-byte
						// forms, become '#'.
						if (value < 0x010000) {
							carr[c++] = (char) value;
						} else if (value < 0x110000) {
							// A pair does not fit in the last free slot. Decoding stops here
							// without writing half of it, so the count omits this character.
							if (c == cendOffset) {
								b = endOffset + 1;
							} else {
								// Example: 0x1F600 - 0x10000 = 0xF600, giving the pair 0xD83D and
								// 0xDE00.
								value -= 0x010000;
								carr[c++] = (char) (0xD800 | ((value >> 10) & 0x03FF));
								carr[c++] = (char) (0xDC00 | (value & 0x03FF));
							}
						} else {
							carr[c++] = '#';
						}
						continue;
					default:
						break;
				}
				// invalid or truncated sequence: write a placeholder and skip its continuation bytes
				carr[c++] = '#';
				// Continuation bytes after a bad lead byte are consumed, so the whole run yields
				// one '#'. A non-continuation byte after it is decoded normally.
				b++;
				while ((b <= endOffset) && ((bytes[b] & 0xC0) == 0x80)) {
					b++;
				}
			}
		}
		return (c - coffset);
	}

	/**
	 * Converts selected bytes in a byte array into char values in a char array.
	 *
	 * @param bytes Byte array to be converted.
	 * @param offset Start position.
	 * @param endOffset End position.
	 * @return Converted char array.
	 */
	public char[] convert(byte[] bytes, int offset, int endOffset) {
		// check input
		if (null == bytes) {
			return (new char[0]);
		}
		if (offset < 0) {
			return (new char[0]);
		}
		if (offset >= bytes.length) {
			return (new char[0]);
		}
		if (endOffset >= bytes.length) {
			endOffset = bytes.length - 1;
		}
		if (offset > endOffset) {
			return (new char[0]);
		}
		// outLength must follow exactly the same decoding rules as convert, or this array is the
		// wrong size. Any change to one must be made in both.
		int outLen = outLength(bytes, offset, endOffset);
		char[] carr = new char[outLen];

		convert(bytes, offset, endOffset, carr, 0, outLen - 1);
		return (carr);
	}

	/**
	 * Converts all bytes in a byte array into char values in a char array.
	 *
	 * @param bytes Byte array to be converted.
	 * @return Converted char array.
	 */
	public char[] convert(byte[] bytes) {
		if (null == bytes) {
			return (new char[0]);
		}
		// An empty array gives length 0 and an empty result.
		int outLen = outLength(bytes, 0, bytes.length - 1);
		char[] carr = new char[outLen];

		convert(bytes, 0, bytes.length - 1, carr, 0, outLen - 1);
		return (carr);
	}

	/**
	 * Gets the number of characters when selected bytes in a byte array are converted to char
	 * values.
	 *
	 * @param bytes Source byte array.
	 * @param offset Start position in the byte array.
	 * @param endOffset End position in the byte array.
	 * @return The number of characters for the conversion.
	 */
	public int outLength(byte[] bytes, int offset, int endOffset) {
		if (null == bytes) {
			return (0);
		}
		if (offset < 0) {
			return (0);
		}
		if (offset >= bytes.length) {
			return (0);
		}
		if (endOffset >= bytes.length) {
			endOffset = bytes.length - 1;
		}
		if (offset > endOffset) {
			return (0);
		}
		int len = 0;
		int b = offset;

		// This mirrors the loop in convert but counts characters instead of writing them, with no
		// output limit.
		while (b <= endOffset) {
			if (bytes[b] >= 0) {
				len++;
				b++;
			} else {
				int value;
				switch (bytes[b] & 0xF0) {
					case 0xC0:;
					case 0xD0:
						if (b + 1 <= endOffset) {
							if ((bytes[b + 1] & 0xC0) == 0x80) {
								len++;
								b += 2;
								continue;
							}
						} else {
							b = endOffset;
						}
						break;
					case 0xE0:
						if (b + 2 <= endOffset) {
							if (((bytes[b + 1] & 0xC0) == 0x80)
							    && ((bytes[b + 2] & 0xC0) == 0x80)) {
								len++;
								b += 3;
								continue;
							}
						} else {
							b = endOffset;
						}
						break;
					case 0xF0:
						if ((bytes[b] & 0x08) == 0x00) {
							if (b + 3 <= endOffset) {
								if (((bytes[b + 1] & 0xC0) != 0x80)
								    || ((bytes[b + 2] & 0xC0) != 0x80)
								    || ((bytes[b + 3] & 0xC0) != 0x80)) {
									break;
								}
								value = (bytes[b] & 0x07) << 6;
								value |= (bytes[b + 1] & 0x3F);
								value <<= 6;
								value |= (bytes[b + 2] & 0x3F);
								value <<= 6;
								value |= (bytes[b + 3] & 0x3F);
								b += 4;
							} else {
								b = endOffset;
								break;
							}
						} else if ((bytes[b] & 0x04) == 0x00) {
							if (b + 4 <= endOffset) {
								if (((bytes[b + 1] & 0xC0) != 0x80)
								    || ((bytes[b + 2] & 0xC0) != 0x80)
								    || ((bytes[b + 3] & 0xC0) != 0x80)
								    || ((bytes[b + 4] & 0xC0) != 0x80)) {
									break;
								}
								value = (bytes[b] & 0x03) << 6;
								value |= (bytes[b + 1] & 0x3F);
								value <<= 6;
								value |= (bytes[b + 2] & 0x3F);
								value <<= 6;
								value |= (bytes[b + 3] & 0x3F);
								value <<= 6;
								value |= (bytes[b + 4] & 0x3F);
								b += 5;
							} else {
								b = endOffset;
								break;
							}
						} else if ((bytes[b] & 0x02) == 0x00) {
							if (b + 5 <= endOffset) {
								if (((bytes[b + 1] & 0xC0) != 0x80)
								    || ((bytes[b + 2] & 0xC0) != 0x80)
								    || ((bytes[b + 3] & 0xC0) != 0x80)
								    || ((bytes[b + 4] & 0xC0) != 0x80)
								    || ((bytes[b + 5] & 0xC0) != 0x80)) {
									break;
								}
								value = (bytes[b] & 0x01) << 6;
								value |= (bytes[b + 1] & 0x3F);
								value <<= 6;
								value |= (bytes[b + 2] & 0x3F);
								value <<= 6;
								value |= (bytes[b + 3] & 0x3F);
								value <<= 6;
								value |= (bytes[b + 4] & 0x3F);
								value <<= 6;
								value |= (bytes[b + 5] & 0x3F);
								b += 6;
							} else {
								b = endOffset;
								break;
							}
						} else {
							break;
						}
						// Counts two chars for a surrogate pair, so an array sized from this never
						// stops convert early at a pair.
						if (value < 0x010000) {
							len++;
						} else if (value < 0x110000) {
							// needs a surrogate pair
							len += 2;
						} else {
							len++;
						}
						continue;
					default:
						break;
				}
				// invalid or truncated sequence: one placeholder, continuation bytes skipped
				len++;
				b++;
				while ((b <= endOffset) && ((bytes[b] & 0xC0) == 0x80)) {
					b++;
				}
			}
		}
		return (len);
	}

	/**
	 * Gets the number of characters when all bytes in a byte array are converted to char values.
	 *
	 * @param bytes Byte array for converting.
	 * @return The number of characters for the conversion.
	 */
	public int outLength(byte[] bytes) {
		if (null == bytes) {
			return (0);
		}
		return (outLength(bytes, 0, bytes.length - 1));
	}
}
