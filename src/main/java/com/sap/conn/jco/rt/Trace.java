package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.util.JCoTraceWriter;
import com.sap.conn.rfc.engine.Trc;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The Trace class is responsible for firing ("writing") a trace entry. This 
 * entry can then be processed by all registered writers and listeners.
 * The trace output also contains other helper methods that provide a
 * nicely formatted information about frequently used internal structures that help
 * to understand and to visualize the internals. 
 */
public abstract class Trace {

	// trace levels
	/**
	 * Trace level none  
	 */
	public final static int NONE    = 0x00;
	
	/**
	 * Trace level error
	 */
	public final static int ERROR   = 0x02;
	
	/**
	 * Trace level warning
	 */
	public final static int WARNING = 0x04;
	
	/**
	 * Trace level info
	 */
	public final static int INFO    = 0x08;
	
	/**
	 * Trace level info2
	 */
	public final static int INFO2   = 0x10;
	
	/**
	 * Trace level info3
	 */
	public final static int INFO3   = 0x20;
	
	/**
	 * Trace level path
	 */
	public final static int PATH    = 0x40;
	
	/**
	 * Trace level path2
	 */
	public final static int PATH2   = 0x80;
	
	/**
	 * Trace level path3
	 */
	public final static int PATH3   = 0x100;
	
	/**
	 * These bits are reachable only through external levels 9 and 10, and levelToString does not
	 * name them.
	 */
	static final int DUMMY1  = 0x200;
	static final int DUMMY2  = 0x400;
	
	/**
	 * Level for entries that are fired regardless of the active trace level.
	 */
	public static final int ENFORCE = 0;
	
	
	/**
	 * Newline character
	 */
	protected final static String CRLF = System.getProperty("line.separator");

	/**
	 * Linefeed character
	 */
	protected final static String LF   = System.getProperty("line.separator");

	/**
	 * String format for punktual timestemps
	 */
	protected static DateFormat timeStamp = new SimpleDateFormat("HH':'mm':'ss':'SSS");
	
	/**
	 * Indexed by a 4-bit nibble value, 0 to 15.
	 */
	private static final char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
									   '9', 'A', 'B', 'C', 'D', 'E', 'F'};


	/**
	 * List of configured trace writer objects
	 */
	protected static JCoTraceWriter[]   writerList   = new JCoTraceWriter[0];
	
	/**
	 * List of configured trace listeners
	 */
	protected static JCoTraceListener[] listenerList = new JCoTraceListener[0];

	/**
	 * Lower bound for the JCo trace level taken from the jco.trace_level system property, neutral value is <b>Trace.ENFORCE</b> or <b>0</b>
	 */
	private static int envTraceLevel        = 0;
	
	/**
	 * Number of active trace writer objects
	 */
	private static int writerCount          = 0;
	
	/**
	 * Number of active trace listeners objects
	 */
	private static int listenerCount        = 0;
	
	/**
	 * Currently active JCo trace level in internal format
	 */
	protected static int  jcoLogLevel         = 0;
	
	/**
	 * Combination of the JCo trace level and the trace levels of all
	 * registered writers.
	 */
	protected static int  internalLogLevel = 0;

	// initial value from the jco.trace_level setting, 0 if it cannot be parsed
	static {
		// A missing property gives 0, and a non-numeric value also falls back to 0 (ENFORCE). The
		// value is not range-checked here.
		try{
			envTraceLevel = Integer.parseInt(System.getProperty("jco.trace_level", "0"));
		}catch(Exception e){
			envTraceLevel = Trace.ENFORCE;
		}
	}
	
	/**
	 * Registers the specified trace writer to the list of active entities.
	 * 
	 * @param writer  the trace writer object that shall be added
	 */
	protected static void addTraceWriter(JCoTraceWriter writer) {
		if (writer == null) {
			return;
		}
		if (indexOf(writer) > -1) {
			return;
		}
		synchronized(writerList) {
		    // increase sie of array in case list is already filled
			if (writerCount == writerList.length) {
				// The writer array grows by exactly one slot when full.
				JCoTraceWriter newList[] = new JCoTraceWriter[writerList.length + 1];
				System.arraycopy(writerList, 0, newList, 0, writerList.length);
				writerList = newList;
			}
			writerList[writerCount++] = writer;
		}
	}

	/**
	 * Registers the specified trace listener to the list of active listeners.
	 * 
	 * @param listener  the trace listener object that shall be added
	 */
	public static void addTracelistener(JCoTraceListener listener) {
		if (listener == null) {
			return;
		}
		
		synchronized(listenerList) {
			if (indexOf(listener) > -1) {
				return;
			}			
			if (listenerCount == listenerList.length) {
				// The listener array grows by three slots at a time.
				JCoTraceListener newList[] = new JCoTraceListener[listenerList.length + 3];
				System.arraycopy(listenerList, 0, newList, 0, listenerList.length);
				listenerList = newList;
			}
			listenerList[listenerCount++] = listener;
		}
	}

	/**
	 * Removes the specified trace writer from the list of writers.
	 * 
	 * @param writer  the trace writer that shall be removed 
	 */
	protected static void removeTraceWriter(JCoTraceWriter writer) {
		if (writer == null) {
			return;
		}			
		synchronized(writerList) {
			int idx = indexOf(writer);
			if (idx == -1) {
				return;
			}
			// Later entries shift left so that the active entries stay contiguous in [0, count).
			if (idx < writerCount-1) {					
				System.arraycopy(writerList, idx+1, writerList, idx, writerCount-idx-1);
			}
			writerCount--;
		}
	}
	
	/**
	 * Removes the specified trace listener from the list of listeners.
	 * 
	 * @param listener  the trace listener that shall be removed
	 * 
	 */
	public static void removeTraceListener(JCoTraceListener listener) {
		if (listener == null) {
			return;
		}			
		synchronized(listenerList) {
			int idx = indexOf(listener);
			if (idx == -1) {
				return;
			}
			if (idx < listenerCount-1) {					
				System.arraycopy(listenerList, idx+1, listenerList, idx, listenerCount-idx-1);
			}
			listenerCount--;
		}
	}

	/**
	 * Entries are compared by identity, so two distinct but equal listeners are both registered.
	 */
	private static int indexOf(JCoTraceListener listener) {
		synchronized(listenerList) {
			for (int i = 0; i < listenerCount; i++) {
				if (listener == listenerList[i]) {
					return i;
				}
			}
			return -1;
		}
	}

	private static int indexOf(JCoTraceWriter writer) {
		synchronized(writerList) {
			for (int i = 0; i < writerCount; i++) {
				if (writer == writerList[i]) {
					return i;
				}
			}
			return -1;
		}
	}
	
	/**
	 * Returns the number of active trace writer objects
	 * @return the number of active trace writer objects 
	 */
	public static int getTraceWriterCount() {
		// Read without the writerList lock.
		return writerCount;
	}

	/**
	 * Returns the number of active trace listeners 
	 * @return the number of active trace listeners 
	 */
	public static int getTraceListenerCount() {
		return listenerCount;
	}

	
	/**
	 * Transforms tracelevels from the internal presentation into the 
	 * external format.
	 * @param internalLevel the tracelevel in internal format
	 * @return the tracelevel in external format
	 */
	protected static int toExternalTraceLevel(int internalLevel){
		int externalLevel = 0;
		
		// The checks run in ascending external order and later matches overwrite earlier ones, so
		// the highest external level whose bit is set wins. For example, 222 contains INFO2 (0x10)
		// and maps back to 6, and a lone PATH bit (0x40) maps to 4.
		if((internalLevel & Trace.ERROR   ) != 0) externalLevel = 1;
		if((internalLevel & Trace.WARNING ) != 0) externalLevel = 2;
		if((internalLevel & Trace.INFO    ) != 0) externalLevel = 3;
		if((internalLevel & Trace.PATH    ) != 0) externalLevel = 4;
		if((internalLevel & Trace.PATH2   ) != 0) externalLevel = 5;
		if((internalLevel & Trace.INFO2   ) != 0) externalLevel = 6;
		if((internalLevel & Trace.PATH3   ) != 0) externalLevel = 7;
		if((internalLevel & Trace.INFO3   ) != 0) externalLevel = 8;	
		if((internalLevel & Trace.DUMMY1  ) != 0) externalLevel = 9;
		if((internalLevel & Trace.DUMMY2  ) != 0) externalLevel = 10;
		
		return externalLevel; 
	}

	/**
	 * Transforms tracelevels from external format into the 
	 * internal format. A larger level value indicates more information dumps.
	 * 0 is equivalent to state 'no tracing'.<p/>
	 * The function also enforces that tracelevel is within the allowed range.
	 * 
	 * @param externalLevel the tracelevel in external format
	 * @return the tracelevel in internal format
	 */
	protected static int toInternalTraceLevel(int externalLevel){
        int logLevel   = 0;

        // Only the upper bound is clamped here. Negative levels fall through to the default branch
        // and yield NONE.
        if(externalLevel   > 10) externalLevel = 10;
		
        // each level includes the bits of all lower levels
        switch(externalLevel)
		{
			case  1: logLevel =    2; break; // ERROR
			case  2: logLevel =    6; break; // + WARNING
			case  3: logLevel =   14; break; // + INFO
			// Each external level ORs in one more bit, in PATH-before-INFO2 order rather than bit
			// order. For example, 4 gives 78 = 0x40|0x08|0x04|0x02 (PATH, INFO, WARNING, ERROR).
			case  4: logLevel =   78; break; // + PATH
			case  5: logLevel =  206; break; // + PATH2
			case  6: logLevel =  222; break; // + INFO2
			case  7: logLevel =  478; break; // + PATH3
			case  8: logLevel =  510; break; // + INFO3
			case  9: logLevel = 1022; break; // + DUMMY1
			case 10: logLevel = 2046; break; // + DUMMY2
			
			// set default=0 with no trace output
			case  0: // pass
			default: logLevel = Trace.NONE;
		}
        return logLevel;
	}

	
	/**
	 * Dummy constructor.
	 */
	protected Trace() {
	}

	/**
	 * Fires an trace entry
	 * 
	 * @param level  the trace level of the entry. You should specify constant values defined in this class.
	 * @param text 	 the content of the enry
	 */
	public abstract void trace(int level, String text);

	
	/**
	 * Returns information about given connection property. 
	 * 
	 * @param properties the property to be printed
	 * @return string buffer containing a nice list of named connection properties
	 */
	static StringBuilder bufferForConnectionProperties(Properties properties) {
		final StringBuilder buf = new StringBuilder();
		if(properties== null) {
			buf.append("null");
		} else {
			Object val = null;
			buf.append('{');
			for (Object key : properties.keySet()) {
				// Only these two exact keys are masked. Every other value is printed as-is.
				if ("jco.client.passwd".equals(key) || "jco.destination.repository.passwd".equals(key)) {
					val = "*secret*";
				}
				else {
					val = properties.get(key);
				}
				// A null value in the map would throw here.
				buf.append(key.toString()).append('=').append(val.toString()).append(',');
			}
			// A length above 1 means at least one entry, so the trailing comma becomes the closing
			// brace. An empty map gives "{}".
			if(buf.length() > 1) {
				buf.setCharAt(buf.length() - 1, '}');
			} else {
				buf.append('}');
			}
		}
		return buf;
	}
	
	/**
	 * Returns a formatted string representation of the content of the <b>value</b>. 
	 * The output consists of offset information and an ascii represenation of the
	 * content.
	 * 
	 * @param value the data that shall be visualized in human readable form
	 * @return the formatted output of the entry
	 */
	public static String dumpContent(char[] value) {
		// This overload reads value.length before delegating, so a null array throws
		// NullPointerException here. The three-argument form accepts null and dumps nothing.
		return dumpContent(value, true, value.length);
	}

	/**
	 * Returns a formatted string representation of the content of the <b>value</b>. 
	 * The output consists of offset information and an ascii represenation of the
	 * content. The content will be truncated to max in case it exceeds this limit.
	 * 
	 * @param value the data that shall be visualized in human readable form
	 * @param hex   whether a hex representation is included
	 * @param max   the number of characters to dump, negative for all
	 * @return the formatted output of the entry
	 */
	public static String dumpContent(char[] value, boolean hex, int max) {
		if(value == null) {
			value = new char[0];
		}
		// A negative max, or one beyond the array, means the whole array. An empty array produces
		// an empty string.
		if(max < 0 || max > value.length) {
			max = value.length;
		}
		final StringBuffer buf = new StringBuffer();
		final int[] offsets = new int[8];
		final char[] hexs = hex?new char[20*4]:null;
		// Each row covers 20 characters. The offset column holds the last 8 decimal digits of the
		// row start, so 40 prints as 00000040.
		for(int i = 0; i < max; i += 20) {
			buf.append("|");
			for(int k = 0; k < 8; k++) {
				offsets[k] = i / (int)Math.pow(10, k) % 10;
			}
			for(int k = 7; k >= 0; k--) {
				buf.append(offsets[k]);
			}
			buf.append("|");
			if (hex) {
				for(int k = 0; k < 20; k++) {
					// Cells are bounded by value.length, not max, so the last row shows the rest
					// of its 20 characters even when max ends mid-row.
					if(i + k < value.length) {
						// Each char becomes 4 hex digits covering all 16 bits. For example, 'A'
						// (0x41) gives 0041.
						hexs[k * 4 + 0] = HEX[(value[i + k] >> 12) & 0xF];
						hexs[k * 4 + 1] = HEX[(value[i + k] >> 8) & 0xF];
						hexs[k * 4 + 2] = HEX[(value[i + k] >> 4) & 0xF];
						hexs[k * 4 + 3] = HEX[(value[i + k]) & 0xF];
					} else {
						hexs[k * 4 + 3] = ' ';
						hexs[k * 4 + 2] = ' ';
						hexs[k * 4 + 1] = ' ';
						hexs[k * 4 + 0] = ' ';
					}
				}
				for(int k = 0; k < hexs.length; k++) {
					// A space is inserted after every 20 hex digits, that is every 5 chars, giving
					// 4 groups per row.
					if(k != 0 && 0 == (k % 20)) {
						buf.append(' ');
					}
					buf.append(hexs[k]);
				}
				buf.append('|');
			}
			for(int k = 0; k < 20; k++) {
				char curChar = i + k < value.length? value[i + k] : ' ';
				// Control characters, undefined code points and surrogate halves (0xD800 to
				// 0xDFFF) are shown as '.' because they do not print as a single glyph.
				buf.append(Character.isISOControl(curChar) 
					|| !Character.isDefined(curChar)
					|| ((curChar >= 0xD800) && (curChar < 0xE000))
					? '.' : curChar);
			}
			buf.append('|');
			buf.append(Trace.LF);
		}
		return buf.toString();	
	}

	/**
	 * Returns a formatted string representation of the content of the <b>value</b>. 
	 * The output consists of offset information and a hex represenation of the
	 * content.
	 * 
	 * @param value the data that shall be visualized in human readable form
	 * @return the formatted output of the entry
	 */
	public static String dumpContent(byte[] value) {
		// value.length is read first, so null throws here. The two-argument form treats null as
		// empty.
		return dumpContent(value, value.length);
	}

	/**
	 * Returns a formatted string representation of the content of the <b>value</b>. 
	 * The output consists of offset information and a hex represenation of the
	 * content. The content will be truncated to max in case it exceeds this limit.
	 * 
	 * @param value the data that shall be visualized in human readable form
	 * @param max   the number of bytes to dump, negative for all
	 * @return the formatted output of the entry
	 */
	public static String dumpContent(byte[] value, int max) {
		if(value == null) {
			value = new byte[0];
		}
		if(max < 0 || max > value.length) {
			max = value.length;
		}
		final StringBuffer buf = new StringBuffer();
		final int[] offsets = new int[8];
		final char[] hexs = new char[40*2];
		// Byte rows hold 40 bytes as 2 hex digits each, grouped every 20 digits (10 bytes).
		// Masking with 0xF discards sign extension, so byte -1 prints FF.
		for(int i = 0; i < max; i += 40) {
			buf.append("|");
			for(int k = 0; k < 8; k++) {
				offsets[k] = i / (int)Math.pow(10, k) % 10;
			}
			for(int k = 7; k >= 0; k--) {
				buf.append(offsets[k]);
			}
			buf.append("|");
			for(int k = 0; k < 40; k++) {
				if(i + k < value.length) {
					hexs[k * 2 + 0] = HEX[(value[i + k] >> 4) & 0xF];
					hexs[k * 2 + 1] = HEX[(value[i + k]) & 0xF];
				} else {
					hexs[k * 2 + 1] = ' ';
					hexs[k * 2 + 0] = ' ';
				}
			}
			for(int k = 0; k < hexs.length; k++) {
				if(k != 0 && 0 == (k % 20)) {
					buf.append(' ');
				}
				buf.append(hexs[k]);
			}
			buf.append('|');
			buf.append(Trace.LF);
		}
		return buf.toString();	
	}

	
	/**
	 * Returns a formatted string representation of the specified metadata. The
	 * information includes name, type and ranking of the related field. 
	 * In case of nested structures and tables the metadata inside them are shown too. 
	 * 
	 * @param mdsToDump metadata entries that should be dumped
	 * @param dumpedMds list containing the already dumped metadata - used for nested structures 
	 * @return string buffer containing the formatted metadata
	 */
	private static StringBuilder dumpMetadata(List<Object> mdsToDump, List<Object> dumpedMds) {
		final StringBuilder buf = new StringBuilder();
		AbstractMetaData md;
		Object o;
		AbstractRecord r;
		int index;
		int c;
		int itype = 0;
		String text;
		// Records are processed as a queue, breadth first. Nested record metadata is appended to
		// the end, and anything already dumped or queued is skipped, so shared or self-referencing
		// structures appear once.
		while(!mdsToDump.isEmpty()) {
			o = mdsToDump.remove(0);
			r = null;
			if(o instanceof AbstractMetaData) {
				md = (AbstractMetaData)o;
			} else if(o instanceof AbstractRecord) {
				r = (AbstractRecord)o;
				md = r.metaData;
			} else {
				// Unsupported entries are reported inline and skipped rather than failing the
				// whole dump.
				buf.append("warning unexpected class ").append(o.getClass().getName()).append(Trace.CRLF);
				continue;
			}

			dumpedMds.add(md);
			buf.append(md.getName()).append(Trace.CRLF);
			for(index = 0; index < md.getFieldCount(); index++) {
				buf.append("   ");

				buf.append(text = md.name[index]);
				// Columns are space-padded to fixed widths 32/32/10/8. A longer value pushes the
				// following columns right instead of being cut.
				for(c = text.length(); c < 32; c++) {
					buf.append(' ');
				}
				text = "-";
				if(null != (o = md.getRecordTypeName(index))) {
					text = (String)o;
				}
				buf.append(text);
				for(c = text.length(); c < 32; c++) {
					buf.append(' ');
				}
				buf.append(text = md.getTypeAsString(index));
				for(c = text.length(); c < 10; c++) {
					buf.append(' ');
				}
				buf.append(text = String.valueOf(md.boffset[index]));
				for(c = text.length(); c < 8; c++) {
					buf.append(' ');
				}
				buf.append(text = String.valueOf(md.blength[index]));
				for(c = text.length(); c < 8; c++) {
					buf.append(' ');
				}
				if(md instanceof JCoRecordMetaData) {
					buf.append(text = String.valueOf(((JCoRecordMetaData)md).getByteOffset(index)));
					for(c = text.length(); c < 8; c++) {
						buf.append(' ');
					}
				}
				buf.append(text = String.valueOf(md.getByteLength(index)));
				for(c = text.length(); c < 8; c++) {
					buf.append(' ');
				}
				if(md instanceof JCoRecordMetaData) {
					buf.append(text = String.valueOf(((JCoRecordMetaData)md).getUnicodeByteOffset(index)));
					for(c = text.length(); c < 8; c++) {
						buf.append(' ');
					}
				}
				buf.append(text = String.valueOf(md.getUnicodeByteLength(index)));
				for(c = text.length(); c < 8; c++) {
					buf.append(' ');
				}
				if(md instanceof JCoListMetaData) {
					if(((JCoListMetaData)md).isImport(index)) {
						buf.append('I');
					}
					if(((JCoListMetaData)md).isChanging(index)) {
						buf.append('C');
					}
					if(((JCoListMetaData)md).isExport(index)) {
						buf.append('E');
					}
					if(((JCoListMetaData)md).isOptional(index)) {
						buf.append('O');
					}
					if(r != null && r instanceof DefaultParameterList) {
						if(((DefaultParameterList)r).isActive(index)) {
							buf.append('A');
						}
						// These flag bits are shown only when a DefaultParameterList record is at
						// hand, not for bare metadata.
						if((((DefaultParameterList)r).flags[index] & 1) != 0) {
							buf.append('u');
						}
						if((((DefaultParameterList)r).flags[index] & 8) != 0) {
							buf.append('s');
						}
					}
				}
				
				buf.append(Trace.CRLF);

				itype = md.type[index];
				// structure (17) or table (99)
				if(itype == 17
				|| itype == 99) {
					if(null != md.getRecordMetaData(index)) {
						if(!dumpedMds.contains(md.getRecordMetaData(index)) && !mdsToDump.contains(md.getRecordMetaData(index))) {
							// append to the end
							mdsToDump.add(md.getRecordMetaData(index));
						}
					}else if(r != null && r.getValue(index) != null){
						final JCoRecord rec = (JCoRecord)r.getValue(index);
						if(rec.getMetaData() != null && !dumpedMds.contains(rec.getMetaData()) && !mdsToDump.contains(rec.getMetaData())){
							// append to the end
							mdsToDump.add(rec.getMetaData());
						}
					}
				}
			}
		}
		return buf;
	}	

	/**
	 * Returns a formatted string representation of the specified metadata. The
	 * information includes name, type and ranking of the related field. 
	 * In case of nested structures and tables the metadata inside them are shown too. 
	 * 
	 * @param obj metadata entry that should be dumped
	 * @param dumpedMds list containing all metadata which were already dumped
	 * @return string buffer containing the formatted metadata
	 */	
	protected static StringBuilder dumpMetadata(Object obj, List<Object> dumpedMds) {
		if(obj == null) {
			return new StringBuilder();
		}
		// Any Throwable is turned into bracketed text, so a broken structure cannot make tracing
		// throw.
		try {
			final ArrayList<Object> mdsToDump = new ArrayList<Object>();
			if(dumpedMds == null) {
				dumpedMds = new ArrayList<Object>();									
			}
			mdsToDump.add(obj);
			return dumpMetadata(mdsToDump, dumpedMds);
		} catch(Throwable t) {
			final StringBuilder buf = new StringBuilder();
			buf.append("[").append(t.toString()).append(" within the trace]");
			return buf;
		}
	}

	/**
	 * Returns a formatted string representation of the specified metadata. The
	 * information includes name, type and ranking of the related field. 
	 * In case of nested structures and tables the metadata inside them are shown too. 
	 * 
	 * @param obj the object that should be dumped
	 * @return string convertible passed object
	 */
	protected static String dumpMetadata(Object obj) {
		if(obj instanceof JCoFunction) {
			JCoFunction f = (JCoFunction)obj;
			// One dumped list is shared across the four parameter lists, so a structure used in
			// several lists is printed only once.
			final List<Object> dumped = new ArrayList<Object>();
			final StringBuilder buffer = new StringBuilder();
			if(f.getImportParameterList() != null) {
				buffer.append(dumpMetadata(f.getImportParameterList(), dumped));
			}
			if(f.getExportParameterList() != null) {
				buffer.append(dumpMetadata(f.getExportParameterList(), dumped));
			}
			if(f.getChangingParameterList() != null) {
				buffer.append(dumpMetadata(f.getChangingParameterList(), dumped));
			}
			if(f.getTableParameterList() != null) {
				buffer.append(dumpMetadata(f.getTableParameterList(), dumped));
			}
			return buffer.toString();
		}
		return dumpMetadata(obj, null).toString();
	}
	
	
	/**
	 * Returns a formatted string representation of the specified record. The
	 * information includes name, type and ranking of the related field. 
	 * In case of nested structures and tables the metadata inside them are shown too. 
	 * <p/>
	 * Please mind that the tracelevel modifies the detail
	 * level of the output.
	 * 
	 * @param obj the object that should be dumped
	 * @return string convertible passed object
	 */
	protected static String dumpRecord(Object obj) {
		if(obj == null) {
			return " null ";
		}
		final StringBuilder buf = new StringBuilder();
		AbstractRecord rec  = null;
		AbstractRecord r    = null;
		int index;
		int rowsToDump;
		int row;
		int itype;
		int rType;
		int rIdx;
		Object o;
		char[] ca;
		byte[] ba;
		boolean isFlat;

		if(obj instanceof AbstractRecord) {
			rec = (AbstractRecord)obj;
			
			// PATH3 adds hex columns and INFO3 lifts the size limits. Otherwise each dump is
			// capped at 1000 characters and tables at 5 rows.
			final boolean dumpHex = isOn(PATH3); // use hex if PATH3 is active
			final boolean fullDumps = isOn(INFO3); // use full dumps if INFO3 is active
		
			// The flat data buffer is dumped only when some fields live outside odata. When every
			// field is a string, xstring, structure or table, there is nothing flat to show.
			if(rec.metaData.numOdata != rec.metaData.numFields) {
				buf.append("content:").append(Trace.CRLF)
				   .append(dumpContent(rec.data, dumpHex, fullDumps?rec.data.length:Math.min(1000, rec.data.length)));
			}

			// string (29), xstring (30), structure (17) and table (99) are kept in odata
			for(index = 0; index < rec.metaData.numFields; index++) {
				itype = rec.metaData.type[index];
				if(itype == 29
				|| itype == 30    
				|| itype == 17
				|| itype == 99) {

					// oindex maps a field index to its slot in odata.
					o = rec.odata[rec.metaData.oindex[index]];
					buf.append(rec.metaData.name[index]).append(": ");
					if(o == null) {
						buf.append("null");
					} else {
						if(itype == 29) {
							char[] ca2 = ((String)o).toCharArray();
							buf.append(Trace.CRLF)
							.append(dumpContent(ca2, dumpHex, fullDumps?ca2.length:Math.min(1000, ca2.length)));
						} else if(itype != 30) {
							r  = (AbstractRecord)o;
							isFlat = true;
							// A nested record is "flat" when none of its fields are strings,
							// xstrings, structures or tables. Its raw buffer then shows all
							// content. Otherwise the record is rendered as XML.
							for(rIdx = 0; rIdx < r.getFieldCount(); rIdx++) {
								rType = r.metaData.getType(rIdx);
								if(rType == 29
								|| rType == 30
								|| rType == 17
								|| rType == 99) {
									isFlat = false;
									break;
								}
							}
							if(isFlat) {
								if(itype == 17) {
									buf.append(Trace.CRLF)
										.append(dumpContent(r.data, dumpHex, fullDumps?r.data.length:Math.min(1000, r.data.length)));
								} else {
									buf.append(r.numRows).append(" row(s)").append(Trace.CRLF);
									// Each row is dumped from its own buffer in tableDataRows, and
									// the row count is printed before any truncation.
									rowsToDump = fullDumps?r.numRows:Math.min(5, r.numRows);
									for(row = 0; row < rowsToDump; row++) {
										buf.append("row ").append(row).append(Trace.CRLF);
										buf.append(dumpContent(r.tableDataRows[row], dumpHex, fullDumps?r.tableDataRows[row].length:Math.min(1000, r.tableDataRows[row].length)));
									}
								}
							} else {
								ca = r.toXML().toCharArray();
								buf.append(Trace.CRLF)
									.append(dumpContent(ca, dumpHex, fullDumps?ca.length:Math.min(1000, ca.length)));
							}
						} else {
							// An xstring is raw bytes, so it goes through the byte dump, which has
							// no hex flag.
							ba = (byte[])o;
							buf.append(Trace.CRLF)
								.append(dumpContent(ba, fullDumps?ba.length:Math.min(1000, ba.length)));
						}
					}
					buf.append(Trace.CRLF);
				}
			}
		}
		
		return buf.toString();
	}

	static StringBuilder dumpFunction(StringBuilder buf, boolean withMetadata, boolean withInput, boolean withOutput, JCoFunction function) {
		final String functionName = function.getName();
		final JCoParameterList input = function.getImportParameterList();
		final JCoParameterList changing = function.getChangingParameterList();
		final JCoParameterList output = function.getExportParameterList();
		final JCoParameterList inputTables = function.getTableParameterList();
		// Input and output tables are both the function's single table parameter list.
		final JCoParameterList outputTables = function.getTableParameterList();
		final boolean supportsASXML = function.getFunctionTemplate().supportsASXML();
		return dumpFunction(buf, withMetadata, withInput, withOutput, functionName, input, changing, output, inputTables, outputTables, supportsASXML);
	}
	
	/**
	 * Returns a formatted string representation of the specified interface 
	 * parameters.
	 * 
	 * @param buf  buffer where the output shall be stored to 
	 * @return the buffer with the appended output
	 */
	static StringBuilder dumpFunction(StringBuilder buf, boolean withMetadata, boolean withInput, boolean withOutput, 
			final String functionName, final JCoParameterList input,
			final JCoParameterList changing, 
			final JCoParameterList output, 
			final JCoParameterList inputTables, 
			final JCoParameterList outputTables, final boolean supportsASXML) {
		buf.append(JCoRuntime.CRLF);
		buf.append("Function ").append(functionName).append(" (").append(supportsASXML?"supports BASXML":"does not support BASXML").append(')').append(JCoRuntime.CRLF);
		if(withMetadata) {
			final List<Object> dumped = new ArrayList<Object>();
			buf.append(dumpMetadata(input, dumped));
			buf.append(dumpMetadata(changing, dumped));
			buf.append(dumpMetadata(output, dumped));
			buf.append(dumpMetadata(inputTables, dumped));
			buf.append(dumpMetadata(outputTables, dumped));
			buf.append(JCoRuntime.CRLF);
		}
		if(withInput) {
			buf.append("Input: ");
			if(input != null) {
				buf.append(Trace.CRLF).append(dumpRecord(input));
			} else {
				buf.append("null");
			}
			buf.append(Trace.CRLF);
		}
		if(withOutput) {
			buf.append("Output: ");
			if(output != null) {
				buf.append(JCoRuntime.CRLF).append(dumpRecord(output));
			} else {
				buf.append("null");
			}
			buf.append(JCoRuntime.CRLF);
		}
		// Changing parameters are printed regardless of withInput and withOutput.
		buf.append("Changing: ");
		if(changing != null) {
			buf.append(JCoRuntime.CRLF).append(dumpRecord(changing));
		} else {
			buf.append("null");
		}
		buf.append(JCoRuntime.CRLF);
		if(withInput) {
			buf.append("Input tables: ");
			if(inputTables != null) {
				buf.append(Trace.CRLF).append(dumpRecord(inputTables));
			} else {
				buf.append("null");
			}
			buf.append(JCoRuntime.CRLF);
		}
		if(withOutput) {
			buf.append("Output tables: ");
			if(outputTables != null) {
				buf.append(JCoRuntime.CRLF).append(dumpRecord(outputTables));
			} else if(inputTables != null){
				buf.append(JCoRuntime.CRLF).append(dumpRecord(inputTables));
			} else {
				buf.append("null");
			}
			buf.append(JCoRuntime.CRLF);
		}
		return buf;
	}

	
	/**
	 * Sets the tracelevel of the internal tracer.
	 * 
	 * @param level the absolute tracelevel to be set - values above 10 are mapped to 10, values below the jco.trace_level setting are raised to it
	 * @return the applied effective tracelevel
	 */
	protected static int setJCoTrace(int level) {
		if(level > 10) level = 10; // all levels > 10 are mapped to 10.
		// envTraceLevel is a floor, and it is applied after the cap of 10. If jco.trace_level is
		// 15, the internal mask is that of 10 (2046), but 15 is what gets returned. With a floor
		// of 3, a request for 1 becomes 3 (mask 14).
		if(level < envTraceLevel) level = envTraceLevel;
		final int logLevel = toInternalTraceLevel(level);
		setLogLevel(logLevel);
		return level; //return effective value of the logger.
	}

	/**
	 * Sets the current tracelevel.
	 * 
	 * @param level the tracelevel that shall be set 
	 */ 
	private static void setLogLevel(int level) {
		// Writer levels are ORed into the JCo mask, so a writer configured above the JCo level
		// still makes isOn report its bits.
		jcoLogLevel = level;
		synchronized(writerList) {
			int writersLogLevel = 0;
			for(int i = 0; i < writerCount; i++) {
				writersLogLevel |= writerList[i].getTraceLevel();
			}
			internalLogLevel = writersLogLevel | jcoLogLevel; 
		}
	}
	
	
	/**
	 * Checks if the specified tracelevel is currently active.
	 * @param level  the tracelevel that shall be checked 
	 * @return true if the tracelevel active, else false
	 */
	public static boolean isOn(int level) {
		// This reads the cached mask only. A writer whose level changed is seen only after
		// setLogLevel or isOn(level, true) recomputes it.
		return 0 != ((level) & internalLogLevel);
	}
	
	/**
	 * Checks if the specified tracelevel is currently active.
	 * 
	 * @param level   the tracelevel that shall be checked 
	 * @param refresh state which says if values should be refreshed (PERFORMANCE) 
	 * @return true if the tracelevel active, else false
	 */
	public static boolean isOn(int level, boolean refresh) {
		if(refresh){
			synchronized(writerList) {
				int writersLogLevel = 0;
				for(int i = 0; i < writerCount; i++) {
					writersLogLevel |= writerList[i].getTraceLevel();
				}
				internalLogLevel = writersLogLevel | jcoLogLevel; 
			}
		}
		return 0 != ((level) & internalLogLevel);
	}
	
	/**
	 *  Fires an tracentry that has been initiated by causedBy. <br/>
	 *  If causedBy is not null the entry will also append its stacktrace.
	 *  The entry is only fired if the level is active.
	 *  
	 * @param level    tracelevel that shall be used for the entry
	 * @param text     user defined explanation of the entry
	 * @param causedBy an internal object (e.g. exception) that has caused the
	 * 		                                         creation of the entry
	 */
    public static void fireTrace(int level, String text, Throwable causedBy){
		// This overload gates on isOn, so building the stack text costs nothing when the level is
		// off. Because isOn(0) is false, an ENFORCE/NONE entry sent this way is dropped, while
		// fireTrace(level, text) would pass it.
		if(isOn(level)) {
			final StringWriter sw = new StringWriter();
			final PrintWriter pw  = new PrintWriter(sw);
			pw.write(text);
			if(causedBy != null) {
				pw.write(" stack trace");
				pw.write(Trace.CRLF);
				causedBy.printStackTrace(pw);
			}
			pw.flush();
			fireTrace(level, sw.getBuffer().toString());
		}
	}

	/**
	 * Fires an trace entry that contains the provided stacktrace. 
	 * The method will fire the trace only in case the given tracelevel is active.
	 * 
	 * @param level    tracelevel that shall be used for the entry
	 * @param causedBy an internal object (e.g. exception)    
	 */
    public static void fireTrace(int level, Throwable causedBy){
		fireTrace(level, "exception occured:", causedBy);
	}
    
	/**
	 * Fires an error trace entry to all writers and listeners if the error 
	 * tracelevel is active and always forwards the text to the RFC trace.
	 * 
	 * @param text the user defined text that shall be shown in the trace entry
	 */
    public static void fireTraceCritical(String text){
		try{
			// Passing refresh=true rebuilds the mask from the writers before testing, so a writer
			// level changed since the last setLogLevel is honoured for critical entries.
			if(isOn(Trace.ERROR, true)){
				synchronized(writerList) {
					for(int i = 0; i < writerCount; i++) {
						try{
						    writerList[i].trace(Trace.ERROR, text);
						}catch(Throwable th){/* ignore*/}
					}
				}
				// Listeners get the external form of ERROR, which is 1.
				final int standaloneTraceLevel = toExternalTraceLevel(Trace.ERROR);
				synchronized(listenerList) {
					for(int i = 0; i < listenerCount; i++) {
						try{
						    listenerList[i].trace(standaloneTraceLevel, text);
						}catch(Throwable th){/* ignore*/}
					}
				}
			}
		}catch(Throwable th){/* ignore*/}
		
		// all critical information goes via RfcTrace
		Trc.generalInfo(null,"[JCoAPI] " + text);
	}

	
	// enhanced fireTraceCritical
	// appends the call stack of the call if where is true
    
    /**
     * Appends the call stacktrace of the call that created the critical
     * trace entry.
     *
     * @param text user defined text that supports to identify the place where
     *             the entry was emitted 
     * @param where iff true the stacktrace of the caller is appended to the entry text  
     */
	public static void fireTraceCritical(String text, boolean where) {
		try{
			if(where){
				final StringWriter sw = new StringWriter();
				final PrintWriter pw  = new PrintWriter(sw);
				new Throwable().fillInStackTrace().printStackTrace(pw);
				pw.close();
				final StringBuilder buffer = new StringBuilder(200);
				buffer
					.append(text)
					.append(" ")
					.append(Trace.CRLF)
					.append("Stack trace of the call")
					.append(Trace.CRLF)
					.append(sw.getBuffer().delete(0, "java.lang.Throwable".length()).toString());
				
				text = buffer.toString();
			}
		}catch(Throwable th){/* ignore*/}
		
		// all critical information goes forwarded to RfcTrace
		fireTraceCritical(text);
	}
	
	// enhanced fireTraceCritical
	// appends the stack trace of th if th is != null
    
	/**
	 * Appends the stacktrace of the submitted Exception to the user defined  
	 * explanation text.
	 * 
	 * @param text the user defined explanation that shall be shown in the trace
	 * @param th the exception that contains the stacktrace
	 */
	public static void fireTraceCritical(String text, Throwable th) {
		try{
			if(th != null ){
				final StringWriter sw = new StringWriter();
				final PrintWriter pw  = new PrintWriter(sw);
				th.printStackTrace(pw);
				pw.close();
				final StringBuilder buffer = new StringBuilder(200);
				buffer
					.append(text)
					.append(" ")
					.append(sw.getBuffer().toString());
					
				text = buffer.toString();
			}
		}catch(Throwable nth){/* ignore*/}
		
		// all critical information goes forwarded to RfcTrace
		fireTraceCritical(text);
	}
	

	
	/**
	 * Returns a nice string representation of the traceleve provided in the argument.
	 * 
	 * @param level the tracelevel in internal representation
	 * @return the string representation of the tracelevel
	 */
	protected static String levelToString(int level) {
		// Bits are listed in PATH-before-INFO order. DUMMY bits are not named, and 0 yields an
		// empty string.
		final StringBuilder buf = new StringBuilder();
		if((level & Trace.ERROR) != 0) {
			buf.append(" ERROR");
		}
		if((level & Trace.WARNING) != 0) {
			buf.append(" WARNING");
		}
		if((level & Trace.PATH) != 0) {
			buf.append(" PATH");
		}
		if((level & Trace.PATH2) != 0) {
			buf.append(" PATH2");
		}
		if((level & Trace.PATH3) != 0) {
			buf.append(" PATH3");
		}
		if((level & Trace.INFO) != 0) {
			buf.append(" INFO");
		}
		if((level & Trace.INFO2) != 0) {
			buf.append(" INFO2");
		}
		if((level & Trace.INFO3) != 0) {
			buf.append(" INFO3");
		}
		return buf.toString();
	}

	/**
	 * Fires an trace entry with the specified tracelevel and text.
	 * 
	 * @param level  tracelevel of the trace entry
	 * @param text   text that shall explain the trace entry
	 */
	public static void fireTrace(int level, String text) {
		// Any Throwable from formatting or dispatch is swallowed, so tracing never throws into the
		// caller.
		try{
			fireTrace(level, text, false);
		}catch(Throwable th){/* ignore*/}
	}

	/**
	 * Fires an trace entry with the specified tracelevel and text.
	 * 
	 * @param level  tracelevel of the trace entry
	 * @param text   text that shall explain the trace entry
	 * @param where  iff true the entry is extended with the callers stacktrace  
	 */
	public static void fireTrace(int level, String text, boolean where) {
		// The caller stack is built before the level test, so its cost is paid even when the entry
		// is then discarded.
		if(where) {
			try {
				final StringBuilder buffer = new StringBuilder(256);
				buffer.append(text)
				   .append(" ")
				   .append(Trace.CRLF);
				
				final Throwable t = new Throwable();
				t.fillInStackTrace();
				final StackTraceElement[] stackTrace = t.getStackTrace();
				// Starting at 1 skips frame 0, which is this method itself.
				for(int i = 1; i < stackTrace.length; i++) {
					buffer.append("invoked at ").append(stackTrace[i])
						.append(JCoRuntime.CRLF);
				}
		
				text = buffer.toString();
				
			} catch(Throwable catched){/* ignore*/}
		}
		// Level NONE (0, the same value as ENFORCE) passes this test whatever internalLogLevel
		// holds, so enforced entries always reach every writer and listener. Listeners then
		// receive external level 0.
		if(0 != ((level) & internalLogLevel) 
		|| level == Trace.NONE) {
			synchronized(writerList) {
				for(int i = 0; i < writerCount; i++) {
					try{
						writerList[i].trace(level, text);
					}catch(Throwable catched){/* ignore*/}
				}
			}
			final int standaloneTraceLevel = toExternalTraceLevel(level);
			synchronized(listenerList) {
				for(int i = 0; i < listenerCount; i++) {
					try{
					    listenerList[i].trace(standaloneTraceLevel, text);
					}catch(Throwable catched){/* ignore*/}
				}
			}
		}
	}
	
	/**
	 * Appends general information about the runtime  to the specified listener.
	 * Information comprises details about the host system and the underlying 
	 * middleware as well as configuration parameters.
	 * 
	 * @param tl trace listener that shall be used for output
	 */
	protected static void writeInfo(JCoTraceListener tl) {
		if(tl == null) {
			return;
		}
		
		tl.trace(Trace.INFO, new StringBuilder().append("********************  ").append(new Date()).append("   ***************************").append("         ").toString());
		tl.trace(Trace.INFO, "SAP Java Connector (JCo) runtime information         ");
		tl.trace(Trace.INFO, "Java Runtime:");
		final String os_version = System.getProperty("os.name") + " " + System.getProperty("os.version") + " for " + System.getProperty("os.arch");
		final String java_version = System.getProperty("java.version") + " " + System.getProperty("java.vendor");
		// An empty reader reveals the platform default charset without reading any data.
		final String java_codepage = new InputStreamReader(new ByteArrayInputStream(new byte[0])).getEncoding();
		tl.trace(Trace.INFO, "\tOperating System     : " + os_version + "         ");
		tl.trace(Trace.INFO, "\tJava VM              : " + java_version + "         ");
		tl.trace(Trace.INFO, "\tJava Codepage        : " + java_codepage + "         ");
		tl.trace(Trace.INFO, "Versions:");
	    final JCoRuntime rt = JCoRuntimeFactory.getRuntime();
	    tl.trace(Trace.INFO, "\tJCo API               : " + rt.getVersion() + "         ");
		tl.trace(Trace.INFO, "\tJCo middleware name   : " + rt.getMiddlewarePropertyValue("jco.middleware.name") + "         ");
		tl.trace(Trace.INFO, "\tJCo middleware        : " + rt.getMiddlewarePropertyValue("jco.middleware.version") + "         ");
		tl.trace(Trace.INFO, "\tJCo middleware native : " + rt.getMiddlewarePropertyValue("jco.middleware.native_layer_version") + "         ");
		final String lib_path = rt.getMiddlewarePropertyValue("jco.middleware.native_layer_path");
		tl.trace(Trace.INFO, "\tJCo library           : " + (lib_path == null ? "system defined" : lib_path) + "         ");
		tl.trace(Trace.INFO, "                                                                                                ");			    
		final Properties rtProps = JCoRuntime.properties;
		final StringBuilder sBuilder = new StringBuilder(512);
		sBuilder.append("********************    Configuration     ***************************").append(Trace.CRLF);
		for (Object key : rtProps.keySet()) {
			// The key is cast to String, so a non-String key in the runtime properties would throw
			// ClassCastException.
			sBuilder.append("\t").append(key).append(" = ").append(rtProps.getProperty((String)key)).append(CRLF);
		}
		sBuilder.append(Trace.CRLF);
		tl.trace(Trace.INFO, sBuilder.toString());
		tl.trace(Trace.INFO, "*********************************************************************");
	}
	
}
