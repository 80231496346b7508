package com.sap.mw.jco;

import com.sap.mw.jco.rfc.MiddlewareRFC;
import com.sap.mw.jco.util.Language;
import com.sap.mw.jco.util.ServerThreadMap;
import com.sap.mw.jco.util.SyncDateFormat;
import com.sap.mw.jco.util.TraceWriter;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The SAP Java Connector: function modules of an SAP system called over RFC,
 * their parameters and tables, repositories of their interfaces, clients and client pools,
 * RFC servers, and the tracing.
 * <br>
 * Field types: 0 CHAR, 1 DATE (yyyyMMdd), 3 TIME (HHmmss), 4 BYTE (RAW), 7 FLOAT, 8 INT, 9 INT2,
 * 10 INT1, 17 STRUCTURE, 29 STRING, 99 TABLE, -1 invalid.
 * Parameter flags: 1 import, 2 export, 4 table.
 */
public class JCO {

  /**
   * Record switches on these codes. A code not listed starts as null and passes convert unchanged.
   */
  static final int TYPE_CHAR = 0;
  static final int TYPE_DATE = 1;
  static final int TYPE_TIME = 3;
  static final int TYPE_BYTE = 4;
  static final int TYPE_FLOAT = 7;
  static final int TYPE_INT = 8;
  static final int TYPE_INT2 = 9;
  static final int TYPE_INT1 = 10;
  static final int TYPE_STRUCTURE = 17;
  static final int TYPE_STRING = 29;
  static final int TYPE_TABLE = 99;

  /**
   * The flags are bits, so one parameter may carry several; MetaData.parameters tests them with &.
   */
  static final int IMPORT_PARAMETER = 1;
  static final int EXPORT_PARAMETER = 2;
  static final int TABLE_PARAMETER = 4;

  private static int traceLevel = 0;
  private static String tracePath = null;
  private static final Vector traceListeners = new Vector();
  private static Properties properties = null;
  private static PoolManager clientPoolManager = new PoolManager("JCO.ClientPoolManager");
  private static final Vector serverStateChangedListeners = new Vector();
  private static final Vector serverExceptionListeners = new Vector();
  private static final Vector serverErrorListeners = new Vector();

  //----------------------------------------------------------------------------
  //  Tracing
  //----------------------------------------------------------------------------

  /**
   * Sets the trace level (0 = off ... 10 = everything). The trace is written to a file
   * in the trace path once a level above 0 and a path are set.
   */
  public static synchronized void setTraceLevel(int level) {
    // The writer starts only when tracing goes from off to on with a path set; a change between
    // two levels above 0 keeps it running. The trace below runs after the change, so setting 0
    // drops its own level-1 message.
    int oldLevel = traceLevel;
    traceLevel = level;
    if (level <= 0) {
      TraceWriter.stop();
    } else if (oldLevel <= 0 && tracePath != null) {
      TraceWriter.start(tracePath);
    }
    trace(1, "JCO.setTraceLevel(" + level + ")");
  }

  public static int getTraceLevel() {
    return traceLevel;
  }

  /** Sets the directory of the trace files ("stdout" and "stderr" are understood too). */
  public static synchronized void setTracePath(String path) {
    tracePath = path;
    // A new path restarts the writer only while tracing is on. Otherwise the path is kept for the
    // next setTraceLevel.
    if (traceLevel > 0) {
      TraceWriter.start(path);
    }
    trace(1, "JCO.setTracePath(" + path + ")");
  }

  /** Passes the text to every trace listener if the level is within the trace level. */
  public static void fireTrace(int level, String text) {
    if (level > traceLevel) {
      return;
    }
    // The snapshot lets a listener add or remove listeners from within trace.
    Object[] listeners = traceListeners.toArray();
    for (int i = 0; i < listeners.length; i++) {
      ((TraceListener) listeners[i]).trace(level, text);
    }
  }

  public static void addTraceListener(TraceListener listener) {
    // A trace listener is added only once. The server listeners below are not checked, so one
    // added twice is called twice.
    if (!traceListeners.contains(listener)) {
      traceListeners.addElement(listener);
    }
  }

  public static void removeTraceListener(TraceListener listener) {
    traceListeners.removeElement(listener);
  }

  /** Returns the JCO properties: the system properties whose names begin with "jco.". */
  public static synchronized Properties getProperties() {
    // The properties are built once, from the system properties at the first call. "jco."
    // properties set later are not seen.
    if (properties == null) {
      properties = new Properties();
      Properties system = System.getProperties();
      for (Enumeration e = system.propertyNames(); e.hasMoreElements(); ) {
        String key = (String) e.nextElement();
        if (key.startsWith("jco.")) {
          properties.setProperty(key, system.getProperty(key));
        }
      }
    }
    return properties;
  }

  /** Traces a step of JCO with the prefix [JAV-LAYER]; fireTrace drops it above the trace level. */
  static void trace(int level, String text) {
    fireTrace(level, "[JAV-LAYER] " + text);
  }

  //----------------------------------------------------------------------------
  //  Clients, pools and repositories
  //----------------------------------------------------------------------------

  /**
   * Creates a client with the logon and connection properties. A key may come with
   * or without the prefix "jco.client." and in any case; the prefixed key wins.
   */
  public static Client createClient(Properties properties) {
    return new Client(properties);
  }

  public static void addClientPool(String name, int maxConnections, Properties properties) {
    clientPoolManager.addClientPool(name, maxConnections, properties);
  }

  public static void removeClientPool(String name) {
    clientPoolManager.removeClientPool(name);
  }

  public static PoolManager getClientPoolManager() {
    return clientPoolManager;
  }

  /** Creates a repository that reads the function interfaces through connections of the pool. */
  public static IRepository createRepository(String name, String poolName) {
    return new Repository(name, null, poolName);
  }

  /** Creates a repository that reads the function interfaces through the client. */
  public static IRepository createRepository(String name, Client client) {
    return new Repository(name, client, null);
  }

  /** Adds a listener to the state changes of every server. */
  public static void addServerStateChangedListener(ServerStateChangedListener listener) {
    serverStateChangedListeners.addElement(listener);
  }

  /** Adds a listener to the exceptions of every server that do not come from its handleRequest. */
  public static void addServerExceptionListener(ServerExceptionListener listener) {
    serverExceptionListeners.addElement(listener);
  }

  /** Adds a listener to the errors of every server. */
  public static void addServerErrorListener(ServerErrorListener listener) {
    serverErrorListeners.addElement(listener);
  }

  //----------------------------------------------------------------------------
  //  Listener interfaces
  //----------------------------------------------------------------------------

  public interface TraceListener {
    void trace(int level, String message);
  }

  public interface ServerStateChangedListener {
    void serverStateChangeOccurred(Server server, int oldState, int newState);
  }

  public interface ServerExceptionListener {
    /**
     * java.lang.Exception is spelled out because Exception inside JCO names JCO.Exception.
     */
    void serverExceptionOccurred(Server server, java.lang.Exception ex);
  }

  public interface ServerErrorListener {
    void serverErrorOccurred(Server server, Error err);
  }

  //----------------------------------------------------------------------------
  //  Exception
  //----------------------------------------------------------------------------

  /**
   * The exception of the connector. Its group tells the kind of failure
   * (102 communication, 103 logon, 104 system failure, 105 ABAP exception, 106 resource,
   * 111 conversion, 121 field not found ...), its key names it.
   */
  public static class Exception extends RuntimeException {

    protected int group;
    protected String key;

    public Exception(int group, String key, String message) {
      super(message);
      this.group = group;
      this.key = key;
    }

    public int getGroup() {
      return group;
    }

    public String getKey() {
      return key;
    }

    public String toString() {
      // For example "com.sap.mw.jco.JCO$Exception: (106) JCO_ERROR_RESOURCE: Pool P does not
      // exist". getClass gives the runtime class, so a subclass shows its own name.
      return getClass().getName() + ": (" + group + ") " + key + ": " + getMessage();
    }
  }

  //----------------------------------------------------------------------------
  //  Meta data
  //----------------------------------------------------------------------------

  /**
   * The description of a structure, a table line or a function interface: one entry
   * per field or parameter.
   */
  public static class MetaData implements IFunctionTemplate, Serializable {

    static class Info implements Serializable {
      String name;
      int type;
      int length;
      int offset;
      int decimals;
      String defaultValue;
      String description;
      int flags;
      Object tabMetaData;
    }

    private String name;
    private Vector infos = new Vector();
    private Hashtable indexes = new Hashtable();

    public MetaData(String name) {
      this.name = name;
    }

    /**
     * Adds a field or parameter. <code>tabMetaData</code> is, for a structure or table,
     * its <code>MetaData</code> or the name of a structure definition in the repository.
     */
    public void addInfo(String name, int type, int length, int offset, int decimals,
                        String defaultValue, String description, int flags,
                        Object tabMetaData, Object extendedFieldMetaData) {
      Info info = new Info();
      info.name = name;
      info.type = type;
      info.length = length;
      info.offset = offset;
      info.decimals = decimals;
      info.defaultValue = defaultValue;
      info.description = description;
      info.flags = flags;
      info.tabMetaData = tabMetaData;
      add(info);
    }

    private void add(Info info) {
      // The index is the position in infos. A name added twice keeps both entries, but find
      // returns only the later one.
      indexes.put(info.name, new Integer(infos.size()));
      infos.addElement(info);
    }

    String getName() {
      return name;
    }

    int count() {
      return infos.size();
    }

    Info info(int index) {
      return (Info) infos.elementAt(index);
    }

    /** Returns the index of the named field, or -1. */
    int find(String fieldName) {
      Integer index = (Integer) indexes.get(fieldName);
      return (index == null) ? -1 : index.intValue();
    }

    /** Returns the length of a line: the end of its last field. */
    int getTabLength() {
      int length = 0;
      for (int i = 0; i < count(); i++) {
        // This is the largest end, not the sum of the lengths, so gaps and field order do not
        // change it. Fields at 0 with length 10 and at 10 with length 4 give 14, and no fields
        // give 0.
        length = Math.max(length, info(i).offset + info(i).length);
      }
      return length;
    }

    /** Returns the parameters that carry the flag, as the meta data of a parameter list. */
    MetaData parameters(int flag) {
      // The list shares the Info objects of this meta data, so a definition resolved later in the
      // template is seen by the list too. A parameter with flags 3 (import and export) appears in
      // both lists.
      MetaData list = new MetaData(name);
      for (int i = 0; i < count(); i++) {
        if ((info(i).flags & flag) != 0) {
          list.add(info(i));
        }
      }
      return list;
    }

    /** Returns the meta data of a structure or table field. */
    MetaData nested(int index) {
      Object tabMetaData = info(index).tabMetaData;
      // A name that the repository has not yet replaced by its MetaData, or a null, ends here.
      // Structure, Table and newRow therefore need resolved meta data.
      if (!(tabMetaData instanceof MetaData)) {
        throw new Exception(121, "JCO_ERROR_FIELD_NOT_FOUND", "The definition " + tabMetaData
                            + " of " + info(index).name + " in " + name + " is unknown");
      }
      return (MetaData) tabMetaData;
    }
  }

  /** A field of a record. */
  public static class Field {

    private Record record;
    private int index;

    Field(Record record, int index) {
      this.record = record;
      this.index = index;
    }

    public Object getValue() {
      return record.getValue(index);
    }

    /** The length of the field: characters for CHAR, bytes for the other types. */
    public int getLength() {
      return record.meta.info(index).length;
    }
  }

  //----------------------------------------------------------------------------
  //  Records
  //----------------------------------------------------------------------------

  /**
   * The fields of a structure, of the current row of a table, or of a parameter list.
   * Values convert to the type of the field when they are set.
   */
  public static abstract class Record implements Serializable {

    private static final DateFormat DATE_FORMAT = new SyncDateFormat("yyyyMMdd");
    private static final DateFormat TIME_FORMAT = new SyncDateFormat("HHmmss");
    private static final String HEX = "0123456789ABCDEF";

    MetaData meta;
    Object[] fields;

    Record(MetaData meta, Object[] fields) {
      this.meta = meta;
      this.fields = fields;
    }

    /** Returns the values of the fields (of the current row of a table). */
    Object[] values() {
      return fields;
    }

    static Object[] newRow(MetaData meta) {
      Object[] row = new Object[meta.count()];
      for (int i = 0; i < row.length; i++) {
        MetaData.Info info = meta.info(i);
        // Types without a case, DATE and TIME among them, start as null. Structure and table
        // fields are built at once, recursively, from their nested meta data.
        switch (info.type) {
          case TYPE_CHAR:
          case TYPE_STRING:    row[i] = ""; break;
          case TYPE_INT:
          case TYPE_INT1:
          case TYPE_INT2:      row[i] = new Integer(0); break;
          case TYPE_FLOAT:     row[i] = new Double(0); break;
          case TYPE_BYTE:      row[i] = new byte[info.length]; break;
          case TYPE_STRUCTURE: row[i] = new Structure(meta.nested(i)); break;
          case TYPE_TABLE:     row[i] = new Table(meta.nested(i)); break;
          default:             row[i] = null;
        }
      }
      return row;
    }

    /** Converts a value to the type and length of a field. */
    static Object convert(Object value, int type, int length, String field) {
      try {
        String text;
        switch (type) {
          case TYPE_CHAR:
          case TYPE_STRING:
            // CHAR and STRING take the text of toText with TYPE_DATE, so a Date stored into a text
            // field becomes yyyyMMdd, never HHmmss. Only CHAR is cut to the field length: "ABCDE"
            // into CHAR 3 gives "ABC", while a STRING keeps it all.
            text = toText(value, TYPE_DATE);
            return (type == TYPE_CHAR && text.length() > length) ? text.substring(0, length) : text;
          case TYPE_INT:
          case TYPE_INT1:
          case TYPE_INT2:
            // A Number is cut to int by intValue, so 3.9 gives 3. A blank string gives 0. Null or
            // another type fails the cast or trim and ends in the conversion exception below.
            if (value instanceof Number) {
              return new Integer(((Number) value).intValue());
            }
            text = ((String) value).trim();
            return new Integer(text.length() == 0 ? 0 : Integer.parseInt(text));
          case TYPE_FLOAT:
            if (value instanceof Number) {
              return new Double(((Number) value).doubleValue());
            }
            text = ((String) value).trim();
            return new Double(text.length() == 0 ? 0 : Double.parseDouble(text));
          case TYPE_DATE:
          case TYPE_TIME:
            // Null and Date are kept as they are. A blank string gives null, the initial value of
            // a date or time field. Other text must match yyyyMMdd or HHmmss.
            if (value == null || value instanceof Date) {
              return value;
            }
            text = ((String) value).trim();
            if (text.length() == 0) {
              return null;
            }
            return (type == TYPE_TIME ? TIME_FORMAT : DATE_FORMAT).parse(text);
          case TYPE_BYTE:
            // The result always has exactly the field length: shorter input is padded with zero
            // bytes, longer input is cut. With length 4, "0A0B" gives 0A 0B 00 00.
            byte[] bytes = (value instanceof byte[]) ? (byte[]) value : fromHex((String) value);
            byte[] raw = new byte[length];
            System.arraycopy(bytes, 0, raw, 0, Math.min(length, bytes.length));
            return raw;
          default:
            return value;
        }
      } catch (RuntimeException ex) {
        // reported below
      } catch (java.text.ParseException ex) {
        // reported below
      }
      // Every RuntimeException of the conversion (a failed cast, a NumberFormatException, a null)
      // and every ParseException ends here as group 111. The message carries the value, the field
      // and the type code.
      throw new Exception(111, "JCO_ERROR_CONVERSION",
                          "Cannot convert '" + value + "' to field " + field + " of type " + type);
    }

    /** Returns a value as text: dates as yyyyMMdd, times as HHmmss, bytes in hex. */
    static String toText(Object value, int type) {
      if (value == null) {
        return "";
      } else if (value instanceof Date) {
        return (type == TYPE_TIME ? TIME_FORMAT : DATE_FORMAT).format((Date) value);
      } else if (value instanceof byte[]) {
        byte[] bytes = (byte[]) value;
        StringBuffer hex = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
          // Shift and mask take the high and low nibble. The mask drops the sign bits that >>
          // carries in, so the byte -1 gives "FF" and 0x0A gives "0A".
          hex.append(HEX.charAt((bytes[i] >> 4) & 0x0f)).append(HEX.charAt(bytes[i] & 0x0f));
        }
        return hex.toString();
      }
      return value.toString();
    }

    private static byte[] fromHex(String hex) {
      // Two hex digits make one byte, so with an odd length the last digit is not read: "ABC"
      // gives the one byte AB. A non-hex digit throws NumberFormatException, which convert reports
      // as a conversion error.
      byte[] bytes = new byte[hex.length() / 2];
      for (int i = 0; i < bytes.length; i++) {
        bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      return bytes;
    }

    /** Sets a field: structures and tables take the fields of the same name from the given record. */
    void put(int index, Object value) {
      MetaData.Info info = meta.info(index);
      // A structure or table field keeps its own object, and the source is copied into it field by
      // field. A Structure or Table obtained earlier by getStructure or getTable therefore stays
      // the live one.
      if (info.type == TYPE_STRUCTURE || info.type == TYPE_TABLE) {
        if (!(value instanceof Record)) {
          throw new Exception(111, "JCO_ERROR_CONVERSION",
                              "Cannot convert '" + value + "' to field " + info.name + " of type " + info.type);
        }
        Record source = (Record) value;
        // Only a Table put into a table field replaces the rows. Any other record goes to
        // copyFields of the target; for a table target that is its current row, and with no
        // current row values() throws 121.
        if (info.type == TYPE_TABLE && source instanceof Table) {
          ((Table) values()[index]).copyRows((Table) source);
        } else {
          ((Record) values()[index]).copyFields(source.meta, source.values());
        }
      } else {
        values()[index] = convert(value, info.type, info.length, info.name);
      }
    }

    /** Copies the values of the fields that have the same name. */
    void copyFields(MetaData sourceMeta, Object[] source) {
      // Fields are matched by name. A target field the source lacks keeps its value, and a source
      // field the target lacks is ignored. Each value is converted by put to the type and length
      // of the target.
      for (int i = 0; i < meta.count(); i++) {
        int j = sourceMeta.find(meta.info(i).name);
        if (j >= 0) {
          put(i, source[j]);
        }
      }
    }

    public String getName() {
      return meta.getName();
    }

    public int getFieldCount() {
      return meta.count();
    }

    public int getNumFields() {
      return meta.count();
    }

    public String getName(int index) {
      return meta.info(index).name;
    }

    public int getType(int index) {
      return meta.info(index).type;
    }

    /** Returns the index of the named field; an unknown name throws a JCO.Exception. */
    public int indexOf(String name) {
      int index = meta.find(name);
      if (index < 0) {
        throw new Exception(121, "JCO_ERROR_FIELD_NOT_FOUND",
                            "Field " + name + " not a member of " + meta.getName());
      }
      return index;
    }

    public boolean isTable(int index) {
      return getType(index) == TYPE_TABLE;
    }

    public boolean isStructure(int index) {
      return getType(index) == TYPE_STRUCTURE;
    }

    /** Sets every field to its initial value. */
    public void clear() {
      // newRow builds fresh initial values, including new Structure and Table objects for nested
      // fields. References to the old nested objects then no longer belong to this record.
      System.arraycopy(newRow(meta), 0, values(), 0, meta.count());
    }

    public Field getField(String name) {
      return new Field(this, indexOf(name));
    }

    public Field getField(int index) {
      return new Field(this, index);
    }

    public Object getValue(String name) {
      return getValue(indexOf(name));
    }

    /** Returns the value; the value of a structure or table field is the Structure or Table itself. */
    public Object getValue(int index) {
      return values()[index];
    }

    public String getString(String name) {
      return getString(indexOf(name));
    }

    public String getString(int index) {
      return toText(getValue(index), getType(index));
    }

    public int getInt(String name) {
      // getInt and getDouble convert on read, so a CHAR field " 42 " gives 42 and a blank one
      // gives 0. A value that cannot be converted throws 111.
      return ((Integer) convert(getValue(name), TYPE_INT, 4, name)).intValue();
    }

    public double getDouble(String name) {
      return ((Double) convert(getValue(name), TYPE_FLOAT, 8, name)).doubleValue();
    }

    public Structure getStructure(String name) {
      return getStructure(indexOf(name));
    }

    public Structure getStructure(int index) {
      return (Structure) nestedValue(index, TYPE_STRUCTURE);
    }

    public Table getTable(String name) {
      return getTable(indexOf(name));
    }

    public Table getTable(int index) {
      return (Table) nestedValue(index, TYPE_TABLE);
    }

    private Object nestedValue(int index, int type) {
      if (getType(index) != type) {
        throw new Exception(111, "JCO_ERROR_CONVERSION", "Field " + getName(index) + " of "
                            + meta.getName() + " is not of type " + type);
      }
      return getValue(index);
    }

    public void setValue(String value, String name) {
      put(indexOf(name), value);
    }

    public void setValue(int value, String name) {
      put(indexOf(name), new Integer(value));
    }

    public void setValue(double value, String name) {
      put(indexOf(name), new Double(value));
    }

    public void setValue(char value, String name) {
      put(indexOf(name), String.valueOf(value));
    }

    public void setValue(byte[] value, String name) {
      put(indexOf(name), value);
    }

    public void setValue(Date value, String name) {
      put(indexOf(name), value);
    }

    public void setValue(Object value, String name) {
      put(indexOf(name), value);
    }

    public void setValue(String value, int index) {
      put(index, value);
    }
  }

  /** A structure: one line of fields. */
  public static class Structure extends Record {
    Structure(MetaData meta) {
      super(meta, newRow(meta));
    }
  }

  /** The import, export or table parameters of a function. */
  public static class ParameterList extends Record {
    ParameterList(MetaData meta) {
      super(meta, newRow(meta));
    }
  }

  /**
   * A table: rows of the fields of its line type, and a cursor, the current row,
   * that the getters and setters of the record act on.
   */
  public static class Table extends Record {

    private Vector rows = new Vector();
    private int row = -1;

    Table(MetaData meta) {
      super(meta, null);
    }

    Object[] values() {
      // The fields of a Table stay null, and every access goes through the cursor. setRow and
      // firstRow set it without a check, so a bad row is reported only here.
      if (row < 0 || row >= rows.size()) {
        throw new Exception(121, "JCO_ERROR_FIELD_NOT_FOUND",
                            "Row " + row + " of table " + getName() + " with " + rows.size() + " rows does not exist");
      }
      return (Object[]) rows.elementAt(row);
    }

    /** Appends an empty row and makes it the current row. */
    public void appendRow() {
      // The cursor moves to the new row, so setters called after appendRow fill it.
      rows.addElement(newRow(meta));
      row = rows.size() - 1;
    }

    public void appendRows(int count) {
      for (int i = 0; i < count; i++) {
        appendRow();
      }
    }

    public void deleteAllRows() {
      rows.removeAllElements();
      row = -1;
    }

    public void clear() {
      deleteAllRows();
    }

    public void setRow(int row) {
      this.row = row;
    }

    public void firstRow() {
      // On an empty table this still sets 0, and the first access then throws 121. Check
      // getNumRows or isEmpty first.
      row = 0;
    }

    /** Moves to the next row; false if there is none. */
    public boolean nextRow() {
      if (row + 1 < rows.size()) {
        row++;
        return true;
      }
      return false;
    }

    public int getNumRows() {
      return rows.size();
    }

    public int getNumColumns() {
      return meta.count();
    }

    public boolean isEmpty() {
      return rows.isEmpty();
    }

    /** The length of a row. */
    public int getTabLength() {
      return meta.getTabLength();
    }

    /** Appends a row and copies into it the fields of the same name of the record. */
    public void copyFrom(Record record) {
      // The values of the source are taken before appendRow moves the cursor, so a table can copy
      // its own current row. Read afterwards, the record would be the new empty row.
      Object[] source = record.values();
      appendRow();
      copyFields(record.meta, source);
    }

    /** Replaces the rows by copies of the rows of the table. */
    void copyRows(Table source) {
      // The copies are made by name into fresh rows, so the two tables may have different line
      // types.
      deleteAllRows();
      for (int i = 0; i < source.rows.size(); i++) {
        appendRow();
        copyFields(source.meta, (Object[]) source.rows.elementAt(i));
      }
    }
  }

  //----------------------------------------------------------------------------
  //  Function
  //----------------------------------------------------------------------------

  /** A function module with its import, export and table parameters. */
  public static class Function implements Serializable {

    private String name;
    private ParameterList importParameterList;
    private ParameterList exportParameterList;
    private ParameterList tableParameterList;

    /** Creates the function from its template, parameter lists taken by the flags of the parameters. */
    public Function(IFunctionTemplate template) {
      // The template must be a MetaData; any other IFunctionTemplate fails the cast with
      // ClassCastException. Its structure and table parameters must already be resolved, since the
      // parameter lists create their nested objects at once.
      MetaData meta = (MetaData) template;
      name = meta.getName();
      importParameterList = new ParameterList(meta.parameters(IMPORT_PARAMETER));
      exportParameterList = new ParameterList(meta.parameters(EXPORT_PARAMETER));
      tableParameterList = new ParameterList(meta.parameters(TABLE_PARAMETER));
    }

    public String getName() {
      return name;
    }

    public ParameterList getImportParameterList() {
      return importParameterList;
    }

    public ParameterList getExportParameterList() {
      return exportParameterList;
    }

    public ParameterList getTableParameterList() {
      return tableParameterList;
    }
  }

  //----------------------------------------------------------------------------
  //  Client and pools
  //----------------------------------------------------------------------------

  /** A connection to an SAP system or to a registered RFC server program. */
  public static class Client {

    private Properties properties = new Properties();
    private MiddlewareRFC.Client rfc;
    private Pool pool;

    Client(Properties logon) {
      for (Enumeration e = logon.propertyNames(); e.hasMoreElements(); ) {
        String key = (String) e.nextElement();
        String name = key.toLowerCase();
        if (name.startsWith("jco.client.")) {
          // The prefix "jco.client." is 11 characters, so "JCO.CLIENT.User" becomes "user". A
          // prefixed key is always written, an unprefixed one only if its name is still free, so
          // the prefixed key wins whatever order the enumeration gives.
          properties.setProperty(name.substring(11), logon.getProperty(key));
        } else if (properties.getProperty(name) == null) { // a prefixed key, in any case, wins
          properties.setProperty(name, logon.getProperty(key));
        }
      }
      String lang = properties.getProperty("lang", "");
      String sapLanguage = Language.getSAPLanguage(lang);
      // Where Language.getSAPLanguage returns null, the language stays as given; a missing one
      // stays "".
      properties.setProperty("lang", (sapLanguage != null) ? sapLanguage : lang);
      rfc = new MiddlewareRFC.Client(properties);
    }

    /** Opens the connection and logs on. */
    public void connect() {
      trace(1, "JCO.Client.connect() client " + properties.getProperty("client", "") + ", user "
            + properties.getProperty("user", "") + ", language " + properties.getProperty("lang"));
      rfc.connect();
    }

    public void disconnect() {
      trace(1, "JCO.Client.disconnect()");
      rfc.disconnect();
    }

    /** Calls RFC_PING. */
    public void ping() {
      // A MetaData with no entries gives three empty parameter lists, so RFC_PING is called with
      // no parameters.
      execute(new Function(new MetaData("RFC_PING")));
    }

    public boolean isAlive() {
      return rfc.isAlive();
    }

    /** Calls the function; its exports and tables are filled with the results. */
    public void execute(Function function) {
      execute(function, null);
    }

    /** Calls the function transactionally: the system runs it once for the TID. */
    public void execute(Function function, String tid) {
      trace(2, "JCO.Client.execute(" + function.getName() + (tid != null ? ", " + tid : "") + ")");
      rfc.execute(function, tid);
      trace(3, "JCO.Client.execute(" + function.getName() + ") returns");
    }

    public String createTID() {
      return rfc.createTID();
    }

    /** Tells the system that the transaction of the TID is complete. */
    public void confirmTID(String tid) {
      trace(2, "JCO.Client.confirmTID(" + tid + ")");
      rfc.confirmTID(tid);
    }

    /** Switches the RFC trace of the connection on or off. */
    public void setTrace(boolean trace) {
      properties.setProperty("trace", trace ? "1" : "0");
    }

    public void setAbapDebug(boolean debug) {
      properties.setProperty("abap_debug", debug ? "1" : "0");
    }

    /** 0: no SAPGUI, 1: a visible SAPGUI, 2: an invisible SAPGUI. */
    public void setSapGui(int use) {
      properties.setProperty("use_sapgui", String.valueOf(use));
    }
  }

  /** A pool of clients with the same logon data. */
  public static class Pool {

    private String name;
    private int maxConnections;
    private Properties properties;
    private Vector free = new Vector();
    private int used = 0;

    Pool(String name, int maxConnections, Properties properties) {
      this.name = name;
      this.maxConnections = maxConnections;
      this.properties = properties;
    }
  }

  /** Manages client pools by name. */
  public static class PoolManager {

    private String name;
    private Hashtable pools = new Hashtable();

    PoolManager(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public synchronized void addClientPool(String name, int maxConnections, Properties properties) {
      // A name can be added only once. To change the size or logon data, remove the pool first.
      if (pools.containsKey(name)) {
        throw new Exception(106, "JCO_ERROR_RESOURCE", "Pool " + name + " already exists");
      }
      pools.put(name, new Pool(name, maxConnections, properties));
      trace(1, "JCO.PoolManager.addClientPool(" + name + ", " + maxConnections + ")");
    }

    /** Removes the pool and disconnects its free clients; the others are disconnected on release. */
    public synchronized void removeClientPool(String name) {
      Pool pool = (Pool) pools.remove(name);
      if (pool != null) {
        // Clients in use are not touched here. When they come back, releaseClient disconnects
        // them, since the pool is no longer in the table.
        for (int i = 0; i < pool.free.size(); i++) {
          ((Client) pool.free.elementAt(i)).disconnect();
        }
        pool.free.removeAllElements();
      }
      trace(1, "JCO.PoolManager.removeClientPool(" + name + ")");
    }

    public synchronized Pool getPool(String name) {
      return (Pool) pools.get(name);
    }

    /** Returns a connected client of the pool, logging a new one on if none is free. */
    public Client getClient(String poolName) {
      Pool pool;
      Client client;
      // Taking a free client, or reserving a slot by raising used, happens under one lock. Two
      // callers therefore cannot both pass the maxConnections check for the last slot. Free
      // clients are taken from the end of the vector.
      synchronized (this) {
        pool = getPool(poolName);
        if (pool == null) {
          throw new Exception(106, "JCO_ERROR_RESOURCE", "Pool " + poolName + " does not exist");
        }
        if (!pool.free.isEmpty()) {
          client = (Client) pool.free.remove(pool.free.size() - 1);
        } else if (pool.used >= pool.maxConnections) {
          throw new Exception(106, "JCO_ERROR_RESOURCE", "Pool " + poolName + " exhausted: all "
                              + pool.maxConnections + " connections are in use");
        } else {
          client = createClient(pool.properties);
          client.pool = pool;
        }
        pool.used++;
      }
      // Exception in this class names JCO.Exception, not java.lang.Exception. The slot was
      // reserved under the lock, so a failed logon must give it back before the exception leaves,
      // or the pool would stay one connection short. Logon runs outside the lock, so a slow
      // connect does not block other callers of the manager.
      try {
        if (!client.isAlive()) {
          client.connect();
        }
      } catch (Exception ex) {
        synchronized (this) {
          pool.used--;
        }
        throw ex;
      }
      return client;
    }

    /** Gives the client back to its pool. */
    public synchronized void releaseClient(Client client) {
      Pool pool = client.pool;
      if (pool == null) {
        return;
      }
      pool.used--;
      // The check is by identity, not name. A pool that was removed, or removed and added again
      // under the same name, no longer takes its clients back, and they are disconnected instead.
      // A client made by createClient outside a pool has no pool and is left alone.
      if (pools.get(pool.name) == pool) {
        pool.free.addElement(client);
      } else {
        client.disconnect();
      }
    }
  }

  //----------------------------------------------------------------------------
  //  Repository
  //----------------------------------------------------------------------------

  /**
   * A repository that holds function interfaces and structure definitions in its cache.
   * A structure or table parameter that names its definition is resolved from the cache.
   */
  public static class BasicRepository implements IRepository {

    private String name;
    private Hashtable structures = new Hashtable();
    private Hashtable functions = new Hashtable();

    public BasicRepository(String name) {
      this.name = name;
    }

    public void addStructureDefinitionToCache(MetaData structure) {
      structures.put(structure.getName(), structure);
    }

    public void addFunctionInterfaceToCache(MetaData function) {
      functions.put(function.getName(), function);
    }

    /** Returns the template of the function, or null if the repository does not know it. */
    public IFunctionTemplate getFunctionTemplate(String functionName) {
      trace(3, "JCO.Repository(" + name + ").getFunctionTemplate(" + functionName + ")");
      MetaData function = (MetaData) functions.get(functionName);
      if (function == null) {
        return null;
      }
      resolve(function);
      return function;
    }

    /** Replaces the names of structure definitions in the meta data by the definitions. */
    private void resolve(MetaData meta) {
      for (int i = 0; i < meta.count(); i++) {
        MetaData.Info info = meta.info(i);
        // Resolution replaces the name in place in the cached meta data. Later lookups find a
        // MetaData and only recurse.
        if (info.tabMetaData instanceof String) {
          MetaData structure = (MetaData) structures.get(info.tabMetaData);
          if (structure == null) {
            throw new Exception(121, "JCO_ERROR_FIELD_NOT_FOUND", "Structure definition "
                                + info.tabMetaData + " is not in repository " + name);
          }
          info.tabMetaData = structure;
        }
        if (info.tabMetaData instanceof MetaData) {
          resolve((MetaData) info.tabMetaData);
        }
      }
    }
  }

  /** A repository that reads the interfaces it lacks from the SAP system, through a client or a pool. */
  private static class Repository extends BasicRepository {

    private Client client;
    private String poolName;

    Repository(String name, Client client, String poolName) {
      super(name);
      this.client = client;
      this.poolName = poolName;
    }

    public IFunctionTemplate getFunctionTemplate(String functionName) {
      // The cache is checked first; only a miss costs a call to the system.
      IFunctionTemplate template = super.getFunctionTemplate(functionName);
      if (template != null) {
        return template;
      }
      // A pool connection is borrowed for each lookup and given back in finally, even when reading
      // the interface throws. A client of the repository's own is never released here.
      Client connection = (client != null) ? client : clientPoolManager.getClient(poolName);
      try {
        MetaData function = connection.rfc.getFunctionInterface(functionName);
        if (function == null) {
          return null;
        }
        addFunctionInterfaceToCache(function);
      } finally {
        if (client == null) {
          clientPoolManager.releaseClient(connection);
        }
      }
      // The template is read again through the base class so that the names of structure
      // definitions in the new interface are resolved. A definition missing from the cache throws
      // 121.
      return super.getFunctionTemplate(functionName);
    }
  }

  //----------------------------------------------------------------------------
  //  Server
  //----------------------------------------------------------------------------

  /** The logon data of the caller of a request that a server runs. */
  public static class Attributes {

    private Properties attributes;

    Attributes(Properties attributes) {
      this.attributes = attributes;
    }

    public String getClient() {
      return attributes.getProperty("client", "");
    }

    public String getUser() {
      return attributes.getProperty("user", "");
    }

    public String getLanguage() {
      return attributes.getProperty("lang", "");
    }

    public String getSystemID() {
      return attributes.getProperty("sysid", "");
    }

    public String getRelease() {
      return attributes.getProperty("release", "");
    }

    public String toString() {
      return "   Client:    " + getClient() + "\n   User:      " + getUser() + "\n   Language:  " + getLanguage()
        + "\n   System ID: " + getSystemID() + "\n   Release:   " + getRelease();
    }
  }

  /**
   * An RFC server program: registered at the gateway under its program ID, it runs the functions
   * that the SAP system or a client calls, in handleRequest, on a thread of its own.
   * State bits: 1 STOPPED, 2 STARTED, 4 BUSY, 8 LISTENING, 0x20 TRANSACTION.
   */
  public static abstract class Server {

    private Properties properties = new Properties();
    private IRepository repository;
    private Thread thread;
    private Binding binding;

    /** Creates the server with the keys jco.server.progid, gwhost, gwserv, profile_name, trace, ... */
    public Server(Properties properties, IRepository repository) {
      for (Enumeration e = properties.propertyNames(); e.hasMoreElements(); ) {
        String key = (String) e.nextElement();
        // Unlike the client keys, the prefix "jco.server." is case-sensitive, and a key without it
        // is dropped.
        if (key.startsWith("jco.server.")) {
          this.properties.setProperty(key.substring(11), properties.getProperty(key));
        }
      }
      this.repository = repository;
    }

    /** Creates the server with the options -a&lt;progid&gt; -g&lt;gwhost&gt; -x&lt;gwserv&gt; -t -F&lt;profile&gt; -L -S -Q -u. */
    public Server(String[] args, IRepository repository) {
      String[] keys = {"-a", "progid", "-g", "gwhost", "-x", "gwserv", "-F", "profile_name",
                       "-L", "snc_lib", "-S", "snc_myname", "-Q", "snc_qop"};
      for (int i = 0; i < args.length; i++) {
        // "-t" and "-u" take no value. Every other option carries its value right after its two
        // letters, so "-x3300" gives gwserv "3300". A later option with the same letters
        // overwrites an earlier one.
        if (args[i].startsWith("-t") || args[i].startsWith("-u")) {
          properties.setProperty(args[i].startsWith("-t") ? "trace" : "unicode", "true");
        }
        for (int k = 0; k < keys.length; k += 2) {
          if (args[i].startsWith(keys[k])) {
            properties.setProperty(keys[k + 1], args[i].substring(2));
          }
        }
      }
      this.repository = repository;
    }

    /** Starts the server on a thread of its own. */
    public void start() {
      // The binding is made before the thread, so stop and getConnectionHandle have it as soon as
      // start returns.
      binding = new Binding();
      thread = new Thread("JCO.Server " + getProgID()) {
        public void run() {
          // The server is registered on its own thread and removed in finally, also when run ends
          // by an exception.
          ServerThreadMap.addServerThread(Server.this);
          try {
            binding.run(properties);
          } finally {
            ServerThreadMap.removeServerThread();
          }
        }
      };
      thread.start();
    }

    public void stop() {
      if (binding != null) {
        binding.stop();
      }
    }

    public Thread getThread() {
      return thread;
    }

    public int getConnectionHandle() {
      // This is 0 until start has made a binding.
      return (binding != null) ? binding.getConnectionHandle() : 0;
    }

    public String getProgID() {
      return properties.getProperty("progid");
    }

    /** The logon data of the caller of the running request. */
    public Attributes getAttributes() {
      return new Attributes(binding.getAttributes());
    }

    /** The MiddlewareRFC.Server of the running server. */
    public Object getMiddlewareImplementation() {
      return binding;
    }

    /** Returns the function of the name from the repository, or null if it does not know it. */
    protected Function getFunction(String name) {
      IFunctionTemplate template = repository.getFunctionTemplate(name);
      return (template != null) ? new Function(template) : null;
    }

    /** Runs the function: reads its imports, fills its exports and tables. */
    protected abstract void handleRequest(Function function);

    /** Tells whether the transaction of the TID is to be run; it is, unless overridden. */
    protected boolean onCheckTID(String tid) {
      // Returning true lets every TID run; override this to run a transaction only once.
      return true;
    }

    protected void onConfirmTID(String tid) {
    }

    protected void onCommit(String tid) {
    }

    protected void onRollback(String tid) {
    }

    /** Binds the RFC side to the hooks of this server and reports to the listeners. */
    private class Binding extends MiddlewareRFC.Server {

      protected Function getFunction(String name) {
        return Server.this.getFunction(name);
      }

      protected void handleRequest(Function function) {
        Server.this.handleRequest(function);
      }

      protected boolean onCheckTID(String tid) {
        return Server.this.onCheckTID(tid);
      }

      protected void onCommit(String tid) {
        Server.this.onCommit(tid);
      }

      protected void onRollback(String tid) {
        Server.this.onRollback(tid);
      }

      protected void onConfirmTID(String tid) {
        Server.this.onConfirmTID(tid);
      }

      protected void stateChanged(int oldState, int newState) {
        trace(2, "JCO.Server(" + getProgID() + ") state " + oldState + " -> " + newState);
        // This is a snapshot of the listeners, so a listener may be added during the calls without
        // disturbing the loop.
        Object[] listeners = serverStateChangedListeners.toArray();
        for (int i = 0; i < listeners.length; i++) {
          ((ServerStateChangedListener) listeners[i]).serverStateChangeOccurred(Server.this, oldState, newState);
        }
      }

      protected void failed(Throwable failure) {
        trace(1, "JCO.Server(" + getProgID() + ") " + failure);
        // Errors go only to the error listeners, and every other failure only to the exception
        // listeners.
        Object[] listeners = (failure instanceof Error) ? serverErrorListeners.toArray() : serverExceptionListeners.toArray();
        for (int i = 0; i < listeners.length; i++) {
          if (failure instanceof Error) {
            ((ServerErrorListener) listeners[i]).serverErrorOccurred(Server.this, (Error) failure);
          } else {
            ((ServerExceptionListener) listeners[i]).serverExceptionOccurred(Server.this, (java.lang.Exception) failure);
          }
        }
      }
    }
  }
}
