package com.sap.mw.jco.util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * The XMLWriterBase class serves as base class to provide the writing of xml documents.
 *
 */

public class XMLWriterBase
{
    public static final String NAMESPACE_URN_SOAP_UC = "urn:sap-com:document:sap:soap:functions:uc-style";

    public static final String NAMESPACE_URN_SAP_RFC = "urn:sap-com:document:sap:rfc:functions";

    public static final byte ESCAPE_NONE = 0;
    public static final byte ESCAPE_DEFAULT = 1;
    public static final byte ESCAPE_IDOC46 = 2;

    /**
     * This is the initial buffer size and also the block size used when the document buffer grows.
     */
    protected static final int DOCUMENT_BUFFER_SIZE = 1024;

    private static final char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
            'F' };

    /**
     * Numeric character references are used for '<', '>' and '&' in ESCAPE_DEFAULT mode.
     */
    private static final char[] LESSTHAN = { '&', '#', '6', '0', ';' };

    private static final char[] GREATERTHAN = { '&', '#', '6', '2', ';' };

    private static final char[] AMPERSAND = { '&', '#', '3', '8', ';' };

    private static final char[] CDATASTART = { '<', '!', '[', 'C', 'D', 'A', 'T', 'A', '[' };

    private static final char[] CDATAEND = { ']', ']', '>' };

    private static final char[] COMMENTSTART = { '<', '!', '-', '-', ' ' };

    private static final char[] COMMENTEND = { ' ', '-', '-', '>' };

    protected XMLWriterBase m_parent = null; // associated (augmenting) writer

    private char[] m_xmldoc = null; // xml document buffer

    private int m_offset = 0; // current offset in the xml document

    private int m_length = 0; // total number of chars flushed to writer

    private char[] m_buffer = new char[0]; // utility buffer

    private Writer m_out = null; // associated writer

    private String m_encoding = "UTF-8";

    protected byte m_escape_mode = ESCAPE_DEFAULT;

    protected boolean m_trim_spaces = true;

    protected boolean m_with_end_of_line = false;

    /**
     * Creates a simple character based XML writer without associated output stream.
     */
    public XMLWriterBase() {
        // m_buffer stays at length 0 here. escape and content(String) enlarge it on first use.
        m_xmldoc = new char[DOCUMENT_BUFFER_SIZE];
    }

    /**
     * Creates a character based XML writer that can write to an existing output stream. An 'ENCODING' attribute will be written as part of the
     * 'xml' start tag.
     *
     * @param out
     *            Output stream used to write XML data to.
     * @param encoding
     *            the encoding definition for the XML document.
     * 
     * @exception java.io.UnsupportedEncodingException
     */
    public XMLWriterBase(OutputStream out, String encoding) throws UnsupportedEncodingException {
        this(null, out, encoding);
    }

    /**
     * Creates a character based XML writer that can augment an existing XML writer. An 'ENCODING' attribute will be written as part of the 'xml'
     * start tag.
     * 
     * @param xmlwrt
     *            XML writer used to get the character buffer and write data to.
     * @param out
     *            Output stream used to write XML data to.
     * @param encoding
     *            the encoding definition for the XML document.
     * 
     * @exception java.io.UnsupportedEncodingException
     */
    public XMLWriterBase(XMLWriterBase xmlwrt, OutputStream out, String encoding) throws UnsupportedEncodingException {
        // The same encoding name is used for the OutputStreamWriter and stored for prolog(), so
        // the declared and actual encodings match. A null encoding falls back to UTF-8 for both.
        this(xmlwrt,
                new OutputStreamWriter(out, encoding != null ? encoding
                        : "UTF-8"));

        if (encoding != null)
            m_encoding = encoding;
    }

    /**
     * A top-level writer gets fresh document and scratch buffers. An augmenting writer ignores the
     * out argument and inherits the parent's buffers, writer and settings.
     */
    public XMLWriterBase(XMLWriterBase xmlwrt, Writer out) {
        m_parent = xmlwrt;

        if (m_parent == null) {
            m_buffer = new char[DOCUMENT_BUFFER_SIZE];
            m_xmldoc = new char[DOCUMENT_BUFFER_SIZE];
            m_offset = 0;
            m_out = out;
        } else {
            // An augmenting writer starts from the parent's current position and appends into the
            // same array and writer. The parent's offset is not advanced by the child's ordinary
            // writes; it catches up only on ensureBufferCapacity, flush, reset or close. The child
            // must therefore be closed before the parent writes again.
            m_buffer = m_parent.m_buffer;
            m_xmldoc = m_parent.m_xmldoc;
            m_offset = m_parent.m_offset;
            m_length = m_parent.m_length;

            m_out = m_parent.m_out;
            m_encoding = m_parent.m_encoding;
            m_escape_mode = m_parent.m_escape_mode;
            m_trim_spaces = m_parent.m_trim_spaces;
            m_with_end_of_line = m_parent.m_with_end_of_line;
        }
    }

    /**
     * Every writer in the chain holds a copy of the array reference, offset and flushed count.
     * This walks the whole chain, so grandparents are updated as well as the direct parent.
     * m_buffer is not included; close hands it back to the direct parent only.
     */
    private final void propagateToParent() {
        XMLWriterBase parent = m_parent;

        while (parent != null) {
            parent.m_xmldoc = m_xmldoc;
            parent.m_offset = m_offset;
            parent.m_length = m_length;

            parent = parent.m_parent;
        }
    }

    // $JL-EXC$
    protected final void ensureBufferCapacity(int capsize) throws java.io.IOException {
        // Capacity is requested before every write, and callers then store into m_xmldoc without
        // bounds checks, so each caller's len must count every character it writes. The test uses
        // ">=", so at least one slot always stays free after the request.
        if ((m_offset + capsize) >= m_xmldoc.length) {
            // With a writer attached, pending characters are first written out, which resets
            // m_offset to 0. Only if the request still does not fit is the array enlarged, so a
            // streaming writer grows only for single items larger than the buffer.
            if (m_out != null && m_offset > 0) {
                flush();
            }

            if ((m_offset + capsize) >= m_xmldoc.length) {
                char[] temp = m_xmldoc;
                // The new size is rounded up to a whole number of blocks and then doubled.
                // Example: m_offset 1000 and capsize 100 give (1100 / 1024 + 1) * 2 * 1024 = 4096
                // characters.
                m_xmldoc = new char[(((m_offset + capsize) / DOCUMENT_BUFFER_SIZE) + 1) * 2 * DOCUMENT_BUFFER_SIZE];
                System.arraycopy(temp, 0, m_xmldoc, 0, m_offset);
            }

            // Shared writers hold their own reference to the array and their own offsets, so every
            // ancestor must be pointed at the possibly new array before anyone writes again.
            propagateToParent();
        }
    }

    /**
     * Gets the encoding of the XMLStream.
     * 
     * @return the current encoding of the XML stream.
     */
    public final String getEncoding() {
        return m_encoding;
    }

    /**
     * Gets the current escaping mode of the XMLStream.
     * 
     * @return the current escaping mode of the XML stream.
     */
    public final byte getEscapeMode() {
        return m_escape_mode;
    }

    /**
     * Determines the the escaping mode of the XML stream.
     * It is recommended to call this method immediately after creation of the
     * XML writer object to prevent conflicting setting between different nested
     * tags.
     * 
     * @param mode
     *            the escaping mode of the XML stream.
     */
    public final void setEscapeMode(byte mode) {
        m_escape_mode = mode;
    }

    /**
     * Indicates whether the trailing spaces of the content will be trimmed. If 'true', trailing spaces are trimmed.
     * 
     * @return the current setting: will trailing spaces be trimmed or not ?
     */
    public final boolean getTrimTrailingSpaces() {
        return m_trim_spaces;
    }

    /**
     * Determines whether or not trailing spaces of the content should be trimmed.
     * It is recommended to call this method immediately after creation of the
     * XML writer object to prevent conflicting setting between different nested
     * tags.
     *
     * @param flag
     *            indicates whether the trailing spaces of the content will be trimmed. If 'true', trailing spaces are trimmed.
     */
    public final void setTrimTrailingSpaces(boolean flag) {
        m_trim_spaces = flag;
    }

    /**
     * Indicates whether XML output will consist of just a single line or whether each 'stag', 'etag' or 'empty' would include an end-of-line
     * character. If 'true', each tag will include the end-of-line character.
     *
     * @return the current setting: XML output will consist of just a single line or each tag would include an end-of-line character.
     */
    public final boolean getEndOfLineMode() {
        return m_with_end_of_line;
    }

    /**
     * Determines whether or not the XML output should be generated as one single line or whether each 'stag', 'etag' or 'empty' should include an
     * end-of-line character.
     * It is recommended to call this method immediately after creation of the
     * XML writer object to prevent conflicting setting between different nested
     * tags.
     * 
     * @param flag
     *            end-of-line mode (each xml tag will include an end-of-line character).
     */
    public final void setEndOfLineMode(boolean flag) {
        m_with_end_of_line = flag;
    }

    /**
     * Returns the number of characters currently stored (and flushed) in the XMLWriter's buffer.
     * 
     * @return the number of Characters stored in the buffer.
     */
    public final int length() {
        // With a writer attached, the total is the characters already flushed plus those still
        // pending. Without one, nothing is ever flushed and only the offset counts.
        return m_out == null ? m_offset : m_length + m_offset;
    }

    /**
     * Returns the direct character buffer of the XML writer.
     * 
     * @return the character buffer (or null if there is an associated Writer).
     */
    protected final char[] getBuffer() {
        // With a writer attached, the array holds only the unflushed tail, so it is not exposed.
        return m_out == null ? m_xmldoc : null;
    }

    /**
     * Return a new character array containing the contents stored in the XMLWriter's buffer. Note that this operation must never be invoked for
     * an XMLWriter with an associated writer. There would be no data to return (as all characters have already been flushed).
     * 
     * @return the character array with the current contents of the XMLWriter's buffer.
     */
    public final char[] toCharArray() {
        // With a writer attached, buffered data belongs to the stream, so an empty result is
        // returned.
        if (m_out != null) // $JL-EXC$
            return new char[0];

        char[] buffer = new char[m_offset];

        System.arraycopy(m_xmldoc, 0, buffer, 0, m_offset);

        return buffer;
    }

    /**
     * Returns a new String from the current XML stream contents.
     * 
     * @return the String.
     */
    public final String toString() {
        return m_out == null ? new String(m_xmldoc, 0, m_offset) : "";
    }

    /**
     * Resets the XML stream. The internal buffers are reallocated to the initial size of 1024 characters.
     * 
     */
    public void reset() {
        // Shared writers are re-pointed to the new array. m_buffer keeps its current size.
        m_xmldoc = new char[DOCUMENT_BUFFER_SIZE];
        m_offset = 0;
        m_length = 0;

        propagateToParent();
    }

    /**
     * Flushes the XML stream. If there is an associated writer, the buffered characters are written to it
     * and the buffer offset is reset.
     * 
     * @exception java.io.IOException
     */
    public void flush() throws java.io.IOException {
        if (m_out != null && m_offset > 0) {
            m_out.write(m_xmldoc, 0, m_offset);
            m_out.flush();

            // m_length counts everything handed to the writer, so length() stays correct after the
            // offset is reset.
            m_length += m_offset;
            m_offset = 0;

            propagateToParent();
        }
    }

    /**
     * Closes the XML stream. A top-level writer is flushed; an augmenting writer hands its state back to its parents.
     * 
     * @exception java.io.IOException
     */
    public void close() throws java.io.IOException {
        if (m_parent == null)
            flush();
        else {
            // The scratch buffer may have been enlarged by escape or content(String), so the
            // larger array is handed back. A top-level writer is flushed, but its Writer is left
            // open.
            m_parent.m_buffer = m_buffer; // put back extended buffer
            propagateToParent();
        }
    }

    /**
     * Finalizes the XML stream. Does nothing.
     * 
     * @exception java.io.IOException
     */
    protected void finalize() throws java.io.IOException // $JL-EXC$
    {
    }

    /**
     * Escapes a string that cannot be used as 'stag', 'etag' or 'empty'.
     * 
     * @param name
     *            the string that needs to be escaped.
     * 
     * @return the xml escaped string.
     * 
     * @exception java.io.CharConversionException
     */
    public String escape(String name) throws java.io.CharConversionException {
        char ch;
        int length = name.length();

        int offset = 0;

        // A single input character can become at most five output characters ("_--" plus two hex
        // digits), so five times the length always fits. In ESCAPE_IDOC46 mode each character
        // produces at most one.
        if ((length * 5) > m_buffer.length) {
            m_buffer = new char[(length * 5)];
        }

        // In this mode a leading '/' becomes '_' and a later one becomes '-'. Digits and '_' are
        // allowed only after the first position. Any other character throws instead of being
        // encoded.
        if (m_escape_mode == ESCAPE_IDOC46) {
            for (int i = 0; i < length; i++) {
                ch = name.charAt(i);

                if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
                {
                    m_buffer[offset++] = ch;
                } else if ((i > 0 && (ch >= '0' && ch <= '9' || ch == '_')))
                {
                    m_buffer[offset++] = ch;
                }
                else if (ch == '/') {
                    m_buffer[offset++] = (i == 0 ? '_' : '-');
                } else {
                    throw new java.io.CharConversionException("Field name \'" + name
                            + "\' cannot be converted to an XML compliant element tag");
                }
            }
        } else {
            for (int i = 0; i < length; i++) {
                ch = name.charAt(i);

                if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || ch == '_') {
                    m_buffer[offset++] = ch;
                } else if (i > 0 && (ch >= '0' && ch <= '9' || ch == '.')) {
                    m_buffer[offset++] = ch;
                } else if (ch == '/') {
                    m_buffer[offset++] = '_';
                    m_buffer[offset++] = '-';
                } else {
                    // any other character is written as "_--" followed by the hex digits of its low byte
                    m_buffer[offset++] = '_';
                    m_buffer[offset++] = '-';
                    m_buffer[offset++] = '-';
                    // Example: '.' at position 0 (0x2E) is written as "_--2E". Characters above
                    // 0xFF lose their high byte, so distinct characters can map to the same text.
                    m_buffer[offset++] = hex[(ch >> 4) & 0x0F];
                    m_buffer[offset++] = hex[(ch >> 0) & 0x0F];
                }
            }
        }

        // m_buffer is reused scratch space, so the result is copied into a new String before the
        // buffer can be overwritten by the next call.
        return new String(m_buffer, 0, offset);
    }

    /**
     * Adds a byte array to the XML stream. The array will be encoded with BASE64.
     *
     * @param buffer
     *            the byte array.
     *
     * @return the XML writer instance after the addition.
     *
     * @exception java.io.IOException
     */
    public final XMLWriterBase content(byte[] buffer) throws java.io.IOException {
        if (buffer == null) {
            return this;
        } else {
            return content(buffer, 0, buffer.length);
        }
    }

    /**
     * Adds a portion of a byte array to the XML stream. The array will be encoded with BASE64.
     * 
     * @param buffer
     *            the byte array.
     * @param offset
     *            the offset in the byte array.
     * @param length
     *            the number of characters beginning at the specified offset in the byte array.
     * 
     * @return the XML writer instance after the addition.
     */
    public final XMLWriterBase content(byte[] buffer, int offset, int length) throws java.io.IOException {
        if (buffer != null) {
            // The encoded characters are copied unchanged; neither trailing-space trimming nor the
            // escape mode applies.
            char[] source = Codecs.Base64.encode(buffer, offset, length);

            int len = source.length;

            ensureBufferCapacity(len);

            System.arraycopy(source, 0, m_xmldoc, m_offset, len);

            m_offset += len;
        }

        return this;
    }

    /**
     * Adds a portion of a character array to the XML document as plain text at the current position.
     *
     * @param buffer
     *            the character array.
     * @param offset
     *            the offset in the character array.
     * @param length
     *            the number of characters beginning at the specified offset in the character array.
     *
     * @return the XML writer instance after the addition.
     *
     * @exception java.io.IOException
     */
    public final XMLWriterBase content(char[] buffer, int offset, int length) throws java.io.IOException {
        if (buffer == null) // $JL-EXC$
            return this;

        // Only ' ' is trimmed; tabs and line breaks are kept. Text made entirely of spaces writes
        // nothing at all, not even an empty CDATA section.
        if (m_trim_spaces && length > 0) {
            while (length > 0 && buffer[offset + length - 1] == ' ')
                length--;
        }

        if (length <= 0)
            return this;

        int len = length;

        if (m_escape_mode == ESCAPE_NONE) {
            ensureBufferCapacity(len);

            System.arraycopy(buffer, offset, m_xmldoc, m_offset, length);

            m_offset += length;
        } else if (m_escape_mode == ESCAPE_DEFAULT) {
            // Each '<', '>' or '&' becomes a five-character reference, so it adds 4 to the length.
            // Example: "a<b" needs 3 + 4 = 7 characters. When none occur, len equals length and
            // the text is copied in one step.
            for (int i = offset, end = offset + length; i < end; i++) {
                char ch = buffer[i];

                if (ch == '<' || ch == '>' || ch == '&')
                    len += 4;
            }

            ensureBufferCapacity(len);

            if (len > length) {
                for (int i = offset, end = offset + length; i < end; i++) {
                    char ch = buffer[i];

                    switch (ch) {
                    case '<':
                        System.arraycopy(LESSTHAN, 0, m_xmldoc, m_offset, LESSTHAN.length);
                        m_offset += LESSTHAN.length;
                        break;
                    case '>':
                        System.arraycopy(GREATERTHAN, 0, m_xmldoc, m_offset, GREATERTHAN.length);
                        m_offset += GREATERTHAN.length;
                        break;
                    case '&':
                        System.arraycopy(AMPERSAND, 0, m_xmldoc, m_offset, AMPERSAND.length);
                        m_offset += AMPERSAND.length;
                        break;
                    default:
                        m_xmldoc[m_offset++] = ch;
                        break;
                    }
                }
            } else {
                System.arraycopy(buffer, offset, m_xmldoc, m_offset, length);
                m_offset += length;
            }
        } else {
            // Any escape mode other than ESCAPE_NONE and ESCAPE_DEFAULT goes here. Content
            // containing '<', '>' or '&' is wrapped in a CDATA section instead of using character
            // references. Content without them is copied unchanged.
            boolean escape = false;

            for (int i = offset, end = offset + length; i < end && !escape; i++) {
                char ch = buffer[i];

                if (ch == '<' || ch == '>' || ch == '&')
                    escape = true;
            }

            if (escape) {
                // wrap in a CDATA section; any "]]>" inside is split into two sections before its '>'
                for (int i = offset, end = offset + length - 2; i < end; i++) {
                    char ch = buffer[i];

                    if (ch == ']' && buffer[i + 1] == ']' && buffer[i + 2] == '>')
                        len += CDATAEND.length + CDATASTART.length;
                }

                // The requested capacity also reserves room for the opening and closing CDATA
                // markers (9 + 3 characters) around the content.
                ensureBufferCapacity(len + (CDATASTART.length + CDATAEND.length));

                System.arraycopy(CDATASTART, 0, m_xmldoc, m_offset, CDATASTART.length);
                m_offset += CDATASTART.length;

                if (len > length) {
                    int i = offset;
                    for (int end = offset + length - 2; i < end;) {
                        char ch = buffer[i];

                        // "]]>" is written as "]]]]><![CDATA[>". The section closes after the two
                        // brackets, and the '>' starts a new section, so the text never ends the
                        // section early. Example: "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>".
                        if (ch == ']' && buffer[i + 1] == ']' && buffer[i + 2] == '>') {
                            m_xmldoc[m_offset++] = ']';
                            m_xmldoc[m_offset++] = ']';

                            System.arraycopy(CDATAEND, 0, m_xmldoc, m_offset, CDATAEND.length);
                            m_offset += CDATAEND.length;
                            System.arraycopy(CDATASTART, 0, m_xmldoc, m_offset, CDATASTART.length);
                            m_offset += CDATASTART.length;
                            m_xmldoc[m_offset++] = '>';

                            i += 3;
                        } else {
                            m_xmldoc[m_offset++] = ch;

                            i++;
                        }
                    }

                    // This copies the last one or two characters that the look-ahead loop could
                    // not examine.
                    for (; i < offset + length; i++) {
                        m_xmldoc[m_offset++] = buffer[i];
                    }
                } else {
                    System.arraycopy(buffer, offset, m_xmldoc, m_offset, length);
                    m_offset += length;
                }

                System.arraycopy(CDATAEND, 0, m_xmldoc, m_offset, CDATAEND.length);
                m_offset += CDATAEND.length;
            } else {
                ensureBufferCapacity(len);

                System.arraycopy(buffer, offset, m_xmldoc, m_offset, length);

                m_offset += length;
            }
        }

        return this;
    }

    /**
     * Adds a string to the XML document as plain text at the current position.
     * 
     * @param buffer
     *            the text to add.
     * 
     * @return the XML writer instance after the addition.
     * 
     * @exception java.io.IOException
     */
    public final XMLWriterBase content(String buffer) throws java.io.IOException {
        if (buffer == null) // $JL-EXC$
            return this;

        int length = buffer.length();

        if (length > m_buffer.length) {
            m_buffer = new char[length];
        }

        // The text goes through the shared scratch buffer. It is grown only when too small and is
        // never shrunk.
        buffer.getChars(0, length, m_buffer, 0);

        return content(m_buffer, 0, length);
    }

    /**
     * Adds an 'stag' to the XML document. An 'stag' may have any number of 'property=value' pairs.
     *
     * @param name
     *            the name of the element. It has to be a valid XML tag name.
     *
     * @return the XML writer instance after the addition.
     *
     * @exception java.io.IOException
     */
    public final XMLWriterBase stag(String name) throws java.io.IOException {
        return name == null ? this : stag(name, null, m_with_end_of_line); // $JL-EXC$
    }

    /**
     * Adds an 'stag' to the XML document. An 'stag' may have any number of 'property=value' pairs.
     *
     * @param name
     *            the name of the element. It has to be a valid XML tag name.
     * @param attr
     *            the properties of the 'stag'.
     *
     * @return the XML writer instance after the addition.
     *
     * @exception java.io.IOException
     */
    public final XMLWriterBase stag(String name, String[] attr) throws java.io.IOException {
        return name == null ? this : stag(name, attr, m_with_end_of_line); // $JL-EXC$
    }

    protected final XMLWriterBase stag(String name, String attr[], boolean endOfLine) throws java.io.IOException {
        if (name == null) // $JL-EXC$
            return this;

        int length = name.length();

        if (length == 0) // $JL-EXC$
            return this;

        // The 2 covers '<' and '>'. Each attribute adds its length plus one for the separating
        // space. The newline adds one more.
        int len = length + 2;
        if (endOfLine)
            len++;

        if (attr != null && attr.length != 0) {
            for (int i = 0; i < attr.length; i++) {
                // Attribute strings are copied verbatim, so each must already be a complete
                // "name=\"value\"" text with any needed escaping done.
                len += attr[i].length() + 1;
            }

            ensureBufferCapacity(len);

            m_xmldoc[m_offset++] = '<';
            name.getChars(0, length, m_xmldoc, m_offset);
            m_offset += length;

            int len2 = 0;
            for (int i = 0; i < attr.length; i++) {
                len2 = attr[i].length();

                m_xmldoc[m_offset++] = ' ';

                attr[i].getChars(0, len2, m_xmldoc, m_offset);
                m_offset += len2;
            }

            m_xmldoc[m_offset++] = '>';
        } else {
            ensureBufferCapacity(len);

            m_xmldoc[m_offset++] = '<';
            name.getChars(0, length, m_xmldoc, m_offset);
            m_offset += length;

            m_xmldoc[m_offset++] = '>';
        }

        if (endOfLine) {
            m_xmldoc[m_offset++] = '\n';
        }

        return this;
    }

    /**
     * Adds an 'etag' to the XML document. An 'etag' is a XML tag that marks the end of the parsable character data 'content' between the 'stag'
     * and the 'etag'.
     * 
     * @param name
     *            the name of the element. It has to be a valid XML tag name.
     * 
     * @return the XML writer instance after the addition.
     * 
     * @exception java.io.IOException
     */
    public final XMLWriterBase etag(String name) throws java.io.IOException
    {
        if (name == null) // $JL-EXC$
            return this;

        int length = name.length();

        if (length == 0) // $JL-EXC$
            return this;

        // The 3 covers '<', '/' and '>'.
        int len = length + 3;

        if (m_with_end_of_line)
            len++;

        ensureBufferCapacity(len);

        m_xmldoc[m_offset++] = '<';
        m_xmldoc[m_offset++] = '/';
        name.getChars(0, length, m_xmldoc, m_offset);
        m_offset += length;

        m_xmldoc[m_offset++] = '>';

        if (m_with_end_of_line) {
            m_xmldoc[m_offset++] = '\n';
        }

        return this;
    }

    /**
     * Adds an 'empty' (combined 'stag' and 'etag') element to the XML Writer's internal memory.
     *
     * @param name
     *            the name of the element. It has to be a valid XML tag name.
     *
     * @return the XML writer instance after the addition.
     *
     * @exception java.io.IOException
     */
    public final XMLWriterBase empty(String name) throws java.io.IOException {
        return empty(name, null);
    }

    /**
     * Adds an 'empty' (combined 'stag' and 'etag') element to the XML Writer's internal memory.
     *
     * @param name
     *            the name of the element. It has to be a valid XML tag name.
     * @param attr
     *            the properties of the 'empty' element.
     *
     * @return the XML writer instance after the addition.
     *
     * @exception java.io.IOException
     */
    public final XMLWriterBase empty(String name, String[] attr) throws java.io.IOException {
        if (name == null) // $JL-EXC$
            return this;

        int length = name.length();

        if (length == 0) // $JL-EXC$
            return this;

        // The 3 covers '<', '/' and '>'. An empty element with attributes writes "<name attr/>".
        int len = length + 3;

        if (m_with_end_of_line)
            len++;

        if (attr != null && attr.length != 0) {
            for (int i = 0; i < attr.length; i++) {
                len += attr[i].length() + 1;
            }

            ensureBufferCapacity(len);

            m_xmldoc[m_offset++] = '<';
            name.getChars(0, length, m_xmldoc, m_offset);
            m_offset += length;

            int len2 = 0;
            for (int i = 0; i < attr.length; i++) {
                len2 = attr[i].length();

                m_xmldoc[m_offset++] = ' ';

                attr[i].getChars(0, len2, m_xmldoc, m_offset);
                m_offset += len2;
            }

            m_xmldoc[m_offset++] = '/';
            m_xmldoc[m_offset++] = '>';
        } else {
            ensureBufferCapacity(len);

            m_xmldoc[m_offset++] = '<';
            name.getChars(0, length, m_xmldoc, m_offset);
            m_offset += length;
            m_xmldoc[m_offset++] = '/';
            m_xmldoc[m_offset++] = '>';
        }

        if (m_with_end_of_line) {
            m_xmldoc[m_offset++] = '\n';
        }

        return this;
    }

    /**
     * Adds the xml prolog to the XML document.
     *
     * @return the XML writer instance after the addition.
     *
     * @exception java.io.IOException
     */
    public final XMLWriterBase prolog() throws java.io.IOException {
        // The encoding written here is whatever was stored at construction, or "UTF-8" for writers
        // built without a stream.
        String s = "<?xml version=\"1.0\" encoding=\"" + m_encoding + "\"?>";

        int len = s.length();

        ensureBufferCapacity(len + (m_with_end_of_line ? 1 : 0));

        s.getChars(0, len, m_xmldoc, m_offset);

        m_offset += len;

        if (m_with_end_of_line) {
            m_xmldoc[m_offset++] = '\n';
        }

        return this;
    }

    /**
     * Adds an XML comment to the document.
     *
     * @param comment
     *            the content of the comment element that would be added to the document.
     *
     * @return the XML writer instance after the addition.
     *
     * @exception java.io.IOException
     */
    public final XMLWriterBase comment(String comment) throws java.io.IOException {
        int len = comment.length();

        // The 9 extra characters are the five-character "<!-- " opener and the four-character "
        // -->" closer. The comment text itself is not escaped.
        ensureBufferCapacity(len + (COMMENTSTART.length + COMMENTEND.length) + (m_with_end_of_line ? 1 : 0));

        System.arraycopy(COMMENTSTART, 0, m_xmldoc, m_offset, COMMENTSTART.length);
        m_offset += COMMENTSTART.length;

        comment.getChars(0, len, m_xmldoc, m_offset);
        m_offset += len;

        System.arraycopy(COMMENTEND, 0, m_xmldoc, m_offset, COMMENTEND.length);
        m_offset += COMMENTEND.length;

        if (m_with_end_of_line) {
            m_xmldoc[m_offset++] = '\n';
        }

        return this;
    }

    /**
     * Adds an 'element' to the XML stream expressed as a property. If the content of the element is null, the content remains empty and only the
     * XML element tag itself will be added to the XML stream.
     * 
     * @param name
     *            the name of the element.
     * @param value
     *            the value of the element or null if the element has no content.
     * 
     * @return the XML writer instance after the addition.
     * 
     * @exception java.io.IOException
     */
    public XMLWriterBase element(String name, String value) throws java.io.IOException {
        // The start tag never gets a newline here, so the content follows it directly. The end tag
        // still follows the end-of-line mode. A null value produces an element with no content.
        stag(name, null, false);
        content(value);
        return etag(name);
    }

    /**
     * Adds an 'element' to the XML stream expressed as a property. If the content of the element is null, the content remains empty and only the
     * XML element tag itself will be added to the XML stream.
     * 
     * @param name
     *            the name of the element.
     * @param attr
     *            the properties of the 'stag' or 'empty' element.
     * @param value
     *            the value of the element or null if the element has no content.
     * 
     * @return the XML writer instance after the addition.
     * 
     * @exception java.io.IOException
     */
    public XMLWriterBase element(String name, String attr[], String value) throws java.io.IOException {
        stag(name, attr, false);
        content(value);
        return etag(name);
    }

    /**
     * Adds an 'element' to the XML stream expressed as a property. If the content of the element is null, the content remains empty and only the
     * XML element tag itself will be added to the XML stream.
     * 
     * @param name
     *            the name of the element.
     * @param value
     *            the value of the element or null if the element has no content.
     * 
     * @return the XML writer instance.
     * 
     * @exception java.io.IOException
     */
    public XMLWriterBase element(String name, byte[] value) throws java.io.IOException {
        return element(name, null, value);
    }

    /**
     * Adds an 'element' to the XML stream expressed as a property. If the content of the element is null, the content remains empty and only the
     * XML element tag itself will be added to the XML stream.
     * 
     * @param name
     *            the name of the element.
     * @param attr
     *            the properties of the 'stag' or 'empty' element.
     * @param value
     *            the value of the element or null if the element has no content.
     * 
     * @return the XML writer instance.
     * 
     * @exception java.io.IOException
     */
    public XMLWriterBase element(String name, String attr[], byte[] value) throws java.io.IOException {
        stag(name, attr, false);
        // A null value writes only the start and end tags. The Base64 text is appended without
        // escaping or trimming.
        if (value != null) {
            content(value, 0, value.length);
        }
        return etag(name);
    }

}
