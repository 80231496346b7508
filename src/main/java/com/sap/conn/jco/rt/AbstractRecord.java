/*
 * Holds the field values of a parameter list, structure, table or similar record in flat buffers
 * laid out by its locked metadata, and converts them to and from Java types. Fixed-length fields
 * live in a char array at per-field offsets. Text and digits take one char each, raw bytes two per
 * char and BCD four nibbles per char, while integers and floats are stored as big-endian 16-bit
 * chunks. Strings, byte strings, nested structures, tables and object references go into odata at
 * slot row * numOdata + oindex[field]. The typed getters and setValue overloads dispatch on the
 * field's metadata type and call private encode or decode helpers that work on the row named by
 * the row field, so code that walks several rows moves that cursor and restores it. The setValue
 * overloads clear a field's UNINITIALIZED_PARAMETER bit and mark the record modified after the
 * value is stored; ensureBufferCapacity and initializeRow build and reset the buffers.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Language;
import com.sap.conn.jco.util.SyncDateFormat;
import com.sap.conn.jco.util.TimeZoneUtil;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Abstract class for all {@link  com.sap.conn.jco.JCoRecord}
 */
public abstract class AbstractRecord 
	implements	Serializable,
				JCoRecord, 
				Cloneable
{
	static final long serialVersionUID = 3000120080918L;

	/**
	 * Type of the record. 
	 */
	protected static final byte PARAMETER = 1, STRUCTURE = 2, TABLE = 4, SEGMENT = 8, REQUEST = 16, RESPONSE = 32, ABAPOBJECT = 64;
			
	/**
	 * Holds one of the PARAMETER to ABAPOBJECT codes. Only TABLE changes the storage: table rows
	 * live in tableDataRows, one char array per row, while every other kind uses the single data
	 * array. toString prints a label for each code except SEGMENT.
	 */
	protected byte recType = PARAMETER;

	/**
	 * The parameter fields are uninitialized and not yet set by the application
	 * or the contents are not predictable.  
	 */
	public final static int UNINITIALIZED_PARAMETER = 1;

	/**
	 * Metadata of the record.  
	 */	
	protected AbstractMetaData metaData = null;    		
	                               
	/**
	 * Data of the record.  
	 */	
	protected char[] data = JCoRuntime.EMPTY_CHAR_ARRAY;
		
	/**
	 * Data of the table row record.  
	 */	
	protected char[][] tableDataRows = null;
	
	/**
	 * Data of the record.  
	 */	
	protected Object[] odata = JCoRuntime.EMPTY_OBJ_ARRAY;
	
	/**
	 * Flags of the record.  
	 */	
	protected byte[] flags = JCoRuntime.EMPTY_BYTE_ARRAY;
	
	/**
	 * Opcode for transaction of the table data. 
	 */	
	protected byte[] opcode = JCoRuntime.EMPTY_BYTE_ARRAY;
	
	/**
	 * Deltas row. 
	 */	
	protected int[] delta = null;
	
	/** 
	 * Length of a row in bytes.
	 */
	protected int rowLength = 0;  	

	/** 
	 * Total number of rows appended to the end of the data buffer.
	 */
	protected int numRows = 0;
	
	/** 
	 * Current row.
	 */
	protected int row = 0;
	
	/**
	 * Flag if record was changed.  
	 */	
	protected boolean modified = false;

	/* Date and time formats */

	protected static final SyncDateFormat daterfc = new SyncDateFormat("yyyyMMdd"); 
	/**
	 * The yyyyMMdd and HHmmss patterns are the compact forms kept in DATE and TIME fields. The
	 * dashed and colon patterns are the ISO text that encodeDATE and encodeTIME try first when
	 * parsing, and the same layout getString builds by inserting separators. All four instances
	 * are static and shared by every record.
	 */
	protected static final SyncDateFormat dateiso = new SyncDateFormat("yyyy-MM-dd"); 
	protected static final SyncDateFormat timerfc = new SyncDateFormat("HHmmss");
	protected static final SyncDateFormat timeiso = new SyncDateFormat("HH:mm:ss");
	
	/**
	 * Rejects null or unlocked metadata. An AbstractMetaData is kept as is, and other record, list
	 * or class metadata is wrapped in the matching Default wrapper, so the rest of the class can
	 * read the wrapper's parallel arrays (type, boffset, blength, oindex, numOdata) directly.
	 */
	AbstractRecord(int recType, JCoMetaData metaData)
	{
		if (metaData == null)
			throw new IllegalArgumentException(new StringBuilder(150).append("The metaData equals null is passed into Record").toString());
		if (!metaData.isLocked())
			throw new IllegalArgumentException(new StringBuilder(150).append("The metaData is not locked. Only locked instances are allowed. Use the JCoMetaData.lock() API.").toString());
		
		if (metaData instanceof AbstractMetaData) {		
			this.metaData = (AbstractMetaData)metaData;			
		} else if (metaData instanceof JCoRecordMetaData) {
			this.metaData = new DefaultRecordMetaData((JCoRecordMetaData)metaData);
		} else if (metaData instanceof JCoListMetaData) {
			this.metaData = new DefaultListMetaData((JCoListMetaData)metaData);
		} else if (metaData instanceof JCoClassMetaData) {
			this.metaData = new DefaultClassMetaData((JCoClassMetaData)metaData);
		} else {
			throw new IllegalArgumentException(new StringBuilder(150).append("The metaData is neither instance of JCoRecordMetaData nor JCoListMetaData. ").append(metaData.getClass().getName()).append(" is passed into Record").toString());		
		}	
		this.recType = (byte)recType;
		this.numRows = (this.recType == TABLE) ? 0 : 1 ;
		// metaData and numRows must both be set before this call, because it reads the field
		// offsets to size the row. A TABLE starts with zero rows, so the call returns early for
		// it; every other kind starts with one row and gets its buffers allocated and initialized
		// at once.
		ensureBufferCapacity();
	}
	
	/**
	 * Object.clone copies every field by reference, including metaData, which stays shared.
	 * copyContent then replaces the arrays with copies, so the clone's buffers, nested records and
	 * byte arrays are separate from this record. The CloneNotSupportedException branch is not
	 * reached because the class implements Cloneable.
	 */
	public Object clone() {
		try {
			AbstractRecord obj = (AbstractRecord)super.clone();
			obj.copyContent(this);        	
			return obj;
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}
	
	/**
	 * Two records are equal when they have equal metadata, row count, record kind and object-slot
	 * count, and every row's fixed-length chars and every object slot match. Chars are compared
	 * one by one up to rowLength, so padding spaces and zero bytes count. Nested records and
	 * strings compare with equals, and byte arrays by content.
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
	    	    
		if (!(obj instanceof AbstractRecord))
			return false;
		
		// Check metadata instances
		AbstractRecord rec = (AbstractRecord)obj;
		if (!this.metaData.equals(rec.metaData))
			return false;
		
		if (this.numRows != rec.numRows)
			return false;
		
		if (this.recType != rec.recType)
			return false;
	    	    	    
		if (this.metaData.numOdata != rec.metaData.numOdata)
			return false;
	
		// A rowLength of 0 means the rows have no fixed-length chars to compare.
		if (this.rowLength > 0) {			
			for(int rowId = 0; rowId < this.numRows; rowId++) {
				char[] d1, d2;
				
				// A table reads each row from tableDataRows; other kinds keep one row in the data
				// array.
				if (this.recType == TABLE) {
					d1 = this.tableDataRows[rowId];
					d2 = rec.tableDataRows[rowId];
				}
				else {
					d1 = this.data;
					d2 = rec.data;
				}
				
				for (int i = 0; i < this.rowLength; i++)
					if (d1[i] != d2[i])
						return false;
			}
		}
	    	    
		// Object slots are laid out row after row, numOdata per row, so the first numRows *
		// numOdata entries cover all rows. For example, 3 rows with 2 slots each compare entries 0
		// to 5.
		int size = this.numRows * this.metaData.numOdata;
		for (int i = 0; i < size; i++) {
	    	    	if ((this.odata[i] == null) && (rec.odata[i] == null))
	    			continue;
	    	    	
				if (((this.odata[i] == null) && (rec.odata[i] != null)) ||
					((this.odata[i] != null) && (rec.odata[i] == null)))
					return false;
				
				if ((this.odata[i] instanceof AbstractRecord) ||(this.odata[i] instanceof String)) {
					if (!this.odata[i].equals(rec.odata[i]))
				    return false;
				}
				else if (this.odata[i] instanceof byte[]) {
					if (!Arrays.equals((byte[])this.odata[i], (byte[])rec.odata[i]))
				    return false;
				}
				else if (this.odata[i] != null) {
					// A slot of any other class is reported as a critical trace and does not make
					// the records unequal.
					Trace.fireTraceCritical(new StringBuilder(120).append("[JCoAPI] AbstractRecord.equals() Unknown object type inside JCoRecord:").append(this.odata[i].getClass().getName()).toString());;
				}
		}
		return true;    	
		}

	/**
	 * Folds the metadata hash, then every fixed-length char of every row, then the hash of each
	 * non-null object slot, using the 31 * h + x step. The traversal follows the same order as
	 * equals.
	 */
	public int hashCode() {
		int hashcode = this.getMetaData().hashCode();
		
		if (this.rowLength > 0) {			
			for (int rowId = 0; rowId < this.numRows; rowId++) {
				char[] rowData = (this.recType == TABLE) ? this.tableDataRows[rowId] : this.data;
			
				for (int i = 0; i < this.rowLength; i++)
					hashcode = 31 * hashcode + rowData[i];
			}  	
		}
	    
		int size = this.numRows * this.metaData.numOdata;
		for (int i = 0; i < size; i++) {
			if (this.odata[i] != null)
				hashcode = 31 * hashcode + this.odata[i].hashCode();
		}    
		return hashcode;
	}
	
	/**
	 * The identity hash tells record instances apart even when equals calls them equal.
	 */
	protected int getObjectId() {
		return System.identityHashCode(this);
	}
	
	/**
	 * Copies the row geometry, the cursor and the modified flag from src, then gives this record
	 * its own copies of the arrays src owns. metaData is not touched here, so after clone it stays
	 * the instance shared by Object.clone. Only the first src.numRows table rows are cloned; the
	 * remaining slots of the new tableDataRows array stay null.
	 */
	protected void copyContent(AbstractRecord src) {
		this.recType = src.recType;
		this.rowLength = src.rowLength;
		this.numRows = src.numRows;
		this.row = src.row;
		this.modified = src.modified;		
	    	    
		// With rowLength 0 the char buffers are left untouched.
		if (this.rowLength > 0) {
			if (src.tableDataRows != null) {
				this.tableDataRows = new char[src.tableDataRows.length][];
				for (int i = 0; i < src.numRows; i++) 			
					this.tableDataRows[i] = src.tableDataRows[i].clone();				
			}
			else if (src.data != null)
				this.data = src.data.clone();
		}			
	    	    	    
		/* Deltas */
	
		if (src.delta != null)
			this.delta = src.delta.clone();
	    
		// Empty opcode and flags arrays are left as they are; only non-empty ones are duplicated.
		if ((src.opcode != null) && (src.opcode.length > 0))
			this.opcode = src.opcode.clone();
		
		if ((src.flags != null) && (src.flags.length > 0))
			this.flags = src.flags.clone();
		
		// Strings are shared because they are immutable. Nested records are copied with clone and
		// byte arrays with array clone, so edits made through the copy do not reach src.
		if ((src.odata != null) && (src.odata.length > 0)) {
			this.odata = new Object[src.odata.length];	    	    		
			for (int i = 0; i < this.odata.length; i++) {
					Object o = src.odata[i];	    			
					if (o != null) {
						if (o instanceof AbstractRecord)
							o = ((AbstractRecord)o).clone();
						else if (o instanceof byte[])
							o = ((byte[])o).clone();	    		
					}
					this.odata[i] = o;
				}
			}
	    
	}
	
	/**
	 * Builds the "Cannot convert field X of type T to target" message that a getter uses when it
	 * cannot produce the requested Java type.
	 */
	protected ConversionException createConversionException(int index, String to_type) {
		return createConversionException(null, index, to_type);
	}
	
	protected ConversionException createConversionException(Throwable causedBy, int index, String to_type) {	
		return new ConversionException(new StringBuilder(200).append("Cannot convert field ").append(metaData.name[index]).append(" of type ").append(AbstractMetaData.getJCOTypeString(metaData.type[index])).append(" to ").append(to_type).toString(), causedBy);
	}
	
	protected ConversionException createConversionException(int index, String from_type, String value) {
		return createConversionException(null, index, from_type, value); 
		}
	
	/**
	 * Builds the message for a value that a setter cannot store. The quoted value is part of the
	 * message only when it is known; with a null value the text names just the source and target
	 * types.
	 */
	protected ConversionException createConversionException(Throwable causedBy, int index, String from_type, String value) {
		if (value != null)
			return new ConversionException(new StringBuilder(200).append("Cannot convert a value of '").append(value).append("' from type ").append(from_type).append(" to ").append(AbstractMetaData.getJCOTypeString(metaData.type[index])).append(" at field ").append(metaData.name[index]).toString(), causedBy);
		else
			return new ConversionException(new StringBuilder(200).append("Cannot convert a value from type ").append(from_type).append(" to ").append(AbstractMetaData.getJCOTypeString(metaData.type[index])).append(" at field ").append(metaData.name[index]).toString());
	}
	
	/**
	 * Marks the whole record as changed; the row argument is not used here. copyFrom saves and
	 * restores this flag, and checkIfInitialized reads it on nested records.
	 */
	protected void setModified(int row) {
			this.modified = true; 
	}  
	
	/**
	* Check if this record has been modified at least once after being instantiated. 
	* @return <code>true</code> if it has been modified at least once, <code>false</code> otherwise.
	*/
	protected final boolean checkIfInitialized() {
		// A structure field counts as set when its nested record was modified or, found by
		// recursion, has an initialized field itself. A table field counts only when its table was
		// modified. Each such field has its UNINITIALIZED_PARAMETER bit cleared here, so later
		// isInitialized calls report it as set.
		boolean isInitialized = false;
		for (int i = 0; i < metaData.numFields; i++) {
			switch(metaData.type[i]) {
			case JCoMetaData.TYPE_STRUCTURE:
				{
				AbstractRecord rec = (AbstractRecord)odata[metaData.oindex[i]];
				if (!rec.modified && !rec.checkIfInitialized())
					continue;
				flags[i] &= ~UNINITIALIZED_PARAMETER;
				isInitialized = true;
				}
				break;
			case JCoMetaData.TYPE_TABLE:
				{
				AbstractRecord rec = (AbstractRecord)odata[metaData.oindex[i]];
				if (rec.modified) { 
					flags[i] &= ~UNINITIALIZED_PARAMETER;
					isInitialized = true;
				}
				}
				break;
				}
		}
		// If no nested record was set, any field whose bit is already clear makes the record
		// initialized; the loop stops at the first one.
		for (int i = 0; i < metaData.numFields && !isInitialized; i++)
		isInitialized = (flags[i] & UNINITIALIZED_PARAMETER) == 0;
		
		return isInitialized;
		}
	
	/**
	 * Turns a metadata default expression into the text to store. Null or empty input gives null.
	 * Text in single quotes gives its content, so 'X' gives X and '' gives null. Longer
	 * expressions prefixed SY- are replaced by a value computed at call time, and SPACE gives
	 * null. Any other text, including text of up to three chars, is returned unchanged in its
	 * given case.
	 */
	protected static String createDefaultValue(String metaDataDefault) {
		if (metaDataDefault == null)
			return null;
		
		String defval = metaDataDefault;
			int len = defval.length();
			
			if (len == 0)
				defval = null;
			else if (len > 1 && defval.charAt(0) == '\'' && defval.charAt(len-1) == '\'')
				defval = len > 2 ? defval.substring(1, len-1) : null;
			else if (len > 3) {
				defval = defval.toUpperCase(Locale.ENGLISH);
				if (defval.startsWith("SY-")) {
				// Strips the three-char prefix, so sy-datum becomes DATUM.
				defval = defval.substring(3);
				// DATUM and DATLO both become the current date as yyyyMMdd, and UZEIT and TIMLO
				// the current time as HHmmss, each taken from the shared formatters.
				if (defval.equals("DATUM"))
					defval = daterfc.format(new java.util.Date());
				else if (defval.equals("UZEIT"))
					defval = timerfc.format(new java.util.Date());
				else if (defval.equals("DATLO"))
					defval = daterfc.format(new java.util.Date());
				else if (defval.equals("TIMLO"))
					defval = timerfc.format(new java.util.Date());
				else if (defval.equals("LANGU")) {
					// Prefers the language of the server worker bound to the current thread. With
					// no worker, or on a JCoException, the value stays null and the default locale
					// is mapped with Language.getSAPLanguage instead.
					defval = null;
					ServerWorker serverWorker = DefaultServerWorker.getThreadLocalServerWorker();
					if (serverWorker != null) {
						try {
							defval = serverWorker.getAttributes().getLanguage();
							}
						catch(JCoException je) { ; }
						}
					if (defval == null)
						defval = Language.getSAPLanguage(Locale.getDefault());
					}
				else if (defval.equals("MANDT"))
					defval = null;
				else if (defval.equals("UNAME")) {
					// The user name comes only from the thread's server worker. Without one, or on
					// a JCoException, the result stays null.
					defval = null;
					ServerWorker serverWorker = DefaultServerWorker.getThreadLocalServerWorker();
					if (serverWorker != null) {
						try {
							defval = serverWorker.getAttributes().getUser();
							}
						catch(JCoException je) { ; }
						}
					}
				else if (defval.equals("SYSID"))
					defval = "JCo";
				else if (defval.equals("SAPRL")) {
					// Uses the kernel release of the thread's server worker. If there is none, it
					// uses the middleware property jco.middleware.native_layer_version cut before
					// its first dot, so only the text before that dot is kept.
					defval = null;
					ServerWorker serverWorker = DefaultServerWorker.getThreadLocalServerWorker();
					if (serverWorker != null) {
						try {
							defval = serverWorker.getAttributes().getKernelRelease();
							}
						catch(JCoException je) { ; }
						}
					if (defval == null) {
						defval = JCo.getMiddlewareProperty("jco.middleware.native_layer_version");
						int idx = (defval != null) ? defval.indexOf('.') : -1;
						if (idx > 0)
							defval = defval.substring(0, idx);
						}
					}
				else if (defval.equals("HOST")) {
					// Uses the host of the server worker, or otherwise the local host name looked
					// up inside a privileged block. An unknown host or a SecurityException leaves
					// null.
					defval = null;
					ServerWorker serverWorker = DefaultServerWorker.getThreadLocalServerWorker();
					if (serverWorker != null) {
						try {
							defval = serverWorker.getAttributes().getHost();
							}
						catch(JCoException je) { ; }
						}
					if (defval == null) {
						try {
							defval = AccessController.doPrivileged(new PrivilegedAction<String>() {
								public String run() {
									try {
										return java.net.InetAddress.getLocalHost().getHostName();
										}
									catch(java.net.UnknownHostException ue) {
										return null;
										}
									}
								});
							}
						catch(SecurityException se) { ; }
						}
					}
				else if (defval.equals("OPSYS")) {
					// Joins the operating system name and version with a space, read inside a
					// privileged block; a SecurityException gives null.
					try {
						defval = AccessController.doPrivileged(new PrivilegedAction<String>() {
							public String run() {
								return System.getProperty("os.name") + ' ' + System.getProperty("os.version");
								}
							});
						}
					catch(SecurityException se) {
						defval = null;
						}
					}
				else if (defval.equals("DAYST"))
					defval = TimeZone.getDefault().inDaylightTime(new java.util.Date()) ? "X" : null;
				else if (defval.equals("FDAYW"))
					defval = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
				else if (defval.equals("ZONLO"))
					defval = TimeZoneUtil.getSAPTimeZoneID(TimeZone.getDefault());
				else if (defval.equals("TZONE"))
		        	defval = String.valueOf(TimeZone.getDefault().getRawOffset() / 1000);
				else if (defval.equals("ABCDE"))
					defval = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
				else if (defval.equals("ULINE"))
					defval = "---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------";
				else if (defval.equals("VLINE"))
					defval = "|";
				else
					defval = null;
			}
				else if (defval.equals("SPACE"))
				defval = null;
			else
				defval = metaDataDefault;
		}
		// Besides the branches above: DAYST gives X only while the default time zone is in
		// daylight saving time. FDAYW gives the Calendar weekday minus one, so Sunday gives 0 and
		// Saturday 6. ZONLO gives a zone id from TimeZoneUtil, and TZONE the raw offset in
		// seconds, so one hour east gives 3600. ABCDE gives the alphabet, ULINE a long row of
		// dashes and VLINE a bar. Any other SY- name gives null.
		return defval;
	}
	
	/**
	 * Factory for nested table fields, used by initializeRow; because it is protected, a subclass
	 * can override it to supply its own DefaultTable kind.
	 */
	protected DefaultTable createTable(DefaultRecordMetaData meta) {
		return new DefaultTable(meta);
	}
	
	protected void initializeRow(int irow) {
		initializeRow(irow, null);
	}
	
	/**
	 * Writes the empty or default value of every field into row irow. The encode helpers always
	 * work on the row field, so row is pointed at irow for the loop and restored at the end.
	 * defaults holds one metadata default expression per field position and goes through
	 * createDefaultValue; positions past its end get none. A default that fails to convert is
	 * ignored, except that DECF fields then fall back to zero.
	 */
	protected void initializeRow(int irow, String defaults[])
	{
		int row_save = row;
		row = irow;
	
		String defval = null;
		char tmpData[] = null;
		// With rowLength 0, tmpData stays null, so only the object-slot cases may run.
		if (rowLength > 0)
			tmpData = (recType == TABLE) ?  tableDataRows[irow] : this.data;
		
		for (int ifield = 0; ifield < metaData.numFields; ifield++)
		{
			if (defaults != null) {
				if (ifield < defaults.length) 
					defval = createDefaultValue(defaults[ifield]);
				else
					defval = null;
			}
			int istart, iend;
			switch (metaData.type[ifield]) {        		        		
				// NUM, DATE and TIME are filled with '0' and CHAR with spaces before the default
				// is copied in, truncated to the field length. For example, the default AB in a
				// CHAR of 4 gives AB followed by two spaces.
				case JCoMetaData.TYPE_NUM:
				case JCoMetaData.TYPE_DATE:
				case JCoMetaData.TYPE_TIME:
					istart = metaData.boffset[ifield];
					iend = istart + metaData.blength[ifield];
					for (int i = istart; i < iend; i++)
						tmpData[i] = '0';
					if (defval != null) {
						int ioffset = metaData.boffset[ifield];
						int ilength = Math.min(metaData.blength[ifield], defval.length());
						defval.getChars(0, ilength, tmpData, ioffset);
					}
					break;
				case JCoMetaData.TYPE_CHAR:
					istart = metaData.boffset[ifield];
					iend = istart + metaData.blength[ifield];
					for (int i = istart; i < iend; i++)
						tmpData[i] = ' ';
					if (defval != null) {
						int ioffset = metaData.boffset[ifield];
						int ilength = Math.min(metaData.blength[ifield], defval.length());
						defval.getChars(0, ilength, tmpData, ioffset);
				}
				break;
			case JCoMetaData.TYPE_BCD:
				if (defval != null) {
					try {
						encodeBCD(defval, ifield);
					}
					catch(Exception ex) {;}
				}
				else {
					// With no default, only the sign nibble is set. A BCD of n bytes has 2n - 1
					// digit nibbles, with the sign in the nibble after them. For example, 3 bytes
					// give 5 digits, so the sign lands at nibble 5, which is char 1 at shift (3 -
					// 1) * 4 = 8. The OR needs the digit nibbles to be zero already.
					int ilength = metaData.length[0][ifield] * 2 - 1;
					tmpData[metaData.boffset[ifield] + (ilength >> 2)] |= (0xc << ((3 - (ilength & 3)) << 2));
				}
				break;
			case JCoMetaData.TYPE_INT:
			case JCoMetaData.TYPE_INT1:
			case JCoMetaData.TYPE_INT2:
				// INT and FLOAT fields are written only when a default parses; otherwise their
				// chars keep their earlier content, which is zero in a freshly allocated or
				// cleared buffer.
				if (defval != null) {
					try {
						encodeINT(Integer.parseInt(defval), ifield);
					}
					catch(Exception ex) { ; }
				}
				break;		        			        		
			case JCoMetaData.TYPE_FLOAT:
				if (defval != null) {
					try {
						encodeFLOAT(Double.valueOf(defval), ifield);
					}
					catch(Exception ex) { ; }
				}
				break;		        			        		
				// A DECF16 default is rounded to 16 digits with DECIMAL64, and a DECF34 default to
				// 34 digits with DECIMAL128. An unparsable default falls back to the stored zero
				// constant.
				case JCoMetaData.TYPE_DECF16: {
					boolean setDef = (defval != null);
					if (setDef) {
						try {
							encodeDecFloat(new BigDecimal(defval, MathContext.DECIMAL64), ifield);
						}
						catch(Exception ex) {
							setDef = false;
						}
					}
					if (!setDef)
						encodeBYTE(JCoRuntime.DECF16_ZERO, ifield);
				}
				break;
				case JCoMetaData.TYPE_DECF34: {
					boolean setDef = (defval != null);
					if (setDef) {
						try {
							encodeDecFloat(new BigDecimal(defval, MathContext.DECIMAL128), ifield);
						}
						catch(Exception ex) {
							setDef = false;
						}
					}
					if (!setDef)
						encodeBYTE(JCoRuntime.DECF34_ZERO, ifield);
				}
				break;
				// STRING fields store the default text itself, or null when there is none. XSTRING
				// defaults are hex text decoded to bytes.
				case JCoMetaData.TYPE_STRING:
					odata[row * metaData.numOdata + metaData.oindex[ifield]] = defval;
					break;
				case JCoMetaData.TYPE_XSTRING:
					odata[row * metaData.numOdata + metaData.oindex[ifield]] = (defval == null) ? null : Codecs.Hex.decode(defval);
					break;
			// Nested tables and structures get fresh empty records, but only when this record has
			// object slots and the field's metadata describes a record. Other metadata leaves the
			// slot as it was.
			case JCoMetaData.TYPE_TABLE:
				if ((odata.length > 0) && metaData.tabMeta[ifield] instanceof JCoRecordMetaData) {
					DefaultTable obj = createTable((DefaultRecordMetaData) metaData.tabMeta[ifield]);
					odata[row * metaData.numOdata + metaData.oindex[ifield]] = obj;
					obj.ensureBufferCapacity();
				}
				break;
			case JCoMetaData.TYPE_STRUCTURE:
				if ((odata.length > 0) && metaData.tabMeta[ifield] instanceof JCoRecordMetaData) {
					DefaultStructure obj = new DefaultStructure((JCoRecordMetaData) metaData.tabMeta[ifield]);
					odata[row * metaData.numOdata + metaData.oindex[ifield]] = obj;
					obj.ensureBufferCapacity();
					}
				break;
			}
		}
		// Restores the caller's cursor, so initializing some other row does not move it.
		row = row_save;
		}
	
	/**
	 * Sizes the single-row buffers. rowLength is recomputed from the last field as its offset plus
	 * its length in chars, so a last field at offset 10 with length 4 gives 14. A record with no
	 * rows, as a new table has, stops after that. When odata or data is absent or too short, new
	 * arrays are allocated and row 0 is initialized. Only then is the old content copied over the
	 * start, so values already set survive while the new space gets initial values.
	 */
	protected void ensureBufferCapacity() {
		Object[] old_odata = null;
		char[] old_data = null;
		boolean should_init = false;
		
		if (metaData.numFields > 0)
			rowLength = metaData.boffset[metaData.numFields-1]+metaData.blength[metaData.numFields-1];
		
		if (numRows == 0)
			return;
		
		if ((odata == null) || (odata.length < metaData.numOdata)) {
			if ((odata != null) && (odata.length > 0))
				old_odata = odata;
			odata = new Object[metaData.numOdata];
			should_init = true;
		}
		if ((data == null) || (data.length < rowLength)) {
			if ((data != null) && (data.length > 0))
				old_data = data;
			data = new char[rowLength];
			should_init = true;
		}
		if (should_init) {
			initializeRow(0);
			if ((old_data != null) && (old_data.length > 0))
				System.arraycopy(old_data, 0, data, 0, old_data.length);
			if ((old_odata != null) && (old_odata.length > 0))
				System.arraycopy(old_odata, 0, odata, 0, old_odata.length);
		}
		
		byte[] newFlags;
		// flags grows to one byte per field and keeps the old bits. New fields start with a zero
		// byte, which isInitialized reads as set.
		if (flags.length < metaData.numFields) {
			newFlags = new byte[metaData.numFields];
			if (flags.length > 0)
				System.arraycopy(flags, 0, newFlags, 0, flags.length);
			flags = newFlags;
		}
	}
	
	/**
	 * Guards row access on tables. A table with no rows has no tableDataRows[row] to read or
	 * write, so the call fails with IllegalStateException before any buffer is touched.
	 */
	protected final void checkRowCapacity() {
		if ((recType == TABLE) && (numRows == 0))
			throw new IllegalStateException("Trying to access row values in a table which does not have any rows yet");	
	}
	
	/**
	 * Zeroes the fixed-length chars of the first row, which is the only row of a non-table record,
	 * then reinitializes that row. Afterwards NUM, DATE and TIME read as '0', CHAR as spaces, and
	 * BCD and DECF as zero. Nested tables and structures are then cleared through their own clear.
	 * A ConversionException there is ignored, and this method does not change
	 * UNINITIALIZED_PARAMETER bits.
	 */
	public void clear() {
		if (rowLength > 0)
			Arrays.fill((recType == TABLE) ? tableDataRows[0] : data, 0, rowLength, (char)0);
		initializeRow(0);
		for (int i = 0; i < metaData.numFields; i++) {
			try {	
				if (metaData.type[i] == JCoMetaData.TYPE_TABLE)
					getTable(i).clear();
				else if (metaData.type[i] == JCoMetaData.TYPE_STRUCTURE)
					getStructure(i).clear();
				}			
			catch (ConversionException ex) {;}
			}
	}
	
	/**
	 * Copies field values from sourceRecord into this record and returns how many fields were
	 * taken. A table target gets the source rows appended after its existing rows; any other
	 * target has its single row overwritten from the source's current row. Records with identical
	 * layouts take a bulk path. Others are matched field by field on type and name with per-type
	 * conversion, and the target is rolled back on failure. A null source, a source without fields
	 * or one with no rows gives 0.
	 */
	public int copyFrom(JCoRecord sourceRecord)
	{
		int i;
		AbstractRecord source = (AbstractRecord) sourceRecord;
		if ((source == null) || (source.metaData.numFields == 0) || (source.numRows == 0))
			return 0;
		
		// The bulk path needs the same field count and, for each field, the same type, name,
		// offset and length.
		if (source.metaData.numFields == metaData.numFields) {
					    		    	
			// Check if meta data are equal
			boolean metadata_equals = true;
			for (i = 0; i < source.metaData.numFields; i++) {
				if ((source.metaData.type[i] != metaData.type[i]) ||
					(source.metaData.name[i] != metaData.name[i]) ||
					(source.metaData.boffset[i] != metaData.boffset[i]) ||
					(source.metaData.blength[i] != metaData.blength[i])) {
							metadata_equals = false;
							break;
					}
				}
	    	    
			if (metadata_equals) {
	    	    	
				boolean dst_is_table = (recType == TABLE),
						  src_is_table = (source.recType == TABLE);
				
				// A table target is grown for the new rows before copying. numRows itself is
				// raised only after the copy, because until then it is the index of the first new
				// row.
				if (dst_is_table)
					((JCoTable)this).ensureBufferCapacity(numRows+source.numRows);
				else
					ensureBufferCapacity();
				
				/*  Copy data areas first */    	    	
				if (this.rowLength > 0) {
					// Each source row, or the single data array of a non-table source, fills one
					// appended target row, so a 2-row target receiving 3 rows writes rows 2, 3 and
					// 4. A non-table target instead takes the source's current row from the first
					// field's offset onward.
					if (dst_is_table) {
						for (i = 0; i < source.numRows; i++) {
							System.arraycopy(
								(src_is_table ? source.tableDataRows[i] : source.data), 0, 
								this.tableDataRows[this.numRows+i], 0, this.rowLength);
							}
						}
					else 
						System.arraycopy( 
							(src_is_table ? source.tableDataRows[source.row] : source.data), source.metaData.boffset[0], 
							this.data, this.metaData.boffset[0], source.rowLength);
	    	    	
					}
	    	    
				/* Must copy the references and not only the data areas */
				int dst_idx, src_idx, count;
				// Object slots follow the same plan. For a table, the slots of all source rows go
				// after the target's numRows * numOdata existing ones. Otherwise the numOdata
				// slots of the source's current row go to slots 0 onward. Strings are shared,
				// nested records and byte arrays are copied, and a null source slot leaves the
				// target slot unchanged.
				if (dst_is_table) {
					dst_idx = this.metaData.numOdata * this.numRows;
					src_idx = 0;
					count = source.numRows * source.metaData.numOdata;
					}
				else {
					dst_idx = 0;
					src_idx = source.row * source.metaData.numOdata;
					count = this.metaData.numOdata;
					}
				
				for (i = 0; i < count; i++, dst_idx++, src_idx++) { 
					if (source.odata[src_idx] != null) {
						if (source.odata[src_idx] instanceof String)
							this.odata[dst_idx] = source.odata[src_idx];	// Strings in Java are immutable
						else if (source.odata[src_idx] instanceof AbstractRecord)
							this.odata[dst_idx] = ((AbstractRecord)source.odata[src_idx]).clone();
						else if (source.odata[src_idx] instanceof byte[])
							this.odata[dst_idx] = ((byte[])source.odata[src_idx]).clone();
						else {
							Trace.fireTraceCritical(new StringBuilder(120).append("[JCoAPI] JCoRecord.copyFrom() unknown type ").append(source.odata[src_idx].getClass().getName()).append(" in ").append(this.metaData.recName).toString());
							}
						}
					}
	    	    	
				// A non-table record always keeps a single row.
				this.numRows = dst_is_table ? this.numRows + source.numRows : 1;
					
				/*  Copy flags for all fields */
				for (i = 0; i < this.metaData.numFields; i++) {
					// Each field's UNINITIALIZED_PARAMETER bit is copied from the source, so a
					// field unset in the source stays unset here.
					if ((source.flags[i] & UNINITIALIZED_PARAMETER) != 0)
						this.flags[i] |= UNINITIALIZED_PARAMETER;	    								
					else
						this.flags[i] &= ~UNINITIALIZED_PARAMETER;
					}
				
				this.modified = true;
				// On this path every field is reported as copied.
				return this.metaData.numFields;
				}	    	
				}
	    
		int n = 0;
	    	    	    
		// create index for source fields
		int[] index = new int[source.metaData.numFields];
		// Everything the slow path may change is saved so a failure can undo it: the cursors, the
		// row count and the modified flag here, and copies of the arrays further down.
		int irow_save = source.row;
		int jrow_save = this.row;
		int jnum_rows_save = this.numRows;
		boolean modified_save = this.modified;
		char[] data_save = null;
		char[] temp_src_data = null;
		char[] temp_dst_data = null;
		char[][] table_data_rows_save = null;
		Object[] odata_save = null;
		byte[] opcode_save = null;
		byte[] flags_save = null;
	    
		try {
			// index maps each source field to the first target field with the same type and name,
			// or to -1, and n counts the matches. For example, source fields A:CHAR and B:INT
			// against a target with only B:INT give index {-1, 0} and n = 1.
			for (i = 0, n = 0; i < source.metaData.numFields; i++) 	{
				index[i] = -1;
				for (int j = 0; j < this.metaData.numFields; j++) {
					if ((source.metaData.type[i] == this.metaData.type[j]) &&
						source.metaData.name[i].equals(this.metaData.name[j])) {
						index[i] = j;
						n++;
						break;
						}
					}
				}
			
			// With no common field nothing is changed, and 0 is returned before any state is
			// saved.
			if (n == 0)
				return n;
	    	    	    
			// save all data
			if (this.flags != null) {
				flags_save = new byte[this.flags.length];
				System.arraycopy(this.flags, 0, flags_save, 0, this.flags.length);
				}
			if (this.data != null) {
				data_save = new char[this.data.length];
				System.arraycopy(this.data, 0, data_save, 0, this.data.length);
				}
			if (this.tableDataRows != null) {
				table_data_rows_save = new char[this.tableDataRows.length][];
				System.arraycopy(this.tableDataRows, 0, table_data_rows_save, 0, this.tableDataRows.length);
				}
			if (this.odata != null) {
				odata_save = new Object[this.odata.length];
				System.arraycopy(this.odata, 0, odata_save, 0, this.odata.length);
				}
			if (this.opcode != null) {
				opcode_save = new byte[this.opcode.length];
				System.arraycopy(this.opcode, 0, opcode_save, 0, this.opcode.length);
				}
	    	    
			// copy values
			if (this.recType == TABLE) {
				((JCoTable)this).ensureBufferCapacity(this.numRows+source.numRows);
				// numRows is raised before the per-field loop because setValue rejects a table
				// with zero rows. Raising it first lets the loop write into the new rows of a
				// target that started empty.
				this.numRows += source.numRows;
				}
			else
				ensureBufferCapacity();
	    	    
			for (i = 0; i < source.metaData.numFields; i++) {
				int j, ioffset, ilength, joffset, jlength, itype;
	        	 
				if ((j = index[i]) >= 0) {
					// Each matched field restarts at the first appended row, or at row 0, and
					// walks the rows in step with source.row. That way the source getters and the
					// target setValue both address the right row through their cursors.
					this.row = (this.recType == TABLE) ? jnum_rows_save : 0;
					itype = source.metaData.type[i];
					ioffset = source.metaData.boffset[i];
					ilength = source.metaData.blength[i];
					joffset = this.metaData.boffset[j];
					jlength = this.metaData.blength[j];
					// Only the shorter of the two field lengths is copied raw. A CHAR of 10 copied
					// into a CHAR of 6 keeps the first 6 chars; a CHAR of 6 copied into one of 10
					// is padded with 4 spaces.
					ilength = Math.min(ilength, jlength);
					if ((source.flags[i] & UNINITIALIZED_PARAMETER) != 0)
						this.flags[j] |= UNINITIALIZED_PARAMETER;
					else
						this.flags[j] &= ~UNINITIALIZED_PARAMETER;
	    	    			    	       	    	    	    	    
					// A table target takes every source row; a non-table target takes only the
					// source's current row.
					for (source.row = (this.recType == TABLE) ? 0 : irow_save; source.row < ((this.recType == TABLE) ? source.numRows : irow_save + 1); source.row++) {
						// The char buffers are picked only when rows have fixed-length chars; the
						// object-slot cases go through the getters and setValue and do not use
						// them.
						if (this.rowLength > 0)	{							
							temp_src_data = (source.recType == TABLE) ?	source.tableDataRows[source.row] : source.data;
							temp_dst_data = (this.recType == TABLE) ?	this.tableDataRows[this.row] : this.data;
							}
	    	    	    			    	    
						switch (itype) {
							case JCoMetaData.TYPE_CHAR:
								System.arraycopy(temp_src_data, ioffset, temp_dst_data, joffset, ilength);
								for (int k = ilength; k < jlength; k++)
									temp_dst_data[joffset + k] = ' ';
								break;
							// STRING and XSTRING pass the stored object through setValue. BCD goes
							// through BigDecimal, so it is rescaled to the target's decimals. NUM
							// goes through its digit text, so encodeNUM re-pads it or rejects it
							// for the target length.
							case JCoMetaData.TYPE_STRING:
							case JCoMetaData.TYPE_XSTRING:
								setValue(j, source.getValue(i)); 
								break;
								case JCoMetaData.TYPE_BCD:
								setValue(j, source.getBigDecimal(i));
								break;
							case JCoMetaData.TYPE_NUM:
								setValue(j, source.decodeNUM(i));
								break;
							case JCoMetaData.TYPE_BYTE:
								// BYTE fields copy raw chars and zero-fill any extra target chars.
								System.arraycopy(temp_src_data, ioffset, temp_dst_data, joffset, ilength);
								for (int k = ilength; k < jlength; k++)
									temp_dst_data[joffset + k] = (char)0;
								break;
							// Nested tables and structures are cloned so the two records do not
							// share them.
							case JCoMetaData.TYPE_TABLE:
								JCoTable t = source.getTable(i);
								setValue(j, t == null ? t : (JCoTable) ((DefaultTable)t).clone());
								break;
							case JCoMetaData.TYPE_STRUCTURE:
							{
								JCoStructure s = source.getStructure(i);
								setValue(j, s == null ? s : (JCoStructure) ((DefaultStructure)s).clone());
							}
							break;
							// Remaining types are copied as raw chars, up to the shorter field
							// length.
							default:
								System.arraycopy(temp_src_data, ioffset, temp_dst_data, joffset, ilength);
								break;
							}
						this.row++;		      	
						}
					}
				}
	    	    
			this.modified = true;
			} 
		catch (Throwable t) {
			this.row = jrow_save;
			this.numRows = jnum_rows_save;
			this.data = data_save;
			this.tableDataRows = table_data_rows_save;
			this.odata = odata_save;
			this.opcode = opcode_save;
			this.flags = flags_save;
			this.modified = modified_save;			
			throw t;
			}
		finally {
			// Both cursors are restored on success and on failure alike, because the copy loop
			// moved them.
			source.row = irow_save;
			this.row = jrow_save;			
			}
		// The result counts matched fields, not rows.
		return n;
	}    			
	
	public int getFieldCount() {
		return metaData.numFields;
		}
	
	public AbstractMetaData getMetaData() {
		return metaData;
		}
	
	/**
	 * Returns the current row's value as the Java type chosen by the field type. INT kinds give
	 * Integer and FLOAT gives Double; DATE and TIME give Date; BCD and DECF give BigDecimal; BYTE
	 * and XSTRING give byte arrays; NUM, CHAR and STRING give text; nested kinds give their
	 * records. ABAPOBJECT slots are read without creating an object, so an unset one gives null.
	 */
	public Object getValue(int index) {
		checkRowCapacity();
		int itype = metaData.type[index];
		switch(itype) {
		case JCoMetaData.TYPE_INT:
		case JCoMetaData.TYPE_INT1:
		case JCoMetaData.TYPE_INT2:
			return new Integer(decodeINT(index));
    case JCoMetaData.TYPE_FLOAT:
      return new Double(decodeFLOAT(index));
    case JCoMetaData.TYPE_DATE:
      return decodeDATE(index);
    case JCoMetaData.TYPE_TIME:
      return decodeTIME(index);
    case JCoMetaData.TYPE_BYTE:
    	return decodeBYTE(index);
    case JCoMetaData.TYPE_BCD:
      // BCD is rebuilt from its decimal text, so the scale equals the field's decimals: with 2
      // decimals the value reads 12.50, not 12.5.
      return new BigDecimal(decodeBCD(index));
    case JCoMetaData.TYPE_NUM:
      return decodeNUM(index);
    case JCoMetaData.TYPE_STRING:
    	return decodeSTRING(index);
    case JCoMetaData.TYPE_XSTRING:
    	return decodeXSTRING(index);
    case JCoMetaData.TYPE_CHAR:
      return decodeCHAR(index);
			case JCoMetaData.TYPE_TABLE:
				return decodeTABLE(index);
    case JCoMetaData.TYPE_STRUCTURE:
      return decodeSTRUCTURE(index);
		case JCoMetaData.TYPE_ABAPOBJECT:
			return decodeABAPOBJECT(index, false);
			case JCoMetaData.TYPE_DECF16:
			case JCoMetaData.TYPE_DECF34:
			return decodeDecFloat(index);
		default:
      throw createConversionException(index, "object");
		}
	}
	
	/**
	 * Text form of the current row's field. An index at or beyond the field count fails with
	 * ArrayIndexOutOfBoundsException before the metadata arrays are read.
	 */
	public String getString(int index) {		
		checkRowCapacity();	
		if (metaData.getFieldCount() <= index)
			throw new ArrayIndexOutOfBoundsException("record "+this.getMetaData().getName()+" has only "+ metaData.getFieldCount() +" columns");		
		int itype = metaData.type[index];
		switch(itype) {
			case JCoMetaData.TYPE_INT:	
			case JCoMetaData.TYPE_INT1:
			case JCoMetaData.TYPE_INT2:
			return Integer.toString(decodeINT(index));
    case JCoMetaData.TYPE_FLOAT:
      return Double.toString(decodeFLOAT(index));
    // An 8-char DATE gets dashes after positions 4 and 6, which gives the yyyy-MM-dd layout. Other
    // lengths, such as a blank field trimmed to empty, come back unchanged.
    case JCoMetaData.TYPE_DATE: {
		String date = decodeCHAR(index);
		if (date != null && date.length() == 8) {
			char buffer[] = new char[10];
			date.getChars(0, 4, buffer, 0);					 // yyyy
			buffer[4] = '-';
			date.getChars(4, 6, buffer, 5);    // mm
			buffer[7] = '-';
			date.getChars(6, 8, buffer, 8);   // dd
			return new String(buffer);
			}
		return date;
		}
    // A 6-char TIME gets colons, so 123456 becomes 12:34:56; other lengths come back unchanged.
    case JCoMetaData.TYPE_TIME: {
		String time = decodeCHAR(index);
		if (time != null && time.length() == 6) {
			char buffer[] = new char[8];
			time.getChars(0, 2, buffer, 0);	    // hh
			buffer[2] = ':';	
			time.getChars(2, 4, buffer, 3);		// mm
			buffer[5] = ':';	
			time.getChars(4, 6, buffer, 6);		// ss
			return new String(buffer);
			}
		return time;
		}
    // Raw bytes and XSTRING content are shown as hex text.
    case JCoMetaData.TYPE_BYTE:
      return Codecs.Hex.encode(decodeBYTE(index));
    case JCoMetaData.TYPE_NUM:
      return decodeNUM(index);
    case JCoMetaData.TYPE_BCD:
      return decodeBCD(index);
    case JCoMetaData.TYPE_STRING:
    	return decodeSTRING(index);
    case JCoMetaData.TYPE_XSTRING:
    	return Codecs.Hex.encode(decodeXSTRING(index));
    case JCoMetaData.TYPE_CHAR:
      return decodeCHAR(index);
			// Tables and structures have no text value, so their field name is returned instead.
			case JCoMetaData.TYPE_TABLE:
			case JCoMetaData.TYPE_STRUCTURE:
				return metaData.name[index];
			// DECF values are rendered in plain notation, without exponent, from their big-endian
			// bytes.
			case JCoMetaData.TYPE_DECF16: {
				byte[] value = decodeBYTE(index);
				return DecFloat.toPlainString(DecFloatType.DECFLOAT16_BE, value, 0, value.length);
			}
			case JCoMetaData.TYPE_DECF34: {
				byte[] value = decodeBYTE(index);
				return DecFloat.toPlainString(DecFloatType.DECFLOAT34_BE, value, 0, value.length);
			}
    default:
      throw createConversionException(index, "java.lang.String");
    }
  }
	
	/**
	 * CHAR and NUM fields give their single significant char. Trailing spaces are ignored, so A
	 * followed by spaces gives A and an all-space field gives a space, while AB fails. STRING
	 * gives its only char, or a space when it is null or empty.
	 */
	public char getChar(int index) {
		int itype = metaData.type[index];
		switch(itype) {			
			case JCoMetaData.TYPE_CHAR:
			case JCoMetaData.TYPE_NUM:
				int len = metaData.blength[index];
				int i = metaData.blength[index] + metaData.boffset[index] - 1;
				char[] temp_data = (recType == TABLE) ? tableDataRows[row] : data;
				while (len > 1 && temp_data[i] == ' ') {
					len--;
					i--;
					}
				if (len == 1)
					return temp_data[metaData.boffset[index]];
			else
					throw createConversionException(index, "char");
			case JCoMetaData.TYPE_STRING:
			String value = decodeSTRING(index);
				if (value == null || value.length() == 0) 
					return ' ';
				else if (value.length() == 1) 
					return value.charAt(0);
				else
					throw createConversionException(index, "char");
			default:
				throw createConversionException(index, "char");	
			}
		}
		
	/**
	 * NUM, STRING and CHAR go through getChar and succeed when the char code fits a signed byte,
	 * so '7' gives 55. Longer text, or a code above 127, falls through to the final exception.
	 * BYTE and XSTRING need exactly one byte, and the INT kinds need a value from -128 to 127.
	 */
	public byte getByte(int index)
	{
		switch(metaData.type[index]) {
			case JCoMetaData.TYPE_NUM			:
			case JCoMetaData.TYPE_STRING	:
            case JCoMetaData.TYPE_CHAR      : try {
                                              char c = getChar(index);
                                              byte b = (byte)c;
                                              if(b == c) {
                                                return b;
                                              }
                                          } catch(ConversionException ce) {
                                            // ignore it and throw a proper exception
                                              }
            break;
            case JCoMetaData.TYPE_BYTE			:
										if(metaData.getByteLength(index) == 1) {
                    byte b[] = decodeBYTE(index);
										return b[0];
                    }
                    break;
            case JCoMetaData.TYPE_INT			:
		    case JCoMetaData.TYPE_INT1			:
		    case JCoMetaData.TYPE_INT2		: int i = decodeINT(index);
		    								  byte c = (byte)i;
		    								  if(i == c) {
		    									return c;
		    								  }
		    								  break;
		                             		                         
			case JCoMetaData.TYPE_XSTRING	: byte bx[] = decodeXSTRING(index);
										if(bx.length == 1) {
										return bx[0];
					}
                                break;          
		}
		throw createConversionException(index, "byte");
	}
				
		public final byte getByte(java.lang.String fieldName) {
			return getByte(metaData.indexOf(fieldName));		
		}
		
	/**
	 * Reads the value as a double and narrows it with a cast, so precision beyond float is lost
	 * rather than rejected. Any conversion failure is reported with float as the target.
	 */
	public float getFloat(int index)
	{
        try 
        {
            double value = getDouble(index);
            return (float)value;            
        } 
        catch (ConversionException ce)
        {
            throw createConversionException(index, "float");
        }	
	}
		
		public final float getFloat(java.lang.String fieldName)	{
			return getFloat(metaData.indexOf(fieldName));		
		}
		
	/**
	 * Returns the value of a specified field as a signed short in the Java programming language.
	*/
	public short getShort(int index)
	{
		// Each branch either shows that the value fits a short or throws a ConversionException
		// that names short as the target.
		checkRowCapacity();
		
		switch(metaData.type[index]) {
      
			// BCD text may have only zeros after the point, so 12.00 gives 12, while
			// getIntegerNumber rejects 12.50.
			case JCoMetaData.TYPE_BCD					: String str = decodeBCD(index);
                                  								  try { return Short.parseShort(getIntegerNumber(str)); }
                                  								  catch (NumberFormatException e) {
                                  									  throw createConversionException(e, index, "short");
                                  									  }
                                  								  
		    // decodeNUMBER trims CHAR text and moves a trailing sign to the front, so 42 followed
		    // by a minus parses as -42.
		    case JCoMetaData.TYPE_CHAR  	 			: try { return Short.parseShort(decodeNUMBER(index)); }
		                                			  catch (NumberFormatException ex) {
														   throw createConversionException(index, "short");}
		    case JCoMetaData.TYPE_NUM        		: try { return Short.parseShort(decodeNUM(index)); }
		                                			  catch (NumberFormatException ex) {
														  throw createConversionException(index, "short");}                              					  
			
			case JCoMetaData.TYPE_INT			 			:	
			case JCoMetaData.TYPE_INT1					: 
		  // The cast keeps the low 16 bits, so a value that changes under it does not fit. For
		  // example, 40000 casts to -25536 and is rejected.
		  case JCoMetaData.TYPE_INT2  				: int value = decodeINT(index);
                                     			  short casted_value = (short)value;
		                                  		  if (casted_value != value)
			                               					throw createConversionException(index, "short");
        		                               		  return casted_value;
        
			// A float must be a whole number inside the short range: 3.0 gives 3, while 3.5 fails
			// the comparison.
			case JCoMetaData.TYPE_FLOAT					: double dval = decodeFLOAT(index);
														  short ival = (short)dval;
														  if (ival != dval)
														  	throw createConversionException(index, "short");
														  return ival;				  		
                          				
			// A BYTE of at most two bytes is read big-endian, with each byte taken unsigned, so 01
			// 02 gives 258. The result wraps into the signed short range, so FF FF gives -1.
			case JCoMetaData.TYPE_BYTE					: byte[] b = decodeBYTE(index);
                                  								  if (metaData.length[0][index] <= 2) {
                                  								  short byte_value = 0;
				                                					for(int i = 0; i < b.length; i++)
            	    	                                byte_value = (short)(byte_value << 8 | (0xff & (char)b[i]));
                	    	                                return byte_value;
														                                          }
                          								  throw createConversionException(index, "short");

			case JCoMetaData.TYPE_STRING				:	try { return Short.parseShort(decodeSTRING(index)); }
                                  				  				  catch (NumberFormatException ex) {
															 		   throw createConversionException(index, "short");} 

    	// A null XSTRING reads as 0; up to two bytes are combined as for BYTE.
    	case JCoMetaData.TYPE_XSTRING				:	b = decodeXSTRING(index);
                                  								  if (b == null)
                                  									  return 0;
                                  								  else if (b.length <= 2) {
                                  								  short xstring_value = 0;
				                                					for(int i = 0; i < b.length; i++)
            	    	                                				xstring_value = (short)(xstring_value << 8 | (0xff & (char)b[i]));
                	    	                                				return xstring_value;
														                                          }
                          								  throw createConversionException(index, "short");

			// DECF goes through its plain text, so the zero-fraction rule of BCD applies here too.
			case JCoMetaData.TYPE_DECF16:
			case JCoMetaData.TYPE_DECF34:
				String sbd = decodeDecFloat(index).toPlainString();
				try {
					return Short.parseShort(getIntegerNumber(sbd));
				}
				catch (NumberFormatException e) {
					throw createConversionException(e, index, "short");
				}
		  	
			default:
				throw createConversionException(index, "short");	
			}		
		} 
		
  
	/**
	 * Returns the value of a specified field as a signed integer in the Java programming language.
	 */
	public int getInt(int index)
	{
		// Follows the same rules as getShort with int limits; each failing branch names int as the
		// target.
		checkRowCapacity();
				
		switch(metaData.type[index]) {
			// As in getShort, BCD text needs an all-zero fraction, and Integer.parseInt then
			// rejects values beyond the int range.
			case JCoMetaData.TYPE_BCD					:	String str = decodeBCD(index);
                                  						try { return Integer.parseInt(getIntegerNumber(str)); }
                                  						catch (NumberFormatException e) {
                                  								throw createConversionException(e, index, "int");}
		    case JCoMetaData.TYPE_CHAR  	 			: try { return Integer.parseInt(decodeNUMBER(index));}
		                                			  catch (NumberFormatException ex) {
														  	throw createConversionException(index, "int");
														  }
		    case JCoMetaData.TYPE_NUM        			: try { return Integer.parseInt(decodeNUM(index));}
		                                			  catch (NumberFormatException ex) {
														  	throw createConversionException(index, "int");}                              					  
   		  	// BYTE fields of up to four bytes are combined big-endian, so 00 00 01 00 gives 256
   		  	// and FF FF FF FF gives -1. Longer fields fail.
   		  	case JCoMetaData.TYPE_BYTE					:
					                                      if (metaData.length[0][index] <= 4) {
                                                      		byte[] b = decodeBYTE(index);
							                                int byte_value = 0;
                                                    		for(int i = 0; i < b.length; i++)
                                                        	byte_value = byte_value << 8 | (0xff & (char)b[i]);
		                                                    return byte_value;
        		                                          }
                          								throw createConversionException(index, "int");
                          								  		 	  
			case JCoMetaData.TYPE_INT					: return decodeINT(index);
			case JCoMetaData.TYPE_INT1					: return decodeINT(index);
			case JCoMetaData.TYPE_INT2     				: return decodeINT(index);
        
			// The int cast saturates at the int limits and drops fractions, so the comparison with
			// the double rejects both 2.5 and 3e10.
			case JCoMetaData.TYPE_FLOAT					: double dval = decodeFLOAT(index);
                               									  int ival = (int)dval;
                               									  if (ival != dval)
                               									        throw createConversionException(index, "int");
			                               						  return ival;
			
			case JCoMetaData.TYPE_STRING				:	try { return Integer.parseInt(decodeSTRING(index)); }
                                  						catch (NumberFormatException ex) {
									    					  throw createConversionException(index, "int");}

	        // A null XSTRING reads as 0; up to four bytes are combined as for BYTE.
	        case JCoMetaData.TYPE_XSTRING				:	byte[] b = decodeXSTRING(index);
                                  								  if (b == null)
                                  									  return 0;
                                  								  else if (b.length <= 4) {
                                  								  int xstring_value = 0;
				                                					for(int i = 0; i < b.length; i++)
            	    	                                				xstring_value = xstring_value << 8 | (0xff & (char)b[i]);
                	    	                                			return xstring_value;
														                 }
                          								  throw createConversionException(index, "int");

			case JCoMetaData.TYPE_DECF16:
			case JCoMetaData.TYPE_DECF34:
				String sbd = decodeDecFloat(index).toPlainString();
				try {
					return Integer.parseInt(getIntegerNumber(sbd));
				}
				catch (NumberFormatException e) {
					throw createConversionException(e, index, "int");
				}
			
			default:
				throw createConversionException(index, "int");
			}		
		}
	
	/**
	* Returns the value of a specified field as a signed long in the Java programming language.
	*/
	public long getLong(int index)
	{
		// Follows the same rules as getInt with long limits. BYTE fields have no case here and
		// fail.
		checkRowCapacity();
				
		switch(metaData.type[index]) {
			// BCD text needs an all-zero fraction; Long.parseLong then enforces the long range.
			case JCoMetaData.TYPE_BCD					:	String str = decodeBCD(index);
                                  				              try { return Long.parseLong(getIntegerNumber(str));}                                   				              catch (NumberFormatException e) {
														  throw createConversionException(e, index, "long");}
		    case JCoMetaData.TYPE_CHAR  	 			: try { return Long.parseLong(decodeNUMBER(index)); }
		                                			  catch (NumberFormatException ex) {
														   throw createConversionException(index, "long");}
		    case JCoMetaData.TYPE_NUM        			:	try { return Long.parseLong(decodeNUM(index)); }
		                                			  catch (NumberFormatException ex) {
														   throw createConversionException(index, "long");}                              					  
                          								  

			// INT kinds widen to long without loss.
			case JCoMetaData.TYPE_INT						:	return decodeINT(index);
			case JCoMetaData.TYPE_INT1					:	return decodeINT(index);
			case JCoMetaData.TYPE_INT2					:	return decodeINT(index);
        
          // The long cast saturates and drops fractions, so only whole numbers inside the long
          // range pass.
          case JCoMetaData.TYPE_FLOAT					:	double dval = decodeFLOAT(index);
                                  								  long ival = (long)dval;
                                  								  if (ival != dval)
                                  									  throw createConversionException(index, "long");
                                  								  return ival;
			
			case JCoMetaData.TYPE_STRING				:	try { return Long.parseLong(decodeSTRING(index));}
                                  								  catch (NumberFormatException e) {
                                  									  throw createConversionException(index, "long");
                                  								  }

		  	// A null XSTRING reads as 0; up to eight bytes are combined big-endian.
		  	case JCoMetaData.TYPE_XSTRING				:	byte[] b = decodeXSTRING(index);
                                  								  if (b == null)
                                  									  return 0;
                                  								  else if (b.length <= 8) {
                                  								  long xstring_value = 0;
				                                					for(int i = 0; i < b.length; i++)
            	    	                                				xstring_value = xstring_value << 8 | (0xff & (char)b[i]);
                	    	                              				  return xstring_value;
														                 }
                          								  throw createConversionException(index, "long");

			case JCoMetaData.TYPE_DECF16:
			case JCoMetaData.TYPE_DECF34:
				String sbd = decodeDecFloat(index).toPlainString();
				try {
					return Long.parseLong(getIntegerNumber(sbd));
				}
				catch (NumberFormatException e) {
					throw createConversionException(e, index, "long");
				}
			
			default					:	throw createConversionException(index, "long");
			}		
		}
	
	/**
	 * Builds the BigInteger from the field's decimal text. Any NumberFormatException becomes a
	 * ConversionException naming BigInteger.
	 */
	public BigInteger getBigInteger(int index)
	{
		checkRowCapacity();
				
		// BigInteger text takes no decimal point, so BCD text that contains a point ends in the
		// conversion exception.
		switch(metaData.type[index]) {
			case JCoMetaData.TYPE_BCD					:	try { return new BigInteger(decodeBCD(index)); }
		                               					catch (NumberFormatException ex) {
               												   throw createConversionException(index, "java.math.BigInteger");
               												}
            // decodeNUMBER gives 0 for a blank CHAR and moves a trailing minus to the front.
            case JCoMetaData.TYPE_CHAR  	 			: try { return new BigInteger(decodeNUMBER(index)); }
		                                			  catch (NumberFormatException ex) {
														   throw createConversionException(index, "java.math.BigInteger");
														}
		    case JCoMetaData.TYPE_NUM        			:	try { return new BigInteger(decodeNUM(index)); }
		                                			  catch (NumberFormatException ex) {
														   throw createConversionException(index, "java.math.BigInteger");}                              					  
                          															 		  
			case JCoMetaData.TYPE_INT						:	try { return new BigInteger(Integer.toString(decodeINT(index))); }
		                                  			  		  catch (NumberFormatException ex) {
															 	throw createConversionException(index, "java.math.BigInteger");}
			case JCoMetaData.TYPE_INT1					:	try { return new BigInteger(Integer.toString(decodeINT(index))); }
		                                  			  		  catch (NumberFormatException ex) {
															 	throw createConversionException(index, "java.math.BigInteger");}
			case JCoMetaData.TYPE_INT2					:	try { return new BigInteger(Integer.toString(decodeINT(index))); }
		                                  			  		  catch (NumberFormatException ex) {
															 	throw createConversionException(index, "java.math.BigInteger");}
        
			case JCoMetaData.TYPE_STRING				:	try { return new BigInteger(decodeSTRING(index)); }
		                               									  catch (NumberFormatException ex) {
               															   throw createConversionException(index, "java.math.BigInteger");}
			
			// toBigInteger drops any fraction, so 12.9 gives 12.
			case JCoMetaData.TYPE_DECF16:
			case JCoMetaData.TYPE_DECF34:
				return decodeDecFloat(index).toBigInteger(); 
			
			default					:	throw createConversionException(index, "java.math.BigInteger");
			}		
		}

	
	/**
	 * Returns the value of a specified field as a double in the Java programming language.
	 */
	public double getDouble(int index) {
		// Text kinds are parsed with Double.valueOf. BCD and DECF values with more digits than a
		// double holds come back rounded.
		checkRowCapacity();
				
		switch(metaData.type[index]) {
			case JCoMetaData.TYPE_BCD			:	try { return Double.valueOf(decodeBCD(index)); }
								                    catch (NumberFormatException ex) {
														throw createConversionException(index, "double");
														}
		    case JCoMetaData.TYPE_CHAR  	 	: 	try { return Double.valueOf(decodeNUMBER(index)); }
		                                		  	catch (NumberFormatException ex) {
														throw createConversionException(index, "double");}
		    case JCoMetaData.TYPE_NUM        	:	try { return Double.valueOf(decodeNUM(index)); }
		                                		  	catch (NumberFormatException ex) {
															throw createConversionException(index, "double");}
          
			case JCoMetaData.TYPE_FLOAT			:	return decodeFLOAT(index);
			case JCoMetaData.TYPE_INT				:	return decodeINT(index);
			case JCoMetaData.TYPE_INT1			:	return decodeINT(index);
			case JCoMetaData.TYPE_INT2			:	return decodeINT(index);
        
			case JCoMetaData.TYPE_STRING		:	try { return Double.valueOf(decodeSTRING(index)); }
                                  								  catch (NumberFormatException ex) {
		                                  							  throw createConversionException(index, "double");}
			
			case JCoMetaData.TYPE_DECF16		:
			case JCoMetaData.TYPE_DECF34		:	return decodeDecFloat(index).doubleValue();
			
			default									:	throw createConversionException(index, "double");
			}		
		}	
		
	/**
	 * Text kinds parse directly into BigDecimal, and BCD keeps the field's scale.
	 */
	public BigDecimal getBigDecimal(int index)
	{
		checkRowCapacity();
				
		switch(metaData.type[index]) {
			case JCoMetaData.TYPE_BCD			:	try { return new BigDecimal(decodeBCD(index)); }
		                                			  catch (NumberFormatException ex) {
														   throw createConversionException(index, "java.math.BigDecimal");}
		    case JCoMetaData.TYPE_CHAR  	 	:	try { return new BigDecimal(decodeNUMBER(index)); }
		                                  		  	catch (NumberFormatException ex){
														throw createConversionException(index, "java.math.BigDecimal");}
	        case JCoMetaData.TYPE_NUM           :	try { return new BigDecimal(decodeNUM(index)); }
		                               				catch (NumberFormatException ex) {
														throw createConversionException(index, "java.math.BigDecimal");}                              					  
                          								  

			// new BigDecimal(double) keeps the exact binary value, so it is rounded half-even to
			// the field's decimals: 0.1 with 2 decimals gives 0.10.
			case JCoMetaData.TYPE_FLOAT			:	try { BigDecimal bd = new BigDecimal(decodeFLOAT(index));
                                          					  return bd.setScale(metaData.decimals[index], BigDecimal.ROUND_HALF_EVEN); }
                                  								  catch (NumberFormatException ex) {
                                  									  throw createConversionException(index, "java.math.BigDecimal");
                                  								  			}
			case JCoMetaData.TYPE_INT			:	try { return new BigDecimal(decodeINT(index)); }
		                               					  catch (NumberFormatException ex) {
															throw createConversionException(index, "java.math.BigDecimal");}
			case JCoMetaData.TYPE_INT1			:	try { return new BigDecimal(decodeINT(index)); }
		                               					  catch (NumberFormatException ex) {
											  				throw createConversionException(index, "java.math.BigDecimal");}
			case JCoMetaData.TYPE_INT2			:	try { return new BigDecimal(decodeINT(index)); }
		                               					  catch (NumberFormatException ex) {
												    		throw createConversionException(index, "java.math.BigDecimal");}
        
			case JCoMetaData.TYPE_STRING		:	try { return new BigDecimal(decodeSTRING(index)); }
		                               					  catch (NumberFormatException ex) {
		                               						throw createConversionException(index, "java.math.BigDecimal");}
			case JCoMetaData.TYPE_DECF16		:	
			case JCoMetaData.TYPE_DECF34		:	try { return decodeDecFloat(index); }
														  catch (NumberFormatException ex) {
														   	throw createConversionException(index, "java.math.BigDecimal");}
			default									:	throw createConversionException(index, "java.math.BigDecimal");
			}
		}
	
		/**
		 * CHAR and DATE fields parse as dates, while a TIME field yields its time as a Date. Empty
		 * or all-zero dates give null.
		 */
		public Date getDate(int index)
		{
			checkRowCapacity();
				
	    switch(metaData.type[index]) {
			case JCoMetaData.TYPE_CHAR	:
			case JCoMetaData.TYPE_DATE	: return decodeDATE(index);
			case JCoMetaData.TYPE_TIME	: return decodeTIME(index);
			default				: throw createConversionException(index, "java.util.Date");}
		}
	
		/**
		 * Mirrors getDate: CHAR and TIME fields parse as times, and a DATE field yields its date.
		 */
		public Date getTime(int index)
		{
			checkRowCapacity();
				
	    switch(metaData.type[index]) {
			case JCoMetaData.TYPE_CHAR	:
			case JCoMetaData.TYPE_TIME	: return decodeTIME(index);
			case JCoMetaData.TYPE_DATE	: return decodeDATE(index);
			default						: throw createConversionException(index, "java.util.Date");}
		}		
		
		/**
		 * CHAR text is trimmed of trailing spaces and then UTF-8 encoded. BYTE gives a new array
		 * of the field's byte length, XSTRING returns the stored array itself, and DECF returns
		 * its raw big-endian bytes.
		 */
		public byte[] getByteArray(int index)
		{
	    	checkRowCapacity();
				
	    	switch(metaData.type[index]) {
	    		case JCoMetaData.TYPE_CHAR    	:	try { return decodeCHAR(index).getBytes("UTF-8"); }
                                    			catch (java.io.UnsupportedEncodingException uee) {
													throw createConversionException(index, "byte[]");}
				case JCoMetaData.TYPE_BYTE  	:    	return decodeBYTE(index);
		    	case JCoMetaData.TYPE_STRING    :	try { return decodeSTRING(index).getBytes("UTF-8"); }
                                    			catch (java.io.UnsupportedEncodingException uee) {
													throw createConversionException(index, "byte[]");}
		    	case JCoMetaData.TYPE_XSTRING   :	return decodeXSTRING(index);
		    	case JCoMetaData.TYPE_DECF16	:
		    	case JCoMetaData.TYPE_DECF34	:	return decodeBYTE(index);
       
	    		default				            :   throw createConversionException(index, "byte[]");
				}       		        							
		}

		/**
		 * Unlike getString, the fixed-length kinds return all blength chars, padding spaces
		 * included. STRING returns a new array holding its text.
		 */
		public char[] getCharArray(int index) {
			checkRowCapacity();
				
			switch(metaData.type[index]) {
				case JCoMetaData.TYPE_CHAR				:
				case JCoMetaData.TYPE_DATE				:
				case JCoMetaData.TYPE_TIME				:
				case JCoMetaData.TYPE_NUM				: return decodeCHARARRAY(index);

				case JCoMetaData.TYPE_STRING		:
					{
					String value = decodeSTRING(index);
					char result[] = new char[value.length()];
					value.getChars(0, value.length(), result, 0);
						return result;
				}
				default						: throw createConversionException(index, "char[]");}
			}
					
		/**
		 * BYTE and XSTRING stream their bytes, while STRING and CHAR stream their UTF-8 encoding.
		 * Every Java platform supports UTF-8, so the encoding exception is turned into an Error.
		 */
		public InputStream getBinaryStream(int index)
		{
	    	checkRowCapacity();
				
	    	switch(metaData.type[index]) {
		    	case JCoMetaData.TYPE_BYTE		:	return new java.io.ByteArrayInputStream(decodeBYTE(index));
        
		    	case JCoMetaData.TYPE_XSTRING	:	return new java.io.ByteArrayInputStream(decodeXSTRING(index));
        
		    	case JCoMetaData.TYPE_STRING    : try { return new java.io.ByteArrayInputStream(decodeSTRING(index).getBytes("UTF-8")); }
                                    			  catch (java.io.UnsupportedEncodingException ex) {
													throw new Error(ex); // should never happen
												  }
		    	
		    	case JCoMetaData.TYPE_CHAR    	:	try { return new java.io.ByteArrayInputStream(decodeCHAR(index).getBytes("UTF-8")); }
                                    			  catch (java.io.UnsupportedEncodingException ex) {
													throw new Error(ex); // should never happen
												  }
       
	    		default						: throw createConversionException(index, "java.io.InputStream");}
			}
			
		/**
		 * Returns readers over the trimmed CHAR text or the STRING text.
		 */
		public java.io.Reader getCharacterStream(int index)
		{
	    	checkRowCapacity();
				
	    	switch(metaData.type[index]) {
		    	case JCoMetaData.TYPE_CHAR		:	return new java.io.StringReader(decodeCHAR(index));
		    	case JCoMetaData.TYPE_STRING	:	return new java.io.StringReader(decodeSTRING(index));
       
	    		default							: throw createConversionException(index, "java.io.Reader");}
				}
		
		/**
		 * Returns the nested table of the current row, after decodeTABLE has called firstRow on
		 * it.
		 */
		public DefaultTable getTable(int index) {		
			checkRowCapacity();
				
			int itype = metaData.type[index];
			if (itype == JCoMetaData.TYPE_TABLE)
		    	return decodeTABLE(index);
			else
		    	throw createConversionException(index, "TableRecord");
			}

		/**
		 * Returns the stored object or null; no instance is created here.
		 */
		public DefaultAbapObject getAbapObject(int index) {
			checkRowCapacity();
			int itype = metaData.type[index];
			if (itype == JCoMetaData.TYPE_ABAPOBJECT)
				return decodeABAPOBJECT(index, false);
			else
				throw createConversionException(index, "AbapObject");
			}

		/**
		 * Returns the nested structure stored in the current row's slot, or fails for any other
		 * field type.
		 */
		public DefaultStructure getStructure(int index) {		
			checkRowCapacity();
				
			int itype = metaData.type[index];
			if (itype == JCoMetaData.TYPE_STRUCTURE)
		    	return decodeSTRUCTURE(index);
			else
		    	throw createConversionException(index, "StructureRecord");
			}

		/**
		 * Nested structures and tables become a document of their own, named after the field;
		 * other fields become a single element. Any exception on the way becomes a
		 * ConversionException with XML as the target.
		 */
		public String toXML(int index) {		
		try {
	    	switch(metaData.type[index]) {
		    	case JCoMetaData.TYPE_STRUCTURE	: return XMLWriter.createXMLDocument(decodeSTRUCTURE(index), metaData.name[index]);
		    	case JCoMetaData.TYPE_TABLE		: return XMLWriter.createXMLDocument(decodeTABLE(index), metaData.name[index]);
	    		default							: return new XMLWriter().element(this, index).toString();
				}		
			}
		catch(Exception ex) { ; }
		throw createConversionException(index, "XML");
		}
	
		public String toXML(String fieldName) {
			return toXML(metaData.indexOf(fieldName));
			}
	
		/**
		 * Writes the whole record as an XML document named after the record.
		 */
		public String toXML() {
			return XMLWriter.createXMLDocument(this, metaData.recName);		
			}
	
		/**
		 * Converts text for the field type and stores it in the current row. Null or empty text
		 * resets the field through setDefault, which also counts as setting it. Parse failures set
		 * conversion_error, so every type reports through one exception that quotes the value. The
		 * UNINITIALIZED_PARAMETER bit is cleared only when nothing was thrown.
		 */
		public void setValue(int index, java.lang.String value) {
			checkRowCapacity();
				
			if (value == null || value.length() == 0) {
				setDefault(index);
				return ;
			}
			
			boolean conversion_error = false;
			int itype = metaData.type[index];
			switch(itype) {
			// CHAR text is truncated or space-padded to the field length. XSTRING and BYTE take
			// hex text.
			case JCoMetaData.TYPE_CHAR   		: 	 encodeCHAR(value, index); break;
			case JCoMetaData.TYPE_STRING  	:	 encodeSTRING(value, index); break;			
			case JCoMetaData.TYPE_XSTRING 	:    encodeXSTRING(Codecs.Hex.decode(value), index); break;						
			// INT kinds parse as int. encodeINT then enforces 0 to 255 for INT1 and -32768 to
			// 32767 for INT2 with its own exception.
			case JCoMetaData.TYPE_INT			:	 
			case JCoMetaData.TYPE_INT1    	:	 
			case JCoMetaData.TYPE_INT2    	:
			try {
					 encodeINT(Integer.parseInt(value), index);
				}
			catch(NumberFormatException ex) {
					conversion_error = true;
				}
			break;			    
			case JCoMetaData.TYPE_FLOAT		:
				try {
					Double dble = new Double(value);
					encodeFLOAT(dble, index);
				}
			catch(NumberFormatException ex) {
					conversion_error = true;
				}
			break;			    
			// DATE accepts yyyy-MM-dd or yyyyMMdd plus the all-zero and all-nine forms. TIME
			// accepts HH:mm:ss, HHmmss or the 24:00:00 forms.
			case JCoMetaData.TYPE_DATE    	:	
				try {
					encodeDATE(value, index);
				}
			catch(Exception ex) {
					conversion_error = true;
				}
			break;			    
			case JCoMetaData.TYPE_TIME    	:	
				try {
				 	encodeTIME(value, index);
				}
			catch(Exception ex) {
					conversion_error = true;
				}
			break;			    
				case JCoMetaData.TYPE_BYTE		:	try
							{
									encodeBYTE(Codecs.Hex.decode(value), index);
							}
							catch(NumberFormatException ex) {
							conversion_error = true;
							}
							break;
						// NUM text must be digits only. Leading zeros do not count against the
						// field length, so 007 fits a NUM of 1.
						case JCoMetaData.TYPE_NUM			:	try
							{
							encodeNUM(value, index);
							}
							catch(NumberFormatException ex) {
							conversion_error = true;
							}
			break;			    
			// BCD text may carry spaces, a sign and a point. encodeBCD throws its own
			// ConversionException when the digits do not fit.
			case JCoMetaData.TYPE_BCD			:	
							encodeBCD(value.length() > 0 ? value : "0", index);
				break;										  					
			// For DECF, malformed numbers are reported like the other types. Other runtime
			// failures of the DecFloat conversion get a message that includes their cause.
			case JCoMetaData.TYPE_DECF16	:
			case JCoMetaData.TYPE_DECF34	:
				try {
							encodeDecFloat(new BigDecimal(value), index);
						}
						catch(NumberFormatException ex){				   							
							conversion_error = true;
						}
						catch (RuntimeException ex) {
							throw new ConversionException(new StringBuilder(200).append("Cannot convert a value of '").append(value).append("' from type java.lang.String to ").append(AbstractMetaData.getJCOTypeString(metaData.type[index])).append(" at field ").append(metaData.name[index]).append(", caused by ").append(ex.toString()).toString());
						}
				break;										  					
			default						:	conversion_error = true;
		}
		if (conversion_error)
			throw createConversionException(index, "java.lang.String", value);
		flags[index] &= ~UNINITIALIZED_PARAMETER;
		setModified(row);
	}
	public final String getClassNameOfValue(java.lang.String fieldName) {
		return metaData.getClassNameOfField(metaData.indexOf(fieldName));
		}
 
	/**
	 * The name-based getters resolve the field through metaData.indexOf and delegate to the
	 * index-based ones, so they share all their checks and conversions.
	 */
	public final Object getValue(java.lang.String fieldName) {
		return getValue(metaData.indexOf(fieldName));		
	}
	public final java.lang.String getString(java.lang.String fieldName) {
		return getString(metaData.indexOf(fieldName));		
	}

  public final char getChar(java.lang.String fieldName) {
    return getChar(metaData.indexOf(fieldName));
	}

  public final short getShort(java.lang.String fieldName) {
    return getShort(metaData.indexOf(fieldName));
 	}
  
  public final int getInt(java.lang.String fieldName) {
    return getInt(metaData.indexOf(fieldName));		
	}

  public final long getLong(java.lang.String fieldName) {
    return getLong(metaData.indexOf(fieldName));		
	}

  public final BigInteger getBigInteger(java.lang.String fieldName) {
    return getBigInteger(metaData.indexOf(fieldName));		
	}

  public final double getDouble(java.lang.String fieldName) {
    return getDouble(metaData.indexOf(fieldName));		
	}
  
  public final BigDecimal getBigDecimal(java.lang.String fieldName) {
    return getBigDecimal(metaData.indexOf(fieldName));		
	}

  public final Date getDate(java.lang.String fieldName) {
    return getDate(metaData.indexOf(fieldName));		
	}
  
  public final Date getTime(java.lang.String fieldName) {
    return getTime(metaData.indexOf(fieldName));		
	}

  public final byte[] getByteArray(java.lang.String fieldName) {
    return getByteArray(metaData.indexOf(fieldName));		
	}

  public final char[] getCharArray(java.lang.String fieldName) {
    return getCharArray(metaData.indexOf(fieldName));		
}
  public final java.io.InputStream getBinaryStream(java.lang.String fieldName) {
    return getBinaryStream(metaData.indexOf(fieldName));		
	}

  public final java.io.Reader getCharacterStream(java.lang.String fieldName) {
    return getCharacterStream(metaData.indexOf(fieldName));		
	}

  public final DefaultTable getTable(java.lang.String fieldName) {
    return getTable(metaData.indexOf(fieldName));		
	}

	public JCoAbapObject getAbapObject(java.lang.String fieldName) {
		return getAbapObject(metaData.indexOf(fieldName));
	}

	public final DefaultStructure getStructure(java.lang.String fieldName) {
	  return getStructure(metaData.indexOf(fieldName));		
	}
  
  /**
   * Writes the empty value for the field type: empty text or bytes, zero for numbers, all-zero
   * DATE and TIME, and the zero constants for DECF. Types without a case, such as tables and
   * structures, keep their content. Every type still gets its UNINITIALIZED_PARAMETER bit cleared,
   * and the record is marked modified.
   */
  protected void setDefault(int index) {
	switch(metaData.type[index]) {
      case JCoMetaData.TYPE_STRING	: encodeSTRING("", index);break;      
      case JCoMetaData.TYPE_XSTRING	: encodeXSTRING(new byte[0], index);break;
      case JCoMetaData.TYPE_CHAR    : encodeCHAR("", index); break;
	  // Zero has no significant digits, so encodeNUM fills the whole field with '0'.
	  case JCoMetaData.TYPE_NUM		: try {encodeNUM(0, index); } catch(Exception e){}; break;
	  // A one-byte zero array is enough, because encodeBYTE zero-fills the whole field before
	  // copying, so a BYTE field of any length ends up all zero.
	  case JCoMetaData.TYPE_BYTE	: encodeBYTE(new byte[1], index); break;
	  case JCoMetaData.TYPE_INT		: 
	  case JCoMetaData.TYPE_INT1	: 
	  case JCoMetaData.TYPE_INT2	: encodeINT(0, index);break;
			case JCoMetaData.TYPE_FLOAT		: encodeFLOAT(0, index);break;											  					
			case JCoMetaData.TYPE_BCD     	: encodeBCD("0", index); break;
	  case JCoMetaData.TYPE_DATE   	: encodeCHAR("00000000", index); break; 
	  case JCoMetaData.TYPE_TIME   	: encodeCHAR("000000", index); break;
			case JCoMetaData.TYPE_DECF16	: encodeBYTE(JCoRuntime.DECF16_ZERO, index);break;
			case JCoMetaData.TYPE_DECF34	: encodeBYTE(JCoRuntime.DECF34_ZERO, index);break;
	  default						: break;
	}   
    flags[index] &= ~UNINITIALIZED_PARAMETER;
    setModified(row);
  }

    
		/**
		 * INT kinds accept only a decimal digit and store its value, so '7' stores 7. NUM passes
		 * the char through the char[] path, which rejects non-digits.
		 */
		public void setValue(int index, char value) {
			switch(metaData.type[index]) {
				case JCoMetaData.TYPE_CHAR  	: encodeCHAR(value, index); break;
	        	case JCoMetaData.TYPE_NUM			: encodeNUM(new char[] { value }, 0, 1, index); break;
			
					case JCoMetaData.TYPE_INT	:
					case JCoMetaData.TYPE_INT1	:
					case JCoMetaData.TYPE_INT2	:
						int dig = value - '0';
						if (dig >= 0 && dig <= 9)
							encodeINT(dig, index);
						else
							throw createConversionException(index, "char", new String(new char[] {value}));
						break;
		
					case JCoMetaData.TYPE_STRING: encodeSTRING(new String(new char[] {value}), index); break;
		
					default						: throw createConversionException(index, "char", new String(new char[] {value}));						
				}
		    flags[index] &= ~UNINITIALIZED_PARAMETER;
		    setModified(row);
			}

		
		/**
		 * A null array is passed on with length 0, so it reaches the setDefault branch.
		 */
		public void setValue(int index, char[] value)
		{
			setValue(index, value, 0, value == null ? 0 : value.length);
		}

		/**
		 * Stores length chars starting at from. A null array or a zero length resets the field to
		 * its default. A negative length, or a range past the array end, is rejected before any
		 * field is touched.
		 */
		public void setValue(int index, char[] value, int from, int length)
		{
			checkRowCapacity();
				
			if (value == null || length == 0) {
				setDefault(index);
			return;
		}

			if (length < 0)	{
				throw new IllegalArgumentException("Illegal length ["+length+"] was passed. Current field " + metaData.name[index]);
				}			
			if (value.length < from + length) {
				throw new IllegalArgumentException("Array length ["+value.length+"] less than length was passed ["+(from+length)+"]. Current field " + metaData.name[index]);
				}
		
			switch (metaData.type[index]) {
			case JCoMetaData.TYPE_CHAR		:	encodeCHARS(value, from, length, index); break;								
			case JCoMetaData.TYPE_STRING	:	encodeSTRING(new String(value, from, length), index);	break;							
			case JCoMetaData.TYPE_NUM		:	encodeNUM(value, from, length, index); break;	
			// DATE and TIME input of exactly the field length, such as 8 chars for a DATE, is
			// stored as it is without parsing. Any other length is parsed as ISO or compact text.
			case JCoMetaData.TYPE_DATE  	:	if (length != metaData.getLength(index))
				{
				try {
							encodeDATE(new String(value, from, length), index);
							}
							catch (Exception e)
							{
							 throw createConversionException(index, "char[]", new String(value, from, length));
						}
					}
					else
					encodeCHARS(value, from, length, index);
						break;
			case JCoMetaData.TYPE_TIME		:	if (length != metaData.getLength(index))
					{
					try {
							encodeTIME(new String(value, from, length), index);
							}
						catch (Exception e)
							{
							 throw createConversionException(index, "char[]", new String(value, from, length));
							}
					}
					else
					encodeCHARS(value, from, length, index);
			break;			    
			// Other types go through the String overload, and its ConversionException is replaced
			// by one that names char[] as the source.
			default							:   try {
										setValue(index, new String(value, from, length));
										}
		  					catch (ConversionException e)
								{
					throw createConversionException(index, "char[]", new String(value, from, length));
						}
						break;
				}
				flags[index] &= ~UNINITIALIZED_PARAMETER;
				setModified(row);
		}
		
		/**
		 * Text kinds store the decimal digits. BYTE and XSTRING take a single byte and need a
		 * value from -128 to 127, so 200 casts to -56 and is rejected.
		 */
		public void setValue(int index, short value) {
			checkRowCapacity();
				
			switch (metaData.type[index]) {
				case JCoMetaData.TYPE_CHAR   	: encodeCHAR(Short.toString(value), index); break;
				case JCoMetaData.TYPE_STRING	: encodeSTRING(Short.toString(value), index); break;

				case JCoMetaData.TYPE_BCD		: encodeBCD(Short.toString(value), index); break;
				case JCoMetaData.TYPE_BYTE		:	{
																	byte bytes[] = new byte[1];
																	bytes[0] = (byte)value;
																	if (bytes[0] != value)
										            						throw createConversionException(index, "short", Short.toString(value));				            
																	encodeBYTE(bytes, index); break;
															}
				case JCoMetaData.TYPE_XSTRING	: {
																	byte xstring[] = new byte[1];
																	xstring[0] = (byte)value;
																	if (xstring[0] != value)
										            						throw createConversionException(index, "short", Short.toString(value));				            
																	encodeXSTRING(xstring, index); break;
															}
				// encodeNUM rejects negative values and too many digits; its exception is wrapped
				// in a new ConversionException.
				case JCoMetaData.TYPE_NUM		:	try
																	{
																	encodeNUM(value, index); break;
																	}
																	catch (Exception ex) {
									throw new ConversionException(ex.getMessage(), ex); 
																	}

				case JCoMetaData.TYPE_FLOAT		: encodeFLOAT(value, index); break;

				case JCoMetaData.TYPE_INT		: 
				case JCoMetaData.TYPE_INT1		: 
				case JCoMetaData.TYPE_INT2		: encodeINT(value, index); break;

				// DECF16 rounds to 16 significant digits with DECIMAL64, and DECF34 to 34 with
				// DECIMAL128, before encoding.
				case JCoMetaData.TYPE_DECF16	: encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index); break;				
				case JCoMetaData.TYPE_DECF34	: encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL128), index); break;				

				default							:	throw createConversionException(index, "short", null);
				}  	
		    flags[index] &= ~UNINITIALIZED_PARAMETER;
		    setModified(row);
			}
	
		/**
		 * Maps types as the short overload does, but has no BYTE or XSTRING case. encodeINT
		 * enforces the INT1 and INT2 ranges.
		 */
		public void setValue(int index, int value) {
			checkRowCapacity();
				
			switch (metaData.type[index]) {
				case JCoMetaData.TYPE_CHAR		: encodeCHAR(Integer.toString(value), index); break;
				case JCoMetaData.TYPE_STRING	: encodeSTRING(Integer.toString(value), index); break;
				case JCoMetaData.TYPE_BCD     	: encodeBCD(Integer.toString(value), index); break;

				case JCoMetaData.TYPE_NUM     	: try
					     											{
								encodeNUM(value, index);
							} catch (Exception ex) {
										throw new ConversionException(ex.getMessage(), ex);
									}
									break;
				
				case JCoMetaData.TYPE_INT		: 
				case JCoMetaData.TYPE_INT1		: 
				case JCoMetaData.TYPE_INT2		: encodeINT(value, index); break;
		  		
				case JCoMetaData.TYPE_FLOAT		: encodeFLOAT(value, index); break;

				case JCoMetaData.TYPE_DECF16	: encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index); break;				
				case JCoMetaData.TYPE_DECF34	: encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL128), index); break;				

				default							:	throw createConversionException(index, "int", null);
				}
				
		    flags[index] &= ~UNINITIALIZED_PARAMETER;
		    setModified(row);
			}
					

		/**
		 * Maps types as the int overload does; INT kinds additionally need the value to fit an
		 * int.
		 */
		public void setValue(int index, long value) {
			checkRowCapacity();
				
			switch (metaData.type[index]) {
				case JCoMetaData.TYPE_STRING  	: encodeSTRING(Long.toString(value), index); break;
				case JCoMetaData.TYPE_CHAR    	: encodeCHAR(Long.toString(value), index); break;
				
				case JCoMetaData.TYPE_FLOAT		:	encodeFLOAT(value, index); break;
				case JCoMetaData.TYPE_BCD     	:	encodeBCD(Long.toString(value), index); break;
				case JCoMetaData.TYPE_NUM		:	try
																	{
																	encodeNUM(value, index); break;
																	}
																	catch (Exception ex) {
																		throw new ConversionException(ex.getMessage(), ex);
																	}
				
				case JCoMetaData.TYPE_INT		: 
				case JCoMetaData.TYPE_INT1		: 
				case JCoMetaData.TYPE_INT2		: 
				// Only values that survive the cast to int are stored; 2147483648 turns into
				// -2147483648 and is rejected.
				int casted_value = (int)value;
				if (casted_value != value)
					throw createConversionException(index, "long", null);
				encodeINT(casted_value, index); break;
				
			    case JCoMetaData.TYPE_DECF16	: encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index); break;				
				case JCoMetaData.TYPE_DECF34	: encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL128), index); break;				
						
				default							:	throw createConversionException(index, "long", null);
				}
				
		    flags[index] &= ~UNINITIALIZED_PARAMETER;
		    setModified(row);
			}

		/**
		 * Only text, FLOAT, BCD and DECF fields take a double; NUM and INT kinds reject it.
		 */
		public void setValue(int index, double value) {
			checkRowCapacity();
				
			switch (metaData.type[index]) {
				case JCoMetaData.TYPE_CHAR    	: encodeCHAR(Double.toString(value), index); break;
				case JCoMetaData.TYPE_STRING	: encodeSTRING(Double.toString(value), index); break;
				case JCoMetaData.TYPE_FLOAT		: encodeFLOAT(value, index); break;
				// BCD takes dtoa text rounded half up to the field's decimals, so 1.25 with 1
				// decimal gives 1.3.
				case JCoMetaData.TYPE_BCD     	: encodeBCD(dtoa(value, metaData.decimals[index]), index); break;
				case JCoMetaData.TYPE_DECF16	: encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index); break;				
				case JCoMetaData.TYPE_DECF34	: encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL128), index); break;				
				
				default							:	throw createConversionException(index, "double", null);
				}
				
		    flags[index] &= ~UNINITIALIZED_PARAMETER;
		    setModified(row);
			}

		/**
		 * Only BCD, FLOAT and DECF fields take a BigDecimal; other types throw a
		 * ConversionException.
		 */
		public void setValue(int index, BigDecimal value) {
			checkRowCapacity();
				
			switch (metaData.type[index]) 	{						
				// The value is rescaled half-even to the field's decimals before encoding, so with
				// 1 decimal 1.25 gives 1.2 and 1.35 gives 1.4. Exceptions from encodeBCD are
				// wrapped.
				case JCoMetaData.TYPE_BCD		:	try { value = value.setScale(metaData.decimals[index], BigDecimal.ROUND_HALF_EVEN);
	            	                                  encodeBCD(value.toPlainString(), index); break; }
    	        									     catch (Exception ex) {
									throw new ConversionException(ex.getMessage(), ex);
			                                         }
				// FLOAT is rescaled first as well, so the stored double is the rounded value.
				case JCoMetaData.TYPE_FLOAT:
						try
						{
									value = value.setScale(metaData.decimals[index], BigDecimal.ROUND_HALF_EVEN);
						        	setValue(index, value.doubleValue()); break;
			    				}
			    				catch (Exception ex)
							    {
								throw new ConversionException(ex.getMessage(), ex);
			    				}
				// DECF fields encode the value directly. The DecFloat conversion rounds or rejects
				// it, and failures are wrapped.
				case JCoMetaData.TYPE_DECF16	: 				
				case JCoMetaData.TYPE_DECF34	:	try { encodeDecFloat(value, index); break; }
								                    catch (Exception ex) {
														throw new ConversionException(ex.getMessage(), ex);
													}
								                    
				default							:	throw createConversionException(index, "java.math.BigDecimal", null);
				}			
			    flags[index] &= ~UNINITIALIZED_PARAMETER;
			    setModified(row);
			}
  
		/**
		 * Only BYTE and XSTRING accept byte arrays. XSTRING keeps the caller's array as the stored
		 * value, so later changes to that array show through. BYTE copies the bytes into the
		 * buffer, truncated or zero-padded to the field.
		 */
		public void setValue(int index, byte[] value) {
			checkRowCapacity();
				
			if (value == null || value.length == 0) {
				setDefault(index);
			return;
			}
		
				switch (metaData.type[index]) {
					case JCoMetaData.TYPE_BYTE		:	encodeBYTE(value, index); break;
					case JCoMetaData.TYPE_XSTRING	: 	encodeXSTRING(value, index); break;
					default							: 	throw createConversionException(index, "byte[]", null);
					}
			    flags[index] &= ~UNINITIALIZED_PARAMETER;
			    setModified(row);
			}
  
		/**
		 * Only DefaultStructure instances are accepted. The instance itself is stored, not a copy,
		 * so the caller and this record share it afterwards.
		 */
		public void setValue(int index, JCoStructure value)
		{
			if (value instanceof DefaultStructure) {
				DefaultStructure struct = (DefaultStructure)value;
				checkRowCapacity();
				
			    if (metaData.type[index] == JCoMetaData.TYPE_STRUCTURE) {
					encodeSTRUCTURE(struct, index);			        	
					flags[index] &= ~UNINITIALIZED_PARAMETER;
					setModified(row);
					}
		    	else
					throw createConversionException(index, "JCoStructure", struct.metaData.getName());
				}
			else
				throw new IllegalArgumentException("Only structures created by JCo are allowed");
			}
		
		/**
		 * Only DefaultTable instances are accepted. The table itself is stored and shared with the
		 * caller.
		 */
		public void setValue(int index, JCoTable value)
		{
			if (value instanceof DefaultTable) { 
				DefaultTable table = (DefaultTable)value;
				checkRowCapacity();
				
			    if (metaData.type[index] == JCoMetaData.TYPE_TABLE)	{
					encodeTABLE(table, index);
					flags[index] &= ~UNINITIALIZED_PARAMETER;
					setModified(row);
					}
				else
					throw createConversionException(index, "JCoTable", table.metaData.getName());
				}
			else
				throw new IllegalArgumentException("Only tables created by JCo are allowed");
			}
	
		/**
		 * Dispatches on the runtime class of value to the typed overloads; Short widens to the int
		 * overload and Float to the double one. BigInteger is accepted only for NUM fields and
		 * byte arrays only for BYTE and XSTRING. Structures, tables and objects must match their
		 * field type. Anything else is a ConversionException.
		 */
		public void setValue(int index, java.lang.Object value)	{
			checkRowCapacity();
				
			if (value == null) {
				setDefault(index);
			return;
		}
			int itype = metaData.type[index];

			if (value instanceof String)
				setValue(index, (String)value);
			else if (value instanceof char[])
				setValue(index, (char[])value);	
			else if (value instanceof Integer)
				setValue(index, ((Integer)value).intValue());	
			else if (value instanceof Long)
				setValue(index, ((Long)value).longValue());	
			else if (value instanceof Short)
				setValue(index, ((Short)value).intValue());	
			else if (value instanceof Double)
				setValue(index, ((Double)value).doubleValue());	
			else if (value instanceof Float)
				setValue(index, ((Float)value).doubleValue());	
			else if (value instanceof BigInteger && itype == JCoMetaData.TYPE_NUM) {
			try {
					encodeNUM(value.toString(), index);
				}
			catch (Exception ex) {
					throw  new ConversionException(ex.getMessage(), ex);
				}
				}
			else if (value instanceof BigDecimal)
				setValue(index, (BigDecimal)value);
			else if (value instanceof Date){
				switch (itype) {
					case JCoMetaData.TYPE_DATE:
						setValue(index, dateiso.format((Date)value));
					break;						  					
					case JCoMetaData.TYPE_TIME:
						setValue(index, timeiso.format((Date)value));
					break;
				default				:
						throw createConversionException(index, "java.lang.Object", null);
				}		
		}
			else if (value instanceof byte[] && itype == JCoMetaData.TYPE_BYTE)
				setValue(index, (byte[])value);
			else if (value instanceof byte[] && itype == JCoMetaData.TYPE_XSTRING)
					setValue(index, (byte[])value);
			else if (value instanceof JCoStructure && itype == JCoMetaData.TYPE_STRUCTURE)
					setValue(index, (JCoStructure)value);
			else if (value instanceof JCoTable && itype == JCoMetaData.TYPE_TABLE)
					setValue(index, (JCoTable)value);
			else if (value instanceof JCoAbapObject && itype == JCoMetaData.TYPE_ABAPOBJECT)
				setValue(index, (JCoAbapObject)value);
			else
				throw createConversionException(index, "java.lang.Object", null);
			flags[index] &= ~UNINITIALIZED_PARAMETER;
	    	setModified(row);
			}

	/**
	 * Accepts only DefaultAbapObject instances for an ABAPOBJECT field. The object may be assigned
	 * when the field's declared class name appears among its parent classes or, failing that,
	 * among its implemented interfaces. Otherwise a ConversionException names both types.
	 */
	public void setValue(int index, JCoAbapObject abapObject) {
		if (abapObject instanceof DefaultAbapObject) {
			DefaultAbapObject defaultAbapObject = (DefaultAbapObject)abapObject;
			checkRowCapacity();
			int itype = metaData.type[index];
			if (itype == JCoMetaData.TYPE_ABAPOBJECT) {
				String childMetaDataClifName = metaData.getClassMetaData(index).getName();
				boolean assignable = false;
				DefaultClassMetaData defaultAbapObjectMetaData = (DefaultClassMetaData) defaultAbapObject.metaData;
				for (int i = 0; i < defaultAbapObjectMetaData.parentClasses.size(); i++) {
					if (childMetaDataClifName.equals(defaultAbapObjectMetaData.parentClasses.get(i))) {
						assignable = true;
						break;
						}
					}
				if (!assignable) {
					for (int i = 0; i < defaultAbapObjectMetaData.implementedInterfaces.size(); i++) {
						if (childMetaDataClifName.equals(defaultAbapObjectMetaData.implementedInterfaces.get(i))) {
							assignable = true;
							break;
							}
						}
					}
				if (assignable) {
					encodeABAPOBJECT(defaultAbapObject, index);
					flags[index] &= ~UNINITIALIZED_PARAMETER;
					setModified(row);
					}
				else
					throw new ConversionException(new StringBuilder(200).append("Cannot assign an AbapObject instance of type ").append(defaultAbapObjectMetaData.getName()).append(" to the field ").append(metaData.name[index]).append(" allowing type ").append(childMetaDataClifName).toString());
				}
			else
				throw createConversionException(index, "JCoAbapObject", defaultAbapObject.metaData.getName());
			}
		else
			throw new IllegalArgumentException("Only ABAP objects created by JCo are allowed");
		}

  /**
   * The name-based setters resolve the index with metaData.indexOf and delegate to the index-based
   * overloads.
   */
  public void setValue(String name, java.lang.String value)
  {
    setValue(metaData.indexOf(name), value);
  }

  public void setValue(String name, char[] value)
  {
    setValue(metaData.indexOf(name), value, 0, value == null ? 0 : value.length);
  }
  
  public void setValue(String name, char[] value, int from, int length)	{
    setValue(metaData.indexOf(name), value, from, length);
	}
    
  public void setValue(String name, char value)
  {
    setValue(metaData.indexOf(name), value);
  }

  public void setValue(String name, short value) {
    setValue(metaData.indexOf(name), value);
	}

  public void setValue(String name, int value) {
    setValue(metaData.indexOf(name), value);    
  	}

  public void setValue(String name, long value) {
    setValue(metaData.indexOf(name), value);    
  	}

  public void setValue(String name, double value) {
    setValue(metaData.indexOf(name), value);    
  	}

	/**
	 * A float is widened to double and stored through the double overload.
	 */
	public void setValue(int index, float value) {
		setValue(index, (double)value);
	}

	public void setValue(String name, float value) {
		setValue(metaData.indexOf(name), value);
	}

  public void setValue(String name, java.math.BigDecimal value) {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * CHAR and BYTE fields accept a single byte only when they are one byte wide. The char cast
   * sign-extends, so a byte of -1 becomes the char U+FFFF in a CHAR or STRING.
   */
  public void setValue(int index, byte value) {
	   checkRowCapacity();

	   switch (metaData.type[index]) {
				 case JCoMetaData.TYPE_CHAR		:
		                                        if(metaData.getUnicodeByteLength(index) > 1) {
						                                throw new ConversionException(new StringBuilder("This is not a proper method to set the field ").append(metaData.name[index]).append(", since this field is longer then 1 byte. Use a different method.").toString());
						                            }
												char c = (char)value;
												encodeCHAR(c, index); break;

				 case JCoMetaData.TYPE_STRING	: 	
												char[] ch = new char[1];
												ch[0] = (char)value;
												encodeSTRING(new String(ch), index); break;
        
				 case JCoMetaData.TYPE_XSTRING	: 	byte b_x[] = new byte[1];
												b_x[0] = value;
												encodeXSTRING(b_x, index); break;
           
				 case JCoMetaData.TYPE_BYTE		:
		                                        if(metaData.getByteLength(index) > 1) {
						                                throw new ConversionException(new StringBuilder("This is not a proper method to set the field ").append(metaData.name[index]).append(", since this field is longer then 1 byte. Use a different method.").toString());
						                            }
												byte b[] = new byte[1];
												b[0] = value;
												encodeBYTE(b, index); break;				                                                
          
				 case JCoMetaData.TYPE_BCD		: 	
												encodeBCD(Byte.toString(value), index); break;
        
				 case JCoMetaData.TYPE_NUM		:	try
				                                    {
				                                    encodeNUM(value, index); break;
				                                    }
				                                    catch (Exception ex) {
												    	throw new ConversionException(ex.getMessage(), ex);
													}
          
				 case JCoMetaData.TYPE_INT		:
				 case JCoMetaData.TYPE_INT1		:   encodeINT(value, index); break;
				 case JCoMetaData.TYPE_INT2		: encodeINT(value, index); break;
           
				 // Both DECF kinds build the BigDecimal with DECIMAL64. A byte has at most three
				 // digits, so no rounding occurs.
				 case JCoMetaData.TYPE_DECF16	: 				
				 case JCoMetaData.TYPE_DECF34	:   encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index); break;
               
				 default						:   
						                      		  throw createConversionException(index, "byte", null);
	      }
    	
         flags[index] &= ~UNINITIALIZED_PARAMETER;
		 setModified(row);
	}


    public void setValue(String name, byte value){
      setValue(metaData.indexOf(name), value);
    	}

    public void setValue(String name, byte[] value){
      setValue(metaData.indexOf(name), value);
    	}

    public void setValue(String name, JCoStructure value){
      setValue(metaData.indexOf(name), value);
    	}      

    public void setValue(String name, JCoTable value){
      setValue(metaData.indexOf(name), value);
    	}

    public void setValue(String name, java.lang.Object value){
        setValue(metaData.indexOf(name), value);
    	}

	public void setValue(String fieldName, JCoAbapObject abapObject) {
		setValue(metaData.indexOf(fieldName), abapObject);
		}

    /**
     * A field counts as set when its UNINITIALIZED_PARAMETER bit is clear, so a zero flag byte
     * also counts as set.
     */
    public boolean isInitialized(int index) {
    	return ((flags[index] & UNINITIALIZED_PARAMETER) == 0); 
    	}

    public boolean isInitialized(String field_name) {
    	return ((flags[metaData.indexOf(field_name)] & UNINITIALIZED_PARAMETER) == 0); 
    	}

	/**
	 * Copies up to blength chars of value into the current row and space-fills the rest; null
	 * writes an all-space field. HELLO in a CHAR of 3 stores HEL, and HI stores HI plus one space.
	 */
	private final void encodeCHAR(String value, int index) {
		if (value == null) 
			value = "";
		
		char[] temp_data = (recType == TABLE) ? tableDataRows[row] : data;		
		int ioffset = metaData.boffset[index];
		int ilength = metaData.blength[index];		
		int iend = ioffset + ilength;
		ilength = Math.min(value.length(), ilength);
		value.getChars(0, ilength, temp_data, ioffset);    		
		ioffset += ilength;
		while (ioffset < iend)
			temp_data[ioffset++] = ' ';
		}
	
	/**
	 * Writes value at the first position and spaces into the rest of the field.
	 */
	private final void encodeCHAR(char value, int index) {		
		char[] temp_data = (recType == TABLE) ? tableDataRows[row] : data;		
		int ioffset = metaData.boffset[index];
		int ilength = metaData.blength[index];		
		int iend = ioffset + ilength;
		temp_data[ioffset] = value;
		ioffset++;
		while (ioffset < iend) {
			temp_data[ioffset++] = ' ';
		    }
		}

	/**
	 * Works like the String version, on a range of a char array.
	 */
	private final void encodeCHARS(char[] value, int from, int length, int index) {		
		char[] temp_data = (recType == TABLE) ? tableDataRows[row] : data;		
		int ioffset = metaData.boffset[index];
		int ilength = metaData.blength[index];		
		int iend = ioffset + ilength;
		ilength = Math.min(length, ilength);		
		System.arraycopy(value, from, temp_data, ioffset, ilength);    		
		ioffset += ilength;
		while (ioffset < iend)
			temp_data[ioffset++] = ' ';
		}

	/**
	 * INT1 keeps 0 to 255 in the high byte of its single char. INT2 keeps -32768 to 32767 as the
	 * 16-bit pattern in one char. INT fills its chars from the last one backwards, 16 bits at a
	 * time, so 0x12345678 in two chars gives 0x1234 then 0x5678. decodeINT reverses each layout.
	 */
	private final void encodeINT(int value, int index) {
		char[] temp_data = (recType == TABLE) ?	tableDataRows[row] : data;		
		int ioffset = metaData.boffset[index];
		int iend = ioffset + metaData.blength[index];
		int itype = metaData.type[index];	    		
		if (itype == JCoMetaData.TYPE_INT1) {
			if (value < 0 || value > 255)
				throw createConversionException(index, "int", Integer.toString(value));
			temp_data[ioffset] = (char)((value & 0xff) << 8);
			}
		else if (itype == JCoMetaData.TYPE_INT2) {
			if (value < -32768 || value > 32767)
				throw createConversionException(index, "int", Integer.toString(value));
			temp_data[ioffset] = (char)value;
			}
		else {
			while (iend > ioffset) {
				temp_data[--iend] = (char)(value & 0xffff);
				value = value >> 16;
				}
			}
	}
	
	/**
	 * Stores the IEEE 754 bit pattern of the double big-endian in 16-bit chunks, filling the last
	 * char first; four chars hold all 64 bits.
	 */
	private final void encodeFLOAT(double dvalue, int index) {
		char[] temp_data = (recType == TABLE) ?	tableDataRows[row] : data;		
		int ioffset = metaData.boffset[index];
		int iend = ioffset + metaData.blength[index];
		long value = Double.doubleToLongBits(dvalue);
		while (iend > ioffset) {
			temp_data[--iend] = (char)(value & 0xffffL);
			value >>= 16;
		}		
	}
	
	/**
	 * Writes value as right-aligned decimal digits padded with '0', so 42 in a NUM of 5 gives
	 * 00042 and 0 gives 00000. Negative values, and values with more digits than the field, throw.
	 */
	private final void encodeNUM(long value, int index) {
		char[] temp_data = (recType == TABLE) ? tableDataRows[row] : data;		
		int ioffset = metaData.boffset[index];
		int ilength = metaData.blength[index];
		int length = 0;
		if (value < 0)
			throw new ConversionException("Value '"+value+"' cannot be converted to "+AbstractMetaData.getJCOTypeString(metaData.type[index])+ " type at field "+metaData.name[index]);
		// Counts decimal digits; zero counts as none, so it becomes all padding.
		for (long tmp_value = value; tmp_value > 0; tmp_value /= 10)
			length++;
		if (length > ilength)
			throw new ConversionException("Integer '"+value+"' has to many digits at field "+metaData.name[index]);
		int i;
		for (i = 0; i < ilength - length; i++)
			temp_data[ioffset++] = '0';
		// Starts past the last digit position and writes the digits backwards, least significant
		// first.
		for (i = ilength-1, ioffset += length; i >= ilength-length; i--, value /=10)
			temp_data[--ioffset] = (char)('0' + (value % 10));
	}
		
	/**
	 * Accepts only digit text. Leading zeros are skipped and do not count toward the length check,
	 * so 00123 in a NUM of 4 gives 0123. The digits are right-aligned and padded with '0' on the
	 * left.
	 */
	private final void encodeNUM(String value, int index) {
		char[] temp_data = (recType == TABLE) ? tableDataRows[row] : data;		
		int ioffset = metaData.boffset[index];
		int ilength = metaData.blength[index];
		int length = 0, start = 0, i;
		for (i = 0; i < value.length(); i++)
			{
			char c = value.charAt(i);
			if (length == 0 && c == '0')
				start++;
			else if (c < '0' || c > '9')
				throw new ConversionException("Value '"+value+"' cannot be converted to "+AbstractMetaData.getJCOTypeString(metaData.type[index])+ " type at field "+metaData.name[index]);
			else
				length++;
			}
			if (length > ilength)
				throw new ConversionException("Integer '"+value+"' has to many digits at field "+metaData.name[index]);
			for (i = 0; i < ilength - length; i++)
				temp_data[ioffset++] = '0';
			for (i = 0; i < length; i++)
			temp_data[ioffset++] = value.charAt(start + i);
	}

	/**
	 * Checks the range for digits only and counts its leading zeros into start; more than blength
	 * digits after them throws. The leading zeros are rewritten as '0' and the remaining digits
	 * follow, so the number of chars written equals length, starting at the field's offset.
	 */
	private final void encodeNUM(char[] value, int offset, int length, int index) {
		char[] temp_data = (recType == TABLE) ? tableDataRows[row] : data;		
		int ioffset = metaData.boffset[index];
		int ilength = metaData.blength[index];
	    int start = offset;
	    int end = start + length, i;
	    for (i = start; i < end; i++) {
			if (i == start && value[i] == '0')
				start++;
		    else if (value[i] < '0' || value[i] > '9')
				throw new ConversionException("Value char[] {"+new String (value)+"} cannot be converted to "+AbstractMetaData.getJCOTypeString(metaData.type[index])+ " type at field "+metaData.name[index]);
			}
		if (end - start > ilength)
			throw new ConversionException("Integer '"+new String(value)+"' has to many digits at field "+metaData.name[index]);
		for (i = offset; i < start; i++)
			temp_data[ioffset++] = '0';
		for (i = start; i < end; i++)
			temp_data[ioffset++] = value[i];
		}

	/**
	 * Packs decimal text into BCD. The field is zeroed and the positive sign nibble set. Spaces
	 * and leading zeros are skipped, an optional sign and a point are handled, and trailing
	 * fraction zeros are dropped. The digits are then written so the point lines up with the
	 * field's decimals. Nibble k lives in char k >> 2 at shift (3 - (k & 3)) * 4, four digits per
	 * char, highest first.
	 */
	private final void encodeBCD(CharSequence svalue, int index) {
		char[] temp_data = (recType == TABLE) ?  tableDataRows[row] : data;		
		int ioffset = metaData.boffset[index];
		int iend = ioffset + metaData.blength[index];

		int ilength = metaData.length[0][index] * 2 - 1;
		int ldecimals = metaData.decimals[index];
		
		for (int i = ioffset; i < iend; i++)
			temp_data[i] = (char)0;
		// By default we already insert proper positive sign code int BCD 
		temp_data[ioffset + (ilength >> 2)] |= 0xc << ((3 - (ilength & 3)) << 2);
		
		// Blank or all-zero text stops early and leaves positive zero; zeros surrounded by spaces
		// also encode 0.
		int firstChar = 0;
		int lastChar = svalue.length()-1;
		char c;
				
		while (firstChar <= lastChar && (c = svalue.charAt(firstChar)) == ' ')
			firstChar++;

		while (firstChar <= lastChar && (c = svalue.charAt(firstChar)) == '0')
			firstChar++;
				
		while (firstChar <= lastChar && (c = svalue.charAt(lastChar)) == ' ')
			lastChar--;
				
		if (firstChar > lastChar) // all charackters are ' ' or '0'
			return;			
				
		// The sign may only come after any leading spaces and zeros; zeros that follow it are
		// skipped in turn.
		boolean signNegativ = false;
		char c3 = svalue.charAt(firstChar);
		if (c3 == '-') {
			signNegativ = true;
			firstChar++;
			}
		else if (c3 == '+')
			firstChar++;

		while (firstChar <= lastChar && (c3 = svalue.charAt(firstChar)) == '0')
			firstChar++;

		if (firstChar > lastChar) // all charackters are ' ' or '0'
			return;

		// dot stops at the point, or one past the last char when there is no point, so lradix
		// counts integer digits and lfraction counts fraction digits.
		int dot = firstChar;
		while (dot <= lastChar && (c3 = svalue.charAt(dot)) != '.')
		   dot++;
			                
		while (dot <= lastChar && (c3 = svalue.charAt(lastChar)) == '0')
			lastChar--;

		// Example: -12.5 in a 3-byte field with 2 decimals has ilength 5, lradix 2 and lfraction
		// 1. The 2 integer digits fit the 3 integer nibbles and the 1 fraction digit fits the 2
		// decimal nibbles. 1234 would not fit the integer nibbles and 0.125 would not fit the
		// decimals, so both throw.
		int lfraction = lastChar - dot, lradix = dot - firstChar;
		if (lradix > ilength - ldecimals || lfraction > ldecimals)
			throw new ConversionException(new StringBuilder("Number ").append(svalue).append(" cannot be encoded as a BCD of length ").append(ilength).append(" with ").append(ldecimals).append(" decimal places at field ").append(metaData.name[index]).toString());
			
		// OR-ing 0xd over 0xc yields 0xd, because 1100 | 1101 is 1101, so the positive sign needs
		// no clearing first.
		if (signNegativ)
			temp_data[ioffset + (ilength >> 2)] |= 0xd << ((3 - (ilength & 3)) << 2);
				
		// k is the nibble of the first integer digit, chosen so the integer part ends right before
		// the decimal nibbles. In the example k = 5 - 2 - 2 = 1, which gives nibbles 0,1,2,5,0 and
		// the sign d, that is the chars 0x0125 and 0x0D00.
		int k = ilength - lradix - ldecimals;
		while(firstChar < dot) {
			int digit = (svalue.charAt(firstChar)) - '0';
			if(digit < 0 || digit > 9)
				throw new ConversionException(new StringBuilder("Number ").append(svalue).append(" cannot be encoded as a BCD. Invalid digit '").append(svalue.charAt(firstChar)).append("' encountered").toString());
			
			temp_data[ioffset + (k >> 2)] |= (digit & 0xf) << ((3 - (k & 3)) << 2);
			k++;
			firstChar++;
			}
		// Fraction digits continue at the next nibble. Later positions stay zero, which is how
		// 12.5 reads back as 12.50.
		firstChar = dot + 1;
			    	
		while(firstChar <= lastChar){
			int digit = (svalue.charAt(firstChar)) - '0';
			if(digit < 0 || digit > 9)
				throw new ConversionException(new StringBuilder("Number ").append(svalue).append(" cannot be encoded as a BCD. Invalid digit '").append(svalue.charAt(firstChar)).append("' encountered").toString());
					
			temp_data[ioffset + (k >> 2)] |= (digit & 0xf) << ((3 - (k & 3)) << 2);
				firstChar++;
			    k++;
			}
	}

	/**
	 * Zeroes the field and packs up to two bytes per char, with even-indexed bytes in the high
	 * half; 12 34 56 in a two-char field gives 0x1234 and 0x5600. Extra input bytes are ignored,
	 * and absent ones stay zero.
	 */
	private final void encodeBYTE(byte[] value, int index) {
		char[] temp_data = (recType == TABLE) ?  tableDataRows[row] : data;
		int ioffset = metaData.boffset[index];
		int ilength = metaData.blength[index];
		int iend = ioffset + ilength;
		for (int i = ioffset; i < iend; i++)
			temp_data[i] = (char)0;
		ilength = Math.min(ilength*2, value.length);
		for (int i = 0; i < ilength; i++)
			temp_data[ioffset + (i >> 1)] |= (char)((value[i] & 0xff) << ((1 - (i & 1)) << 3));
	}

	/**
	 * Maps the 24:00:00 spellings and the blank mask to 240000 without parsing. Other text is
	 * parsed as HH:mm:ss or, if that fails, as HHmmss, and stored as HHmmss. A ParseException from
	 * the second parse reaches the caller.
	 */
	private final void encodeTIME(String value, int index) throws java.text.ParseException {
		String time = value;
		if (value.equals("240000") || value.equals("24:00:00") || value.equals("  :  :  "))
			time = "240000";
		else
			try {
					time = timerfc.format(timeiso.parse(value));
				}
			catch(java.text.ParseException ex) {
					time = timerfc.format(timerfc.parse(value));
				}
		encodeCHAR(time, index);
	}

	/**
	 * Empty text and the all-zero or blank forms become 00000000, and the all-nine forms 99999999,
	 * without parsing. Other text is tried as yyyy-MM-dd before yyyyMMdd and stored as yyyyMMdd.
	 */
	private final void encodeDATE(String value, int index) throws java.text.ParseException {
		String date = value;
			
		if (value.length() == 0 || value.equals("0000-00-00") || value.equals("00000000") || value.equals("    -  -  "))
			date = "00000000";
		else if (value.equals("9999-99-99") || value.equals("99999999"))
			date = "99999999";
		else
			try {
					date = daterfc.format(dateiso.parse(value));
				}
			catch(java.text.ParseException ex) {
					date = daterfc.format(daterfc.parse(value));
			 }
		encodeCHAR(date, index);
	}

	/**
	 * Stores the reference in the current row's slot.
	 */
	private final void encodeSTRING(String value, int index)	{ 
		odata[row * metaData.numOdata + metaData.oindex[index]] = value;
	}

	/**
	 * An 8-byte field is taken as DECFLOAT16 and any other length as DECFLOAT34; the big-endian
	 * bytes are then stored through encodeBYTE like raw data.
	 */
	private final void encodeDecFloat(BigDecimal bd, int index) {
		int length = metaData.length[0][index];
		byte[] value = new byte[length];
		DecFloatType type = (length == 8) ? DecFloatType.DECFLOAT16_BE : DecFloatType.DECFLOAT34_BE;
		DecFloat.fromBigDecimal(type, bd, value, 0, length);
		encodeBYTE(value, index);
	}	
	
	/**
	 * Keeps the given array as the slot value without copying it.
	 */
	private final void encodeXSTRING(byte[] value, int index)	{ 
		odata[row * metaData.numOdata + metaData.oindex[index]] = value;       
	}

	/**
	 * Stores the nested record and lets it size its buffers, so a structure built without data
	 * still has a row to work on.
	 */
	private final void encodeSTRUCTURE(com.sap.conn.jco.rt.DefaultStructure value, int index) { 
		odata[row * metaData.numOdata + metaData.oindex[index]] = value;
		value.ensureBufferCapacity();       
	}

	private final void encodeTABLE(com.sap.conn.jco.rt.DefaultTable value, int index) { 
		odata[row * metaData.numOdata + metaData.oindex[index]] = value;
		value.ensureBufferCapacity();
		}
	
	/**
	 * Stores the object and lets it size its buffers, as for nested structures.
	 */
	private final void encodeABAPOBJECT(DefaultAbapObject value, int index) {
		odata[row * metaData.numOdata + metaData.oindex[index]] = value;
		value.ensureBufferCapacity();
		}
	
	/**
	 * Writes vlength bytes from value, starting at voffset. BYTE packs them like encodeBYTE,
	 * capped at two per char, and XSTRING copies the range into a new array. Other types throw; on
	 * success the field is marked as set and the record as modified.
	 */
	final void encodeBINARY(byte[] value, int voffset, int vlength, int index) {
		char[] temp_data = null;
		int itype = metaData.type[index];
		if (rowLength > 0)
			temp_data = (recType == TABLE) ?  tableDataRows[row] : data;
		switch(itype) {	 		
			case JCoMetaData.TYPE_BYTE :
				int ioffset = metaData.boffset[index];
				int ilength = 2 * metaData.blength[index];
				int iend = ioffset + metaData.blength[index];
				for (int i = ioffset; i < iend; i++)
					temp_data[i] = (char)0;
				if (vlength > ilength)
					vlength = ilength;
				for (int k = 0; k < vlength; k++)
					temp_data[ioffset + (k >> 1)] |= (char)((value[voffset + k] & 0xff) << ((1 - (k & 1)) << 3));
			break;
				case JCoMetaData.TYPE_XSTRING :
					byte[] bytes = new byte[vlength];
					System.arraycopy(value, voffset, bytes, 0, vlength);
					encodeXSTRING(bytes, index);
			break;				
			default :
				throw new com.sap.conn.jco.ConversionException("datatype  '"+AbstractMetaData.getJCOTypeString(itype)+"' cannot be used for storing data with encodeBINARY in field "+metaData.name[index]);
			}
		flags[index] &= ~UNINITIALIZED_PARAMETER;
		this.setModified(row);
		}
	
	/**
	 * Stores a field from a range of text. CHAR copies up to blength chars; DATE and TIME are
	 * parsed; BCD, FLOAT, INT and DECF are converted from their text; BYTE and XSTRING are
	 * Base64-decoded; STRING keeps the text. Parse errors become ConversionExceptions that quote
	 * the text. Types without a case store nothing, yet the flag is still cleared and the record
	 * marked modified.
	 */
	protected final void encodeGENERIC(char[] value, int voffset, int vlength, int index) {
		char[] temp_data = null;
		int itype = metaData.type[index];
		if (rowLength > 0)
			temp_data = (recType == TABLE) ?  tableDataRows[row] : data;
		switch(itype) {
				case JCoMetaData.TYPE_CHAR			:
					{
					int ioffset = metaData.boffset[index];
					int ilength = metaData.blength[index];
					ilength = Math.min(vlength, ilength);		
					System.arraycopy(value, voffset, temp_data, ioffset, ilength);
					}
				break;
			case JCoMetaData.TYPE_DATE			: 
				try {
					encodeDATE(new String(value, voffset, vlength), index);
					}
				catch (Exception e) {
					throw new ConversionException("Date '"+new String(value, voffset, vlength)+"' has a wrong format at field "+metaData.name[index]+": "+e.getMessage(), e);
					}
			break;
				case JCoMetaData.TYPE_TIME			: 
				try {
					encodeTIME(new String(value, voffset, vlength), index);
					}
				catch (Exception e) {
					throw new ConversionException("Time '"+new String(value, voffset, vlength)+"' has a wrong format at field "+metaData.name[index]+": "+e.getMessage(), e);
					}
				break;
			case JCoMetaData.TYPE_BCD      : 
				encodeBCD(new String(value, voffset, vlength), index);
			break;	    
			case JCoMetaData.TYPE_BYTE      : 
			byte[] bytes = Codecs.Base64.decode(value, voffset, vlength);
				encodeBYTE(bytes, index);
				break;	    
		case JCoMetaData.TYPE_XSTRING	:
			bytes = Codecs.Base64.decode(value, voffset, vlength);
			encodeXSTRING(bytes, index);
			break;				
			// NUM text longer than the field is accepted only for the last field, whose extra
			// leftmost chars are dropped, so 0012345 in a NUM of 5 keeps 12345. Shorter text is
			// padded with '0' on the left, and the chars are copied without a digit check.
			case JCoMetaData.TYPE_NUM			:
				int ioffset = metaData.boffset[index];
				int ilength = metaData.blength[index];
				if (vlength > ilength) {
					if (index != (metaData.numFields - 1))
						throw new ConversionException("Integer '"+new String(value, voffset, vlength)+"' has to many digits at field "+metaData.name[index]);
					voffset += vlength-ilength;
					vlength = ilength;
					}
				int i;
				for (i = 0; i < ilength - vlength; i++)
					temp_data[ioffset++] = '0';
				for (i = 0; i < vlength; i++)
					temp_data[ioffset++] = value[voffset++];
				break;
		case JCoMetaData.TYPE_FLOAT		:
			try {
				encodeFLOAT(Double.parseDouble(new String(value, voffset, vlength)), index);
				}
			catch (NumberFormatException ex) {
				throw new ConversionException("Float '"+new String(value, voffset, vlength)+"' has a wrong format at field "+metaData.name[index]+": "+ex.getMessage(), ex);
				}
			break;
			case JCoMetaData.TYPE_INT			:
			case JCoMetaData.TYPE_INT1			:
			case JCoMetaData.TYPE_INT2			:
				try {
				encodeINT(Integer.parseInt(new String(value, voffset, vlength)), index);
				}
			catch (NumberFormatException ex) {
				throw new ConversionException("Integer '"+new String(value, voffset, vlength)+"' has a wrong format at field "+metaData.name[index]+": "+ex.getMessage(), ex);
				}
			break;
			case JCoMetaData.TYPE_STRING	:
				encodeSTRING(new String(value, voffset, vlength), index);
				break;
			case JCoMetaData.TYPE_DECF16		: 				
			case JCoMetaData.TYPE_DECF34		: {
				int length = metaData.length[0][index];
				byte[] tmp = new byte[length];
				DecFloatType type = (length == 8) ? DecFloatType.DECFLOAT16_BE : DecFloatType.DECFLOAT34_BE;
				DecFloat.fromString(type, new String(value, voffset, vlength), tmp, 0, length);
				encodeBYTE(tmp, index);
			}
				break;
			default			:
			}
		flags[index] &= ~UNINITIALIZED_PARAMETER;
		this.setModified(row);
		}
		

	/**
	 * Renders the field's bytes as upper-case hex, two digits per byte, high byte of each char
	 * first. The count is the larger of the byte length and two bytes per char, so padding bytes
	 * are included: the chars 0x1234 and 0x5600 give 12345600.
	 */
	final String decodeHEX(int index) {
		char[] hex = { '0', '1', '2', '3',
			'4', '5', '6', '7',
			'8', '9', 'A', 'B',
			'C', 'D', 'E', 'F' };
		
		int ioffset = metaData.boffset[index];
		int ilength = Math.max(metaData.length[0][index], 2*metaData.blength[index]);
		StringBuilder buf = new StringBuilder();
		char[] temp_data = (recType == TABLE) ? tableDataRows[row] : data;
		for (int i = 0; i < ilength; i++) {    
			int value = (temp_data[ioffset + (i >> 1)] >> ((1 - (i & 1)) << 3)) & 0xff;
			buf.append(hex[(value >> 4) & 0xf]);
			buf.append(hex[(value >> 0) & 0xf]);
		}
		return buf.toString();    	    	
	}

	/**
	 * Returns the field text without trailing spaces, keeping leading ones; an all-space field
	 * gives the empty string.
	 */
	private final String decodeCHAR(int index) {
		int ioffset = metaData.boffset[index];
		int iend = ioffset + metaData.blength[index] - 1;
		char[] temp_data = (recType == TABLE) ? tableDataRows[row] : data;
		while (iend >= ioffset && temp_data[iend] == ' ')
			iend--;
		int len = iend - ioffset + 1;
		return (len == 0 ? "" : new String(temp_data, ioffset, len));
	}
	
	/**
	 * Copies all blength chars, padding included.
	 */
	private final char[] decodeCHARARRAY(int index) {
		int ioffset = metaData.boffset[index];
		int ilength = metaData.blength[index];
		char[] temp_data = (recType == TABLE) ? tableDataRows[row] : data;    
		char result[] = new char[ilength];
		System.arraycopy(temp_data, ioffset, result, 0, ilength);
		return result;
	}
	
	/**
	 * Reverses encodeINT. INT1 comes from the high byte, and INT2 is sign-extended from one char
	 * through the short cast, so 0xFFFF gives -1. INT is built by shifting in 16 bits per char.
	 */
	private final int decodeINT(int index) {
		int ioffset = metaData.boffset[index];
		int iend = ioffset + metaData.blength[index];
		int itype = metaData.type[index];
		int value = 0;
		char[] temp_data = (recType == TABLE) ?	tableDataRows[row] : data;
		if (itype == JCoMetaData.TYPE_INT1) {
			value = temp_data[ioffset] >> 8;
		}
		else if (itype == JCoMetaData.TYPE_INT2) {
	    	value = (short)temp_data[ioffset];			
		}
		else { 
			for (; ioffset < iend; ioffset++)
	    		value = value << 16 | temp_data[ioffset];
	    }
		return value;		
	}
	
	/**
	 * Reassembles the 64-bit pattern from the chars and converts it back to a double.
	 */
	private final double decodeFLOAT(int index) {
			int ioffset = metaData.boffset[index];
	    	int iend = ioffset + metaData.blength[index];
    		long value = 0L;
			char[] temp_data = (recType == TABLE) ?	tableDataRows[row] : data;
	    	while (ioffset < iend)
	    		value = value << 16 | temp_data[ioffset++];
			return Double.longBitsToDouble(value);		
	}
	
	/**
	 * Empty and all-zero dates give null, and the all-nine forms become 99991231 so they can be
	 * parsed. Compact yyyyMMdd is tried before the dashed form; if both fail, a
	 * ConversionException names the record and the field.
	 */
	private final java.util.Date decodeDATE(int index) {
		String str = decodeCHAR(index);
		if (str.length() == 0 || str.equals("00000000") || str.equals("0000-00-00"))
			return null;
		if (str.equals("99999999") || str.equals("9999-99-99"))
		    str = "99991231";
		try {
		    return daterfc.parse(str);
			}
	        catch (Exception ex) {
		    try {
			return dateiso.parse(str);
			}
		    catch (Exception ex1) {
				throw new ConversionException(ex1.getMessage()+" in record "+metaData.recName+" at field "+metaData.name[index], ex1);
			}
		}
	}

	/**
	 * Empty gives null, and the 24:00:00 spellings read as 000000. The compact form is tried
	 * first, then the colon form.
	 */
	private final java.util.Date decodeTIME(int index) {
		String str = decodeCHAR(index);
		if (str.length() == 0)
	    	return null;
		if (str.equals("240000") || str.equals("24:00:00"))
	    	str = "000000";
		try {
		    return timerfc.parse(str);
			}
	        catch (Exception ex) {
		    try {
			return timeiso.parse(str);
			}
		    catch (Exception ex1) {
				throw new ConversionException(ex1.getMessage()+" in record "+metaData.recName+" at field "+metaData.name[index], ex1);
			}
		}
	}
	
	/**
	 * NUM is stored as digit text, so its trimmed text is the value.
	 */
	private final String decodeNUM(int index) {
		return decodeCHAR(index);
	}

	/**
	 * Trims spaces on both sides and returns 0 for a blank field. A trailing minus moves to the
	 * front, so 15 followed by a minus gives -15. A trailing plus is dropped unless the text also
	 * starts with a sign. The getters feed the result to their numeric parsers.
	 */
	private final String decodeNUMBER(int index) {
		int ioffset = metaData.boffset[index];
		int iend = ioffset + metaData.blength[index] - 1;
		char[] temp_data = (recType == TABLE) ? tableDataRows[row] : data;
		while (ioffset <= iend && temp_data[ioffset] == ' ')
			ioffset++;
		while (iend >= ioffset && temp_data[iend] == ' ')
			iend--;
		if (ioffset > iend)
			return "0";
		else if (temp_data[iend] == '-') {
			StringBuilder value = new StringBuilder(iend - ioffset + 1);
			value.append('-');
			value.append(temp_data, ioffset, iend - ioffset); 
			return value.toString();
			}
		else if (temp_data[iend] == '+' && (temp_data[ioffset] != '-' && temp_data[ioffset] != '+'))
			iend--;
		return new String(temp_data, ioffset, iend - ioffset + 1);
	}
	
	/**
	 * Reads the sign nibble that follows the 2n - 1 digits and rejects anything but 0xc or 0xd.
	 * Leading zero nibbles are skipped, and a minus is written only for a non-zero value. When
	 * decimals are positive, all decimal nibbles follow the point. Nibbles 0,1,2,5,0 with sign d
	 * and 2 decimals give -12.50, and all zeros give 0.00.
	 */
	private final String decodeBCD(int index) {
		
		char[] temp_data = (recType == TABLE) ? tableDataRows[row] : data;
		int ioffset = metaData.boffset[index];
		int idecimals = metaData.decimals[index];
		int ilength = 2 * metaData.length[0][index] - 1;
		int lradix = ilength - idecimals;
		
		StringBuilder buf = new StringBuilder(ilength + 2);
		int i = 0, nibbleValue = 0;
		int signNibble = (temp_data[ioffset + (ilength >> 2)] >> ((3 - (ilength & 3)) << 2)) & 0xf;
		if (signNibble != 0xc && signNibble != 0xd)
			throw new ConversionException("Incorrectly encoded sign for BCD in record "+metaData.recName+" at field "+metaData.name[index]);
		
		for(; i < ilength; i++) {
			nibbleValue = (temp_data[ioffset + (i >> 2)] >> ((3 - (i & 3)) << 2)) & 0xf;
			if (nibbleValue != 0)
	    	    break;
			}
		if (nibbleValue != 0 && signNibble == 0xd)
			buf.append('-');
	    
		// If the first non-zero digit lies in the fraction, or there is none, the integer part is
		// a single 0, as in 0.05.
		if (i >= lradix)
			buf.append('0');
		else {
			for(; i < lradix; i++) {
				nibbleValue = (temp_data[ioffset + (i >> 2)] >> ((3 - (i & 3)) << 2)) & 0xf;
				buf.append((char)('0' + nibbleValue));
	    	}
		}
	
		if (idecimals <= 0)
			return buf.toString();
		
		buf.append('.');
		for(i = lradix; i < ilength; i++) {
			nibbleValue = (temp_data[ioffset + (i >> 2)] >> ((3 - (i & 3)) << 2)) & 0xf;
				buf.append((char)('0' + nibbleValue));
	    	}
		return buf.toString();
	}
	
	/**
	 * Unpacks length[0] bytes, two per char with the high half first, so the unused low half of
	 * the last char of an odd-length field is not returned.
	 */
	private final byte[] decodeBYTE(int index) {
		char[] temp_data = (recType == TABLE) ?	tableDataRows[row] : data;	
		int ioffset = metaData.boffset[index];
		int ilength = metaData.length[0][index];
		byte[] value = new byte[ilength];
		for (int i = 0; i < ilength; i++)
	    	value[i] = (byte)((temp_data[ioffset + (i >> 1)] >> ((1 - (i & 1)) << 3)) & 0xff);
				return value;
		}
		
		private final String decodeSTRING(int index) {
			return (String)odata[row * metaData.numOdata + metaData.oindex[index]];
		}

		/**
		 * The byte count picks the format the same way encodeDecFloat does: 8 bytes mean
		 * DECFLOAT16, any other count DECFLOAT34.
		 */
		private final BigDecimal decodeDecFloat(int index) {
			byte[] bytes = decodeBYTE(index);
			DecFloatType type = (bytes.length == 8) ? DecFloatType.DECFLOAT16_BE : DecFloatType.DECFLOAT34_BE;
			return DecFloat.toBigDecimal(type, bytes, 0, bytes.length);
		}	

		private final byte[] decodeXSTRING(int index) {
			return (byte[])odata[row * metaData.numOdata + metaData.oindex[index]];
		}

		private final com.sap.conn.jco.rt.DefaultStructure decodeSTRUCTURE(int index) { 
			return (DefaultStructure)odata[row * metaData.numOdata + metaData.oindex[index]];
		}

		/**
		 * Calls firstRow on the nested table every time it is read, so getTable and getValue hand
		 * out a table that has just been moved there.
		 */
		private final com.sap.conn.jco.rt.DefaultTable decodeTABLE(int index) {
			DefaultTable t = (DefaultTable)odata[row * metaData.numOdata + metaData.oindex[index]]; 
			if (t != null)
				t.firstRow();
			return t;
		}
		
		/**
		 * With create set and no stored object, builds one from the field's class metadata and
		 * stores it. The callers here pass false, so an absent object stays null.
		 */
		private final DefaultAbapObject decodeABAPOBJECT(int index, boolean create) {
			DefaultAbapObject ao = (DefaultAbapObject)odata[row * metaData.numOdata + metaData.oindex[index]]; 
			if (ao == null && create) {
				JCoClassMetaData classMetaData = this.metaData.getClassMetaData(index);
				if (classMetaData != null) {
					ao = new DefaultAbapObject(classMetaData);
					odata[row * metaData.numOdata + metaData.oindex[index]] = ao;
					}					
				}
			return ao;
			}
        
		/**
		 * Formats d with at most decimals fraction digits, rounding half away from zero by adding
		 * 0.5 to the scaled magnitude and truncating. Trailing fraction zeros and a bare point are
		 * removed. -1.25 with 2 decimals scales to 125.5, truncates to 125 and gives -1.25. A
		 * result of no digits gives 0 without a sign.
		 */
		private String dtoa(double d, int decimals)
		{
			StringBuilder buf = new StringBuilder();
			boolean sign = false;

			if (d < 0)
			{
				sign = true;
				d = d * -1.0;
			}

			int i;
			for (i = 0; i < decimals; i++)
				d *= 10.0;

			d = d + 0.5;
			long digits = (long)d;
			if (digits == 0)
				return "0";
			
			buf.append(String.valueOf(digits));

			i = buf.length();
			if (i <= decimals)
			{
				// When there are fewer digits than decimals, 0. is put in front and zeros are
				// padded after it, so 50 with 3 decimals becomes 0.050.
				buf.insert(0, "0.");

				i = decimals - i;
				while (--i >= 0) {
					buf.insert(2, '0');
				}
			}
			else
		    	buf.insert(buf.length() - decimals, '.');

			// Backs up over trailing zeros, stopping on the last kept char; a point there is
			// removed as well, so 0.050 ends as 0.05 and 1.00 as 1.
			for(i = buf.length(); --i >= 0 && buf.charAt(i) == '0';);

			if (buf.charAt(i) != '.')
				i++;

			buf.delete(i, buf.length());

			if (sign)
				buf.insert(0, '-');

			return buf.toString();
		}
		
		/**
		 * Returns the integer part of decimal text: 12.00 gives 12 and 12 stays 12, while 12.05
		 * throws NumberFormatException, which the getters turn into a ConversionException.
		 */
		private static String getIntegerNumber(String decimalNumber) throws NumberFormatException
		// checks that fraction part (if exists) contains zeros only
		{
			int dot = decimalNumber.indexOf('.');
			if(dot < 0)
				dot = decimalNumber.length();
			else {
				for (int i = (dot + 1); i < decimalNumber.length(); i++) {
					if (decimalNumber.charAt(i) != '0')
						throw new NumberFormatException("fraction part is not zero: " + decimalNumber);
					}
			}
			return decimalNumber.substring(0, dot);
		}
		
		/**
		 * Renders a fixed-width text table: a dash rule sized per column, a header with the record
		 * kind and name, the column names, a row of position digits, then one line per row.
		 * Numeric and raw columns show 4 hex digits per char, so their width is 4 * blength.
		 * Object columns are as wide as their name, and other columns use blength. The row cursor
		 * is walked over all rows and restored at the end.
		 */
		public java.lang.String toString() {
			StringBuilder buf = new StringBuilder(200);
			int ilength = 0;
			int row_save = row;
			buf.append('|');
			for (int index = 0; index < metaData.numFields; index++) {
				switch(metaData.type[index]) {
					case JCoMetaData.TYPE_BCD			:
					case JCoMetaData.TYPE_FLOAT			:
					case JCoMetaData.TYPE_BYTE			:
					case JCoMetaData.TYPE_INT			:
					case JCoMetaData.TYPE_INT1			:
					case JCoMetaData.TYPE_INT2			:
					case JCoMetaData.TYPE_DECF16		:
					case JCoMetaData.TYPE_DECF34		:
						for (int i = 0; i < metaData.blength[index]; i++)
			    		buf.append("----");
					break;                          
					// A table column without a name takes its width from the metadata's typeName;
					// a table column with a name falls through to the name-width case.
					case JCoMetaData.TYPE_TABLE			:
						if (metaData.name[index].length() == 0) {
							int length = ((DefaultRecordMetaData)metaData).typeName.length();
							for (int i = 0; i < length; i++)
								buf.append('-');		    		
							break;
						}
					case JCoMetaData.TYPE_STRING		:
					case JCoMetaData.TYPE_XSTRING	:
					case JCoMetaData.TYPE_STRUCTURE	:
					case JCoMetaData.TYPE_ABAPOBJECT :
						{
						int length = metaData.name[index].length();
						for (int i = 0; i < length; i++)
							buf.append('-');		    		
						}
	    		break;
				default				:
					for (int i = 0; i < metaData.blength[index]; i++)
						buf.append('-');
				}
				buf.append('|');
			}
		String lineString = buf.toString();
		buf.append(JCoRuntime.CRLF);
		
		switch(recType) {
			case PARAMETER			: buf.append("| PARAMETERS"); break;
			case STRUCTURE			: buf.append("| STRUCTURE"); break;
			case TABLE				: buf.append("| TABLE"); break;
			case REQUEST			: buf.append("| REQUEST"); break;
				case RESPONSE			: buf.append("| RESPONSE"); break;
			case ABAPOBJECT			: buf.append("| ABAPOBJECT"); break;
			}
		buf.append(" '");
		buf.append(metaData.recName);
		buf.append("'");
		
		buf.append(JCoRuntime.CRLF);
		buf.append(lineString);
		buf.append(JCoRuntime.CRLF);

		for (int index = 0; index < metaData.numFields; index++) {
			String iname = metaData.name[index];
			switch(metaData.type[index]) {
				case JCoMetaData.TYPE_BCD			: 
				case JCoMetaData.TYPE_FLOAT			:
				case JCoMetaData.TYPE_BYTE			:
				case JCoMetaData.TYPE_INT			:
				case JCoMetaData.TYPE_INT1			:
				case JCoMetaData.TYPE_INT2			:
				case JCoMetaData.TYPE_DECF16		:
				case JCoMetaData.TYPE_DECF34		:
			    ilength = metaData.blength[index] * 4;
					break;					  
				case JCoMetaData.TYPE_TABLE			:
					if (iname.length() == 0)
						iname = ((DefaultRecordMetaData)metaData).typeName;
					// Fall through
				case JCoMetaData.TYPE_STRING		:
				case JCoMetaData.TYPE_XSTRING		:
				case JCoMetaData.TYPE_STRUCTURE		: 
				case JCoMetaData.TYPE_ABAPOBJECT 	:
				ilength = iname.length();
					break;	
				default								: 
			    	ilength = metaData.blength[index];
					break;	
			}    
			// Names longer than the column are cut, and shorter ones are padded with spaces.
			if (iname.length() > ilength)
				iname = iname.substring(0, ilength);
		    	buf.append("|");
			buf.append(iname);
			for (int i = iname.length(), length = ilength; i < length; i++)
		    	buf.append(' ');
		}
	buf.append("|" + JCoRuntime.CRLF);
	buf.append(lineString);
	buf.append(JCoRuntime.CRLF);
	buf.append('|');
	for (int index = 0; index < metaData.numFields; index++) {
			switch(metaData.type[index]) {
				case JCoMetaData.TYPE_BYTE			: 
				case JCoMetaData.TYPE_INT			: 
				case JCoMetaData.TYPE_INT1			: 
				case JCoMetaData.TYPE_INT2			: 
				case JCoMetaData.TYPE_FLOAT			:
				case JCoMetaData.TYPE_BCD			: 
				case JCoMetaData.TYPE_DECF16		:
				case JCoMetaData.TYPE_DECF34		:
				// In the position-digit row, each char of a hex column gets three spaces plus the
				// last digit of its buffer position, matching its four hex digits.
				for (int i = metaData.boffset[index], length = metaData.boffset[index] + metaData.blength[index]; i < length; i++) {
					buf.append("   ");
					buf.append(i % 10);
					}
					break;		  					
				case JCoMetaData.TYPE_TABLE			:
				if (metaData.name[index].length() == 0) {
					int length = ((DefaultRecordMetaData)metaData).typeName.length();
					for (int i = 0; i < length; i++) {
							buf.append(' ');
					}
					break;
				}
			case JCoMetaData.TYPE_STRING		:
			case JCoMetaData.TYPE_XSTRING		:
			case JCoMetaData.TYPE_STRUCTURE		: 
			case JCoMetaData.TYPE_ABAPOBJECT 	:
			{
				int length = metaData.name[index].length();
				for (int i = 0; i < length; i++)
					buf.append(' ');
			}
			break;
			default								: 
		    for (int i = metaData.boffset[index], length = metaData.boffset[index] + metaData.blength[index]; i < length; i++)
						buf.append(i % 10); 
					break;	
			}    
			buf.append('|');
		}
		buf.append(JCoRuntime.CRLF);
		buf.append(lineString);
		buf.append(JCoRuntime.CRLF);

		char[] tmpData = null;
		if (numRows > 0) {
	    	// Uses the row field itself as the loop counter, because getString and getAbapObject
	    	// read the current row.
	    	for (row = 0; row < numRows; row++) {				
				tmpData = (recType == TABLE) && (tableDataRows != null) ?	tableDataRows[row] : data;
				buf.append('|');
				for (int index = 0; index < metaData.numFields; index++) {
					switch(metaData.type[index]) {
						case JCoMetaData.TYPE_BCD               : 
						case JCoMetaData.TYPE_FLOAT				:                          
						case JCoMetaData.TYPE_INT				:                          
						case JCoMetaData.TYPE_INT1				:                          
						case JCoMetaData.TYPE_INT2				:
						case JCoMetaData.TYPE_BYTE				:                          
						case JCoMetaData.TYPE_DECF16			:
						case JCoMetaData.TYPE_DECF34			:
							buf.append(decodeHEX(index));break;
							case JCoMetaData.TYPE_ABAPOBJECT :
							{
								JCoAbapObject object = getAbapObject(index);
								if (object == null) {
									buf.append("null");
									for (int i = 4; i < metaData.name[index].length(); i++)
										buf.append(' ');
								}
								else
									buf.append(metaData.name[index]);
								}
								break;
						case JCoMetaData.TYPE_STRUCTURE	:
							buf.append(metaData.name[index]);
							break;
						case JCoMetaData.TYPE_XSTRING	:
						case JCoMetaData.TYPE_STRING	:
							// STRING and XSTRING cells are cut to the width of the field name, and
							// a null value prints as null. A conversion failure leaves the cell
							// without content or padding.
							try {
						    	String temp = getString(index);
								ilength = metaData.name[index].length();
								if (temp == null)
									temp = "null";
								if (temp.length() > ilength)
										temp = temp.substring(0, ilength);
								buf.append(temp);
							for (int i = temp.length(); i < ilength; i++)
					    				buf.append(' ');
							}
							catch (ConversionException ex) { ; }
						break;
						case JCoMetaData.TYPE_TABLE		:
							buf.append((metaData.name[index].length() > 0) ? metaData.name[index] : ((DefaultRecordMetaData)metaData).typeName);
							break;
						default								:
							// Other types print their raw chars, padding included.
							buf.append( tmpData,  metaData.boffset[index], metaData.blength[index]);
						break;
					}
		    		buf.append('|');
	}
		if (row < numRows-1)
					buf.append(JCoRuntime.CRLF);
	    	}
		}
		buf.append(JCoRuntime.CRLF);
		buf.append(lineString);
		buf.append(JCoRuntime.CRLF);
		// Puts the caller's cursor back after the row loop.
		row = row_save;
		
		return buf.toString();
	}

	/**
	 * Uses the default rfc functions namespace and writes the XML prolog.
	 */
	public void writeXML(java.io.Writer writer) throws java.io.IOException
	{
		writeXML(writer, "urn:sap-com:document:sap:rfc:functions", true);
	}

	public void writeXML(java.io.Writer writer, boolean with_header) throws java.io.IOException
	{
		writeXML(writer, "urn:sap-com:document:sap:rfc:functions", with_header);
	}

	/**
	 * RESPONSE records get .Response appended to the element name. Both the XMLWriter and the
	 * target writer are flushed.
	 */
	public void writeXML(java.io.Writer writer, String namespace_urn, boolean with_header) throws java.io.IOException
	{
		XMLWriter w = new XMLWriter(writer);
		if (with_header)
			w.prolog();
		w.encode(this, metaData.recName+(recType == RESPONSE ? ".Response" : ""), "rfc", namespace_urn).flush();
		writer.flush();
	}

	/**
	 * Each call returns a new iterator over this record.
	 */
	public Iterator<JCoField> iterator() {
		return new DefaultFieldIterator(this);
	}
	
	public JCoFieldIterator getFieldIterator() {
		return new DefaultFieldIterator(this);
	}

	/**
	 * Writes the value of field to the given Writer
	 * 
	 * @param index index of field
	 * @param writer {@link Writer}
	 * @return The stream for chained calls.
	 * @throws {@link IOException}
	 * @throws {@link ConversionException}
	 * @throws {@link ArrayIndexOutOfBoundsException}
	 * 
	 */
	public Writer write(int index, Writer writer) throws IOException {
		// CHAR writes without trailing spaces. NUM, DATE and TIME write all blength chars
		// unchanged, unlike getString, which adds separators to dates and times.
		checkRowCapacity();
		if (metaData.getFieldCount() <= index)
			throw new ArrayIndexOutOfBoundsException("record " + this.getMetaData().getName() + " has only " + metaData.getFieldCount() + " columns");
		
		int itype = metaData.type[index];
		int ioffset = metaData.boffset[index];
		int ilen = metaData.blength[index];
		int iend = ioffset + ilen - 1;
		char[] temp_data = (recType == TABLE) ? tableDataRows[row] : data;

		switch (itype) {
		case JCoMetaData.TYPE_CHAR: // Character
		
			while (iend >= ioffset && temp_data[iend] == ' ')
				iend--;
			ilen = iend - ioffset + 1;
			writer.write(temp_data, ioffset, ilen);
			
			break;
			
		case JCoMetaData.TYPE_NUM: // Digits
		case JCoMetaData.TYPE_DATE: // YYYYMMDD
		case JCoMetaData.TYPE_TIME: // HHMMSS
			writer.write(temp_data, ioffset, ilen);
			break;
		// Numeric kinds reuse getString, so their text matches it.
		case JCoMetaData.TYPE_BCD: // Packed Number: Decimal
		case JCoMetaData.TYPE_FLOAT: // Floating point
		case JCoMetaData.TYPE_INT: // 4 Byte Integer
		case JCoMetaData.TYPE_INT1: // 1 Byte Integer
		case JCoMetaData.TYPE_INT2: // 2 Byte Integer
		case JCoMetaData.TYPE_DECF16: // DECFLOAT16
		case JCoMetaData.TYPE_DECF34: // DECFLOAT34
		{
			writer.append(getString(index));
			break;
		}
		// Each char holds two bytes. The low byte is skipped once length[0] bytes are written, so
		// an odd-length field prints 2 * length hex digits; 3 bytes give 6.
		case JCoMetaData.TYPE_BYTE: // Raw, two bytes packed into each char
		{
			int ilength = metaData.length[0][index];
			int valueIdx = 0;
			for (int i = ioffset; i <= iend; i++) {
				byte b = (byte) (temp_data[i] >> 8);
				writer.append(Codecs.Hex.HEX[(b >> 4) & 0xf]);
				writer.append(Codecs.Hex.HEX[b & 0xf]);
				if (++valueIdx < ilength) {
					b = (byte) temp_data[i];
					writer.append(Codecs.Hex.HEX[(b >> 4) & 0xf]);
					writer.append(Codecs.Hex.HEX[b & 0xf]);
					valueIdx++;
				}
			}
			break;
		}
		case JCoMetaData.TYPE_STRING: // String
		{
			// Writer.append writes the text null for a null string.
			writer.append(decodeSTRING(index));
			break;
		}
		case JCoMetaData.TYPE_XSTRING: {
			// A null XSTRING writes nothing.
			byte[] bytes = decodeXSTRING(index);
			if (bytes != null) {
				for (int i = 0; i < bytes.length; i++) {
					byte b = bytes[i];
					writer.append(Codecs.Hex.HEX[(b >> 4) & 0xf]);
					writer.append(Codecs.Hex.HEX[b & 0xf]);
				}
			}
			break;
		}
		default: {
			throw createConversionException(index, "java.lang.String");
		}
		}
		return writer;
	}
	
	/**
	 * Writes the value of field to the given Writer
	 * 
	 * @param fieldName name of field
	 * @param writer {@link Writer}
	 * @return The stream for chained calls.
	 * @throws {@link IOException}
	 * @throws {@link ConversionException}
	 * @throws {@link ArrayIndexOutOfBoundsException}
	 * 
	 */
	public Writer write(String fieldName, Writer writer) throws IOException {
		// Resolves the field by name and writes it like the index overload.
		return write(metaData.indexOf(fieldName), writer);
	}
	}
