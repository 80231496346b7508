package com.sap.mw.jco.util;

import com.sap.mw.jco.JCO;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;

/**
 * Base class, which provides common functionality for the parsing of XML documents
 * containing corresponding JCO-XML structures like <code>JCO.Record</code> while respecting
 * metadata of the target structure and character escaping.
 *
 */
public abstract class XMLReaderBase {

  /**
   * The first namespace URN support possibility
   * @see #NAMESPACE_URN_SOAP_UC */
  public final static String NAMESPACE_URN_SAP_RFC = "";
  /**
   * The first namespace URN support possibility (flag)
   * @see #NAMESPACE_URN_SOAP_UC_MODE */
  protected final static int NAMESPACE_URN_SAP_RFC_MODE = 0;
  /**
   * The second namespace URN support possibility
   * @see #NAMESPACE_URN_SAP_RFC */
  public final static String NAMESPACE_URN_SOAP_UC = "urn:sap-com:document:sap:soap:functions:uc-style";
  /**
   * The second namespace URN support possibility (flag)
   * @see #NAMESPACE_URN_SAP_RFC_MODE */
  protected final static int NAMESPACE_URN_SOAP_UC_MODE = 1;

  /** Tag type of a start tag */
  private final static int TAG_START = 0;
  /** Tag type of an end tag */
  private final static int TAG_END   = 1;

  /** Table row tag name in uc-style namespace mode */
  private final static String ITEM_UPPER = "ITEM";
  /** Table row tag name in default namespace mode */
  private final static String ITEM_LOWER = "item";

  /** Pseudo field type marking a table row tag */
  private static final int TYPE_ITEM = 133;

  /** Internal buffer */
  private char tagBuffer[] = new char[0];

  /** Parser parent */
  protected XMLReaderBase m_parent;
  /** <code>JCO.Record</code> that is being
    * filled while parsing */
  protected JCO.Record m_record;
  /** Internal buffer */
  protected char m_buffer[];
  /** Internal buffer */
  protected int m_offset;
  /** Internal buffer */
  protected int m_length;
  // Start and end of a tag
  protected int m_tag_start;
  protected int m_tag_end  ;
  // Type of a tag
  protected int m_tag_typ  ;

  /** Namespace mode
    * @see #NAMESPACE_URN_SOAP_UC_MODE */
  private int m_namespace_mode = NAMESPACE_URN_SAP_RFC_MODE;


  /** Creates XMLReaderBase for the
    * filling of <code>JCO.Record</code> */
  protected XMLReaderBase(JCO.Record record) {
    this(null, record);
  }

  /** Creates XMLReaderBase for the
    * filling of <code>JCO.Record</code>
    * with support for nesting */
  protected XMLReaderBase(XMLReaderBase parent, JCO.Record record) {
    m_parent = parent;
    m_record = record;
    if (m_parent == null) {
      m_buffer = new char[0];
      m_offset = 0;
      m_length = 0;
    }
    else {
      m_buffer = m_parent.m_buffer;
      m_offset = m_parent.m_offset;
      m_length = m_buffer.length;
    }
    m_record.clear();
  }

  /** Parse given String */
  public void parse(String xml) {

    if (JCO.getTraceLevel() > 9) {
      StringBuffer pretty = new StringBuffer (xml);
      for (int i = 0; i < pretty.length (); i += 80)
        pretty.insert (i, "\n");
      JCO.fireTrace (10, "[JAV-LAYER] XMLReaderBase.parse():\n" + pretty.toString ());
    }

    char chXML[] = new char[xml.length()];
    xml.getChars(0, chXML.length, chXML, 0);
    this.parse(chXML, 0, chXML.length);
  }

  /** Parse given char buffer */
  public void parse(char buffer[], int offset, int length) {
    try {
      m_buffer = buffer;
      m_offset = offset;
      m_length = length;
      nextProlog();
      // documents without any records end with the root tag
      if (nextTag(true, true) != TAG_END) {
          // Documents with records: code returned after parsing
          nextStatement(m_record, false);
          nextTag(false);
      }
    }
    catch (Throwable e) {
      if (JCO.getTraceLevel() > 0) {
        StringWriter st = new StringWriter ();
        e.printStackTrace (new PrintWriter (st, true));
        JCO.fireTrace (1, "[JAV-LAYER] XMLReaderBase.parse() throws exception \n" + st.toString ());
      }
      if (e instanceof RuntimeException)
        throw (RuntimeException)e;
      else if (e instanceof Error)
        throw (Error)e;
    }
  }

  private static final int MAX_CHUNK_SIZE = 10240;

  /** Parse given Reader object */
  public void parse(Reader read) {
    int         l_read  = 0                ;
    int         l_cap   = MAX_CHUNK_SIZE   ;
    int         l_chunk = 0                ;
    char[]      l_buff  = new char[l_cap]  ;

    try {
      while((l_chunk = read.read(l_buff, l_read, MAX_CHUNK_SIZE)) > 0) {
          l_read += l_chunk;

          // grow buffer so that a full chunk fits behind the data read so far
          char[] l_copy = l_buff;
          l_buff = new char[l_cap + l_read];
          System.arraycopy(l_copy, 0, l_buff, 0, l_copy.length);
      }
    } catch(Exception e) {
      throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER", e.getMessage());
    }

    parse(l_buff, 0, l_read);
  }

  /** Skips whitespace characters */
  private final void skipWhitespaces() {
    char c = (m_offset < m_length) ? m_buffer[m_offset]   : '\u0000';
    while(Character.isWhitespace(c) && m_offset < m_length) {
      m_offset++;

      c = (m_offset < m_length) ? m_buffer[m_offset]   : '\u0000';
    }
  }

  /** Skips the prologue */
  private void nextProlog() {

    // skip whitespaces
    skipWhitespaces();

    //  Initialize variables
    char c  = (m_offset   < m_length)   ? m_buffer[m_offset]   : '\u0000';
    char nc = (m_offset+1 < m_length)   ? m_buffer[m_offset+1] : '\u0000';

    // nope, prologue not detected
    if (c != '<' || nc != '?')
      return;

    // prefetch character
    c = (m_offset   < m_length)   ? m_buffer[m_offset++]   : '\u0000';

    // scan prologue
    while(m_offset < m_length && c != '>') {
      c = (m_offset   < m_length)   ? m_buffer[m_offset++]   : '\u0000';
    }
  }

  /** Recursively parses the next statement */
  private void nextStatement(JCO.Record record, boolean transient_flag) {

    // skip whitespaces
    skipWhitespaces();

    //  Initialize variables
    char c  = (m_offset   < m_length) ? m_buffer[m_offset]     : '\u0000';
    char nc = (m_offset+1 < m_length) ? m_buffer[m_offset + 1] : '\u0000';

    // check whether we are walking from parent structure
    // into a nested table to catch special case with nesting
    // and omitted <item><[!\/]..></...></item> tags?
    if (transient_flag && c == '<' && nc != '/') {

      // preserve offset of parser
      int offset = m_offset;

      // read name of following tag
      nextTag(false);

      // expected name of a row tag
      final String row_tag= (m_namespace_mode == NAMESPACE_URN_SOAP_UC_MODE) ?
                            record.getName() == null ? ITEM_UPPER : escape(record.getName()) :
                            ITEM_LOWER ;

      final String next_tag= (new String(m_buffer, m_tag_start, m_tag_end - m_tag_start + 1));

      // restore offset
      m_offset = offset;

      // row tag found: descend into the nested table
      if (next_tag.equals(row_tag)) {

        // check for nested table type
        if (record instanceof JCO.Table)
          record = record.getTable(0);
        else
          throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER", "XML represents a nested table in record " + record.getName() + ". Not fitting to real structure.");
      }
    }

    // loop through parsing tags
    while(c == '<' && nc != '/') {

      // handle new tag
      nextElement(record);

      // skip whitespaces
      skipWhitespaces();

      // reinit local variables
      c = (m_offset   < m_length) ? m_buffer[m_offset]   : '\u0000';
      nc= (m_offset+1 < m_length) ? m_buffer[m_offset+1] : '\u0000';
    }
  }

  /** Reads the next tag and returns its type */
  private int nextTag(boolean decode) {
    return nextTag(decode, false);
  }

  /** Reads the next tag and returns its type */
  private int nextTag(boolean decode, boolean namespace) {

    // initialize local variables
    int  flag = TAG_START;
    char c    = '\u0000'  ;

    // skip whitespaces
    skipWhitespaces();

    // prefetch character
    c = (m_offset   < m_length) ? m_buffer[m_offset]   : '\u0000';

    // check tag begin
    if (c != '<') {
      throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER", "Expecting a tag to begin with '<' instead of '"  + c + (new String(m_buffer, Math.max(0, m_offset-10), Math.min(10, m_offset) + Math.min(m_length-m_offset, 10))) + "\"");
    }

    // increment offset
    m_offset++;

    // prefetch character
    c = (m_offset   < m_length) ? m_buffer[m_offset]   : '\u0000';

    // check whether we have an end tag
    if (c == '/') {

      // adapt search mode
      flag = TAG_END  ;

      // increment offset
      m_offset++;
    }

    // fetch tag name decoding escaped characters
    m_tag_start = m_tag_end = m_offset;
    int nname = 0;
    int escaped = 0;
    c = (m_offset   < m_length) ? m_buffer[m_offset++]   : '\u0000';
    while(m_offset < m_length && c != ' ' && c != '>') {
      if (c == '/') {
          flag = TAG_END  ;
      } else if (c == '_' && ((m_offset   < m_length) ? m_buffer[m_offset]   : '\u0000') == '-') {
        m_tag_end++;
        escaped = 1;
      } else if (c == ':' && nname == 0) {
        nname = 1;
        m_tag_start = m_tag_end = m_offset;
      } else {
        m_tag_end++;
      }
      c = (m_offset   < m_length) ? m_buffer[m_offset++]   : '\u0000';
    }
    m_tag_end--;

    // proceed to end of XML TAG skipping attributes
    if (!namespace) {
      while(m_offset < m_length && c != '>') {
        if (c == '/') {
            flag = TAG_END  ;
        }
        c = m_buffer[m_offset++];
      }
    } else {
        int attrStart = m_offset;
        // skip attributes
        while(m_offset < m_length && c != '>') {
            if (c == '/') {
                flag = TAG_END  ;
            }
            c = m_buffer[m_offset++];
        }
        if (m_offset-attrStart > 1) {
            String attributes= new String(m_buffer, attrStart, m_offset-attrStart-1);
            if (attributes.indexOf(NAMESPACE_URN_SOAP_UC) >= 0) {
                m_namespace_mode = NAMESPACE_URN_SOAP_UC_MODE;
            } else {
                m_namespace_mode = NAMESPACE_URN_SAP_RFC_MODE;
            }
        }
    }

    // check whether tag was terminated
    if (c != '>') {
      throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER", "Expecting a tag to end with '>' instead of '" + c + (new String(m_buffer, Math.max(0, m_offset-10), Math.min(10, m_offset) + Math.min(m_length-m_offset, 10))) + "\"");
    }

    // escaped characters used?
    if (decode && escaped != 0) {

      // decode escaped character sequence
      int i = m_tag_start, j = m_tag_start;
      while (i <= m_tag_end) {
        if (m_buffer[i] == '_') {
          if (m_buffer[++i] == '-') {
            if (m_buffer[++i] == '-') {
              try {
                i++;
                m_buffer[j++] = (char)Integer.parseInt(new String(m_buffer, i, 2), 16);
                i += 2;
              } catch (NumberFormatException nfe) {
                throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER", "Illegal escape sequence _--" + new String(m_buffer, i, 2) + " encountered");
              }
            } else {m_buffer[j++] = '/';}
          } else {m_buffer[j++] = '_';}
        } else {m_buffer[j++] = m_buffer[i++];}
      }
      m_tag_end = j - 1;
    }

    // store current tag type
    m_tag_typ = flag;

    return m_tag_typ;
  }

  /** Recursively parses the next nested statement */
  public void nextElement(JCO.Record record) {

    // search for a START tag
    if (nextTag(true) == TAG_END) return;

    // check for unexpected end of buffer
    if (m_offset >= m_length) {
      throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER", "Unexpecting end of buffer after <" + (new String(m_buffer, m_tag_start, m_tag_end - m_tag_start + 1)) + ">");
    }

    //  Initialize variables
    final String row_tag= (m_namespace_mode == NAMESPACE_URN_SOAP_UC_MODE) ?
                          record.getName() == null ? ITEM_UPPER : record.getName() :
                          ITEM_LOWER ;
    //  Initialize variables
    int   index = -1;
    int   type  = -1;

    // check whether structure member is accessible
    if (equals(m_buffer, m_tag_start, m_tag_end - m_tag_start + 1,row_tag)) {
      index = -1;
      type  = TYPE_ITEM;
    } else {
      try {
        index = record.indexOf(new String(m_buffer, m_tag_start, m_tag_end - m_tag_start + 1));
        type  = record.getType(index);
      } catch(Exception e) {
        index = -1;
      }
    }

    if (type == TYPE_ITEM && record instanceof JCO.Table) {
      ((JCO.Table)(record)).appendRow();
      if (((JCO.Table)(record)).getNumFields() == 1 && ((JCO.Table)(record)).getName(0).length() == 0 && !((JCO.Table)(record)).isTable(0) && !((JCO.Table)(record)).isStructure(0) && m_buffer[m_offset] != '<') {
        nextValue(record, 0, true);
      } else {
        nextStatement(record, true);
      }
    }
    // check record type
    else if (index >= 0) {
      // structure (17) or table (99) field
      if (type == 17 || type == 99) {
        nextStatement((JCO.Record)(record.getValue(index)), false);
      }
      else {
        nextValue(record, index, true);
      }
    }
    else {
      nextValue(record, index, false);
    }

    nextTag(false);
  }

  private void unescapeValue() {

    int start = m_offset;
    int index = m_offset;
    int charCode = 0;

    // reset first code
    char c = m_buffer[start++];

    if (c != '&' || start >= m_length) return;

    // check for UNICODE character
    if (m_buffer[start++] != '#' || start >= m_length) return;

    // process UNICODE character
    c = m_buffer[start++];

    while (start < m_length && c >= '0' && c <= '9') {
      charCode = (charCode * 10) + (c - '0');
      c   = m_buffer[start++];
    }
    // check for UNICODE terminator ';'
    if (c != ';') return;

    // shift to end of matching value
    m_offset = start;

    // shift to end of unicode value
    m_buffer[index++] = (char)charCode;

    System.arraycopy(m_buffer, m_offset, m_buffer, index, m_length - m_offset);

    // reset offset
    m_length -= (m_offset - index);
    m_offset = index-1;
  }

  /** XML based entity tables */
  private static char entitySearchChars[] = new char[0];
  /** XML based entity tables */
  private static int entitySearchIdxs[] = new int[0];
  /** XML based entity tables */
  private static char entityValues[] = new char[0];
  /** XML based entity tables */
  private static int lookupFirstChar[]  = new int[0];

  /** Recursively parses the next value element */
  private void nextValue(JCO.Record record, int index, boolean set) {

    // initialize local variables
    char c  = (m_offset   < m_length) ? m_buffer[m_offset]   : '\u0000';
    char nc = (m_offset+1 < m_length) ? m_buffer[m_offset+1] : '\u0000';

    // check for empty value
    if (c == '<' && nc == '/') return;

    //  Initialize variables
    int start = m_offset;
    int index2 = m_offset;

    // iterate till a tag is found
    do {
      c = (m_offset   < m_length) ? m_buffer[m_offset++]   : '\u0000';

      // are we at the end of the XML yet?
      if (c == '<') { break; }
      else if (c == '&' && m_offset < m_length) {
        // we might have an escape sequence...

        // next character is unicode?
        if (m_buffer[m_offset] == '#') {
          int   old = m_offset;

          // unicode character off?
          m_offset++;
          int   charCode = 0;
          while(m_offset < m_length && (nc = m_buffer[m_offset++]) >= '0' && nc <= '9') charCode = (charCode * 10) + (nc - '0');

          // unicode terminator not found?
          if (nc != ';') m_offset = old;
          else {
            // take unicode character
            c   = (char)charCode;
          }

        // no unicode, try escape sequence
        } else if (m_buffer[m_offset] < 127) {
          int old = m_offset;
          int entityIdx = (m_buffer[old] < lookupFirstChar.length) ? lookupFirstChar[m_buffer[old]] : 0;

          do {

            // end of property value, search ends without success
            if (m_offset >= m_length) {
              break;
            }

            // entityIdx has reached end, search ends without success
            if (m_buffer[m_offset] == ';' || m_buffer[m_offset] == '<' || entityIdx == 0
                || entityIdx >= entitySearchChars.length || entityIdx >= entitySearchIdxs.length) {
              break;
            }

            // current characters are equal
            if (entitySearchChars[entityIdx] == m_buffer[m_offset]) {
              m_offset++;
              entityIdx++;
            }

            // go look for next possible first character, search relaunches
            else {
              entityIdx = entitySearchIdxs[entityIdx];
            }
          } while(true);

          // backup
          int esc = m_offset; m_offset = old;

          // no termination or unknown, take raw characters
          if (esc >= m_length || m_buffer[esc] != ';') { /* nop, take as is */ }

          // not found, take raw characters
          else if (entityIdx >= entityValues.length || (nc = entityValues[entityIdx]) == 0) { /* nop, take as is */ }

          // found, shift characters from escape handler
          else {
             m_offset = ++esc; c = nc;
          }
        }
      }

      m_buffer[index2++] = c;
    } while(m_offset < m_length);

    // shift to end of matching value
    m_offset--;

    if (set) store(record, m_buffer, start, index2 - start, index);
  }

  /** Operates in conjunction with {@link #nextElement(JCO.Record)} and fills
    * according to given index and type (JCO.TYPE_XXX) the
    * substrings into the given <code>JCO.Record</code>-class instance */
  protected abstract void store(JCO.Record record, char buffer[], int offset, int length, int index);

  /** Search for strings */
  private boolean equals(char buffer[], int offset, int length, String str) {

    // check for string length
    if (str.length() != length)
      return false;

    // iterate through characters
    for (int i=0; i<length; i++) {
      if (buffer[offset+i] != str.charAt(i))
        return false;
    }

    return true;
  }

  /** Digit characters used to encode hex escaped _--XX for all 8bit bytes */
  private static final char hex[] = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'
                                    };

  /** Returns the input substring with escaped _-- encoding */
  private String escape(String buffer) {
    int idx = 0;
    final int len = buffer.length();
    if (len*5 > tagBuffer.length){
      tagBuffer = new char[5*len];
    }
    char ch;
    for (int i = 0; i < len; i++) {
      ch = buffer.charAt(i);
      // a-z, A-Z or _ is always taken as is
      if ((ch >= 65 && ch <= 90) || (ch >= 97 && ch <= 122) || ch == 95
          // '0'-'9', '.' is only taken as is, if not first position
          || (i > 0 && ((ch >= 48 && ch <= 57) || ch == 46))) {
        tagBuffer[idx ++] = ch;
      } else {
        if (ch == '/') {
          tagBuffer[idx ++] = '_';
          tagBuffer[idx ++] = '-';
        } else {
          tagBuffer[idx ++] = '_';
          tagBuffer[idx ++] = '-';
          tagBuffer[idx ++] = '-';
          tagBuffer[idx ++] = hex[(ch >> 4) & 0x0F];
          tagBuffer[idx ++] = hex[(ch >> 0) & 0x0F];
        }
      }
    }
    return new String(tagBuffer, 0, idx);
  }
}
