package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoInterface;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRepositoryQueryResult;
import com.sap.conn.jco.JCoRequestUnit;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.jco.util.SharedStorage;
import com.sap.conn.rfc.api.RfcRuntime;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Base class of all JCO runtime implementations. This abstract class specifies all abstract methods that are necessary to be implemented in order to
 * complete the runtime JCO library.
 */
public abstract class JCoRuntime extends JCoInterface {

	private static final String JCO_VERSION = "jco.version";
	private static final String JCO_TRACE_LEVEL = "jco.trace_level";
	private static final String JCO_TRACE_PATH = "jco.trace_path";

	static final String JCO_JDSR_COMP_NAME = "jco.jdsr.comp_name";
	public static final String JCO_JDSR = "jco.jdsr";
	public static final String JCO_JARM = "jco.jarm";

	static final String JCO_SESSION_TIMEOUT = "jco.session_timeout";
	static final String JCO_SESSION_TIMEOUT_CHECK_INTERVAL = "jco.session_timeout.check_interval";
	static final String JCO_JDSR_PROVIDER = "jco.jdsr_provider";
	static final String JCO_IGNORE_JDSR_PROVIDER_ERROR = "jco.ignore_jdsr_error";

	static final String JCO_AUTHORIZATION_TRACING = "jco.authorization_tracing";

	static final String JCO_CPIC_MAX_CONV = "jco.cpic_maxconv";
	static final String JCO_CPIC_KEEP_ALIVE_PERIOD = "jco.cpic_keep_alive_period";
	static final String JCO_CPIC_KEEP_ALIVE_TIMEOUT = "jco.cpic_keep_alive_timeout";
	static final String JRFC_TRACE = "jrfc.trace";
	static final String CPIC_TRACE = "cpic.trace";

	static final String JCO_DELTA_MANAGEMENT = "jco.delta_management";
	static final String JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION = "jco.use_repository_roundtrip_optimization";


	/**
	 * Each row holds a property key followed by its description.
	 */
	static final String[][] pinfo = {
		{JCO_VERSION, "Version of the Java JCo toolkit"},
		{JCO_TRACE_LEVEL, "Level of JCo trace messages"},
		{JCO_TRACE_PATH, "Path to the JCo trace file"},
		{JCO_JDSR_COMP_NAME, "The component name in jDSR context"},
		{JCO_JDSR, "jDSR on/off"},
		{JCO_JARM, "jARM on/off"},
		{JCO_SESSION_TIMEOUT, "default timeout for the jco client session"},
		{JCO_SESSION_TIMEOUT_CHECK_INTERVAL, "default check interval for sessions that do no longer exist"},
		{JCO_AUTHORIZATION_TRACING, "authorization tracing in ABAP backend on/off"},
		{JCO_CPIC_MAX_CONV, "max number of conversations/connections handled by CPIC layer"},
		{JCO_CPIC_KEEP_ALIVE_PERIOD, "idle timeout after which a ping will be sent over registered connections"},
		{JCO_CPIC_KEEP_ALIVE_TIMEOUT, "ping time for idle registered connections, should not be changed (default 20ms)"},
		{JRFC_TRACE, "turn on/off trace of the rfc layer"},
		{CPIC_TRACE, "turn on/off trace of the cpic layer"}
	};

	/**
	 * Flags to recognize enabled/disabled monitoring
	 */
	private int jcoMode = 0x000;

	/**
	 * Bit flags combined in jcoMode. Test them with & and change them with |= or &= ~flag.
	 */
	static final int MONITOR_JARM = 0x001;
	static final int MONITOR_JDSR = 0x002;
	static final int MONITOR_JDSR_PROVIDER = 0x004;
	/**
	 * Union of the three monitor bits 0x001, 0x002 and 0x004. JCO_IGNORE_JDSR_ERROR (0x010) lies
	 * outside it and never keeps middleware monitoring on.
	 */
	static final int MONITOR_ON = 0x007;
	static final int JCO_IGNORE_JDSR_ERROR = 0x010;
	
	/**
	 * The one and only property object.
	 */
	protected static Properties properties = new Properties();

	/**
	 * The line separator.
	 */
	public static final String CRLF = System.getProperty("line.separator");

	/**
	 * Empty char array.
	 */
	public static final char[] EMPTY_CHAR_ARRAY = new char[0];

	/**
	 * Empty Object array.
	 */
	public static final Object[] EMPTY_OBJ_ARRAY = new Object[0];

	/**
	 * Empty byte array.
	 */
	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	/**
	 * Empty int array.
	 */
	public static final int[] EMPTY_INT_ARRAY = new int[0];

	/**
	 * Empty String array.
	 */
	public static final String[] EMPTY_STR_ARRAY = new String[0];

	/**
	 * Empty Serializable array.
	 */
	public static final Serializable[] EMPTY_SER_ARRAY = new Serializable[0];

	/**
	 * Empty string
	 */
	public static final String EMPTY_STRING = "";
	
	/**
	 * Value 0 in decfloat
	 */
	public static final byte[] DECF16_ZERO = createZeroDecFloat(DecFloatType.DECFLOAT16_BE);
	public static final byte[] DECF34_ZERO = createZeroDecFloat(DecFloatType.DECFLOAT34_BE);

	static boolean authorizationTracingEnabled = true;

	/**
	 * While true, critical traces from setSystemProperty and readSystemProperties are suppressed.
	 */
	static boolean nativeLibraryLoadFailure = false;
	static String nativeLibraryPath;
	static String nativeLibraryVersionInfo;


	SessionReferenceProvider sessionRefProvider = null;

	JCoMiddleware middlewareInstance = null;

	RepositoryManager repositoryManager = null;

	/**
	 * Each runtime instance owns its own repository manager.
	 */
	JCoRuntime() {
		repositoryManager = new RepositoryManager();
	}

	protected abstract void initialize();

	/**
	 * Returns the destination manager of this runtime.
	 */
	protected abstract DefaultDestinationManager getDestinationManager();

	protected JCoMiddleware getMiddlewareInstance() {
		return middlewareInstance;
	}

	/**
	 * The VERSION of the Java JCo toolkit.
	 *
	 */
	static final String VERSION = "3.0.8 (2011-11-28)";


	/**
	 *
	 * @return the VERSION of the Java JCo toolkit
	 */
	public String getVersion() {
		return VERSION;
	}

	/**
	 *
	 * @return the VERSION of the Java JCo toolkit
	 */
	static String getRuntimeVersion() {
		return VERSION;
	}

	/**
	 * The one and only ThreadGroup instance for all JCo created Thread objects.
	 */
	static ThreadGroup jcoThreadGroup = new ThreadGroup("JCoThreads");


	/**
	 * Retrieves a JCo property from System property by key.
	 * In contrast to Java and Microsoft conventions, '_' is used as word separator.
	 *
	 * @param key key of the JCo property.
	 * @param defValue default value of the JCo property.
	 * @return the found value (null is possible).
	 */
	String setSystemProperty(String key, String defValue) {
		// Returns the resolved value even when setPropertyValue rejected it. The Throwable catch
		// also takes the JCoRuntimeException thrown for invalid values, so a bad system property
		// never stops startup.
		String propertyValue = null;
		try {
			propertyValue = System.getProperty(key, defValue);
			if (propertyValue != null) {
				setPropertyValue(key, propertyValue);
			}
		} catch (Throwable t) {
			// When error-level trace is off, trace level 1 with path "." is switched on before the
			// critical message is reported.
			if (!Trace.isOn(Trace.ERROR, true)) {
				setRuntimeTrace(1, ".");
			}
			// No critical message is reported once the native library failed to load.
			if (!nativeLibraryLoadFailure) {
				Trace.fireTraceCritical("Exception while setting system property to JCo property: " + key + "=" + propertyValue, t);
			}
		}
		return propertyValue;
	}

	/**
	 * Read JCO system properties
	 * <ul>
	 * <li>{@link #JCO_TRACE_PATH}
	 * <li>{@link #JCO_TRACE_LEVEL}
	 * <li>{@link #JCO_JARM}
	 * <li>{@link #JCO_JDSR}
	 * <li>{@link #JCO_JDSR_PROVIDER}
	 * <li>{@link #JCO_IGNORE_JDSR_PROVIDER_ERROR}
	 * <li>{@link #CPIC_TRACE}
	 * <li>{@link #JRFC_TRACE}
	 * <li>{@link #JCO_CPIC_KEEP_ALIVE_TIMEOUT}
	 * <li>{@link #JCO_CPIC_KEEP_ALIVE_PERIOD}
	 * <li>{@link #JCO_DELTA_MANAGEMENT}
	 * <li>{@link #JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION}
	 * </ul> <br>
	 * At first property is read from system property. If not available, default is taken.
	 */
	protected void readSystemProperties() {
		try {
			// Trace path is set before trace level on purpose. The level branch of
			// setPropertyValue reads the stored path, while the path branch applies nothing until
			// a level is stored. A null default means an unset system property leaves the key
			// absent.
			setSystemProperty(JCO_TRACE_PATH, null); 
			setSystemProperty(JCO_TRACE_LEVEL, null);
			setSystemProperty(JCO_JARM, "0");
			setSystemProperty(JCO_JDSR, "0");
			setSystemProperty(JCO_JDSR_PROVIDER, "0");
			setSystemProperty(JCO_IGNORE_JDSR_PROVIDER_ERROR, "1");
			setSystemProperty(CPIC_TRACE, null);
			setSystemProperty(JRFC_TRACE, null);
			// Keep-alive timeout must be stored before the period. The period branch parses the
			// stored timeout, and a missing one would throw there.
			setSystemProperty(JCO_CPIC_KEEP_ALIVE_TIMEOUT,"10");
			setSystemProperty(JCO_CPIC_KEEP_ALIVE_PERIOD, "300");
			setSystemProperty(JCO_DELTA_MANAGEMENT, "1");
			setSystemProperty(JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION, "0");
		} catch (RuntimeException ex) {
			if (!nativeLibraryLoadFailure) {
				Trace.fireTraceCritical("Exception while reading system properties: ", ex);
			}
		}
	}

	/**
	 * Stores the session reference provider.
	 * 
	 * @param provider
	 */
	void updateSessionRefProvider(SessionReferenceProvider provider) {
		this.sessionRefProvider = provider;
	}

	SessionReferenceProvider getSessionReferenceProvider() {
		return this.sessionRefProvider;
	}




	/**
	 * Create DecFloat byte arrays that represents 0, exactly with a size of the neccessary DecFloatType
	 * 
	 * @param type
	 * @return
	 */
	private static byte[] createZeroDecFloat(DecFloatType type) {
		// Both byte orders share a size: 8 bytes for DECFLOAT16 and 16 for DECFLOAT34. Any other
		// type yields a zero-length array.
		int len = 0;
		if (type == DecFloatType.DECFLOAT16_BE || type == DecFloatType.DECFLOAT16_LE) {
			len = 8;
		} else if (type == DecFloatType.DECFLOAT34_BE || type == DecFloatType.DECFLOAT34_LE) {
			len = 16;
		}
		byte[] result = new byte[len];
		DecFloat.fromString(type, "0.0", result, 0, result.length);
		return result;
	}

	/**
	 * Returns context instance for current thread and creates new
	 * one if there is not any context for current thread yet.
	 *
	 * @param begin boolean, if "true", creates a new context, if none existing
	 * @return Context instance for current thread.
	 */
	protected abstract Context getRuntimeContext(boolean begin , String scopeId);

	/**
	 * Returns context instance for current thread and creates new
	 * one if there is not any context for current thread yet.
	 * 
	 * @param scopeId - The scope id tells where to get the correct session reference from.
	 * @return Context instance for current thread.					   
	 */
	protected abstract Context getRuntimeContext(String scopeId, boolean needCreate);

	/**
	 * Removes context stored for current thread.
	 *
	 * @param ctx removed context.
	 */
	protected abstract void releaseRuntimeContext(Context ctx);

	/**
	 * Indicates to start a call sequence over the specified connection. After the
	 * invocation of this method, the client can make several JCo calls
	 * into one single call sequence. The call sequence must be
	 * closed with {@link #endSequence}.
	 *
	 * @param destination instance of JCoDestination to specify connection.
	 * @exception IllegalArgumentException if call was not made with a JCoDestination instance that is managed by
	 * JCO.
	 * @see #endSequence
	 */
	protected void beginSequence(JCoDestination destination) {
		// Null is accepted and runs with a null scope type. Any non-null destination must come
		// from the JCo destination manager.
		if (destination != null && !(destination instanceof InternalDestination)) {
			throw new IllegalArgumentException(destination.getClass().getName() + " is not allowed. Use JCoDestinationManager to obtain a destination instance");
		}

		InternalDestination internalDestination = (InternalDestination) destination;

		String scopeType = internalDestination == null ? null : internalDestination.getScopeType();

		// Session lookup and message building run only when PATH trace is on.
		if (Trace.isOn(Trace.PATH)) {
			JCoSessionReference sessionReference = sessionRefProvider != null ? sessionRefProvider.getCurrentSessionReference(scopeType) : null;
			Trace.fireTrace(Trace.PATH, "[JCoAPI] JCoContext.begin(" + (internalDestination == null ? "" : internalDestination.getDestinationID()) + ") for "
					+ (scopeType == null ? "" : ("scope " + scopeType + " in ")) + (sessionReference == null ? "invalid session" : "session ID " + sessionReference.getID()));
		}

		// Begin creates the context if needed, while end and isStateful pass false.
		Context ctx = getRuntimeContext(true, scopeType);
		ctx.beginSequence(internalDestination);
	}

	/**
	 * Indicates to end a call sequence over the specified connection.
	 * This method is invoked to close a call sequence that has previously been
	 * opened with {@link #beginSequence}.
	 *
	 * @param destination instance of JCoDestination to specify connection.
	 * @exception IllegalArgumentException if call was not made with a JCoDestination instance that is managed by
	 * JCO.
	 * @see #beginSequence
	 */
	protected void endSequence(JCoDestination destination) throws JCoException {
		if (destination != null && !(destination instanceof InternalDestination)) {
			throw new IllegalArgumentException(destination.getClass().getName() + " is not allowed. Use JCoDestinationManager to obtain destination instance");
		}

		InternalDestination internalDestination = (InternalDestination) destination;

		String scopeType = internalDestination == null ? null : internalDestination.getScopeType();

		if (Trace.isOn(Trace.PATH)) {
			JCoSessionReference sessionReference = sessionRefProvider != null ? sessionRefProvider.getCurrentSessionReference(scopeType) : null;
			Trace.fireTrace(Trace.PATH, "[JCoAPI] JCoContext.end(" + (internalDestination == null ? "" : internalDestination.getDestinationID()) + ") for "
					+ (scopeType == null ? "" : ("scope " + scopeType + " in ")) + (sessionReference == null ? "invalid session" : "session ID " + sessionReference.getID()));
		}

		// No context is created here.
		Context ctx = getRuntimeContext(false, scopeType);
		ctx.endSequence(internalDestination);
	}

	/**
	 * Indicates whether a call sequence is open for the specified destination.
	 *
	 * @param destination instance of JCoDestination to specify connection.
	 * @exception IllegalArgumentException if call was not made with a JCoDestination instance that is managed by
	 * JCO.
	 */
	protected boolean isStateful(JCoDestination destination) {
		if (destination != null && !(destination instanceof InternalDestination)) {
			throw new IllegalArgumentException(destination.getClass().getName() + " is not allowed. Use JCoDestinationManager to obtain destination instance");
		}

		InternalDestination internalDestination = (InternalDestination) destination;

		String scopeType = internalDestination == null ? null : internalDestination.getScopeType();

		// Fetched without creating, like in endSequence.
		Context ctx = getRuntimeContext(false, scopeType);

		boolean ret = ctx.isInTx(internalDestination);

		if (Trace.isOn(Trace.PATH)) {
			JCoSessionReference sessionReference = sessionRefProvider != null ? sessionRefProvider.getCurrentSessionReference(scopeType) : null;
			StringBuilder sb = new StringBuilder();
			sb.append("[JCoAPI] JCoContext.isStateful(").append(internalDestination == null ? "" : internalDestination.getDestinationID()).append(")");
			if (scopeType != null) {
				sb.append(" for scope ").append(scopeType);
			}
			sb.append(" in ");
			if (sessionReference == null) {
				sb.append("invalid session");
			} else {
				sb.append("session ID ").append(sessionReference.getID());
			}
			sb.append(" returns ").append(ret);
			Trace.fireTrace(Trace.PATH, sb.toString());
		}

		return ret;
	}

	int getInternalMode() {
		return jcoMode;
	}

	/**
	 * Creates shared storage instance managed in JCo runtime.
	 * @param name - storage name
	 * @param <V> - object stored in storage (serializable)
	 * @return - prepared storage instance
	 */
	protected abstract <V extends Serializable> SharedStorage<String, V> createSharedStorage(String name);

	/**
	 * Removes shared storage instance managed in JCo runtime.
	 * @param sharedStorage - storage to remove
	 * @param <V> - object stored in storage (serializable)
	 * @return - <code>true</code> if removal was successful
	 */
	protected abstract <V extends Serializable> boolean removeSharedStorage(SharedStorage<String, V> sharedStorage);

	protected MetaDataStorage createMetaDataStorage(BasicRepository repository, String name, boolean delta) {
		return new MetaDataStorage(repository, name, delta);
	}

	/**
	 * Create and run AutoJob on runtime level.
	 * @param runner - utility to create jobs
	 * @return - <code>true</code> if auto job creation was successful.
	 */
	abstract boolean startAutoJob(AutoJobRunner.AutoJob runner);

	/**
	 * Create ConnectionManager instance managed in JCo runtime.
	 * @return prepared ConnectionManager instance.
	 */
	protected abstract ConnectionManager createConnectionManager();

	protected abstract void updateDestinationDataProvider(DestinationDataProvider destinationDataProvider);

	protected abstract void updateServerDataProvider(ServerDataProvider serverDataProvider);

	/**
	 * Starts monitoring of a task with the given title.
	 */
	public abstract void startTask(String title);

	/**
	 * Ends monitoring of the current task.
	 */
	public abstract void endTask();

	/**
	 * Always false here.
	 */
	public boolean isTaskMonitorOn() {
		return false;
	}

	protected void addTraceListener(JCoTraceListener traceListener) {
		Trace.addTracelistener(traceListener);
	}

	protected void removeTraceListener(JCoTraceListener traceListener) {
		Trace.removeTraceListener(traceListener);
	}

	protected void setRuntimeTrace(int externalLevel, String path) {
		Trace.setJCoTrace(externalLevel);
		// The level is stored as a decimal string so the setPropertyValue branches can parse it
		// back.
		properties.setProperty(JCO_TRACE_LEVEL, String.valueOf(externalLevel));
		// Trace level 0 always drops the stored path, whatever path was passed.
		if (externalLevel == 0) {
			path = null;
		}
		if (path != null) {
			properties.setProperty(JCO_TRACE_PATH, path); 
		} else {
			properties.remove(JCO_TRACE_PATH);
		}
	}

	protected int getTraceLevel(){
		return Trace.toExternalTraceLevel(Trace.internalLogLevel);
	}
	
	protected String getTracePath(){
		return properties.getProperty(JCO_TRACE_PATH);
	}

	/**
	 * Checks if parameter <code>key</code> is set up in
	 * <code>props</code> object. Returns found value
	 * as string or null if key does not exists.
	 *
	 * @param key	A property name
	 * @param props where to find given key
	 * @return  value of property as a string
	 */
	public static String findProperty(String key, Properties props) {
		String value = null;
		Object objValue;
		if((objValue = props.get(key)) == null) {
			// Lookup order is the full key, then the part after the last '.', then that part
			// upper-cased. Example: "jco.client.ashost", then "ashost", then "ASHOST". A key
			// without '.' gives lastIndexOf -1 + 1 = 0, so the whole key is retried.
			key = key.substring(key.lastIndexOf('.') + 1);
			if((objValue = props.get(key)) == null) {
				key = key.toUpperCase(Locale.ENGLISH);
				objValue = props.get(key);
			}
		}
		// A value found under the full key ends the lookup even if it is blank. It then yields
		// null without trying the shorter forms.
		if (objValue != null) {
			value = objValue.toString().trim();
			// Boolean words are normalised, case-insensitive and after trimming: true/yes become
			// "1" and false/no become "0".
			if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
				value = "1";
			} else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) {
				value = "0";
			}
		}
		// Empty and whitespace-only values are reported as null.
		return ((value != null) && (value.length() > 0)) ? value : null;
	}

	/**
	 * Uses the same fallback order as findProperty. Only the first matching form is removed.
	 */
	public static void removeProperty(String key, Properties props) {
		if (props.containsKey(key)) {
			props.remove(key);
		} else {
			key = key.substring(key.lastIndexOf('.') + 1);
			if (props.containsKey(key)) {
				props.remove(key);
			} else {
				key = key.toUpperCase(Locale.ENGLISH);
				if (props.containsKey(key)) {
					props.remove(key);
				}
			}
		}
	}

	/**
	 * Converts a string to boolean.
	 *
	 * @param arg string to convert
	 * @return boolean value of the string.
	 */
	public static boolean toBoolean(String arg) {
		// Null gives false. Only "1", "true" or "yes" give true, ignoring case and surrounding
		// whitespace.
		if(arg == null) return false;
		arg = arg.trim().toLowerCase(Locale.ENGLISH);
		return(arg.equals("1") || arg.equals("true") || arg.equals("yes"));
	}

	//  ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	//  +++                   Constructors for Data Records                 +++
	//  ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	/*
	 * Instantiates Repository
	 */
	protected JCoCustomRepository createCustomRepository(String name) {
		return new CustomRepository(name);
	}

	/*
	 * Constructor Object instantiation
	 */
	protected JCoStructure createStructure(JCoRecordMetaData metaData) {
		return new DefaultStructure(metaData);
	}

	protected JCoStructure createStructure(JCoTable table, int row) {
		// The table's current row is saved and restored so the caller's cursor is left where it
		// was.
		int pos = table.getRow();
		DefaultStructure s = new DefaultStructure(table.getRecordMetaData());
		table.setRow(row);
		s.copyFrom(table);
		table.setRow(pos);
		return s;
	}

	/*
	 * Constructor Table Instantiation
	 */
	protected JCoTable createTable(JCoRecordMetaData metaData) {
		return new DefaultTable(metaData);
	}



	/*
	 * Instantiates an ABAP object (default based)
	 */
	protected JCoAbapObject constructAbapObject(JCoClassMetaData classMetaData, Map<String, Object> initialValues) {
		DefaultAbapObject newInstance = new DefaultAbapObject(classMetaData);
		// Keys that are not fields of the class are skipped without error.
		for (String attributeName : initialValues.keySet()) {
			if (classMetaData.hasField(attributeName)) {
				newInstance.setValue(attributeName, initialValues.get(attributeName));
			}
		}
		// Marked initialized only after all initial values were written.
		newInstance.setInitialized();
		return newInstance;
	}


	//  ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	//  +++                    Methods for Meta Data Access                 +++
	//  ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	/**
	 * Constructor instantiation of a list meta data object
	 * (instantiates a valid object).
	 *
	 * @param metaData Meta data object of the list (duplicate)
	 * @return Instance of the list meta data (DefaultListMetaData)
	 */
	protected JCoListMetaData createListMetaData(JCoListMetaData metaData) {
		return new DefaultListMetaData(metaData);
	}

	/**
	 * Constructor instantiation of a list meta data object
	 * (instantiates a valid object).
	 *
	 * @param listName
	 * @param initialSize The initial size of the list
	 * @return Instance of the list meta data
	 */
	protected JCoListMetaData createListMetaData(String listName, int initialSize) {
		return new DefaultListMetaData(listName, initialSize);
	}

	/**
	 * Constructor instantiation of a list meta data object
	 * (instantiates a valid object).
	 *
	 * @param listName
	 * @return Instance of the list meta data
	 */
	protected JCoListMetaData createListMetaData(String listName) {
		return new DefaultListMetaData(listName);
	}
	
	/**
	 * Constructor instantiation of a record meta data object
	 * (instantiates a valid object).
	 *
	 * @param metaData Meta data object of the record (duplicate)
	 * @return Instance of the record meta data.
	 */
	protected JCoRecordMetaData createRecordMetaData(JCoRecordMetaData metaData) {
		return new DefaultRecordMetaData(metaData);
	}

	/**
	 * Constructor instantiation of a record meta data object
	 * (instantiates a valid object).
	 *
	 * @param name
	 * @return Instance of the record meta data
	 */
	protected JCoRecordMetaData createRecordMetaData(String name) {
		return new DefaultRecordMetaData(name);
	}
	
	/**
	 * Constructor instantiation of a record meta data object
	 * (instantiates a valid object).
	 *
	 * @param name
	 * @param initialSize The initial size of the record
	 * @return Instance of the record meta data
	 */
	protected JCoRecordMetaData createRecordMetaData(String name, int initialSize) {
		return new DefaultRecordMetaData(name, initialSize);
	}

	protected DefaultClassMetaData createClassMetaData(JCoClassMetaData metaData) {
		return new DefaultClassMetaData(metaData);
	}
	
	protected DefaultClassMetaData createClassMetaData(String namespace, String[] parentClasses, String[] implementedInterfaces, int initialSize){
		return new DefaultClassMetaData(namespace, parentClasses, implementedInterfaces, initialSize);
	}

	/**
	 * Constructor instantiation of a function template object.
	 * @param functionName
	 * @param importMetaData
	 * @param exportMetaData
	 * @param changingMetaData
	 * @param tableMetaData
	 * @param exceptionList
	 * @param supportASXML
	 * @return Instance of the function template meta data (AbapFunctionTemplate)
	 * @see com.sap.conn.jco.JCoFunctionTemplate
	 */
	@SuppressWarnings("deprecation")
	protected JCoFunctionTemplate createFunctionTemplate(String functionName,
			JCoListMetaData importMetaData,
			JCoListMetaData exportMetaData,
			JCoListMetaData changingMetaData,
			JCoListMetaData tableMetaData,
			AbapExceptionModel[] exceptionList,
			boolean supportASXML) {
		// Every list must be either null or locked. Null lists are accepted, and one unlocked list
		// rejects the whole template.
		boolean isLocked = (importMetaData == null || importMetaData.isLocked())
				&& (changingMetaData == null || changingMetaData.isLocked())
				&& (exportMetaData == null || exportMetaData.isLocked())
				&& (tableMetaData == null  || tableMetaData.isLocked());
		if(isLocked) {
			return new AbapFunctionTemplate(functionName, importMetaData, exportMetaData, changingMetaData, tableMetaData, exceptionList, supportASXML);
		} else {
			throw new IllegalArgumentException("The metaData for the parameter list(s) is not locked. Only locked instances are allowed. Use the JCoMetaData.lock() API.");
		}
	}

	/**
	 * Creates a <code>JCoFunctionTemplate</code> with all needed parameter metadata and exception list information
	 *
	 * @param functionName
	 * @param importMetaData
	 * @param exportMetaData
	 * @param changingMetaData
	 * @param tableMetaData
	 * @param exceptionList
	 * @param supportASXML
	 * @return Instance of the function template meta data (AbapFunctionTemplate)
	 * @see com.sap.conn.jco.JCoFunctionTemplate
	 */
	@SuppressWarnings("deprecation")
	protected JCoFunctionTemplate createFunctionTemplate(String functionName,
			JCoListMetaData importMetaData,
			JCoListMetaData exportMetaData,
			JCoListMetaData changingMetaData,
			JCoListMetaData tableMetaData,
			AbapException[] exceptionList,
			boolean supportASXML) {
		// Each AbapException is turned into a model with its key and message. A null list stays
		// null.
		AbapExceptionModel[] exceptions = null;
		if(exceptionList != null) {
			exceptions = new AbapExceptionModel[exceptionList.length];
			for(int i=0; i<exceptionList.length; i++) {
				exceptions[i] = new AbapExceptionModel(exceptionList[i].getKey(), exceptionList[i].getMessage());
			}
		}
		boolean isLocked = (importMetaData == null || importMetaData.isLocked())
				&& (changingMetaData == null || changingMetaData.isLocked())
				&& (exportMetaData == null || exportMetaData.isLocked()) 
				&& (tableMetaData == null || tableMetaData.isLocked());
		if(isLocked) {
			return new AbapFunctionTemplate(functionName, importMetaData, exportMetaData, changingMetaData, tableMetaData, exceptions, supportASXML);
		} else {
			throw new IllegalArgumentException("The metaData for the parameter list(s) is not locked. Only locked instances are allowed. Use the JCoMetaData.lock() API.");
		}
	}

	protected JCoFunctionUnit createFunctionUnit(String unitID, JCoBackgroundUnitAttributes unitAttributes) {
		AbapFunctionUnit unit = new AbapFunctionUnit(unitAttributes);
		// The hex string is decoded as given. Its length is not checked here, unlike in
		// createUnitIdentifier.
		unit.setID(Codecs.Hex.decode(unitID));
		return unit;
	}
	
	protected JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes unitAttributes) {
		AbapFunctionUnit unit = new AbapFunctionUnit(unitAttributes);
		// A fresh UUID from the RFC runtime becomes the unit ID.
		byte[] bID = getRfcRuntimeInstance().createUUID();
		unit.setID(bID);
		return unit;
	}

	protected JCoRequestUnit createRequestUnit(String unitID, JCoBackgroundUnitAttributes unitAttributes){
		AbapRequestUnit unit = new AbapRequestUnit(unitAttributes);
		unit.setID(Codecs.Hex.decode(unitID));
		return unit;
	}

	protected JCoRequestUnit createRequestUnit(JCoBackgroundUnitAttributes unitAttributes){
		AbapRequestUnit unit = new AbapRequestUnit(unitAttributes);
		byte[] bID = getRfcRuntimeInstance().createUUID();
		unit.setID(bID);
		return unit;
	}

	protected JCoBackgroundUnitAttributes createBackgroundUnitAttributes() {
		return new AbapBackgroundUnitAttributes();
	}
	
	protected JCoThroughput createThroughput() {
		return new DefaultThroughput();
	}

	/**
	 * Creates a JCoUnitIdentifier object containing information for TID or GUID
	 *
	 * @param unitID
	 * @param unitType
	 * @return Instance of the unit identifier (AbapFunctionUnit.UnitIdentifier)
	 * @see com.sap.conn.jco.JCoUnitIdentifier
	 */
	protected JCoUnitIdentifier createUnitIdentifier(String unitID, JCoUnitIdentifier.Type unitType) {
		// The type is checked before the ID is decoded.
		if(unitType == null) {
			throw new JCoRuntimeException(131,
					"JCO_ERROR_ILLEGAL_ARGUMENT", "Unit type equlas null is not allowed in createUnitIdentifier");
		}
		// Thirty-two hex digits are needed to pass the 16-byte check below.
		byte[] unitIdBytes = Codecs.Hex.decode(unitID); // TID and GUID have 16 bytes

		if(unitIdBytes.length != 16) {
			throw new JCoRuntimeException(131,
					"JCO_ERROR_ILLEGAL_ARGUMENT", "Unit ID is not allowed. Only unit ID 16 bytes are supported. [" + unitID + "]");
		}
		AbapFunctionUnit.UnitIdentifier unitIdentifier = new AbapFunctionUnit.UnitIdentifier();
		unitIdentifier.update(unitIdBytes, unitType);
		return unitIdentifier;
	}

	/**
	 * Return a property of JCoMiddleware.
	 *
	 * @param key Property key
	 * @return  Value of the property or <code>null</code>
	 */
	protected String getMiddlewarePropertyValue(String key) {
		return getMiddlewareInstance().getProperty(key);
	}

	/**
	 * Set a property to JCoMiddleware.
	 *
	 * @param key Property key
	 * @param value Property value
	 */
	protected void setMiddlewarePropertyValue(String key, String value) {
		getMiddlewareInstance().setProperty(key, value);
	}

	/**
	 * Retrieves a JCo property value by key.
	 *
	 * @param key key of the JCo property.
	 * @return the found value or <code>null</code> .
	 */
	protected String getPropertyValue(String key) {
		return properties.getProperty(key);
	}


	/**
	 * Changes a JCo property. In contrast to Java and Microsoft conventions,
	 * '_' is used as word separator.
	 *
	 * @param key key of the JCo property.
	 * @param value new value of the JCo property.
	 */
	protected void setPropertyValue(String key, String value) {
		// setRuntimeTrace already writes the level and may drop the path. The final store below
		// writes the level again.
		if (key.equals(JCO_TRACE_LEVEL)) {
			try {
				String path = properties.getProperty(JCO_TRACE_PATH);
				setRuntimeTrace(Integer.parseInt(value), path);
			} catch (Exception ex) {
				throw new JCoRuntimeException(131,
						"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_TRACE_LEVEL +
						" not an integer.", ex);
			}
		} else if (key.equals(JCO_TRACE_PATH)) {
			try {
				String traceLevel = properties.getProperty(JCO_TRACE_LEVEL);
				// With no level stored yet, the path is only stored and takes effect when a level
				// is set.
				if (traceLevel != null) {
					int traceLevelInt = Integer.parseInt(traceLevel);
					setRuntimeTrace(traceLevelInt, value);
				}
			} catch (Exception ex) {
				throw new JCoRuntimeException(131,
						"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_TRACE_PATH +
						" is not a valid path", ex);
			}
		} else
			if (JCO_JARM.equals(key)) {
				if (! (value.equals("0") || value.equals("1"))) {
					throw new JCoRuntimeException(131,
							"JCO_ERROR_ILLEGAL_ARGUMENT", "Allowed values for " + JCO_JARM + " are 0 or 1.");
				}
				// Compares against the previously stored value, which is only replaced at the end
				// of this method. Setting the value it already has changes nothing.
				if (!properties.getProperty(JCO_JARM, "0").equals(value)) {
					Jarm.setState(value);
					// Middleware monitoring stays on if the new value is "1" or either other
					// monitor bit is still set. Example: jcoMode 0x002 (jDSR) and jARM set to "0"
					// gives 0x002 & 0x007 & ~0x001 = 0x002, so "1" is sent.
					setMiddlewarePropertyValue("jco.middleware.monitoring", value.equals("1") || (jcoMode & MONITOR_ON & ~MONITOR_JARM) != 0 ? "1" : "0");
					// The jARM bit is updated only after the middleware flag was computed from the
					// other bits.
					if (value.equals("0")) jcoMode &= ~MONITOR_JARM; else jcoMode |= MONITOR_JARM;
				}
			} else
				if (JCO_JDSR.equals(key)) {
					if (! (value.equals("0") || value.equals("1"))) {
						throw new JCoRuntimeException(131,
								"JCO_ERROR_ILLEGAL_ARGUMENT", "Allowed values for " + JCO_JDSR + " are 0 or 1.");
					}
					if (!properties.getProperty(JCO_JDSR, "0").equals(value)) {
						Dsr.setState(value);
						// Same rule as for jARM. Example: jcoMode 0x001 and jDSR "0" gives 0x001 &
						// 0x007 & ~0x002 = 0x001, so monitoring stays "1".
						setMiddlewarePropertyValue("jco.middleware.monitoring", value.equals("1") || (jcoMode & MONITOR_ON & ~MONITOR_JDSR) != 0 ? "1" : "0");
						if (value.equals("0")) jcoMode &= ~MONITOR_JDSR; else jcoMode |= MONITOR_JDSR;
					}
				} else
					if (JCO_JDSR_COMP_NAME.equals(key)) {
						Dsr.setDsrComponentName(value);
					} else
						if (key.equals(JCO_JDSR_PROVIDER)) {
							// Only a change from "1" to "0" touches jcoMode and the middleware.
							// Values other than "0", "1" or null change no flag but are still
							// stored below.
							if (value == null || value.equals("0")) {
								if (properties.getProperty(JCO_JDSR_PROVIDER, "0").equals("1")) {
									jcoMode &= ~MONITOR_JDSR_PROVIDER;
									// The provider bit was cleared above, so this reflects only
									// jARM and jDSR.
									setMiddlewarePropertyValue("jco.middleware.monitoring", (jcoMode & MONITOR_ON) != 0 ? "1" : "0");
								}
							} else
								if (value.equals("1")) {
									if (properties.getProperty(JCO_JDSR_PROVIDER, "0").equals("0")) {
										jcoMode |= MONITOR_JDSR_PROVIDER;
										setMiddlewarePropertyValue("jco.middleware.monitoring", "1");
									}
								}
						} else
							
							if (key.equals(JCO_IGNORE_JDSR_PROVIDER_ERROR)) {
								// Same transition rule as the jDSR provider, but only the jcoMode
								// bit changes. The middleware is not told.
								if (value == null || value.equals("0")) {
									if (properties.getProperty(JCO_IGNORE_JDSR_PROVIDER_ERROR, "0").equals("1")) {
										jcoMode &= ~JCO_IGNORE_JDSR_ERROR;
									}
								} else
									if (value.equals("1")) {
										if (properties.getProperty(JCO_IGNORE_JDSR_PROVIDER_ERROR, "0").equals("0")) {
											jcoMode |= JCO_IGNORE_JDSR_ERROR;
										}
									}
							} else
								if (key.equals(JCO_SESSION_TIMEOUT)) {
									try {
										long valueLong = Long.parseLong(value);
										if (valueLong <= 0) {
											throw new JCoRuntimeException(131,
													"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_SESSION_TIMEOUT +
													" less or equals zero is not allowed.");
										}
										// Input is in minutes and converted to milliseconds, e.g.
										// 5 gives 5 * 1000 * 60 = 300000. Zero and negative values
										// are rejected.
										SessionTimeoutChecker.setTimeout(valueLong * 1000 * 60);
									} catch (JCoRuntimeException jre) {
										// Rethrown unchanged so the "less or equals zero" message
										// is not rewrapped as "not numeric" by the catch below.
										throw jre;
									} catch (Exception ex) {
										throw new JCoRuntimeException(131,
												"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_SESSION_TIMEOUT +
												" not numeric value.", ex);
									}
								} else
									if (key.equals(JCO_SESSION_TIMEOUT_CHECK_INTERVAL)) {
										try {
											long valueLong = Long.parseLong(value);
											if (valueLong <= 0) {
												throw new JCoRuntimeException(131,
														"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_SESSION_TIMEOUT +
														" less or equals zero is not allowed.");
											}
											// Also minutes to milliseconds, e.g. 2 gives 120000.
											SessionTimeoutChecker.setTimeoutCheckInterval(valueLong * 1000 * 60);
										} catch (JCoRuntimeException jre) {
											throw jre;
										} catch (Exception ex) {
											throw new JCoRuntimeException(131,
													"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_SESSION_TIMEOUT +
													" is not numeric value.", ex);
										}
									} else
											if (key.equals(JCO_CPIC_MAX_CONV)) {
												try {
													int valueInt = Integer.parseInt(value);
													// At least one conversation is required.
													if (valueInt < 1) {
														throw new JCoRuntimeException(131,
																"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_CPIC_MAX_CONV +
																": a number less than 1 is not allowed.");
													}
													JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setCpicMaxConv(valueInt);
												} catch (JCoRuntimeException jre) {
													throw jre;
												} catch (NumberFormatException ex) {
													throw new JCoRuntimeException(131,
															"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_CPIC_MAX_CONV +
															" not an integer.", ex);
												} catch (Exception ex) {
													throw new JCoRuntimeException(131,
															"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_CPIC_MAX_CONV +
															" causes " + ex.getMessage(), ex);
												}
											} else
												if (key.equals(JCO_CPIC_KEEP_ALIVE_PERIOD)) {
													try {
														int valueInt = Integer.parseInt(value);
														// 0 is allowed and turns keep-alive off, because the
														// first argument to setupRegKeepAlive is valueInt >
														// 0.
														if (valueInt < 0) {
															throw new JCoRuntimeException(131,
																	"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_CPIC_KEEP_ALIVE_PERIOD +
																	" less 0 is not allowed.");
														}
														int keepAliveTimeout = 0;
														try{
															// Uses the stored keep-alive timeout. If none is
															// stored, parseInt(null) throws and the period is
															// rejected.
															keepAliveTimeout = Integer.parseInt(properties.getProperty(JCO_CPIC_KEEP_ALIVE_TIMEOUT));
														}catch(Exception e){
															throw new JCoRuntimeException(131,
																	"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_CPIC_KEEP_ALIVE_TIMEOUT +
																	" causes " + e.getMessage(),e);
														}
														JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setupRegKeepAlive(valueInt > 0 , false, valueInt, keepAliveTimeout);
													} catch (JCoRuntimeException jre) {
														throw jre;
													} catch (NumberFormatException ex) {
														throw new JCoRuntimeException(131,
																"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_CPIC_KEEP_ALIVE_PERIOD +
																" not an integer.", ex);
													} catch (Exception ex) {
														throw new JCoRuntimeException(131,
																"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_CPIC_KEEP_ALIVE_PERIOD +
																" causes " + ex.getMessage(), ex);
													}
												} else
													if (key.equals(JCO_CPIC_KEEP_ALIVE_TIMEOUT)) {
														try {
															int valueInt = Integer.parseInt(value);
															// The timeout must be at least 1.
															if (valueInt < 1) {
																throw new JCoRuntimeException(131,
																		"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_CPIC_KEEP_ALIVE_TIMEOUT +
																		" less 1 ms is not allowed.");
															}
															String keepAlivePeriod = properties.getProperty(JCO_CPIC_KEEP_ALIVE_PERIOD);
															// Without a stored period the timeout is only
															// recorded below. It is applied when the period is
															// set later.
															if(keepAlivePeriod != null){
																int keepAliveperiodInt = Integer.parseInt(keepAlivePeriod);
																JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setupRegKeepAlive(keepAliveperiodInt > 0, true, keepAliveperiodInt/1000, valueInt);
															}
														} catch (JCoRuntimeException jre) {
															throw jre;
														} catch (NumberFormatException ex) {
															throw new JCoRuntimeException(131,
																	"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_CPIC_KEEP_ALIVE_TIMEOUT +
																	" not an integer.", ex);
														} catch (Exception ex) {
															throw new JCoRuntimeException(131,
																	"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_CPIC_KEEP_ALIVE_TIMEOUT +
																	" causes " + ex.getMessage(), ex);
														}
													} else if (key.equals(CPIC_TRACE)) {
														try {
															String fName = null;
															int cpicTraceInt = Integer.parseInt(value);
															// Negative values apply nothing but are still stored
															// below. Each non-negative setting opens a new file
															// named CPIC plus the yyMMdd_HHmmssSSS timestamp
															// plus ".trc".
															if (cpicTraceInt >= 0) {
																DateFormat traceFileNameFormat = new SimpleDateFormat("'CPIC'yyMMdd'_'HHmmssSSS'.trc'");
																fName = traceFileNameFormat.format(new Date());
																JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setCpicTrace(cpicTraceInt, fName);
															}
														} catch (NumberFormatException ex) {
															throw new JCoRuntimeException(131,
																	"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + CPIC_TRACE + " not an integer." , ex);
														}
													} else if (key.equals(JRFC_TRACE)) {
														try {
															int jrfcTraceInt = Integer.parseInt(value);
															// Negative values are ignored. 0 turns the RFC trace
															// off and any positive value turns it on.
															if (jrfcTraceInt >= 0) {
																JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setRfcTrace(jrfcTraceInt > 0);
															}
														} catch (NumberFormatException ex) {
															throw new JCoRuntimeException(131,
																	"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JRFC_TRACE + " not an integer." , ex);
														}
													} else if (key.equals(JCO_DELTA_MANAGEMENT)) {
														// Passed to the middleware without validation.
														setMiddlewarePropertyValue(key, value);
													} else if (key.equals(JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION)) {
														int iv = 0;
														try {
															iv = Integer.parseInt(value);
														} catch (Exception ex) {
															throw new JCoRuntimeException(131,
																	"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION +
																	" not an integer.", ex);
														}
														// Only 0 and 1 are accepted. The value is just
														// stored and nothing else is notified here.
														if (iv != 0 && iv != 1) {
															throw new JCoRuntimeException(131,
																	"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION 
																	+ " must be 1 or 0.");
														}
													}
		// Reached only if no branch threw, so a rejected value never replaces the stored one. Keys
		// without a branch are stored as given.
		properties.setProperty(key, value);
	}


	protected abstract String getRuntimeParameter(String parameter); 

	/**
	 * Returns parameter's value.
	 * @param parameter parameter's name.
	 * @return parameter's value.
	 */
	public static String getProfileParameter(String parameter) {
		return JCoRuntimeFactory.getRuntime().getRuntimeParameter(parameter); 
	}


	protected abstract boolean registerNativeMethods(Class<?> callerClass); 

	public static boolean registerNatives(Class<?> callerClass) {
		return JCoRuntimeFactory.getRuntime().registerNativeMethods(callerClass); 
	}


	public abstract RfcRuntime getRfcRuntimeInstance();

	protected abstract AbstractServerManager getJCoServerFactoryInstance();

	/**
	 * Resolved through the factory's runtime, like getProfileParameter and registerNatives.
	 */
	public static AbstractServerManager getJCoServerManager() {
		return JCoRuntimeFactory.getRuntime().getJCoServerFactoryInstance();
	}

	//  ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	//  +++                    Methods for access control                        +++
	//  ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	/**
	 * Checks whether <code>callerClass</code> was called directly by one of the
	 * <code>friendlyClasses</code>. Calls from within a JUnit runner are always allowed.
	 *
	 * @param friendlyClasses
	 * @param callerClass
	 * @return <code>true</code> if access is allowed
	 */
	protected static boolean checkAccess(Set<String> friendlyClasses, String callerClass) {
		boolean isAllowed = false;
		// find out who called us
		StackTraceElement stack[] = (new Throwable()).getStackTrace();

		int i = 0;
		// Stops one frame early because stack[i+1] is read. That frame is the caller of the
		// callerClass method.
		while (i < stack.length - 1 ) {
			if (stack[i].getClassName().equals(callerClass)) {
				if (friendlyClasses.contains(stack[i+1].getClassName())) {
					isAllowed = true;
					break;
				}
			}
			i++;
		}
		if (!isAllowed) {
			String junitInternalRunner = "org.junit.internal.runners.TestClassRunner";
			String junitRunner = "org.junit.runner.JUnitCore";
			// The JUnit check runs only when the friendly-class check failed. It accepts a runner
			// anywhere on the stack.
			for (i = 0; i < stack.length; i++) {
				if (stack[i].getClassName().equals(junitRunner) || stack[i].getClassName().equals(junitInternalRunner)) {
					isAllowed = true;
					return isAllowed;
				}
			}
		}

		return isAllowed;
	} 

	static void setRuntimeInterface(JCoInterface runtimeInterface) {
		JCoInterface.setRuntime(runtimeInterface);
	}

	//  ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	//  +++                    Methods for Destination Management               +++
	//  ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	/**
	 * @return List<String>
	 * @see com.sap.conn.jco.JCoDestinationManager#getDestinationIDs
	 */
	protected List<String> getDestinationIDs() {
		return getDestinationManager().getDestinationIDs();
	}

	/**
	 * @param repDestinationID
	 * @return List<String>
	 */
	protected List<String> getCustomDestinationIDs(String repDestinationID) {
		return getDestinationManager().getCustomDestinationIDs(repDestinationID);
	}

	/**
	 * @param customDestinationID
	 * @return String
	 */
	protected String getRepositoryDestinationID(String customDestinationID) {
		return getDestinationManager().getRepositoryDestinationID(customDestinationID);
	}

	/**
	 * @param destinationID
	 * @return JCoDestinationMonitor Instance for the destination <code>destinationID</code>
	 */
	protected JCoDestinationMonitor getDestinationMonitor(String destinationID) {
		return getDestinationManager().getDestinationMonitor(destinationID);
	}
	
	/**
	 * @param destinationID
	 * @return JCoDestinationMonitor Instance for the repository destination <code>destinationID</code>
	 */
	protected JCoDestinationMonitor getRepositoryDestinationMonitor(String destinationID) {
		return getDestinationManager().getRepositoryDestinationMonitor(destinationID);
	}
	
	/**
	 * @param repositoryID
	 * @return JCoRepository instance for <code>repositoryID</code>
	 */
	protected JCoRepository getRepository(String repositoryID) {
		return repositoryManager.getRepository(repositoryID);
	}

	/**
	 * @return List<String>
	 */
	protected List<String> getRepositoryIDs() {
		return repositoryManager.getRepositoryIDs();
	}
	
	
	//  +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	//  +++                    Misc Methods                     +++
	//  +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	
	protected abstract ConnectionMonitor getConnectionMonitor();

	protected RepositoryManager getRepositoryManager() {
		return repositoryManager;
	}

	protected JCoRepositoryQueryResult queryMetaDataSet(JCoRepository repository, List<String> functionList, List<String> typeList, List<String> classList) throws JCoException {
		// Only AbapRepository supports the lookup. Any other repository type is rejected with a
		// JCoException.
		if(repository instanceof AbapRepository){
			return ((AbapRepository) repository).lookupMetadata(functionList, typeList, classList);
		} else {
			throw new JCoException(131,
					"JCO_ERROR_ILLEGAL_ARGUMENT", "Only Repositories created by JCo runtime are allowed in lookupMetadata. Encountered instance is " + repository.getClass().getName());
		}
	}

	
}
