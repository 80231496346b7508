package com.sap.conn.jco.rt;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.XMLParserException;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.ObjectList;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;

/**
 * Streaming parser that fills rootRecord from XRFC XML fed in chunks: call setBytes, then parse,
 * for each chunk, and setFinished at the end. State survives between chunks, and a tag name or
 * value cut at a chunk end is carried over in tagBuffer or valueBuffer.
 */
public final class XRfcParser
{
	
	/**
	 * Size of the char buffer in chars (16384). It is also the pending-byte limit that parse uses
	 * to start draining.
	 */
	private static final int READ_BUFFER_SIZE = 16*1024;
	
	private static final int STATE_INITIAL = 0;
	private static final int STATE_READING_TAG = 1;
	private static final int STATE_ENDTAG = 2;
	private static final int STATE_FINISHING_ENDTAG = 3;
	private static final int STATE_READING_TAGNAME = 4;
	/**
	 * The RESUMABLE states mean that part of the token was saved from the previous chunk. The
	 * empty-name checks must then also look at the saved part.
	 */
	private static final int STATE_RESUMABLE_READING_TAGNAME = 5;
	private static final int STATE_FINISHING_BEGIN_OR_EMPTYTAG = 6;
	private static final int STATE_EMPTYTAG = 7;
	private static final int STATE_READING_VALUE = 8;
	private static final int STATE_RESUMABLE_READING_VALUE = 9;
	private static final int STATE_EXPECTING_VALUE_ENDTAG = 10;
	private static final int STATE_FINISHING_VALUE_ENDTAG = 11;

	char[] buffer;
	FastStringBuffer tagBuffer;
	FastStringBuffer valueBuffer;
	FastStringBuffer tokenBuffer;
	int fieldIndex;
	String fieldName;
	String parameterName;
	
	int currentState;
	int hierarchyLevel;
	/**
	 * tokenOffset is where the current tag name or value starts in buffer. It is 0 after a
	 * carry-over.
	 */
	int tokenOffset;
	/**
	 * tagNameEnd is the exclusive end of the tag name in buffer.
	 */
	int tagNameEnd;
	int readPosition;
	int maxFilledPosition;
	/**
	 * tableNestLevels is indexed by currentTableNestLevelIndex. One slot is used per table field
	 * entered, and slot 0 is for a table root.
	 */
	int[] tableNestLevels;
	int currentTableNestLevelIndex;
	boolean needsUnescaping;
	boolean expectRowTag;
	boolean closedNestedRowTag;

	AbstractRecord rootRecord;
	ObjectList<AbstractRecord> recordStack;
	byte[] conversionBuffer;
	int conversionBufferEnd;

	Utf8ByteToCharConverter byteToCharConverter;
	
	protected XRfcParser(AbstractRecord record)
	{
		rootRecord = record;
		// The record is cleared so that fields without a value in the XML end up empty.
		rootRecord.clear();
		
		buffer = new char[READ_BUFFER_SIZE];
		
		tagBuffer = new FastStringBuffer(32);
		valueBuffer = new FastStringBuffer();
		tokenBuffer = new FastStringBuffer();
		
		currentState = STATE_INITIAL;
		hierarchyLevel = 0;
		tokenOffset = 0;
		tagNameEnd = 0;
		readPosition = 0;

		expectRowTag = false;
		closedNestedRowTag = false;
		
		recordStack = new ObjectList<AbstractRecord>(16);
		tableNestLevels = new int[16];
		currentTableNestLevelIndex = 0;
		
		conversionBufferEnd = 0;
		
		byteToCharConverter = new Utf8ByteToCharConverter();
	}

	
	void parse() throws XMLParserException
	{
		while(readPosition < maxFilledPosition)
		{
			switch(currentState)
			{
				case STATE_INITIAL :
				
					switch(buffer[readPosition])
					{
						case '<' :
							currentState = STATE_READING_TAG;
							tagBuffer.reset();
							tokenOffset = ++readPosition;
							continue;
						
						case 0x9 : //horisontal tab
						case 0xA : //linefeed
						case 0xB : //vertical tab
						case 0xC : //formfeed
						case 0xD : //carriage return
						case 0x1C : //file seperator delimiter 
						case 0x1D : //group separator delimiter
						case 0x1E : //record separator delimiter
						case 0x1F : //unit seperator delimiter
						case 0x20 : //space
							readPosition++;
							continue;
							
						default :
						
							// Shows up to 10 chars on each side. For example, readPosition 3 and
							// 50 filled chars show chars 0 to 12.
							throw new XMLParserException("Parameter " + parameterName + ": Expecting a tag to begin with '<' instead of '" + buffer[readPosition] + "', in \"" + new String(buffer, Math.max(0, readPosition - 10), Math.min(10, readPosition) + Math.min(maxFilledPosition - readPosition, 10)) + '"');
					}

				case STATE_READING_TAG :
				
					switch(buffer[readPosition])
					{
						case '/' :
							currentState = STATE_ENDTAG;
							readPosition++;
							continue;
							
						default :
							// readPosition is not advanced, so this char is read again as the
							// first char of the tag name.
							currentState = STATE_READING_TAGNAME;
							continue;
					}

				case STATE_ENDTAG :

					switch(buffer[readPosition])
					{
						case '>' :
							throw new XMLParserException("Parameter " + parameterName + ": A tag name cannot be empty, found '</>' in \"" + new String(buffer, Math.max(0, readPosition - 10), Math.min(10, readPosition) + Math.min(maxFilledPosition - readPosition, 10)) + '"');

						default :
							currentState = STATE_FINISHING_ENDTAG;
							readPosition++;
							continue;
					}
				
				case STATE_FINISHING_ENDTAG :
				case STATE_FINISHING_VALUE_ENDTAG :
					
					// The end tag's name is never compared with its begin tag. Everything up to
					// '>' is skipped.
					switch(buffer[readPosition])
					{
						case '>' :
							readPosition++;
							processEndTag();
							currentState = STATE_INITIAL;
							continue;
					
						default :
							readPosition++;
							continue;
					}

				case STATE_READING_TAGNAME :
				
					switch(buffer[readPosition])
					{
						case 0x9 : //horisontal tab
						case 0xA : //linefeed
						case 0xB : //vertical tab
						case 0xC : //formfeed
						case 0xD : //carriage return
						case 0x1C : //file seperator delimiter 
						case 0x1D : //group separator delimiter
						case 0x1E : //record separator delimiter
						case 0x1F : //unit seperator delimiter
						case 0x20 : //space
							if(readPosition - tokenOffset == 0)
								throw new XMLParserException("Parameter " + parameterName + ": A tag name cannot start with '" + buffer[readPosition] + "', in \"" + new String(buffer, Math.max(0, readPosition - 10), Math.min(10, readPosition) + Math.min(maxFilledPosition - readPosition, 10)) + '"');
							//found some kind of delimiter after a tag, might be followed by attributes.
							tagNameEnd = readPosition;
							currentState = STATE_FINISHING_BEGIN_OR_EMPTYTAG;
							readPosition++;
							continue;
							
						case '\"' :
						case '&' :
						case '\'' :
						case '<' :
							throw new XMLParserException("Parameter " + parameterName + ": A tag name cannot contain '" + buffer[readPosition] + "', in \"" + new String(buffer, Math.max(0, readPosition - 10), Math.min(10, readPosition) + Math.min(maxFilledPosition - readPosition, 10)) + '"');
						
						case '/' :
							currentState = STATE_EMPTYTAG;
							readPosition++;
							continue;

						case '>' :
							if(readPosition - tokenOffset == 0)
								throw new XMLParserException("Parameter " + parameterName + ": A tag name cannot be empty, found '<>' in \"" + new String(buffer, Math.max(0, readPosition - 10), Math.min(10, readPosition) + Math.min(maxFilledPosition - readPosition, 10)) + '"');
							tagNameEnd = readPosition;
							readPosition++;
							processBeginTag();
							continue;

						case '_' :
							// A '_' at the chunk end also sets the flag, because "_-" may be
							// split. unescape keeps a lone '_' as it is.
							if(++readPosition < maxFilledPosition)
							{
								if(buffer[readPosition] == '-')
								{
									readPosition++;
									needsUnescaping = true;
								}
								continue;
							}
							//unescaping required but not yet sure since escape sequence could be cut off at the end of the buffer
							needsUnescaping = true;
							continue;

						default: //accept everything that is not explicitly forbidden above
							readPosition++;
							continue;
					}
					
				case STATE_RESUMABLE_READING_TAGNAME :

					switch(buffer[readPosition])
					{
						case 0x9 : //horisontal tab
						case 0xA : //linefeed
						case 0xB : //vertical tab
						case 0xC : //formfeed
						case 0xD : //carriage return
						case 0x1C : //file seperator delimiter 
						case 0x1D : //group separator delimiter
						case 0x1E : //record separator delimiter
						case 0x1F : //unit seperator delimiter
						case 0x20 : //space
							if(readPosition - tokenOffset == 0 && tagBuffer.length() == 0)
								throw new XMLParserException("Parameter " + parameterName + ": A tag name cannot start with '" + buffer[readPosition] + "', in \"" + new String(buffer, Math.max(0, readPosition - 10), Math.min(10, readPosition) + Math.min(maxFilledPosition - readPosition, 10)) + '"');
							//found some kind of delimiter after a tag, might be followed by attributes.
							tagNameEnd = readPosition;
							currentState = STATE_FINISHING_BEGIN_OR_EMPTYTAG;
							readPosition++;
							continue;
							
						case '\"' :
						case '&' :
						case '\'' :
						case '<' :
							throw new XMLParserException("Parameter " + parameterName + ": A tag name cannot contain '" + buffer[readPosition] + "', in \"" + new String(buffer, Math.max(0, readPosition - 10), Math.min(10, readPosition) + Math.min(maxFilledPosition - readPosition, 10)) + '"');
						
						case '/' :
							currentState = STATE_EMPTYTAG;
							// The name saved from the previous chunk belongs to an empty tag,
							// which is dropped.
							tagBuffer.reset();
							readPosition++;
							continue;

						case '>' :
							if(readPosition - tokenOffset == 0 && tagBuffer.length() == 0)
								throw new XMLParserException("Parameter " + parameterName + ": A tag name cannot be empty, found '<>' in \"" + new String(buffer, Math.max(0, readPosition - 10), Math.min(10, readPosition) + Math.min(maxFilledPosition - readPosition, 10)) + '"');
							tagNameEnd = readPosition;
							readPosition++;
							processBeginTag();
							continue;

						case '_' :
							if(++readPosition < maxFilledPosition)
							{
								if(buffer[readPosition] == '-')
								{
									readPosition++;
									needsUnescaping = true;
								}
								continue;
							}
							//unescaping required but not yet sure since escape sequence could be cut off at the end of the buffer
							needsUnescaping = true;
							continue;

						default: //accept everything that is not explicitly forbidden above
							readPosition++;
							continue;
					}
						
				case STATE_FINISHING_BEGIN_OR_EMPTYTAG :
				
					switch(buffer[readPosition])
					{
						case '/' :
							currentState = STATE_EMPTYTAG;
							readPosition++;
							continue;

						case '>' :
							readPosition++;
							processBeginTag();
							continue;

						default :
							readPosition++;
							continue;
					}
					
				case STATE_EMPTYTAG :
				{
					
					switch(buffer[readPosition])
					{

						case '>' :
							// An empty tag calls neither processBeginTag nor processEndTag, so it
							// leaves hierarchyLevel and the record stack unchanged.
							currentState = STATE_INITIAL;
							readPosition++;
							continue;

						default :
							throw new XMLParserException("Parameter " + parameterName + ": Found something between '/' and '>' in empty tag in \"" + new String(buffer, Math.max(0, readPosition - 10), Math.min(10, readPosition) + Math.min(maxFilledPosition - readPosition, 10)) + '"');

					}
				}
					
				case STATE_READING_VALUE :
				case STATE_RESUMABLE_READING_VALUE :
				
					switch(buffer[readPosition])
					{
						case '&' :
							//checking for an escape sequence
							if(++readPosition < maxFilledPosition)
							{
								if(buffer[readPosition] == '#')
								{
									readPosition++;
									needsUnescaping = true;
								}
								continue;
							}
							//unescaping required but not yet sure since escape sequence could be cut off at the end of the buffer
							needsUnescaping = true;
							continue;

						case '<' :
							//storing the value
							storeValue();
							// readPosition still points at '<', so storeValue takes the value as
							// ending here.
							currentState = STATE_EXPECTING_VALUE_ENDTAG;
							readPosition++;
							continue;

						default: //accept everything that is not explicitly forbidden above
							readPosition++;
							continue;
					}

				case STATE_EXPECTING_VALUE_ENDTAG :
				
					switch(buffer[readPosition])
					{
						case '/' :
							currentState = STATE_FINISHING_VALUE_ENDTAG;
							readPosition++;
							continue;
							
						default :
							throw new XMLParserException("Parameter " + parameterName + ": After a value an end tag must follow. That did not happen in \"" + new String(buffer, Math.max(0, readPosition - 10), Math.min(10, readPosition) + Math.min(maxFilledPosition - readPosition, 10)) + '"');
					}

					// Not reachable for the states set in this class. It guards currentState
					// against other values.
					default :
						throw new XMLParserException("Parameter " + parameterName + ": Invalid state " + currentState + " in XRfcParser");

			}
		}
		
		//did not find the closure of a tag or value
		if(hierarchyLevel != 0)
		{
			// Reached only while inside the parameter element. The next setBytes overwrites
			// buffer, so any unfinished token must be copied out here and tokenOffset and
			// tagNameEnd rebased to 0.
			switch(currentState)
			{
				case STATE_READING_TAGNAME :
					// Deliberate fall-through, so the partial name is saved now and the saved part
					// is counted by the next chunk's checks.
					currentState = STATE_RESUMABLE_READING_TAGNAME;

				case STATE_RESUMABLE_READING_TAGNAME :
				
					tagBuffer.append(buffer, tokenOffset, maxFilledPosition - tokenOffset);
					tokenOffset = 0;
					tagNameEnd = 0;
					break;

				//currentState == STATE_FINISHING_BEGIN_OR_EMPTYTAG
				case STATE_FINISHING_BEGIN_OR_EMPTYTAG :
				
					//the tag name is complete, so it can be unescaped now
					if(needsUnescaping)
					{
						if(tagBuffer.length() > 0) //the tag name was split over two buffers
						{
							// Example: 3 chars saved from the previous chunk and the name ending
							// at 5 in this chunk with tokenOffset 0 give an 8-char array.
							char[] tempBuffer = new char[tagBuffer.length() + tagNameEnd - tokenOffset];
							System.arraycopy(tagBuffer.getBufferReference(), 0, tempBuffer, 0, tagBuffer.length());
							System.arraycopy(buffer, tokenOffset, tempBuffer, tagBuffer.length(), tagNameEnd - tokenOffset);
							tagBuffer.reset();
							unescape(tempBuffer, 0, tempBuffer.length);
						}
						else //the tag name lies completely in the current buffer
						{
							unescape(buffer, tokenOffset, tagNameEnd);
						}
					}
					else
					{
						tagBuffer.append(buffer, tokenOffset, tagNameEnd - tokenOffset);
					}
						
					tokenOffset = 0;
					tagNameEnd = 0;
					break;

				//currentState == STATE_READING_VALUE
				case STATE_READING_VALUE :
					// Deliberate fall-through, as for tag names.
					currentState = STATE_RESUMABLE_READING_VALUE;

				case STATE_RESUMABLE_READING_VALUE :

					valueBuffer.append(buffer, tokenOffset, maxFilledPosition - tokenOffset);
					tokenOffset = 0;
					break;
				
				//Illegal states like STATE_FINISHING_ENDTAG are ignored 
				default :
					tokenOffset = 0;
					tagNameEnd = 0;
					break;
			}
			
			// A chunk larger than the char buffer leaves more than READ_BUFFER_SIZE bytes pending.
			// They are decoded and parsed right away, which recurses until the backlog is at most
			// that size.
			if(conversionBufferEnd > READ_BUFFER_SIZE)
			{
				reduceConversionBufferAndParse();
			}
		}
	}

	/**
	 * Writes into tagBuffer, which callers empty first. "_--" plus two chars becomes one char from
	 * Codecs.Hex.decode, "_-" becomes '/', and a lone '_' stays '_'. Output never grows faster
	 * than input is read, which lets processBeginTag unescape tagBuffer onto its own backing
	 * array.
	 */
	private void unescape(final char[] escapedTag, int offset, int end) throws XMLParserException
	{
		int i = offset;
		while(i < end)
		{
			if(escapedTag[i] == '_')
			{
				++i;
				// When this is not '-', i is not advanced, so the char after "_-" is copied
				// normally: "_-x" gives "/x".
				if(escapedTag[i] == '-')
				{
					++i;
					if(escapedTag[i] == '-')
					{
						try
						{
							tagBuffer.append((char)Codecs.Hex.decode(escapedTag[i+1], escapedTag[i+2]));
							i += 3;
						}
						catch (Exception e)
						{
							throw new XMLParserException("Illegal escape sequence _--" + escapedTag[i+1] + escapedTag[i+2] + " in parameter " + parameterName + " encountered", e);
						}
					}
					else
					{
						tagBuffer.append('/');
					}
				}
				else
				{
					tagBuffer.append('_');
				}
			}
			else
			{
				tagBuffer.append(escapedTag[i]);
				++i;
			}
		}
		needsUnescaping = false;
	}
	
	/**
	 * Writes into tokenBuffer. Only "&#" plus exactly two decimal digits and ';' is decoded, so
	 * "a&#38;b" becomes "a&b". Any other '&' or "&#" is kept literally and the scan continues
	 * right after it.
	 */
	private void unescapeValue(final char[] escapedValue, int offset, int end)
	{
		int i = offset;
		while(i < end)
		{
			if(escapedValue[i] == '&')
			{
				++i;
				if(escapedValue[i] == '#')
				{
					char c1 = escapedValue[i+1];
					char c2;
					if(c1 >= '0'
						&& c1 <= '9'
						&& (c2 = escapedValue[i+2]) >= '0'
						&& c2 <= '9'
						)
					{
						if(escapedValue[i+3] == ';')
						{
							tokenBuffer.append((char)((c1 - '0')*10 + (c2 - '0')));
							i += 4;
						}
						else
						{
							tokenBuffer.append('&').append('#');
							++i;
						}
					}
					else
					{
						tokenBuffer.append('&').append('#');
						++i;
					}
				}
				else
				{
					tokenBuffer.append('&');
				}
			}
			else
			{
				tokenBuffer.append(escapedValue[i]);
				++i;
			}
		}
		needsUnescaping = false;
	}


	/**
	 * fieldIndex below 0 means an unknown field, and its value is discarded. A value begun in an
	 * earlier chunk is completed from buffer start up to readPosition. An empty value encodes
	 * nothing.
	 */
	private void storeValue() throws XMLParserException
	{
		AbstractRecord record = (AbstractRecord)recordStack.last();
		if(record == null)
			throw new XMLParserException("Illegal state: no record found in which to store the parsed value for " + fieldName + " while parsing parameter " + parameterName);
		
		if(fieldIndex < 0)
		{
			//Field not found, tag and value must be ignored. Reset the builders
			if(valueBuffer.length() > 0)
				valueBuffer.reset();

			needsUnescaping = false;
			tokenOffset = 0;
		}
		else
		{
			if(valueBuffer.length() > 0)
			{
				//append the rest of the value from the current buffer
				if(readPosition > 0)
					valueBuffer.append(buffer, 0, readPosition);
				
				//do we need to unescape anything?
				if(needsUnescaping)
				{
					unescapeValue(valueBuffer.getBufferReference(), 0, valueBuffer.length());
					//store the value
					try
					{
						record.encodeGENERIC(tokenBuffer.getBufferReference(), 0, tokenBuffer.length(), fieldIndex);
					}
					catch (ConversionException ex)
					{
						throw new XMLParserException(ex.toString(), ex);
					}
					tokenBuffer.reset();
				}
				else
				{
					//store the value
					try
					{
						record.encodeGENERIC(valueBuffer.getBufferReference(), 0, valueBuffer.length(), fieldIndex);
					}
					catch (ConversionException ex)
					{
						throw new XMLParserException(ex.toString(), ex);
					}
				}
				valueBuffer.reset();
			}
			else
			{
				//ignore empty values
				int valueLength = readPosition - tokenOffset;
				if(valueLength > 0)
				{
					if(needsUnescaping)
					{
						unescapeValue(buffer, tokenOffset, readPosition);
						try
						{
							record.encodeGENERIC(tokenBuffer.getBufferReference(), 0, tokenBuffer.length(), fieldIndex);
						}
						catch (ConversionException ex)
						{
							throw new XMLParserException(ex.toString(), ex);
						}
						tokenBuffer.reset();
					}
					else
					{
						try
						{
							record.encodeGENERIC(buffer, tokenOffset, valueLength, fieldIndex);
						}
						catch (ConversionException ex)
						{
							throw new XMLParserException(ex.toString(), ex);
						}
					}
				}
				tokenOffset = 0;
			}
		}
	}


	/**
	 * A value end tag only lowers hierarchyLevel. A record end tag pops the record, except that
	 * table rows work through tableNestLevels.
	 */
	private void processEndTag() 
	{
		// End tags beyond the parameter element are ignored.
		if(hierarchyLevel > 0)
		{
			--hierarchyLevel;
			switch(currentState)
			{
				//Value end tag
				case STATE_FINISHING_VALUE_ENDTAG :
					//nothing to be done for a finished value
					break;
				
				//Record end tag
				default :
					
					AbstractRecord currentRecord = (AbstractRecord)recordStack.last();
					if(currentRecord.recType == AbstractRecord.TABLE)
					{
						// One slot counts the open row tags of a table and of the tables nested in
						// its rows. 0 means this end tag closes the table itself, and a slot is
						// back at 0 whenever its table closes.
						switch(tableNestLevels[currentTableNestLevelIndex])
						{
							case 0 :
								//end of the table itself
								--currentTableNestLevelIndex;
								expectRowTag = false;
								closedNestedRowTag = false;
								recordStack.pop();
								// Leaves the popped table's row cursor at its first row.
								currentRecord.row = 0;
								break;
							case 1 :
								//expecting Row tag
								//this tag might have been an empty tag so no row has been put onto the stack
								//we cannot check that by using currentState since that is STATE_FINISHING_BEGIN_OR_EMPTYTAG if either END OR EMPTYTAG has been processed
								if(closedNestedRowTag || expectRowTag)
								{
									recordStack.pop();
									currentRecord.row = 0;
								}
								closedNestedRowTag = false;
								tableNestLevels[currentTableNestLevelIndex]--;
								expectRowTag = true;
								break;
							default :
								//expecting Row tag
								//this tag might have been an empty tag so no row has been put onto the stack
								//we cannot check that by using currentState since that is STATE_FINISHING_BEGIN_OR_EMPTYTAG if either END OR EMPTYTAG has been processed
								tableNestLevels[currentTableNestLevelIndex]--;
								expectRowTag = true;
								// The first end tag at this level closes an inner row. A second
								// one in a row closes the outer row and pops the nested table.
								if(closedNestedRowTag)
								{
									recordStack.pop();
									currentRecord.row = 0;
								}
								else
								{
									closedNestedRowTag = true;
								}
								break;
						}
					}
					else
					{
						recordStack.pop();
					}
					break;
			}
		}
	}


	/**
	 * Builds fieldName from the part carried in tagBuffer, the current chunk, or both. It then
	 * pushes, or prepares, whatever the tag opens.
	 */
	private void processBeginTag() throws XMLParserException
	{
		if(tagBuffer.length() > 0)
		{
			//get the missing part of the tag that has been in the previous buffer
			if(tagNameEnd > 0)
				tagBuffer.append(buffer, 0, tagNameEnd);

			if(needsUnescaping)
			{
				int bufferLength = tagBuffer.length();
				// unescape reads the carried chars from the same array it writes into.
				tagBuffer.reset();	//empty buffer needed for unescape()
				unescape(tagBuffer.getBufferReference(), 0, bufferLength);
			}
			
			fieldName = tagBuffer.toString();
			tagBuffer.reset();
		}
		//complete tag in buffer with escape sequences in it
		else if(needsUnescaping)
		{
			unescape(buffer, tokenOffset, tagNameEnd);
			fieldName = tagBuffer.toString();
			tagBuffer.reset();
		}
		//complete tag in buffer and no unescaping necessary
		else
		{
			fieldName = new String(buffer, tokenOffset, tagNameEnd - tokenOffset);
		}
		
		// The first tag is the parameter itself. Its name is only kept for error messages.
		if(hierarchyLevel == 0)
		{
			//first tagname detected is the id of the parameter.
			parameterName = fieldName;
			recordStack.push(rootRecord);
			if(rootRecord.recType == AbstractRecord.TABLE)
			{
				expectRowTag = true;
			}
			hierarchyLevel = 1;
			currentState = STATE_INITIAL;
		}
		else
		{
			++hierarchyLevel;
			AbstractRecord currentRecord = (AbstractRecord)recordStack.last();
			// The row tag's name is not checked. Any tag is taken as a row when expectRowTag is
			// set.
			if(currentRecord.recType == AbstractRecord.TABLE && expectRowTag)
			{
				//found <row> tag. at the beginning of a new row
				expectRowTag = false;
				closedNestedRowTag = false;
				DefaultTable table = (DefaultTable)currentRecord;
				if(tableNestLevels[currentTableNestLevelIndex] == 0)
				{
					//top level table
					table.appendRow();
					tableNestLevels[currentTableNestLevelIndex]++;
			        // A table with one unnamed field has rows that hold its content directly. Type
			        // 99 here is treated as a nested table, and other single types as a raw value.
			        if(table.metaData.numFields == 1 && table.metaData.name[0].length() == 0)
			        {
						switch(table.metaData.type[0])
						{
							case 17 :
								//skip out structures hidden in tables
								currentState = STATE_INITIAL;
								break;
							case 99 :
							{
								//detected nested table
								DefaultTable nestedTable = table.getTable(0);
								recordStack.push(nestedTable);
								currentRecord = nestedTable;
								currentState = STATE_INITIAL;
								expectRowTag = true;
								break;
							}
							default :
								//this is a raw field in the table
								currentState = STATE_READING_VALUE;
								tokenOffset = readPosition;
								fieldIndex = 0;
								// A raw value row has no nested row end tag. The counter is undone
								// at once, and the value end tag only lowers hierarchyLevel.
								tableNestLevels[currentTableNestLevelIndex]--;
								expectRowTag = true;
								closedNestedRowTag = true;
								break;
						}
			        }
			        else
			        {
			        	//this is a row with regular fields
						currentState = STATE_INITIAL;
			        }
				}
				else
				{
					//get ready for nested table
					DefaultTable nestedTable;
					try
					{
						nestedTable = (DefaultTable)currentRecord;
					}
					catch(ClassCastException ex)
					{
						throw new XMLParserException("XML represents a nested table in record " + rootRecord.metaData.getName() + " (parameter " + parameterName + "). Not fitting to real structure.", ex);
					}
					nestedTable.appendRow();
					tableNestLevels[currentTableNestLevelIndex]++;
					if(nestedTable.metaData.numFields == 1 && nestedTable.metaData.name[0].length() == 0)
					{
						switch(nestedTable.metaData.type[0])
						{
							case 17 :
								//skip out structures hidden in tables
								currentState = STATE_INITIAL;
								break;
							case 99 :
							{
								//detected nested table
								DefaultTable nestedTable2 = nestedTable.getTable(0);
								recordStack.push(nestedTable2);
								currentRecord = nestedTable2;
								currentState = STATE_INITIAL;
								expectRowTag = true;
								break;
							}
							default :
								//this is a raw field in the table
								currentState = STATE_READING_VALUE;
								tokenOffset = readPosition;
								fieldIndex = 0;
								tableNestLevels[currentTableNestLevelIndex]--;
								expectRowTag = true;
								closedNestedRowTag = true;
								break;
						}
			        }
			        else
			        {
			        	//this is a row with regular fields
						currentState = STATE_INITIAL;
			        }
				}
			}
			else
			{
				//get ready for nested element
				fieldIndex = currentRecord.metaData.indexOfField(fieldName);
				// An unknown field is read as a plain value and then dropped. A nested tag inside
				// it fails with "After a value an end tag must follow".
				if(fieldIndex < 0)
				{
					//field not found. get ready to ignore this field and its value
					currentState = STATE_READING_VALUE;
					tokenOffset = readPosition;
				}
				else
				{
					//field found
					switch(currentRecord.metaData.type[fieldIndex])
					{
						case 17 :
							//structure: nothing to be done, fieldIndex is the pushed field
							break;
							
						case 99 :
							//table: needs a <row> tag 
							currentTableNestLevelIndex++;
							// The nest array grows by 16 when full. For example, index 16 of a
							// 16-slot array triggers a copy to 32 slots.
							if(currentTableNestLevelIndex == tableNestLevels.length)
							{
								int[] newtableNestLevels = new int[tableNestLevels.length + 16];
								System.arraycopy(tableNestLevels, 0, newtableNestLevels, 0, tableNestLevels.length);
								tableNestLevels = newtableNestLevels;
							}
							expectRowTag = true;
							break;

						default :
							//get the value of the field
							currentState = STATE_READING_VALUE;
							tokenOffset = readPosition;
							// Returns here, so a plain field pushes nothing onto recordStack.
							return;
					}
					currentState = STATE_INITIAL;
					//Structure or Table has been found, so the fieldIndex points to the pushable structure or table
					try
					{
						// Both structures and tables are entered by pushing the record stored in
						// this field.
						recordStack.push((AbstractRecord)currentRecord.getValue(fieldIndex));
					}
					catch (ConversionException ex)
					{
						throw new XMLParserException(ex.toString(), ex);
					}
				}
			}
		}
	}


	/**
	 * Bytes left undecoded by the previous call are placed before xmlBytes. The converter's
	 * remaining bytes are kept for the next call. This resets readPosition, so any unfinished
	 * token must already have been saved by parse.
	 */
	public void setBytes(byte[] xmlBytes)
	{
		byte[] converterInput = null;
		int sumLength = xmlBytes.length + conversionBufferEnd;
		if(conversionBufferEnd > 0)
		{
			//create new conversionBuffer
			if(sumLength > conversionBuffer.length)
			{
				byte[] conversionBufferNew = new byte[sumLength];
				System.arraycopy(conversionBuffer, 0, conversionBufferNew, 0, conversionBufferEnd);
				conversionBuffer = conversionBufferNew;
			}
			System.arraycopy(xmlBytes, 0, conversionBuffer, conversionBufferEnd, xmlBytes.length);
			converterInput = conversionBuffer;
		}
		else
		{
			converterInput = xmlBytes;
		}
		maxFilledPosition = byteToCharConverter.convert(converterInput, 0, sumLength - 1, buffer, 0, buffer.length - 1);
		readPosition = 0;
		conversionBufferEnd = byteToCharConverter.getRemainingByteCount();
		if(conversionBufferEnd > 0)
		{
			if(conversionBuffer == null || conversionBuffer.length < conversionBufferEnd)
				conversionBuffer = new byte[READ_BUFFER_SIZE > conversionBufferEnd ? READ_BUFFER_SIZE : conversionBufferEnd];
			
			// Keeps the tail that did not become chars. The buffer has at least READ_BUFFER_SIZE
			// bytes, so later small chunks can often be appended without reallocating.
			System.arraycopy(converterInput, sumLength - conversionBufferEnd, conversionBuffer, 0, conversionBufferEnd);
		}
	}
	
	/**
	 * Decodes pending bytes without new input. The pending tail is moved to the front of the same
	 * array; System.arraycopy allows the overlap.
	 */
	public void reduceConversionBufferAndParse()
	{
		int sumLength = conversionBufferEnd;
		maxFilledPosition = byteToCharConverter.convert(conversionBuffer, 0, sumLength - 1, buffer, 0, buffer.length - 1);
		readPosition = 0;
		conversionBufferEnd = byteToCharConverter.getRemainingByteCount();
		if(conversionBufferEnd > 0)
		{
			System.arraycopy(conversionBuffer, sumLength - conversionBufferEnd, conversionBuffer, 0, conversionBufferEnd);
		}
		parse();
	}
	
	/**
	 * Parses pending bytes, then fails if any element is still open. Input with no tag at all
	 * passes.
	 */
	public void setFinished() throws XMLParserException
	{
		if(conversionBufferEnd > 0)
		{
			reduceConversionBufferAndParse();
		}
		
		if(hierarchyLevel > 0)
		{
			throw new XMLParserException("XRFC document incomplete for parameter " + parameterName + " (" + rootRecord.metaData.getName() + "). Check jco_rfc protocol traces.");
		}
	}

}
