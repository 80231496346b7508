/*
 * Builds an XML document in a growable char array, either kept in memory and returned by toString
 * or written to a Writer each time the array fills. Callers chain prolog, stag, content and etag
 * calls; each reserves room through ensureBufferCapacity and then copies characters in at
 * m_offset. A writer built with a parent shares the parent's arrays, offset, output and escape
 * mode, and its writes reach the parent's offset only when it flushes, grows the array or closes.
 * escape turns field names into tags under the chosen mode, while content escapes text or
 * Base64-encodes bytes.
 */
package com.sap.conn.jco.util;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.Writer;

public class XMLWriterBase
{
    //-------------------------------------------------------------------------
    // conversion mode constants
    //-------------------------------------------------------------------------
    static public final byte ESCAPE_NONE = 0;
    /**
     * DEFAULT and IDOC610 take the same branches in both escape and content, so they currently
     * produce identical output.
     */
    static public final byte ESCAPE_DEFAULT = 1;
    /**
     * IDOC46 throws on tag characters outside a small set, and wraps content holding markup in a
     * CDATA section instead of using entities.
     */
    static public final byte ESCAPE_IDOC46 = 2;
    static public final byte ESCAPE_IDOC610 = 3;
    //-------------------------------------------------------------------------
    // xml document buffer
    //-------------------------------------------------------------------------
    protected static final int DOCUMENT_BUFFER_SIZE = 1024; 
    /**
     * Chain of writers that share this document; every ancestor is updated by propagateToParent.
     */
    protected XMLWriterBase m_parent = null;
    /**
     * Characters not yet written out; in memory mode this holds the whole document.
     */
    private char[] m_xmldoc = null;
    /**
     * Next write position, which is also the count of unflushed characters in m_xmldoc.
     */
    private int m_offset = 0;
    /**
     * Total characters already handed to m_out, accumulated by flush.
     */
    private int m_length = 0;
    /**
     * Scratch array used by escape and content(String); it is replaced whenever too small and is
     * returned to the parent on close.
     */
    private char[] m_buffer = new char[0];
    /**
     * Null selects memory mode, in which flush does nothing and toString returns the document.
     */
    private Writer m_out = null;
    private String m_encoding = "UTF-8";
    protected byte m_escape_mode = ESCAPE_DEFAULT;
    protected boolean m_with_end_of_line = false; 

    //-------------------------------------------------------------------------
    // string replacement tools
    //-------------------------------------------------------------------------
    private static final char[] hex = {
          '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    /**
     * Per-instance template for control characters; positions 2 and 3 are overwritten with decimal
     * digits before each copy.
     */
    protected char[] entity = { '&','#','0','0',';' }; 

    /**
     * Decimal character references, all five characters long, matching the four extra characters
     * counted per escaped character in content.
     */
    private static final char[] LESSTHAN = { '&','#','6','0',';' };
    private static final char[] GREATERTHAN = { '&','#','6','2',';' };
    private static final char[] AMPERSAND = { '&','#','3','8',';' };
    /**
     * CDATA markers used only by the IDOC46 content branch.
     */
    private static final char[] CDATASTART = { '<','!','[','C','D','A','T','A','[' };
    private static final char[] CDATAEND = { ']',']','>' };
    private static final char[] COMMENTSTART = {'<','!','-','-',' ' };
    private static final char[] COMMENTEND = {' ','-','-','>' };

    // XML namespace definitons
    public static final String NAMESPACE_URN_SOAP_UC = "urn:sap-com:document:sap:soap:functions:uc-style";
    public static final String NAMESPACE_URN_SAP_RFC = "urn:sap-com:document:sap:rfc:functions";

    //-------------------------------------------------------------------------
    // constructor
    //-------------------------------------------------------------------------
    public XMLWriterBase()
    {
        // No Writer is set, so this writer works in memory; m_buffer stays empty until the first
        // escape or content(String) grows it.
        m_xmldoc = new char[DOCUMENT_BUFFER_SIZE];
    }

    //-------------------------------------------------------------------------
    public XMLWriterBase(XMLWriterBase parent, Writer out)  
    {
        m_parent = parent;
        if (m_parent == null)
        {
            m_buffer = new char[DOCUMENT_BUFFER_SIZE];
            m_xmldoc = new char[DOCUMENT_BUFFER_SIZE];
            m_offset = 0;
            m_out = out;
        }
        else
        {
            // The arrays are shared by reference while the offset is copied, so the child
            // continues writing where the parent stopped.
            m_buffer = m_parent.m_buffer;
            m_xmldoc = m_parent.m_xmldoc;
            m_offset = m_parent.m_offset;
            m_length = m_parent.m_length;
            m_out = m_parent.m_out;
            m_encoding = m_parent.m_encoding;
            m_escape_mode = m_parent.m_escape_mode;
        }
    }
    
    //-------------------------------------------------------------------------
    private final void propagateToParent()
    {
        // Walks the whole ancestor chain, not just the direct parent, so every level sees the
        // current array and position.
        XMLWriterBase parent = m_parent;
        while(parent != null)
        {
            parent.m_xmldoc = m_xmldoc;
            parent.m_offset = m_offset;
            parent.m_length = m_length;
            parent = parent.m_parent;
        }
    }

    //-------------------------------------------------------------------------
    protected final void ensureBufferCapacity(int size) throws IOException
    {
        // The test uses >=, so one slot is always kept free; with offset 1000 and size 24 the
        // array of 1024 is treated as full.
        if (m_offset + size >= m_xmldoc.length)
        {
            // With a Writer, flushing first resets m_offset to 0, which often makes room without
            // growing the array.
            if (m_out != null && m_offset > 0)
                flush();
            if (m_offset + size >= m_xmldoc.length)
            {
                char[] old = m_xmldoc;
                size += m_offset;
                // Rounds up and doubles: offset 1000 plus size 100 gives 1100, so (1 + 1) * 2 *
                // 1024 = 4096 characters.
                size = ((size / DOCUMENT_BUFFER_SIZE) + 1) * 2 * DOCUMENT_BUFFER_SIZE;
                m_xmldoc = new char[size];
                // Only the m_offset characters still pending are kept; flushed characters are not
                // in the array anymore.
                System.arraycopy(old, 0, m_xmldoc, 0, m_offset);
            }
            // The new array and offset must reach the parents, or their next writes would go into
            // the old array.
            propagateToParent();
        }
    }

    //-------------------------------------------------------------------------
    @Override
    public final String toString()
    {
        // With a Writer the characters have already been flushed out, so an empty string is
        // returned instead of a partial document.
        return (m_out == null) ?
            new String(m_xmldoc, 0, m_offset) : ""; 
    }

    //-------------------------------------------------------------------------
    public void flush() throws IOException
    {
        // No effect in memory mode or when nothing is pending; the parents are synced because
        // m_offset drops back to 0.
        if (m_out != null && m_offset > 0)
        {
            m_out.write(m_xmldoc, 0, m_offset);
            m_out.flush();
            m_length += m_offset;
            m_offset = 0;
            propagateToParent();
        }
    }

    //-------------------------------------------------------------------------
    public void close() throws IOException
    {
        // Only the root writes output; a child does not flush, it hands back its scratch buffer,
        // which may have grown, and its document position.
        if (m_parent == null)
        {
            flush();
        }
        else
        {
            m_parent.m_buffer = m_buffer;
            propagateToParent();
        }
    }

    //-------------------------------------------------------------------------
    public String escape(String tag) throws CharConversionException
    {
        // With ESCAPE_NONE the name is returned unchanged, even if it is not a valid tag.
        if (m_escape_mode == ESCAPE_NONE)
            return tag;

        int ioffset = 0;
        int length = tag.length();

        // Each input character yields at most five output characters ("_--" plus two hex digits),
        // so length * 5 always fits.
        if (length * 5 > m_buffer.length)
            m_buffer = new char[length * 5];

        if (m_escape_mode == ESCAPE_IDOC46)
        {
            for(int i = 0; i < length; i++)
            {
                char c = tag.charAt(i);
                // IDOC46 allows letters anywhere and digits or '_' after the first position;
                // "/ABC/X" becomes "_ABC-X".
                if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
                {
                    m_buffer[ioffset++] = c;
                }
                else if (i > 0 && ((c >= '0' && c <= '9') || c == '_'))
                {
                    m_buffer[ioffset++] = c;
                }
                else if (c == '/')
                {
                    m_buffer[ioffset++] = (i == 0 ? '_' : '-');
                }
                else
                {
                    // Any other character, including a leading digit, cannot be mapped in this
                    // mode.
                    throw new CharConversionException("Field name '"
                        + tag + "' cannot be converted to an XML compliant element tag");
                }
            }
        }
        else
        {
            for(int i = 0; i < length; i++)
            {
                char c = tag.charAt(i);
                // Letters and '_' are allowed anywhere, digits and '.' only after the first
                // position, and '/' becomes "_-".
                if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_')
                {
                    m_buffer[ioffset++] = c;
                }
                else if (i > 0 && ((c >= '0' && c <= '9') || c == '.'))
                {
                    m_buffer[ioffset++] = c;
                }
                else if (c == '/')
                {
                    m_buffer[ioffset++] = '_';
                    m_buffer[ioffset++] = '-';
                }
                else
                {
                    // Other characters become "_--" plus two hex digits of their low eight bits,
                    // so '-' (0x2D) gives "_--2D" and a leading '1' gives "_--31".
                    m_buffer[ioffset++] = '_';
                    m_buffer[ioffset++] = '-';
                    m_buffer[ioffset++] = '-';
                    m_buffer[ioffset++] = hex[(c >> 4) & 0x0f];
                    m_buffer[ioffset++] = hex[(c >> 0) & 0x0f];
                }
            }
        }
        
        // A new String is built, so the result stays valid after the scratch buffer is reused.
        return new String(m_buffer, 0, ioffset);
    }
        
    //-------------------------------------------------------------------------
    public final XMLWriterBase content(byte[] value) throws IOException
    {
        // A null array writes nothing and keeps the call chain going.
        if (value == null)
            return this;
        else
            return content(value, 0, value.length);
    }
    
    //-------------------------------------------------------------------------
    public final XMLWriterBase content(byte[] value, int offset, int length) throws IOException
    {
        if (value == null)
            return this;

        // The bytes are written as Base64 characters and copied without escaping; length now
        // counts the encoded characters, not the input bytes.
        char[] svalue = Codecs.Base64.encodeAsCharArray(value, offset, length);
        length = svalue.length;
        ensureBufferCapacity(length);
        System.arraycopy(svalue, 0, m_xmldoc, m_offset, length);
        m_offset += length;
        return this;
    }
    
    //-------------------------------------------------------------------------
    public final XMLWriterBase content(char[] value, int offset, int length) throws IOException
    {
        if (value == null)
            return this;

        // Trailing spaces are dropped, so an empty or all-space value writes nothing at all.
        if (length > 0)
            while(length > 0 && value[offset+length-1] == ' ')
                length--;

        if (length <= 0)
            return this;

        // Starts from the character count and grows by four for each character that becomes a
        // five-character entity.
        int required_length = length;
        
        if (m_escape_mode == ESCAPE_NONE)
        {
            ensureBufferCapacity(required_length);
            System.arraycopy(value, offset, m_xmldoc, m_offset, length);
            m_offset += length;
        }
        else if (m_escape_mode == ESCAPE_DEFAULT || m_escape_mode == ESCAPE_IDOC610)
        {
            // control characters other than tab, line feed and carriage return,
            // as well as '&', '<' and '>' are written as five character entities
            for(int i = offset, end = offset +  length; i < end; i++)
            {
                char c = value[i];
                // Characters below space other than tab, line feed and carriage return, plus '&',
                // '<' and '>', each cost four extra characters.
                if ((c < ' ' && c != '\t' && c != '\n' && c != '\r') || c == '&' || c == '<' || c == '>')
                {
                    required_length += 4;
                }
            }
            
            ensureBufferCapacity(required_length);

            // When nothing needs escaping, a single bulk copy replaces the character-by-character
            // loop.
            if (required_length > length)
            {
                for(int i = offset, end = offset +  length; i < end; i++)
                {
                    char c = value[i];

                    if (c == '&')
                    {
                        System.arraycopy(AMPERSAND, 0, m_xmldoc, m_offset, AMPERSAND.length);
                        m_offset += AMPERSAND.length;
                    }
                    else if (c == '<')
                    {
                        System.arraycopy(LESSTHAN, 0, m_xmldoc, m_offset, LESSTHAN.length);
                        m_offset += LESSTHAN.length;
                    }
                    else if (c == '>')
                    {
                        System.arraycopy(GREATERTHAN, 0, m_xmldoc, m_offset, GREATERTHAN.length);
                        m_offset += GREATERTHAN.length;
                    }
                    else if (c < ' ' && c != '\t' && c != '\n' && c != '\r')
                    {
                        // Control characters are below 32, so dividing by ten gives only digits 0
                        // to 3 from the hex table; 7 gives "&#07;" and 27 gives "&#27;".
                        entity[2] = hex[value[i] / 10];
                        entity[3] = hex[value[i] % 10];
                        System.arraycopy(entity, 0, m_xmldoc, m_offset, entity.length);
                        m_offset += entity.length;
                    }
                    else
                    {
                        m_xmldoc[m_offset++] = value[i];
                    }
                }
            }
            else
            { 
                 System.arraycopy(value, offset, m_xmldoc, m_offset, length);
                 m_offset += length;
            }
        }
        else  // (m_escape_mode == ESCAPE_IDOC46)
        {
            // The scan stops at the first markup character, since one is enough to require a CDATA
            // section.
            boolean must_escape = false;
            
            for(int i = offset, end = offset +  length; i < end && !must_escape; i++)
            {
                char c = value[i]; 

                if (c == '<' || c == '>' || c == '&')
                    must_escape = true;
            }

            if (must_escape)
            {
                // A "]]>" inside the text would end the CDATA section early, so room is reserved
                // for replacing each occurrence's '>' with an entity.
                for(int i = offset, end = offset +  length - 2; i < end; i++)
                    if (value[i] == ']' && value[i+1] == ']' && value[i+2] == '>')
                        required_length += GREATERTHAN.length;

                // Room is also reserved for the start and end markers written around the text.
                ensureBufferCapacity(required_length + CDATASTART.length + CDATAEND.length);

                System.arraycopy(CDATASTART, 0, m_xmldoc, m_offset, CDATASTART.length);
                m_offset += CDATASTART.length;
                
                if (required_length > length)
                {
                    int i = offset;
                    // The loop stops two characters before the end so that value[i+2] stays in
                    // range; the characters left over are copied afterwards.
                    for(int end = offset +  length - 2; i < end; i++)
                    {   
                        char c = value[i];
                        if (c == ']' && value[i+1] == ']' && value[i+2] == '>')
                        {
                            m_xmldoc[m_offset++] = ']';
                            m_xmldoc[m_offset++] = ']';
                            System.arraycopy(GREATERTHAN, 0, m_xmldoc, m_offset, GREATERTHAN.length);
                            m_offset += GREATERTHAN.length;
                            // Skips the two characters already written along with the first ']'.
                            i += 2;
                        }
                        else
                        {
                            m_xmldoc[m_offset++] = value[i];
                        }
                    }
                    // copy the characters not yet written
                    for(int end = offset +  length; i < end; i++)
                    {
                        m_xmldoc[m_offset++] = value[i];
                    }
                }
                else
                {
                    System.arraycopy(value, offset, m_xmldoc, m_offset, length);
                    m_offset += length;
                }

                System.arraycopy(CDATAEND, 0, m_xmldoc, m_offset, CDATAEND.length);
                m_offset += CDATAEND.length;
            }
            else
            {
                // Text without markup is copied unchanged, with no CDATA section.
                ensureBufferCapacity(required_length);
                System.arraycopy(value, offset, m_xmldoc, m_offset, length);
                m_offset += length;
            }
        }

        return this;
    }
    
    //-------------------------------------------------------------------------
    public final XMLWriterBase content(String value) throws IOException
    {
        if (value == null)
            return this;

        int length = value.length();

        // The string is copied into the shared scratch buffer, which grows only when it is too
        // short, so the char overload can trim and escape it.
        if (length > m_buffer.length)
            m_buffer = new char[length];

        value.getChars(0, length, m_buffer, 0);
        return content(m_buffer, 0, length);
    }

    //-------------------------------------------------------------------------
    public final XMLWriterBase stag(String name) throws IOException
    {
        // A null name writes nothing; stag with a name is the same as stag with no attributes.
        return (name == null) ? this : stag(name, null);
    }

    //-------------------------------------------------------------------------
    protected final XMLWriterBase stag(String name, String[] attributes) throws IOException
    {
        int length;

        // An empty name writes nothing, so there is never a "<>" tag.
        if (name == null || (length = name.length()) == 0)  
            return this;

        // Two extra characters cover '<' and '>'.
        int required_length = length + 2;

        if (attributes != null && attributes.length != 0)
        {
            // compute atributes length (required for buffer check and overflow)

            for(int i = 0; i < attributes.length; i++)
            {  
                // Each attribute is written verbatim after a space, with no escaping or quoting;
                // name "A" and attribute x="1" need 1 + 2 + 6 = 9 characters, giving <A x="1">.
                required_length += (attributes[i].length() + 1);  
            }
            
            ensureBufferCapacity(required_length);
            m_xmldoc[m_offset++] = '<';
            name.getChars(0, length, m_xmldoc, m_offset);
            m_offset += length;
            for(int i = 0; i < attributes.length; i++)
            {
                length = attributes[i].length();
                m_xmldoc[m_offset++] = ' ';
                attributes[i].getChars(0, length, m_xmldoc, m_offset);
                m_offset += length;
            }
            m_xmldoc[m_offset++] = '>'; 
        }
        // if no attributes are given the faster implementation is used
        else
        {  
            ensureBufferCapacity(required_length);
            m_xmldoc[m_offset++] = '<';
            name.getChars(0, length, m_xmldoc, m_offset);
            m_offset += length;
            m_xmldoc[m_offset++] = '>'; 
        }

        return this;
    }

    //-------------------------------------------------------------------------
    public final XMLWriterBase etag(String name) throws IOException
    {
        int length;

        if (name == null || (length = name.length()) == 0)
            return this;

        // Three extra characters cover '<', '/' and '>'; "ROW" gives "</ROW>", six characters.
        int required_length = length + 3;

        ensureBufferCapacity(required_length);
        m_xmldoc[m_offset++] = '<';
        m_xmldoc[m_offset++] = '/';
        name.getChars(0, length, m_xmldoc, m_offset);
        m_offset += length;
        m_xmldoc[m_offset++] = '>';

        return this;
    }
    
    //-------------------------------------------------------------------------
    public final XMLWriterBase prolog() throws IOException
    {
        // The encoding label is m_encoding, which stays "UTF-8" unless inherited from a parent; it
        // is written only as text in the declaration.
        String prolog = "<?xml version=\"1.0\" encoding=\"" + m_encoding + "\"?>";
        int length = prolog.length();
        ensureBufferCapacity(length);
        prolog.getChars(0, length, m_xmldoc, m_offset);
        m_offset += length;
        return this;
    }
}
