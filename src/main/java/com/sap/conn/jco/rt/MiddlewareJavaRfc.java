/*
 * Connects the JCo runtime to a Java RFC engine. A static initializer publishes middleware
 * properties, reads the native layer version, and fails class loading in standalone mode when that
 * version is missing or older than required. Inner client, server, server-group and dispatcher
 * classes share the static settings. Clients go through initialize (connection properties become
 * RfcOptions), connect (RfcOpen, then getAttributes to build the codepage converter) and execute,
 * which wraps parameter lists and sends them synchronously, as a queued or transactional insert,
 * or as a background-unit record. Servers go through accept, then repeated listen, which routes
 * each inbound function name to the transactional, background-unit or generic dispatch handlers.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Codepage;
import com.sap.conn.jco.util.ConnectionInfo;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.Language;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcConnectionState;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.data.ARFCSDATA;
import com.sap.conn.rfc.data.ARFCSSTATE;
import com.sap.conn.rfc.data.RfcChars;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.BgRfcRecorderInfo;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcGetName;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPlaybackInfo;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.sysfunc.RfcSystemInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * All inner classes are non-static. They reach the enclosing instance for generateJCoException,
 * removeProperty and getProperty, so every client, server or dispatcher belongs to the middleware
 * object that created it. The static fields below are shared by every instance in the class
 * loader.
 */
public class MiddlewareJavaRfc extends JCoMiddleware {

	private static final String VERSION = "2.2.7";
	// Minimum version of the native layer required by this middleware
	private static final String REQUIRED_NATIVE_VERSION = "720.94";
	private static final String NAME = "JavaRfc";

	/**
	 * Starts as the text "not available" and is replaced in the static initializer by
	 * RfcApi.RfcGetVersion(). If that call fails outside standalone mode, the text stays.
	 * compareVersions cannot parse it as numbers, so it compares as equal to the required version
	 * rather than older, and no ENFORCE trace follows.
	 */
	private static String nativeLayer_version = "not available";

	/**
	 * Number of seconds passed to RfcListen on every listen cycle. It is also published as a
	 * property at class load. setProperty stores a new value for its key in properties but does
	 * not change this field.
	 */
	static int wait_for_request_time = 2;
	/**
	 * Changed only through setProperty of jco.middleware.monitoring. When true, the execute
	 * methods and dispatchRequest count bytes and copy per-call timings onto the connection even
	 * without a throughput object, and dispatchRequest calls fireEndCall itself.
	 */
	static boolean monitorOn = false;

	/**
	 * Bit mask tested against a parameter list's flags entry. 14 is binary 1110, so a parameter
	 * whose flag has bit 2, 4 or 8 set is skipped by getParameter and refetchParameter. For
	 * example flag 3 (binary 0011) is skipped because 3 & 14 = 2, while flag 1 is kept.
	 */
	private static final int IGNORE_PARAMETER = 14;

	/**
	 * Default maximum server startup delay in seconds, returned by getMaxStartupDelay. setProperty
	 * keeps it at 60 or more and resets it to 3600 for a negative or null value.
	 */
	private static int mw_max_startup_delay = 3600;

	/**
	 * Readable names used as trace text in listen, indexed by the engine return code. The array
	 * has 25 entries, so only codes 0 to 24 have a name.
	 */
	static final String[] rfc_return_codes = { "RFC_OK", "RFC_FAILURE",
			"RFC_EXCEPTION", "RFC_SYS_EXCEPTION", "RFC_CALL",
			"RFC_INTERNAL_COM", "RFC_CLOSED", "RFC_RETRY", "RFC_NO_TID",
			"RFC_EXECUTED", "RFC_SYNCHRONIZE", "RFC_MEMORY_INSUFFICIENT",
			"RFC_VERSION_MISMATCH", "RFC_NOT_FOUND", "RFC_CALL_NOT_SUPPORTED",
			"RFC_NOT_OWNER", "RFC_NOT_INITIALIZED", "RFC_SYSTEM_CALLED",
			"RFC_INVALID_HANDLE", "RFC_INVALID_PARAMETER", "RFC_CANCELLED",
			"RFC_CONVERSION", "RFC_INVALID_PROTOCOL", "RFC_IDLE_TIMEOUT",
			"RFC_UNKNOWN_EXCEPTION" };


	protected static final String JCO_NAME = "jco.middleware.name";
	protected static final String JCO_VERSION = "jco.middleware.version";
	private static final String JCO_NATIVE_LAYER_VERSION = "jco.middleware.native_layer_version";
	private static final String JCO_SNC_LIB = "jco.middleware.snc_lib";
	private static final String JCO_WAIT_FOR_REQUEST_TIME = "jco.middleware.wait_for_request_time";
	private static final String JCO_MW_MAX_STARTUP_DELAY = "jco.middleware.max_startup_delay";
	private static final String JCO_MONITORING_MODE = "jco.middleware.monitoring";
	/**
	 * This key and the next three are handled by setProperty, which applies them to the RFC engine
	 * at once. pinfo does not list them, so getPropertyInfo does not report them.
	 */
	private static final String JRFC_TRACE = "jrfc.trace";
	private static final String CPIC_TRACE = "cpic.trace";
	private static final String JRFC_CLIENT_CONNECT_TIMEOUT = "jrfc.client_connect_timeout";
	private static final String JCO_DELTA_MANAGEMENT = "jco.delta_management";

	/**
	 * Shared by every instance of this class. getProperties returns this same object, so callers
	 * see the live settings. setProperty writes here after applying any engine side effects, and
	 * getName and getVersion read from it.
	 */
	protected static final Properties properties = new Properties();
	/**
	 * Key and description pairs returned by getPropertyInfo for middleware-wide settings. The
	 * client and server classes return pinfoClient and pinfoServer instead.
	 */
	private static final String pinfo[][] = {
			{ JCO_NAME, "Name of the middleware implementation" },
			{ JCO_VERSION, "Version of the middleware implementation" },
			{ JCO_NATIVE_LAYER_VERSION, "Version of the native layer" },
			{ JCO_SNC_LIB, "Path to SNC library" },
			{ JCO_WAIT_FOR_REQUEST_TIME,
					"Time in seconds to wait incessantly for incoming requests" },
			{ JCO_MW_MAX_STARTUP_DELAY,
					"Maximum server startup delay time in seconds" },
			{ JCO_MONITORING_MODE,
					"Turns on reporting performance data for each call" } };
	/**
	 * Returned by JavaRfcClient.getPropertyInfo. It is descriptive only. initialize reads the
	 * actual values through JCoRuntime.findProperty and RfcOptions.setProperties with the
	 * jco.client. prefix, so a key missing from this table can still take effect.
	 */
	final static String pinfoClient[][] = {
			{ "jco.client.client", "Logon client" },
			{ "jco.client.user", "Logon user" },
			{ "jco.client.alias_user", "Alias user name" },
			{ "jco.client.passwd", "Logon password" },
			{ "jco.client.lang", "Logon language" },
			{ "jco.client.codepage", "Initial codepage in SAP notation" },
			{ "jco.client.sysnr", "R/3 system number" },
			{ "jco.client.ashost", "R/3 application server" },
			{ "jco.client.mshost", "R/3 message server" },
			{ "jco.client.gwhost", "Gateway host" },
			{ "jco.client.gwserv", "Gateway service" },
			{ "jco.client.r3name", "R/3 name" },
			{ "jco.client.group", "Group of application servers" },
			{ "jco.client.msserv", "R/3 port number of message server" },
			{ "jco.client.tpname", "Program ID of external server program" },
			{ "jco.client.tphost", "Host of external server program" },
			{ "jco.client.type", "Type of remote host 3 = R/3, E = External" },
			{ "jco.client.trace", "Enable/disable RFC trace (0 or 1)" },
			{ "jco.client.getsso2",
					"Get/Don't get a SSO ticket after logon (1 or 0)" },
			{ "jco.client.mysapsso2",
					"Use the specified SAP Cookie Version 2 as logon ticket" },
			{ "jco.client.lcheck",
					"Enable/Disable logon check at open time (1 or 0)" },
			{ "jco.client.snc_mode", "SNC mode, 0 or 1" },
			{ "jco.client.snc_partnername",
					"SNC partner, e.g. p:CN=B20, O=SAP-AG, C=DE" },
			{ "jco.client.snc_qop", "SNC level of security, 1 to 9" },
			{ "jco.client.snc_myname",
					"SNC name. Overrides default SNC partner" },
			{ "jco.client.snc_lib", "Path to library" },
			{ "jco.client.dest", "R/2 destination" },
			{ "jco.client.saplogon_id",
					"String defined for SAPLOGON on 32-bit Windows" },
			{ "jco.client.extiddata",
					"Data for external authentication (PAS)" },
			{ "jco.client.extidtype",
					"Type of external authentication (PAS)" },
			{ "jco.client.x509cert",
					"Use the specified X509-certificate as logon ticket" },
			{ "jco.client.icce", "Flags for codepage converters" },
			{ "jco.client.idle_timeout", "Idle timeout for the connection" },
			{ "jco.client.saprouter", "SAPRouter string" },
			{ "jco.client.destination", "Name of the destination being used" } };

	/**
	 * Returned by JavaRfcServer.getPropertyInfo. createRfcAcceptInfo reads its own keys directly,
	 * including jco.server.snc_mode, which is not listed here.
	 */
	final static String pinfoServer[][] = {
			{ "jco.server.gwhost", "Gateway host" },
			{ "jco.server.gwserv", "Gateway service" },
			{ "jco.server.progid", "Program ID of the server" },
			{ "jco.server.trace", "Enable/disable RFC trace (1 or 0)" },
			{ "jco.server.snc_myname", "SNC name" },
			{ "jco.server.snc_qop", "SNC level of security, 1 to 9" },
			{ "jco.server.snc_lib", "Path to the SNC library" },
			{ "jco.server.max_startup_delay",
					"Maximum server startup delay time in seconds" },
			{ "jco.server.saprouter", "SAPRouter string" } };

	/**
	 * When this property is true, createRfcAcceptInfo and JavaRfcClient.initialize set allocation
	 * type 1 on the engine options; otherwise they set 3.
	 */
	private static final String JCO_JRA_CONN = "jco.jra_conn";

	/**
	 * Fixed metadata for the calls startSAPGui makes around launching the GUI. It is filled and
	 * locked once in the static initializer. Each call builds a fresh DefaultParameterList on it,
	 * so the metadata is shared but the values are not.
	 */
	static DefaultListMetaData systemPrepareAttachGuiImports = new DefaultListMetaData(
			"IMPORTS", 3);
	/**
	 * Export layout of SYSTEM_PREPARE_ATTACH_GUI; startSAPGui reads it by index after the call.
	 */
	static DefaultListMetaData systemPrepareAttachGuiExports = new DefaultListMetaData(
			"EXPORTS", 4);
	/**
	 * Import layout of SYSTEM_FINISH_ATTACH_GUI, filled by index from the launch result.
	 */
	static DefaultListMetaData systemFinishAttachGuiImports = new DefaultListMetaData(
			"IMPORTS", 3);

	static {
		// Defaults are published before the native version is read. Until RfcGetVersion succeeds,
		// the native-version entry holds the placeholder text.
		properties.put(JCO_NAME, "JavaRfc");
		properties.put(JCO_VERSION, VERSION);
		properties.put(JCO_WAIT_FOR_REQUEST_TIME,
				Integer.toString(wait_for_request_time));
		properties.put(JCO_MW_MAX_STARTUP_DELAY,
				Integer.toString(mw_max_startup_delay));
		properties.put(JCO_NATIVE_LAYER_VERSION, nativeLayer_version);

		// Any Throwable from the version query, including a missing native library, is fatal only
		// in standalone mode. There the runtime flag nativeLibraryLoadFailure is set, so other
		// code can tell why this class failed to initialize. Elsewhere the placeholder version is
		// kept and loading continues.
		try {
			nativeLayer_version = RfcApi.RfcGetVersion();
			properties.put(JCO_NATIVE_LAYER_VERSION, nativeLayer_version);
			if (Trace.isOn(Trace.INFO)) {
				Trace.fireTrace(Trace.INFO,
						"[JCoRFC] Java RFC native layer version: "
								+ nativeLayer_version);
			}
		} catch (Throwable ex) {
			if (Environment.inStandalone()) {
				JCoRuntime.nativeLibraryLoadFailure = true;
				throw new ExceptionInInitializerError(
						"Error getting the version of the native layer: "
								+ ex.toString());
			}
		}

		// Check if native layer version is sufficient
		if (compareVersions(nativeLayer_version, REQUIRED_NATIVE_VERSION) < 0) {
			// For an older version, standalone mode builds a readable message that names the
			// library path and both versions, stores it in JCoRuntime.nativeLibraryVersionInfo and
			// fails class loading with it. In any other environment only an ENFORCE trace is
			// written.
			if (Environment.inStandalone()) {
				JCoRuntime.nativeLibraryLoadFailure = true;
				JCoRuntime.nativeLibraryVersionInfo = "Native library "
						+ "sapjco3"
						+ " is too old. "
						+ "Found library "
						+ JCoRuntime.nativeLibraryPath
						+ " has version \"" + nativeLayer_version + "\", "
						+ "but required is at least version \""
						+ REQUIRED_NATIVE_VERSION + "\".";
				throw new ExceptionInInitializerError(
						JCoRuntime.nativeLibraryVersionInfo);
			} else {
				// native layer version is older than required
				Trace.fireTrace(Trace.ENFORCE,
						"Native layer for JCo is too old to guarantee correct behavior. "
								+ "Found version \""
								+ nativeLayer_version + "\", "
								+ "but required is at least version \""
								+ REQUIRED_NATIVE_VERSION + "\".");
			}
		}

		// connect timeout for client connections in seconds, must be between 1
		// and 3600
		String jrfc_clientConnectTimeout = System
				.getProperty(JRFC_CLIENT_CONNECT_TIMEOUT);
		// A jrfc.client_connect_timeout system property is applied only when present and
		// non-empty, clamped to 1..3600 seconds. For example 0 becomes 1 and 7200 becomes 3600. A
		// non-numeric value only causes an INFO trace, because every Throwable here is caught.
		int seconds;
		try {
			if (jrfc_clientConnectTimeout != null
					&& jrfc_clientConnectTimeout.length() != 0) {
				seconds = Integer.parseInt(jrfc_clientConnectTimeout);
				if (seconds < 1)
					seconds = 1;
				else if (seconds > 3600)
					seconds = 3600;
				RfcIoOpenCntl.setClientConnectTimeout(seconds);
			}
		} catch (Throwable ex) {
			if (Trace.isOn(Trace.INFO)) {
				Trace.fireTrace(Trace.INFO,
						"Could not set jrfc client connect timeout: " + ex);
			}
		}

		// The order of the add calls fixes the indexes used by startSAPGui: DEBUG 0, GUI 1, SNC 2.
		// lock then freezes the metadata, so later code can only fill values.
		systemPrepareAttachGuiImports.add("DEBUG", 8, 4, 4, 3);
		systemPrepareAttachGuiImports.add("GUI", 8, 4, 4, 3);
		systemPrepareAttachGuiImports.add("SNC", 8, 4, 4, 3);
		systemPrepareAttachGuiImports.lock();

		// The index order SAPGUI_ID 0, START_GUI_COMMAND 1, SYSTEM_ID 2, SYSTEM_NR 3 matches the
		// getString and getInt calls in startSAPGui.
		systemPrepareAttachGuiExports.add("SAPGUI_ID", 0, 32, 64, 5);
		systemPrepareAttachGuiExports.add("START_GUI_COMMAND", 0, 1024, 2048, 5);
		systemPrepareAttachGuiExports.add("SYSTEM_ID", 0, 32, 64, 5);
		systemPrepareAttachGuiExports.add("SYSTEM_NR", 8, 4, 4, 5);
		systemPrepareAttachGuiExports.lock();

		// CONNECTSTRING 0, MESSAGE 1 and SAPGUI_ID 2 are the indexes startSAPGui fills before
		// calling SYSTEM_FINISH_ATTACH_GUI.
		systemFinishAttachGuiImports.add("CONNECTSTRING", 0, 1024, 2048, 3);
		systemFinishAttachGuiImports.add("MESSAGE", 0, 128, 256, 3);
		systemFinishAttachGuiImports.add("SAPGUI_ID", 0, 32, 64, 2);
		systemFinishAttachGuiImports.lock();
	}

	/**
	 * Compares two version strings in dotted notation.
	 * 
	 * @return -1 if version1 is older than version2, 0 if they are the same
	 *         or cannot be parsed, 1 if version1 is newer than version2.
	 */
	private static int compareVersions(String version1, String version2) {

		// Null inputs are settled before parsing. If the other side is null, empty or "0", the
		// result is fixed at once; otherwise null is treated as "0". For example null vs "7"
		// compares "0" with "7" and returns -1, null vs "0" returns -1 directly, and null vs null
		// returns 0.
		try {
			if (version1 == null) {
				if (version2 == null) {
					return 0;
				} else if (version2.length() == 0) {
					return -1;
				} else if (version2.equals("0")) {
					return -1;
				} else {
					version1 = "0";
				}
			}
			if (version2 == null) {
				if (version1.length() == 0) {
					return 1;
				} else if (version1.equals("0")) {
					return 1;
				} else {
					version2 = "0";
				}
			}

			// Empty strings get the same treatment as null, except that two empty strings are
			// equal and an empty version1 against an empty version2 never reaches parsing.
			if (version1.length() == 0) {
				if (version2.length() == 0) {
					return 0;
				} else if (version2.equals("0")) {
					return -1;
				} else {
					version1 = "0";
				}
			}
			if (version2.length() == 0) {
				if (version1.equals("0")) {
					return 1;
				} else {
					version2 = "0";
				}
			}

			// e1 and e2 hold the index of the dot that ends the current segment. Starting at -1
			// makes the first segment begin at index 0.
			int e1 = -1;
			int e2 = -1;
			int v1 = 0;
			int v2 = 0;

			// Compares segment by segment as integers, so "1.10" is newer than "1.9" because 10 >
			// 9, where a plain string comparison would say the opposite. The loop stops at the
			// first differing segment or once either string has no more segments.
			do {
				int s1 = e1 + 1, s2 = e2 + 1;
				e1 = version1.indexOf('.', s1);
				e2 = version2.indexOf('.', s2);
				if (e1 == -1) {
					e1 = version1.length();
				}
				if (e2 == -1) {
					e2 = version2.length();
				}
				v1 = Integer.parseInt(version1.substring(s1, e1));
				v2 = Integer.parseInt(version2.substring(s2, e2));
				if (v1 > v2) {
					return 1;
				}
				if (v1 < v2) {
					return -1;
				}
			} while ((e1 < version1.length()) && (e2 < version2.length()));

			// The common prefix was equal. If both strings ended together they are equal. If only
			// version1 ended, it has fewer segments and counts as older, even when the extra
			// segments are zero: "7.2" vs "7.2.1" and "7.2" vs "7.2.0" both give -1. Otherwise
			// version1 is longer and newer.
			if (e1 == version1.length() && e2 == version2.length()) {
				return 0;
			}
			if (e1 == version1.length()) {
				return -1;
			}

			return 1;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Returns the shared pinfo array itself, not a copy.
	 */
	@Override
	public String[][] getPropertyInfo() {
		return pinfo;
	}

	/**
	 * Returns the last valid jco.middleware.max_startup_delay applied through setProperty, or 3600
	 * by default.
	 */
	@Override
	protected int getMaxStartupDelay() {
		return mw_max_startup_delay;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public final String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Recognised keys are validated and applied to the RFC engine before they are stored; any
	 * other key is stored as given. A null value removes the key after the key-specific handling.
	 * For the integer keys, however, parseInt(null) throws first, so a null value is reported as
	 * "not an integer".
	 */
	@Override
	public void setProperty(String key, String value) {
		if (key == null) {
			throw new JCoRuntimeException(131,
					"JCO_ERROR_ILLEGAL_ARGUMENT",
					"key equals null is not allowed in setProperty");
		}

		// Only 0 or 1 is accepted. The value goes through parseInt, so " 1" is rejected while "01"
		// is accepted, sets monitorOn and is stored as "1".
		if (key.equals(JCO_MONITORING_MODE)) // jco.middleware.monitoring
		{
			try {
				int iv = Integer.parseInt(value);
				if (iv != 0 && iv != 1)
					throw new JCoRuntimeException(
							131,
							"JCO_ERROR_ILLEGAL_ARGUMENT",
							"Value of property " + "jco.middleware.monitoring"
									+ " must be 1 or 0.");
				monitorOn = (iv == 1);
				value = String.valueOf(iv);
			} catch (Exception ex) {
				throw new JCoRuntimeException(
						131,
						"JCO_ERROR_ILLEGAL_ARGUMENT",
						"Value of property " + "jco.middleware.monitoring"
								+ " not an integer.", ex);
			}
		} else if (key.equals(JRFC_TRACE)) // jrfc.trace
		{
			// Any integer is accepted. A positive one turns the engine's general trace on, and
			// zero or a negative one turns it off. The stored text is the re-printed integer, so
			// "007" is stored as "7".
			try {
				int jrfcTrace = Integer.parseInt(value);
				RfcIoOpenCntl.setGeneralTrace(jrfcTrace > 0);
				value = String.valueOf(jrfcTrace);
			} catch (Exception ex) {
				throw new JCoRuntimeException(
						131,
						"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property "
								+ JRFC_TRACE + " not an integer.", ex);
			}
		} else if (key.equals(CPIC_TRACE)) // cpic.trace
		{
			// Negative levels are accepted but change nothing. Otherwise the level and a
			// time-stamped file name of the form CPICyyMMdd_HHmmssSSS.trc, built from the current
			// time, go to the engine runtime. The property keeps the raw string.
			try {
				int cpicTrace = Integer.parseInt(value);
				if (cpicTrace < 0) {
					// negative levels are ignored
				} else {
					final DateFormat traceFileNameFormat = new SimpleDateFormat(
							"'CPIC'yyMMdd'_'HHmmssSSS'.trc'");
					RfcApi.runtime.setCpicTrace(cpicTrace,
							traceFileNameFormat.format(new Date()));
				}
			} catch (Exception ex) {
				throw new JCoRuntimeException(
						131,
						"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property "
								+ CPIC_TRACE + " not an integer.", ex);
			}
		} else if (key.equals(JRFC_CLIENT_CONNECT_TIMEOUT)) {
			// Uses the same 1..3600 clamp as the static initializer, but here the clamped value is
			// what gets stored. For example "5000" sets 3600 seconds and is stored as "3600".
			try {
				// connect timeout for client connections in seconds, must be
				// between 1 and 3600
				int seconds = Integer.parseInt(value);
				if (seconds < 1)
					seconds = 1;
				else if (seconds > 3600)
					seconds = 3600;
				RfcIoOpenCntl.setClientConnectTimeout(seconds);
				value = String.valueOf(seconds);
			} catch (Exception ex) {
				throw new JCoRuntimeException(
						131,
						"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property "
								+ JRFC_CLIENT_CONNECT_TIMEOUT
								+ " not an integer.", ex);
			}
		} else if (key.equals(JCO_DELTA_MANAGEMENT)) // jco.delta_management
		{
			// Accepts 0 or 1 and switches delta management in RfcApi. The raw string is stored,
			// not the parsed value.
			try {
				int iv = Integer.parseInt(value);
				if (iv != 0 && iv != 1)
					throw new JCoRuntimeException(
							131,
							"JCO_ERROR_ILLEGAL_ARGUMENT",
							"Value of property " + JCO_DELTA_MANAGEMENT
									+ " must be 1 or 0.");
				RfcApi.setDeltaManagementState(iv == 1);
			} catch (Exception ex) {
				throw new JCoRuntimeException(
						131,
						"JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property "
								+ JCO_DELTA_MANAGEMENT
								+ " not an integer.", ex);
			}
		} else if (key.equals(JCO_MW_MAX_STARTUP_DELAY)) // jco.middleware.max_startup_delay
		{
			// A negative value resets the delay to 3600, and anything from 0 to 59 is raised to 60
			// with a warning: "30" gives a delay of 60. The raw string is still what gets stored
			// in properties. A null value restores 3600 and removes the key below.
			if (value != null) {
				try {
					mw_max_startup_delay = Integer.parseInt(value);
					if (mw_max_startup_delay < 0) {
						mw_max_startup_delay = 3600;
					} else if (mw_max_startup_delay < 60) {
						if (Trace.isOn(Trace.WARNING)) {
							Trace.fireTrace(Trace.WARNING,
									"[JCoCallStack] WARNING: environmment "
											+ "trys to set the default maximmum startup delay time for "
											+ "JCoServer to a value smaller than 60 seconds. ", true);
						}
						mw_max_startup_delay = 60;
					}
				} catch (Exception ex) {
					throw new JCoRuntimeException(
							131,
							"JCO_ERROR_ILLEGAL_ARGUMENT",
							"Value of property " + JCO_MW_MAX_STARTUP_DELAY
									+ " is not an integer.", ex);
				}
			} else {
				mw_max_startup_delay = 3600;
			}
		} // else not handled here

		// Runs for every key, including the ones handled above. Where a branch reassigned value,
		// the normalised text is stored; the other branches store the caller's string.
		if (value != null) {
			properties.put(key, value);
		} else {
			properties.remove(key);
		}
	}

	/**
	 * Tries three spellings in turn and removes only the first one present: the full key, the part
	 * after the last dot, then that part in upper case. For "jco.client.ashost" it tries
	 * "jco.client.ashost", then "ashost", then "ASHOST". A key without a dot gives the same text
	 * twice.
	 */
	@Override
	protected void removeProperty(String key, Properties props) {
		if (props.containsKey(key)) {
			props.remove(key);
			return;
		}

		key = key.substring(key.lastIndexOf('.') + 1); // remove prefix
		if (props.containsKey(key)) {
			props.remove(key);
			return;
		}

		key = key.toUpperCase(Locale.ENGLISH); // try upper case
		if (props.containsKey(key)) {
			props.remove(key);
		}
	}

	/**
	 * Reads the stored property, not the NAME constant, so setProperty on jco.middleware.name
	 * changes what this returns.
	 */
	@Override
	public final String getName() {
		return properties.getProperty(JCO_NAME);
	}

	@Override
	public final String getVersion() {
		return properties.getProperty(JCO_VERSION);
	}

	/**
	 * Get the connection information from the middleware.
	 * 
	 * @return ConnectionInfo[] array of connections
	 */
	public static ConnectionInfo[] getConnectionsInfo() {
		return RfcIoControl.getConnectionsInfo();
	}

	/**
	 * Creates the client interface.
	 */
	@Override
	public JCoMiddleware.Client getClientInterface() {
		// Each call creates a fresh client with its own call context and no converter, bound to
		// this middleware instance.
		return new JavaRfcClient();
	}

	/**
	 * Creates the server interface.
	 */
	@Override
	public JCoMiddleware.Server getServerInterface() {
		return new JavaRfcServer();
	}

	/**
	 * Creates the server group interface.
	 */
	@Override
	public JCoMiddleware.ServerGroup getListenerGroupInterface() {
		return new JavaRfcServerGroup();
	}

	/**
	 * Creates the dispatcher interface.
	 */
	@Override
	public JCoMiddleware.Dispatcher getDispatcherInterface() {
		return new JavaRfcDispatcher();
	}

	/**
	 * Normalises the server properties in place before building the accept info. A router prefix
	 * in gwhost is split off into jco.server.saprouter, and with SNC enabled a missing library
	 * path is filled from the middleware property. The same params object is then attached to the
	 * result, so the caller sees the changes.
	 */
	static RfcAcceptInfo createRfcAcceptInfo(Properties params) {
		String routerString = JCoRuntime.findProperty("jco.server.saprouter",
				params);
		String gwhost = JCoRuntime.findProperty("jco.server.gwhost", params);

		// Splitting happens only when no explicit router property exists. For gwhost
		// "/H/r1/H/gw1/S/3300", lastIndexOf("/H/") is 5, so the router is "/H/r1". getPlainHost
		// starts at 5 + 3 = 8 and stops at "/S/", giving "gw1". A gwhost of "/H/gw1" keeps its
		// prefix, because the match at index 0 is not taken.
		if (routerString == null) {
			routerString = extractRouterString(gwhost);
			if (routerString != null) {
				JCoRuntime.removeProperty("jco.server.gwhost", params);
				params.put("jco.server.gwhost",
						getPlainHost(gwhost, routerString.length() + 3));

				params.put("jco.server.saprouter", routerString);
			}
		}

		// SNC:
		if (JCoRuntime.toBoolean(JCoRuntime.findProperty("jco.server.snc_mode", params))) {
			// Fills the library path only when SNC is enabled and the server properties lack one.
			// The middleware-wide jco.middleware.snc_lib then acts as the default.
			if (JCoRuntime.findProperty("jco.server.snc_lib", params) == null) {
				String pathToSncLib = properties.getProperty(JCO_SNC_LIB);
				if (pathToSncLib != null) {
					params.put("jco.server.snc_lib", pathToSncLib);
				}
			}
		}

		// The engine builds the accept info from params, and setProperties attaches the same
		// normalised params to it afterwards.
		RfcAcceptInfo acceptParams = RfcApi.runtime.createAcceptInfo(params);
		acceptParams.setProperties(params);

		// jco.jra_conn true selects allocation type 1, otherwise 3. JavaRfcClient.initialize
		// applies the same rule to the logon options.
		acceptParams.setAllocationType(JCoRuntime.toBoolean(JCoRuntime.findProperty(
				JCO_JRA_CONN, params)) ? (byte) 1
				: (byte) 3);

		return acceptParams;
	}

	/**
	 * Turns an engine exception into a JCoException. rc 3 keeps the remote message class, type,
	 * number and parameters under the exception's own group. rc 23 keeps them too but under group
	 * 135. Every other code keeps only group, message, cause and remote system info. The execute
	 * methods handle rc 2 and 24 themselves and use this only for the rest.
	 */
	@Override
	protected JCoException generateJCoException(RfcException exc) {
		if (Trace.isOn(Trace.INFO2)) {
			Trace.fireTrace(Trace.INFO2, exc.toString(), true);
		}
		switch (exc.getRc()) {
		case 3:
			return new JCoException(exc.getErrorGroup(), exc.getMessage(),
					exc.getMessageClass(), exc.getMessageType(),
					exc.getMessageNumber(), exc.getMessageParameters(), exc,
					exc.remoteSystemInfo());
		case 23:
			return new JCoException(135,
					exc.getMessage(), exc.getMessageClass(),
					exc.getMessageType(), exc.getMessageNumber(),
					exc.getMessageParameters(), exc, exc.remoteSystemInfo());
		default:
			return new JCoException(exc.getErrorGroup(), exc.getMessage(),
					null, '\0', null, null, exc, exc.remoteSystemInfo());
		}
	}

	/**
	 * Returns the text before the last "/H/" as the router string, or null when there is none or
	 * it sits at the start. "/H/a/H/b" gives "/H/a", while "/H/b" gives null because lastIndexOf
	 * returns 0.
	 */
	protected static String extractRouterString(String host) {
		if (host == null) {
			return null;
		}
		String routerString = null;
		int where = host.lastIndexOf("/H/");
		if (where > 0) {
			routerString = host.substring(0, where);
		}

		return routerString;
	}

	/**
	 * hostNameOffset is the router length plus 3, which skips the "/H/" that follows the router.
	 * The host runs up to the next "/S/" after that point, or to the end, so any service suffix is
	 * dropped. Both callers pass an offset that lies inside the string.
	 */
	protected static String getPlainHost(String host, int hostNameOffset) {
		if (host == null) {
			return null;
		}

		String realHost = null;
		int where = host.indexOf("/S/",
				hostNameOffset);

		if (where > 0) {
			realHost = host.substring(hostNameOffset, where);
		} else {
			realHost = host.substring(hostNameOffset);
		}
		return realHost;
	}

	/**
	 * Picks the receive codepage in three steps: the partner's codepage; then, only when
	 * partner_pcs is 1, a codepage derived from the ISO language; then the fixed fallback "4102".
	 * An unknown partner codepage with pcs 2 therefore goes straight to "4102", with a WARNING
	 * trace.
	 */
	protected Codepage.CPMap getCodepage(String partner_codepage, int partner_pcs,
			String isoLanguage) {
		if (Trace.isOn(Trace.PATH2)) {
			Trace.fireTrace(Trace.PATH2,
					"[JCoRFC] getCodepage trying codepage " + partner_codepage);
		}
		Codepage.CPMap cpmap = Codepage.getCPMap(partner_codepage);

		if (cpmap == null && partner_pcs == 1) {
			if (Trace.isOn(Trace.WARNING)) {
				Trace.fireTrace(Trace.WARNING,
						"[JCoRFC] getCodepage trying logon language "
								+ isoLanguage);
			}
			cpmap = Codepage.getCPMap(isoLanguage);
		}

		if (cpmap == null) {
			if (Trace.isOn(Trace.WARNING)) {
				Trace.fireTrace(Trace.WARNING,
						"[JCoRFC] getCodepage using default codepage 4102");
			}
			cpmap = Codepage.getCPMap("4102");
		}

		if (Trace.isOn(Trace.PATH2)) {
			Trace.fireTrace(Trace.PATH2,
					"[JCoRFC] getCodepage returns partner codepage "
							+ cpmap.codepage);
		}

		return cpmap;
	}


	/**
	 * Estimates payload size for statistics only. Scalar and structure parameters add getNumBytes,
	 * tables add rows times row length, and null arrays add nothing. For example two imports of 8
	 * and 20 bytes plus a table of 10 rows of 200 bytes count 2028.
	 */
	protected long countBytes(IRfcParameter[] paramList,
			IRfcParameter[] changings, IRfcTable[] tables) {
		long numBytes = 0;
		if (paramList != null) {
			for (int i = 0; i < paramList.length; i++) {
				numBytes += paramList[i].getNumBytes();
			}
		}
		if (changings != null) {
			for (int i = 0; i < changings.length; i++) {
				numBytes += changings[i].getNumBytes();
			}
		}
		if (tables != null) {
			for (int i = 0; i < tables.length; i++) {
				numBytes += tables[i].getNumRows() * tables[i].getRowLength();
			}
		}
		return numBytes;
	}

	/**
	 * Signals that a request was already answered or aborted during dispatching.
	 */
	private class DispatchException extends Exception {
		static final long serialVersionUID = 3000120080918L;

		/**
		 * The message text is never shown. In listen this exception means the request was already
		 * answered or aborted and is caught silently. executePlayback instead wraps it like any
		 * other Throwable into an RfcException.
		 */
		DispatchException() {
			super("foo");
		}
	}

	/**
	 * Holds the accept info built once from the server properties. JavaRfcServer.accept obtains
	 * the accept parameters through the server's middleware interface and casts them to
	 * RfcAcceptInfo, so initialize has to run before accept.
	 */
	class JavaRfcServerGroup implements JCoMiddleware.ServerGroup {

		RfcAcceptInfo acceptParams;

		/**
		 * Changes params the way createRfcAcceptInfo does and returns the text form of the
		 * resulting accept info.
		 */
		public String initialize(Properties params) {
			if (Trace.isOn(Trace.PATH2)) {
				Trace.fireTrace(Trace.PATH2,
						"[JCoRFC] initialize server with parameters: "
								+ params.toString());
			}
			acceptParams = createRfcAcceptInfo(params);
			return acceptParams.toString();
		}

		public Object getAcceptParameters() {
			return acceptParams;
		}
	}

	/**
	 * Common methods for Java Rfc connection handling.
	 */
	class JavaRfcConnection implements JCoMiddleware.Connection, Cloneable {

		/**
		 * Converter for communication with the backend
		 */
		Converter converter;

		/**
		 * Flag if converters need to be changed according to the attributes
		 */
		boolean changeAttributes = false;

		JavaRfcConnection() {
			super();
		}

		/**
		 * A handle counts as alive when RfcIsValidHandle returns without exception. On rc 6 the
		 * handle is also closed and released, so the connection no longer holds it. Any other
		 * failure just reports false and keeps the handle.
		 */
		public boolean isAlive(AbstractConnection conn) {
			if (conn.rfcHandle != null) {
				try {
					conn.rfcHandle.RfcIsValidHandle();
					return true;
				} catch (RfcException ex) {
					if (ex.getRc() == 6) {
						conn.rfcHandle.RfcClose();
						releaseHandle(conn);
					}
					return false;
				}
			}
			return false;
		}

		/**
		 * Needs an open handle and reports a null one as JCO_ERROR_NULL_HANDLE. The cancel goes to
		 * the engine handle without any exception translation here.
		 */
		public void cancel(AbstractConnection conn) throws JCoException {
			if (conn.rfcHandle == null) {
				throw new JCoException(
						121,
						"JCO_ERROR_NULL_HANDLE",
						"Invalid rfc_handle = NULL encountered");
			}
			conn.rfcHandle.RfcCancel();
		}

		/**
		 * Does nothing without a handle. The finally releases the handle even when RfcAbort fails,
		 * so after abort the connection has no handle either way. A failure still reaches the
		 * caller as a JCoException from generateJCoException.
		 */
		public void abort(AbstractConnection conn, String message)
				throws JCoException {
			if (conn.rfcHandle != null) {
				try {
					long handle = conn.getConnectionHandle();
					if (Trace.isOn(Trace.PATH2)) {
						Trace.fireTrace(Trace.PATH2,
								"[JCoRFC] Abort before RfcAbort(" + handle
										+ ", " + message + ')');
					}
					conn.rfcHandle.RfcAbort(message);
					if (Trace.isOn(Trace.PATH2)) {
						Trace.fireTrace(Trace.PATH2,
								"[JCoRFC] Abort after RfcAbort(" + handle + ", "
										+ message + ')');
					}
				} catch (RfcException e) {
					throw generateJCoException(e);
				} finally {
					releaseHandle(conn);
				}
			}
		}

		/**
		 * The RfcClose time is counted as middleware time and the whole method as total time; both
		 * are added to throughput under its lock. The handle is released even if RfcClose throws
		 * an unchecked exception, which then still propagates.
		 */
		public void disconnect(AbstractConnection conn) {
			long tstart = 0;
			long ttotal = 0;
			long tmiddleware = 0;

			ttotal = System.currentTimeMillis();
			if (conn.rfcHandle != null) {
				try {
					if (Trace.isOn(Trace.PATH2)) {
						Trace.fireTrace(Trace.PATH2,
								"[JCoRFC] Disconnect before RfcClose("
										+ conn.getConnectionHandle() + ')');
					}
					tstart = System.currentTimeMillis();
					conn.rfcHandle.RfcClose();
					tmiddleware = System.currentTimeMillis() - tstart;
					if (Trace.isOn(Trace.PATH2)) {
						Trace.fireTrace(Trace.PATH2,
								"[JCoRFC] Disconnect after RfcClose("
										+ conn.getConnectionHandle() + ')');
					}
				} finally {
					releaseHandle(conn);
				}
			}
			ttotal = System.currentTimeMillis() - ttotal;

			if (conn.throughput != null) {
				synchronized (conn.throughput) {
					conn.throughput.time_middleware += tmiddleware;
					conn.throughput.time_total += ttotal;
				}
			}
		}

		/**
		 * Wraps the parameter at the given index for the RFC layer, or returns
		 * null if the parameter is to be ignored.
		 */
		protected IRfcParameter getParameter(DefaultParameterList parameterList,
				int index) {
			// The ignore test comes first, so an ignored parameter is dropped whatever its type.
			// The wrappers receive the list's flags array itself, not a copy.
			if ((parameterList.flags[index] & IGNORE_PARAMETER) != 0) {
				return null;
			}

			// Types 5, 42 and 99, and type 17 structures with object fields, are wrapped as
			// ComplexParameter over the record in odata. A type 17 with a nested-type-1 layout
			// becomes NestedStructure. One with no object fields (odata empty) becomes
			// FlatStructure, and any other type a plain Parameter. The last three take the
			// converter, so it must already exist.
			switch (parameterList.metaData.type[index]) {
			case 5:
			case 42:
			case 99:
				return new ComplexParameter(
						(AbstractRecord) parameterList.odata[parameterList.metaData.oindex[index]],
						parameterList.metaData.name[index],
						index,
						parameterList.flags);
			case 17:
				DefaultStructure struct = (DefaultStructure) parameterList.odata[parameterList.metaData.oindex[index]];
				if (struct.getRecordMetaData().isNestedType1Structure()) {
					return new NestedStructure(struct, parameterList.metaData.name[index], converter, index, parameterList.flags);
				}
				if (struct.odata.length == 0) {
					return new FlatStructure(struct, parameterList.metaData.name[index], converter, index, parameterList.flags);
				}
				return new ComplexParameter(
						(AbstractRecord) parameterList.odata[parameterList.metaData.oindex[index]],
						parameterList.metaData.name[index],
						index,
						parameterList.flags);
			default:
				return new Parameter(parameterList, index, converter);
			}
		}

		/**
		 * After the application ran, the list may hold new record objects. The wrapper built
		 * before the call is re-pointed at the current odata entry instead of being rebuilt. Other
		 * types are returned unchanged. A parameter ignored in the meantime yields null, and the
		 * caller drops it from the reply.
		 */
		protected IRfcParameter refetchParameter(
				DefaultParameterList parameterList, IRfcParameter parameter) {
			int index = parameter.getIndex();
			if ((parameterList.flags[index] & IGNORE_PARAMETER) != 0) {
				return null;
			}

			switch (parameterList.metaData.type[index]) {
			case 5:
			case 42:
			case 99:
				((ComplexParameter) parameter)
						.setRecord((AbstractRecord) parameterList.odata[parameterList.metaData.oindex[index]]);
				break;
			case 17:
				// The class chosen by getParameter decides which setter applies: a FlatStructure
				// gets the new structure, and any other wrapper is treated as a ComplexParameter
				// and gets the record.
				if (parameter instanceof FlatStructure) {
					((FlatStructure) parameter).setStructure((DefaultStructure) parameterList.odata[parameterList.metaData.oindex[index]]);
				} else {
					((ComplexParameter) parameter)
							.setRecord((AbstractRecord) parameterList.odata[parameterList.metaData.oindex[index]]);
				}
				break;
			}
			return parameter;
		}

		/**
		 * Copies the attributes of the RFC handle into the connection
		 * attributes and updates the converter.
		 */
		protected void getAttributes(AbstractConnection conn)
				throws JCoException {
			if (conn.rfcHandle == null) {
				throw new JCoException(
						121,
						"JCO_ERROR_NULL_HANDLE",
						"Invalid rfc_handle = NULL encountered");
			}
			RfcIoOpenCntl handleAttributes = conn.rfcHandle;

			// Copies identity data from the handle. For a playback sub-handle, htRFC points back
			// to the original handle, and the destination is taken from that original.
			if (handleAttributes.mysapsso2 != null) {
				conn.attributes.sso_ticket = handleAttributes.mysapsso2;
			}
			if (handleAttributes.htRFC != null) {
				RfcIoOpenCntl originalHandle = handleAttributes.htRFC;
				conn.attributes.dest = originalHandle.destination;
			} else {
				conn.attributes.dest = handleAttributes.destination;
			}
			conn.attributes.own_host = AbSysInfo.host;
			conn.attributes.partner_host = (handleAttributes.target == null) ? "UNKNOWN"
					: handleAttributes.target;
			conn.attributes.systnr = handleAttributes.systnr;
			if (handleAttributes.sysid != null) {
				conn.attributes.sysid = handleAttributes.sysid;
			}
			conn.attributes.client = handleAttributes.mandt;
			conn.attributes.user = handleAttributes.userid;
			// A null user and a null language become "" and " ". When Language has no ISO mapping,
			// the ISO language falls back to the raw language plus a space: "Z" becomes "Z ".
			if (conn.attributes.user == null) {
				conn.attributes.user = "";
			}
			conn.attributes.language = handleAttributes.lang;
			if (conn.attributes.language == null) {
				conn.attributes.language = " ";
			}
			conn.attributes.ISO_language = Language
					.getISOLanguage(conn.attributes.language);
			if (conn.attributes.ISO_language == null) {
				conn.attributes.ISO_language = conn.attributes.language + ' ';
			}
			conn.attributes.own_rel = handleAttributes.own_rel;

			boolean updateAttributes = false;
			// If the partner release is unknown and the partner type is '3', and either the handle
			// is a client or a refresh was requested, release and type are fetched with
			// RfcSystemInfo over the original handle and copied to both handles. A failure is only
			// traced. Any other unknown-release case sets updateAttributes, which asks for a
			// refresh on a later call.
			if (handleAttributes.partner_rel == null) {
				if ((changeAttributes || handleAttributes.rfc_role == 'C')
						&& handleAttributes.partner_type == '3') {
					RfcIoOpenCntl communicationHandle = handleAttributes;
					if (handleAttributes.htRFC != null) {
						RfcIoOpenCntl originalHandle = handleAttributes.htRFC;
						communicationHandle = originalHandle;
					}
					try {
						DefaultStructure rfcsi = new RfcSystemInfo()
								.clientExecute(communicationHandle);
						// RFCDATABS not empty -> partner is an R/3 system
						communicationHandle.kernel_rel = rfcsi
								.getString("RFCKERNRL");
						communicationHandle.partner_rel = rfcsi
								.getString("RFCSAPRL");
						communicationHandle.partner_type = (rfcsi.getString(
								"RFCDATABS").length() == 0) ? 'E' : '3';

						handleAttributes.kernel_rel = communicationHandle.kernel_rel;
						handleAttributes.partner_rel = communicationHandle.partner_rel;
						handleAttributes.partner_type = communicationHandle.partner_type;
					} catch (RfcException re) {
						Trc.criticalTrace("RfcException while querying missing attributes on ["
								+ handleAttributes.hrfc + ']', re);
					}
				} else {
					updateAttributes = true; // partner_rel not filled yet! update attributes!
				}
			}
			conn.attributes.partner_rel = handleAttributes.partner_rel;
			conn.attributes.kernel_rel = handleAttributes.kernel_rel;
			// Cleared here and set again below if this pass finds a reason for another refresh.
			// The execute methods and dispatchRequest call getAttributes again only while it is
			// true.
			changeAttributes = false;
			// A handle without a partner type is reported as external 'E'. For a client handle
			// without a charset, the pool's cached attributes are copied over wholesale, so a
			// pooled external connection reuses what an earlier connection learned. Any exception
			// in that copy, including a cast or null failure, is swallowed.
			if (handleAttributes.partner_type == '\0') {
				conn.attributes.partner_type = 'E';
				if (handleAttributes.charset == null
						&& handleAttributes.rfc_role == 'C') {
					try { // take the attributes from the pool if available
						ClientConnection client = (ClientConnection) conn;
						if (client.pool.getAttributes() != null) {
							handleAttributes.charset = client.pool.attributes.partner_codepage;
							if (handleAttributes.getCommunicationCodepage() == null)
								handleAttributes
										.setCommunicationCodepage(client.pool.attributes.partner_codepage);
							conn.attributes.dest = client.pool.attributes.dest;
							conn.attributes.partner_host = client.pool.attributes.partner_host;
							conn.attributes.systnr = client.pool.attributes.systnr;
							conn.attributes.sysid = "EXTERN";
							conn.attributes.own_codepage = client.pool.attributes.own_codepage;
							conn.attributes.own_charset = client.pool.attributes.own_charset;
							conn.attributes.own_encoding = client.pool.attributes.own_encoding;
							conn.attributes.own_bytes_per_char = client.pool.attributes.own_bytes_per_char;
							conn.attributes.partner_codepage = client.pool.attributes.partner_codepage;
							conn.attributes.partner_charset = client.pool.attributes.partner_charset;
							conn.attributes.partner_encoding = client.pool.attributes.partner_encoding;
							conn.attributes.partner_bytes_per_char = client.pool.attributes.partner_bytes_per_char;
							conn.attributes.partner_rel = client.pool.attributes.partner_rel;
							conn.attributes.partner_rel_number = client.pool.attributes.partner_rel_number;
							conn.attributes.partner_type = client.pool.attributes.partner_type;
							conn.attributes.trace = client.pool.attributes.trace;
							conn.attributes.rfc_role = client.pool.attributes.rfc_role;
							conn.attributes.own_type = client.pool.attributes.own_type;
						} else {
							conn.attributes.sysid = "EXTERN";
						}
					} catch (Exception e) {
					}
				}
				updateAttributes = true;
			} else {
				conn.attributes.partner_type = handleAttributes.partner_type;
			}
			// With pcs 2 the own codepage comes from the handle's codepage, otherwise from its
			// communication codepage. The previous partner codepage is saved so a change can be
			// detected below.
			conn.attributes.own_codepage = (handleAttributes.pcs == 2) ? handleAttributes.getCodepage()
					: handleAttributes.getCommunicationCodepage();
			String cachedPartnerCodepage = conn.attributes.partner_codepage;
			conn.attributes.partner_codepage = handleAttributes.getCommunicationCodepage();
			conn.attributes.trace = handleAttributes.trace ? 'X' : ' ';
			conn.attributes.rfc_role = handleAttributes.rfc_role;
			conn.attributes.own_type = handleAttributes.own_type;

			// A communication codepage change, a Unicode header or a still-missing partner type or
			// release schedules another getAttributes after the next receive.
			if (handleAttributes.changeComm_cp
					|| handleAttributes.unicodeHeader != null || updateAttributes) {
				changeAttributes = true;
			}
			// Receiving uses the partner codepage with the fallbacks of getCodepage. Sending uses
			// the own codepage directly. Bytes per character follow is2byte, either 2 or 1.
			Codepage.CPMap receiveCodepage = getCodepage(conn.attributes.partner_codepage,
					handleAttributes.pcs, conn.attributes.ISO_language);

			Codepage.CPMap sendCodepage = Codepage
					.getCPMap(conn.attributes.own_codepage);
			conn.attributes.own_charset = sendCodepage.encoding;
			conn.attributes.own_encoding = sendCodepage.mimeCharset;
			conn.attributes.own_bytes_per_char = (byte) (sendCodepage.is2byte ? 2
					: 1);
			conn.attributes.partner_charset = receiveCodepage.encoding;
			conn.attributes.partner_encoding = receiveCodepage.mimeCharset;
			conn.attributes.partner_bytes_per_char = (byte) (receiveCodepage.is2byte ? 2
					: 1);
			if (conn.attributes.partner_codepage == null) {
				conn.attributes.partner_codepage = receiveCodepage.codepage;
			}
			// Applies only to client connections to partner types 'E' or 'R'. A null cached value
			// counts as changed, so the first pass stores the codepage. A later pass stores it
			// again only when the negotiated codepage differs.
			if ((conn.attributes.rfc_role == 'C')
					&& (((conn.attributes.partner_type == 'E') || (conn.attributes.partner_type == 'R')))
					&& (!conn.attributes.partner_codepage
							.equals(cachedPartnerCodepage))) {
				// external partner with a changed codepage: keep it in the
				// connection properties
				conn.properties.put("jco.client.codepage",
						conn.attributes.partner_codepage);
			}
			// An existing converter is updated rather than replaced, so the reference held by this
			// connection and passed to earlier parameter wrappers stays the same. A new one is
			// created only on the first pass. Integer format 1 is passed as true.
			if (converter != null) {
				converter.update(receiveCodepage.codepage,
						sendCodepage.codepage, 1 == handleAttributes.intformat);
			} else {
				converter = new Converter(receiveCodepage.codepage,
						sendCodepage.codepage, 1 == handleAttributes.intformat);
			}
		}

		/**
		 * Returns the engine's state object. restoreConnection expects exactly an
		 * RfcConnectionState back.
		 */
		public Object getConnectionState(AbstractConnection conn)
				throws JCoException {
			if (conn.rfcHandle == null) {
				throw new JCoException(121,
						"JCO_ERROR_NULL_HANDLE",
						"null handle in getConnectionState");
			}
			return conn.rfcHandle.getRfcConnectionState();
		}

		/**
		 * Replaces the connection's handle with one rebuilt from the saved state. A state object
		 * of any other class is reported as JCO_ERROR_ILLEGAL_ARGUMENT rather than as a
		 * ClassCastException. Engine errors keep their group and key.
		 */
		public void restoreConnection(AbstractConnection conn,
				Object connectionState) throws JCoException {
			try {
				conn.rfcHandle = RfcIoControl.restoreConnection(
						(RfcConnectionState) connectionState, conn);
			} catch (RfcException rfce) {
				throw new JCoException(rfce.getErrorGroup(), rfce.getKey(),
						rfce.getMessage(), rfce);
			} catch (ClassCastException cce) {
				throw new JCoException(
						131,
						"JCO_ERROR_ILLEGAL_ARGUMENT",
						"stored state of the middleware connection "
								+ "is not instance of RfcConnectionState", cce);
			}
		}

		/**
		 * Clears the engine-side connection, then releases the handle even if clearing throws.
		 * Expects a non-null handle.
		 */
		public void free(AbstractConnection conn) {
			try {
				conn.rfcHandle.clearRfcConnection();
			} finally {
				releaseHandle(conn);
			}
		}

		/**
		 * The field is nulled in a finally, so even a failing release leaves the connection
		 * without a handle. A second call does nothing because it sees null.
		 */
		public final void releaseHandle(AbstractConnection conn) {
			if (conn.rfcHandle != null) {
				try {
					RfcIoControl.release(conn.rfcHandle);
				} finally {
					conn.rfcHandle = null;
				}
			}
		}

		/**
		 * Shallow clone through Object.clone. The copy gets no converter and no pending refresh,
		 * so its first execute runs getAttributes and builds its own converter. The catch cannot
		 * run in practice, since this class implements Cloneable.
		 */
		public JCoMiddleware.Connection createCopy() {
			try {
				JavaRfcConnection copy = (JavaRfcConnection) super.clone();
				copy.converter = null;
				copy.changeAttributes = false;
				return copy;
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}

	/**
	 * Client side of a connection. logonParams is built once by initialize and shared with copies.
	 * ctx belongs to this instance and tells execute whether a call is synchronous, queued,
	 * transactional or part of a background unit.
	 */
	class JavaRfcClient extends JavaRfcConnection implements JCoMiddleware.Client {

		RfcOptions logonParams;
		/**
		 * Set by startSAPGui when mode 2 was requested. From then on, every successful synchronous
		 * execute sends SYSTEM_INVISIBLE_GUI after the reply.
		 */
		private boolean invokeInvisibleGui = false;
		private JCoMiddleware.CallContext ctx;

		JavaRfcClient() {
			super();
			ctx = new CallContext();
		}

		public String[][] getPropertyInfo() {
			return pinfoClient;
		}

		/**
		 * Rewrites params in place and then converts them into logonParams. A null params only
		 * logs critically and returns, leaving logonParams as it was, possibly null.
		 */
		public void initialize(Properties params) throws JCoException {
			if (params == null) {
				Trace.fireTraceCritical("[JCoRFC] initialze was invoked with params == null.");
				return;
			}
			// The trace prints a clone passed through bufferForConnectionProperties, not params
			// itself.
			if (Trace.isOn(Trace.PATH2)) {
				Properties p = (Properties) params.clone();
				Trace.fireTrace(Trace.PATH2,
						"[JCoRFC] initialize client with parameters: "
								+ Trace.bufferForConnectionProperties(p));
			}
			logonParams = new RfcOptions();

			// A missing jco.client.type means a logon to an application or message server ('3').
			// Only the first character of the type decides the branch, and an empty type string
			// makes charAt throw.
			String value = JCoRuntime.findProperty("jco.client.type", params);
			String routerString = JCoRuntime.findProperty(
					"jco.client.saprouter", params);
			boolean noRouterProperty = routerString == null;
			if (value == null) {
				value = "3";
			}

			switch (value.charAt(0)) {
			// If r3name is present, the type becomes "B" and a router prefix is stripped from
			// mshost; otherwise it becomes "A" and the prefix is stripped from ashost. Stripping
			// happens only when no explicit saprouter property exists. A null ashost is handled by
			// extractRouterString, which returns null.
			case '3': // connection to an SAP system
				String r3name = JCoRuntime.findProperty("jco.client.r3name", params);
				if (r3name != null) {
					params.put("jco.client.type", "B");
					// if provided, strip the router string from mshost
					String mshost = JCoRuntime.findProperty("jco.client.mshost", params);
					if (mshost != null && routerString == null) {
						routerString = extractRouterString(mshost);
						if (routerString != null) {
							MiddlewareJavaRfc.this.removeProperty("jco.client.mshost", params);
							params.put("jco.client.mshost",
								getPlainHost(mshost, routerString.length() + 3));
						}
					}
				} else {
					// if provided, strip the router string from ashost
					String ashost = JCoRuntime.findProperty("jco.client.ashost", params);
					if (routerString == null) {
						routerString = extractRouterString(ashost);
						if (routerString != null) {
							MiddlewareJavaRfc.this.removeProperty("jco.client.ashost", params);
							params.put("jco.client.ashost",
								getPlainHost(ashost, routerString.length() + 3));
						}
					}
					params.put("jco.client.type", "A"); // connection to an application server
				}
				break;
			// Type 'V' lets the engine runtime adjust the properties first, then keeps only the
			// first character of the type, so "Vx" is stored as "V".
			case 'V':
				RfcApi.runtime.updateClientConnectionProperties('V', params);
				if (value.length() > 0) {
					params.put("jco.client.type", value.substring(0, 1));
				}
				break;
			// Any other type is treated as a connection through a gateway. The same router
			// stripping is applied to gwhost, and the type is cut to one character.
			default: // external connection type
				String gwhost = JCoRuntime.findProperty("jco.client.gwhost", params);
				if (routerString == null) {
					routerString = extractRouterString(gwhost);
					if (routerString != null) {
						MiddlewareJavaRfc.this.removeProperty("jco.client.gwhost", params);
						params.put("jco.client.gwhost",
							getPlainHost(gwhost, routerString.length() + 3));
					}
				}
				if (value.length() > 0) {
					params.put("jco.client.type", value.substring(0, 1));
				}
				break;
			}
			// A router found inside a host property is stored as saprouter only when the caller
			// gave none. With an explicit saprouter, no host is stripped and it keeps any router
			// prefix.
			if (noRouterProperty && routerString != null) {
				params.put("jco.client.saprouter", routerString);
			}

			// SNC:
			String snc_mode = JCoRuntime.findProperty(
					"jco.client.snc_mode", params);
			// SNC counts as on only for the exact text "1". The server side uses
			// JCoRuntime.toBoolean instead. With SNC on, qop defaults to "8" and the library path
			// to the middleware's jco.middleware.snc_lib when missing.
			if (snc_mode != null && snc_mode.equals("1")) {
				if (JCoRuntime.findProperty("jco.client.snc_qop", params) == null) {
					params.put("jco.client.snc_qop", "8");
				}
				if (JCoRuntime.findProperty("jco.client.snc_lib", params) == null) {
					String middlewareValue = MiddlewareJavaRfc.this.getProperty(JCO_SNC_LIB);
					if (middlewareValue != null) {
						params.put("jco.client.snc_lib", middlewareValue);
					}
				}
			}
			try {
				// Keys are read with the jco.client. prefix. Engine validation errors become
				// JCoException through generateJCoException.
				logonParams.setProperties(params, "jco.client.");
			} catch (RfcException re) {
				throw generateJCoException(re);
			}
			logonParams.setAllocationType(JCoRuntime.toBoolean(JCoRuntime.findProperty(
					JCO_JRA_CONN, params)) ? (byte) 1
					: (byte) 3);
		}

		/**
		 * Initialises lazily from the connection's own properties when initialize was never
		 * called, and calls checkParameters only in that case. After RfcOpen, getAttributes builds
		 * the converter and, if the logon asks for it, the GUI is started before timings are added
		 * to throughput.
		 */
		public void connect(ClientConnection client) throws JCoException {
			long tstart = 0;
			long ttotal = 0;
			long tmiddleware = 0;

			ttotal = System.currentTimeMillis();
			if (Trace.isOn(Trace.PATH2)) {
				Trace.fireTrace(Trace.PATH2,
						"[JCoRFC] Connect before RfcOpen(" + logonParams + ')');
			}
			tstart = System.currentTimeMillis();
			try {
				if (logonParams == null) {
					initialize(client.properties);
					logonParams.checkParameters();
				}
				client.rfcHandle = RfcApi.RfcOpen(logonParams);
			} catch (RfcException re) {
				// Logon failures, error group 103, get an extra warning trace with the logon
				// options before they are translated.
				if (Trace.isOn(Trace.WARNING, true)
						&& re.getErrorGroup() == 103) {
					Trace.fireTrace(Trace.WARNING,
							"[JCoRFC] Connect failed during logon in RfcOpen("
									+ logonParams + ")");
				}
				// rc 19 is reported as incomplete configuration. A destination named "JRA"
				// followed only by digits, such as "JRA12", is worded as a JRA instance. "JRA",
				// "JRA1x" or any other name is quoted in the message. The exception keeps the
				// engine's group, key and cause.
				if (re.getRc() == 19) {
					String destinationName = client
							.getProperty("jco.client.destination");
					boolean isJRAConfiguration = false;
					if (destinationName.startsWith("JRA")
							&& destinationName.length() > 3) {
						isJRAConfiguration = true;
						for (int i = 3; i < destinationName.length(); i++) {
							if (!Character.isDigit(destinationName.charAt(i))) {
								isJRAConfiguration = false;
								break;
							}
						}
					}
					String msg;
					if (isJRAConfiguration) {
						msg = "Configuration of JRA instance used is incomplete: ";
					} else {
						msg = "Configuration of destination "
								+ destinationName + " is incomplete: ";
					}
					msg = msg + re.getMessage();
					throw new JCoException(re.getErrorGroup(), re.getKey(),
							msg, null, '\0', null, null, re,
							re.remoteSystemInfo());
				}
				throw generateJCoException(re);
			}
			if (Trace.isOn(Trace.PATH2)) {
				Trace.fireTrace(Trace.PATH2,
						"[JCoRFC] Connect after RfcOpen(" + logonParams + ")="
								+ client.getConnectionHandle());
			}
			tmiddleware = System.currentTimeMillis() - tstart;
			// A null handle without an exception becomes a logon failure, so getAttributes and
			// startSAPGui can rely on rfcHandle.
			if (client.rfcHandle == null) {
				throw new JCoException(103,
						"JCO_ERROR_LOGON_FAILURE",
						"Could not get a connection handle");
			}
			getAttributes(client);

			// A non-zero GUI mode in the logon options starts the GUI through startSAPGui, which
			// itself makes function calls on this new connection. A failure there propagates out
			// of connect with the handle still open.
			if (logonParams.getUseSAPGui() != 0) {
				// Launch SAP GUI without user interaction
				startSAPGui(client, logonParams.getUseSAPGui());
			}

			ttotal = System.currentTimeMillis() - ttotal;

			if (client.throughput != null) {
				synchronized (client.throughput) {
					client.throughput.time_middleware += tmiddleware;
					client.throughput.time_total += ttotal;
				}
			}
		}

		/**
		 * Never throws. A failing abort is ignored, and the base class releases the handle in
		 * every case.
		 */
		public void abort(ClientConnection client, String message) {
			try {
				super.abort(client, message);
			} catch (JCoException re) {
				// ignored, the connection is dropped anyway
			}
		}

		/**
		 * Does nothing without a handle, and only disconnects when a close is pending. Otherwise,
		 * if the engine reports that a reset is needed, a '3' partner with pcs 2 or kernel release
		 * 463 or later gets a remote reset call. Other partners are reset by disconnecting and
		 * connecting again, which also runs getAttributes.
		 */
		public void reset(ClientConnection client) throws JCoException {
			if (client.rfcHandle == null) {
				return;
			}

			if (client.rfcHandle.close_pending) {
				super.disconnect(client);
				return;
			}

			if (client.rfcHandle.needsReset()) {

				char partnerType = client.rfcHandle.partner_type;
				int kernelRel = client.attributes.getKernelReleaseNumber();

				// For example a '3' partner with kernel release 470 and pcs 1 gets the remote
				// call, while release 460 with pcs 1 reconnects. An external partner always
				// reconnects.
				if (partnerType == '3'
						&& (client.rfcHandle.pcs == 2 || kernelRel >= 463)) {
					// Invoke remotely implemented Reset callback function on
					// server.
					client.rfcHandle.ab_rfcreset_send();
					// The handle is made stateful for the reset call and restored in the finally,
					// if it still exists. The identified flag and client id are cleared only after
					// the call succeeded. rc 6 disconnects instead of failing, and other engine
					// errors are translated and thrown.
					boolean isStateful = client.rfcHandle.isStateful();
					try {
						client.rfcHandle.setStateful(true);
						if (Trace.isOn(Trace.PATH2)) {
							Trace.fireTrace(Trace.PATH2,
									"[JCoRFC] Reset before RfcCleanupContext("
											+ client.getConnectionHandle()
											+ ')');
						}
						client.rfcHandle.RfcCallReceive(
								"SYSTEM_RESET_RFC_SERVER", null, null, null, null,
								AbapClassException.Mode.OFF, null);
						if (Trace.isOn(Trace.PATH2)) {
							Trace.fireTrace(Trace.PATH2,
									"[JCoRFC] Reset after RfcCleanupContext("
											+ client.getConnectionHandle()
											+ ')');
						}
						client.rfcHandle.identified = false;
						client.rfcHandle.th_client_id = null;
					} catch (RfcException ex) {
						if (ex.getRc() == 6) {
							super.disconnect(client);
						} else {
							throw generateJCoException(ex);
						}
					} finally {
						if (client.rfcHandle != null) {
							client.rfcHandle.setStateful(isStateful);
						}
					}
				} else {
					// Do reset by closing and reopening the connection
					super.disconnect(client);
					connect(client);
				}
			} else {
				if (Trace.isOn(Trace.PATH2)) {
					Trace.fireTrace(Trace.PATH2,
							"[JCoRFC] Reset implicitely done by kernel of partner ["
									+ client.getConnectionHandle() + ']');
				}
			}

		}

		public void getAttributes(ClientConnection client) throws JCoException {
			super.getAttributes(client);
		}

		/**
		 * Sends one function call on this client connection. Parameters are wrapped per list:
		 * ignored ones are dropped, and tables with flag bit 8 or 2 are skipped. ctx then picks
		 * the route: synchronous RfcCall and RfcReceive, a queued or transactional insert, or a
		 * record into the background unit. Engine rc 2 becomes AbapException and rc 24
		 * AbapClassException; other codes go through generateJCoException.
		 */
		public void execute(ClientConnection client, String name,
				DefaultParameterList imp, DefaultParameterList imptab,
				DefaultParameterList chn, DefaultParameterList exp,
				boolean supportsASXML, AbapClassException.Mode classExceptionMode)
				throws JCoException {
			long tstart = 0;
			long ttotal = 0;
			long tmiddleware = 0;
			long tmarshall = 0;
			long tunmarshall = 0;
			long temp = 0;
			long receivedBytes = 0;
			long sentBytes = 0;
			// While true, export parameters are never wrapped and stay null. A context that is
			// transactional but none of queued, transactional or background makes no engine call
			// at all.
			boolean isTransactional = ctx != null && ctx.isTransactional();

			boolean isTraceOn = Trace.isOn(Trace.PATH);

			if (isTraceOn && Trace.isOn(Trace.PATH)) {
				Trace.fireTrace(Trace.PATH, "[JCoRFC] Executing "
						+ name + " for handle "
						+ client.getConnectionHandle());
			}

			ttotal = System.currentTimeMillis();

			if (client.rfcHandle == null) {
				throw new JCoException(
						121,
						"JCO_ERROR_NULL_HANDLE",
						"Invalid rfc_handle = NULL encountered");
			}

			try {
				// The first call on a connection without a converter fetches the attributes, which
				// builds the converter that getParameter and TableParameter use below.
				if (converter == null) {
					getAttributes(client);
				}

				tstart = System.currentTimeMillis();
				IRfcParameter[] imports_rfc = null;
				IRfcParameter[] changings_rfc = null;
				IRfcParameter[] exports_rfc = null;

				TableParameter[] tables_rfc = null;

				if (imp != null) {
					ArrayList<IRfcParameter> imports = new ArrayList<IRfcParameter>(imp.metaData.numFields);
					for (int i = 0; i < imp.metaData.numFields; i++) {
						IRfcParameter param = getParameter(imp, i);
						if (param != null) {
							imports.add(param);
						}
					}
					if (imports.size() > 0) {
						imports_rfc = new IRfcParameter[imports.size()];
						imports_rfc = imports.toArray(imports_rfc);
					}
				}
				if (chn != null) {
					ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(
							chn.metaData.numFields);
					for (int i = 0; i < chn.metaData.numFields; i++) {
						IRfcParameter param = getParameter(chn, i);
						if (param != null) {
							changings.add(param);
						}
					}
					if (changings.size() > 0) {
						changings_rfc = new IRfcParameter[changings.size()];
						changings_rfc = changings.toArray(changings_rfc);
					}
				}

				if (imptab != null) {
					ArrayList<TableParameter> importTables = new ArrayList<TableParameter>(
							imptab.metaData.numFields);
					for (int i = 0; i < imptab.metaData.numFields; i++) {
						// Tables whose flags have bit 8 or bit 2 set are left out of the call:
						// flags 2, 8 or 10 are skipped, while 0 or 1 are sent.
						if ((imptab.flags[i] & 8) == 0
								&& (imptab.flags[i] & 2) == 0) {
							importTables
									.add(new TableParameter(
											(DefaultTable) imptab.odata[imptab.metaData.oindex[i]],
											imptab.metaData.name[i], converter));
						}
					}
					if (importTables.size() > 0) {
						tables_rfc = new TableParameter[importTables.size()];
						tables_rfc = importTables.toArray(tables_rfc);
					}
				}

				if (!isTransactional) {
					if (exp != null) {
						ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(
								exp.metaData.numFields);
						for (int i = 0; i < exp.metaData.numFields; i++) {
							IRfcParameter param = getParameter(exp, i);
							if (param != null) {
								exports.add(param);
							}
						}

						// exports_rfc stays null if all exports are ignored
						if (exports.size() > 0) {
							exports_rfc = new IRfcParameter[exports.size()];
							exports_rfc = exports.toArray(exports_rfc);
						}
					}
				}
				// tmarshall covers only the wrapping of parameters; tstart then restarts so
				// middleware time is measured separately.
				temp = System.currentTimeMillis();
				tmarshall = temp - tstart;
				tstart = temp;

				// A passport set on the connection is attached to the handle before every call, on
				// every route.
				if (client.passport_bytes != null) {
					if (isTraceOn && Trace.isOn(Trace.PATH2)) {
						Trace.fireTrace(Trace.PATH2,
								"[JCoRFC] Execute before RfcSetClientId("
										+ client.getConnectionHandle() + ", "
										+ client.passport_bytes.length + ')');
					}
					client.rfcHandle.RfcSetClientId(client.passport_bytes);
					if (isTraceOn && Trace.isOn(Trace.PATH2)) {
						Trace.fireTrace(Trace.PATH2,
								"[JCoRFC] Execute after RfcSetClientId("
										+ client.getConnectionHandle() + ", "
										+ client.passport_bytes.length + ')');
					}
				}

				if (isTransactional) {
					// Queued insert. Only imports and tables are sent, together with ctx.queueName
					// and ctx.tid24; changings are not passed.
					if (ctx.isQRfc()) {
						if (isTraceOn && Trace.isOn(Trace.PATH2)) {
							FastStringBuffer buf = new FastStringBuffer();
							buf.append(
									"[JCoRFC] Execute before RfcQueueInsert(")
									.append(client.getConnectionHandle())
									.append(", ");
							buf.append(name)
									.append(", ")
									.append((imports_rfc == null) ? "null"
											: Integer
													.toString(imports_rfc.length));
							buf.append(", ")
									.append((tables_rfc == null) ? "null" : Integer
											.toString(tables_rfc.length));
							buf.append(", ").append(ctx.queueName).append(", ")
									.append(ctx.tid24).append(')');
							Trace.fireTrace(Trace.PATH2,
									buf.toString());

							if (imports_rfc != null
									&& Trace.isOn(Trace.INFO2)) {
								for (int i = 0; i < imports_rfc.length; i++) {
									Trace.fireTrace(
											16,
											"[JCoRFC] Sent Parameter "
													+ imports_rfc[i].getName());
								}
							}
							if (tables_rfc != null
									&& Trace.isOn(Trace.INFO2)) {
								for (int i = 0; i < tables_rfc.length; i++) {
									Trace.fireTrace(
											16,
											"[JCoRFC] Sent Table "
													+ tables_rfc[i].getName());
								}
							}
						}

						client.rfcHandle.RfcQueueInsert(name, imports_rfc,
								tables_rfc, ctx.queueName, ctx.tid24, supportsASXML,
								classExceptionMode);
						// Sent bytes are counted only when a throughput object or monitoring needs
						// them, and only after the engine call returned.
						if (client.throughput != null || monitorOn) {
							sentBytes = countBytes(imports_rfc, null, tables_rfc);
						}
						if (isTraceOn && Trace.isOn(Trace.PATH2)) {
							FastStringBuffer buf = new FastStringBuffer();
							buf.append(
									"[JCoRFC] Execute after RfcQueueInsert(")
									.append(client.getConnectionHandle())
									.append(", ");
							buf.append(name)
									.append(", ")
									.append((imports_rfc == null) ? "null"
											: Integer
													.toString(imports_rfc.length));
							buf.append(", ")
									.append((tables_rfc == null) ? "null" : Integer
											.toString(tables_rfc.length));
							buf.append(", ").append(ctx.queueName).append(", ")
									.append(ctx.tid24).append(')');
							Trace.fireTrace(Trace.PATH2,
									buf.toString());

						}
					} else if (ctx.isTRfc()) {
						if (isTraceOn && Trace.isOn(Trace.PATH2)) {
							FastStringBuffer buf = new FastStringBuffer();
							buf.append(
									"[JCoRFC] Execute before RfcIndirectCall(")
									.append(client.getConnectionHandle())
									.append(", ");
							buf.append(name)
									.append(", ")
									.append((imports_rfc == null) ? "null"
											: Integer
													.toString(imports_rfc.length));
							buf.append(", ")
									.append((tables_rfc == null) ? "null" : Integer
											.toString(tables_rfc.length));
							buf.append(", ").append(ctx.tid24).append(')');
							Trace.fireTrace(Trace.PATH2,
									buf.toString());

							if (imports_rfc != null
									&& Trace.isOn(Trace.INFO2)) {
								for (int i = 0; i < imports_rfc.length; i++) {
									Trace.fireTrace(
											16,
											"[JCoRFC] Sent Parameter "
													+ imports_rfc[i].getName());
								}
							}
							if (tables_rfc != null
									&& Trace.isOn(Trace.INFO2)) {
								for (int i = 0; i < tables_rfc.length; i++) {
									Trace.fireTrace(
											16,
											"[JCoRFC] Sent Table "
													+ tables_rfc[i].getName());
								}
							}
						}

						client.rfcHandle.RfcQueueInsert(name, imports_rfc,
								tables_rfc,
								null, // no queue for transactional RFC
								ctx.tid24, supportsASXML, classExceptionMode);
						if (client.throughput != null || monitorOn) {
							sentBytes = countBytes(imports_rfc, null, tables_rfc);
						}
						if (isTraceOn && Trace.isOn(Trace.PATH2)) {
							FastStringBuffer buf = new FastStringBuffer();
							buf.append(
									"[JCoRFC] Execute after RfcIndirectCall(")
									.append(client.getConnectionHandle())
									.append(", ");
							buf.append(name)
									.append(", ")
									.append((imports_rfc == null) ? "null"
											: Integer
													.toString(imports_rfc.length));
							buf.append(", ")
									.append((tables_rfc == null) ? "null" : Integer
											.toString(tables_rfc.length));
							buf.append(", ").append(ctx.tid24).append(')');
							Trace.fireTrace(Trace.PATH2,
									buf.toString());

						}
					} else if (ctx.isBgRfc()) {
						if (isTraceOn && Trace.isOn(Trace.PATH2)) {
							StringBuilder buf = new StringBuilder(200);
							buf.append(
									"[JCoRFC] Execute before BgRfcUnit.recordCall(")
									.append(client.getConnectionHandle())
									.append(", ");
							buf.append(name)
									.append(", ")
									.append((imports_rfc == null) ? "null"
											: Integer
													.toString(imports_rfc.length));
							buf.append(", ")
									.append((tables_rfc == null) ? "null" : Integer
											.toString(tables_rfc.length));
							buf.append(", ")
									.append(Codecs.Hex.encode(ctx.unitIdBytes))
									.append(')');
							Trace.fireTrace(Trace.PATH2,
									buf.toString());

							if (imports_rfc != null
									&& Trace.isOn(Trace.INFO2)) {
								for (int i = 0; i < imports_rfc.length; i++) {
									Trace.fireTrace(
											16,
											"[JCoRFC] Sent Parameter "
													+ imports_rfc[i].getName());
								}
							}
							if (tables_rfc != null
									&& Trace.isOn(Trace.INFO2)) {
								for (int i = 0; i < tables_rfc.length; i++) {
									Trace.fireTrace(
											16,
											"[JCoRFC] Sent Table "
													+ tables_rfc[i].getName());
								}
							}
						}

						ctx.bgRfcUnit.recordCall(name, imports_rfc,
								changings_rfc, tables_rfc, supportsASXML,
								classExceptionMode);
						if (client.throughput != null || monitorOn) {
							sentBytes = countBytes(imports_rfc, changings_rfc,
									tables_rfc);
						}
						if (isTraceOn && Trace.isOn(Trace.PATH2)) {
							StringBuilder buf = new StringBuilder();
							buf.append(
									"[JCoRFC] Execute after BgRfcUnit.recordCall(")
									.append(client.getConnectionHandle())
									.append(", ");
							buf.append(name)
									.append(", ")
									.append((imports_rfc == null) ? "null"
											: Integer
													.toString(imports_rfc.length));
							buf.append(", ")
									.append((tables_rfc == null) ? "null" : Integer
											.toString(tables_rfc.length));
							buf.append(", ")
									.append(Codecs.Hex.encode(ctx.unitIdBytes))
									.append(')');
							Trace.fireTrace(Trace.PATH2,
									buf.toString());
						}

					}
				} else { // not a transactional execution
					if (isTraceOn && Trace.isOn(Trace.PATH2)) {
						FastStringBuffer buf = new FastStringBuffer();
						buf.append("[JCoRFC] Execute before RfcCall(").append(
								client.getConnectionHandle()).append(", ");
						buf.append(name)
								.append(", ")
								.append((imports_rfc == null) ? "null" : Integer
										.toString(imports_rfc.length));
						buf.append(", ")
								.append((changings_rfc == null) ? "null"
										: Integer.toString(changings_rfc.length));
						buf.append(", ")
								.append((tables_rfc == null) ? "null" : Integer
										.toString(tables_rfc.length))
								.append(')');
						Trace.fireTrace(Trace.PATH2, buf.toString());

						if (imports_rfc != null
								&& Trace.isOn(Trace.INFO2)) {
							for (int i = 0; i < imports_rfc.length; i++) {
								Trace.fireTrace(Trace.INFO2,
										"[JCoRFC] Sent Parameter "
												+ imports_rfc[i].getName());
							}
						}
						if (tables_rfc != null
								&& Trace.isOn(Trace.INFO2)) {
							for (int i = 0; i < tables_rfc.length; i++) {
								Trace.fireTrace(Trace.INFO2,
										"[JCoRFC] Sent Table "
												+ tables_rfc[i].getName());
							}
						}
					}

					// Synchronous route. RfcCall sends imports, changings and tables. RfcReceive
					// fills exports, changings and tables from the reply, using ctx.repository for
					// metadata when a context exists.
					client.rfcHandle.RfcCall(name, imports_rfc, exports_rfc,
							changings_rfc, tables_rfc, supportsASXML, classExceptionMode);
					if (client.throughput != null || monitorOn) {
						sentBytes = countBytes(imports_rfc, changings_rfc, tables_rfc);
					}

					if (isTraceOn && Trace.isOn(Trace.PATH2)) {
						FastStringBuffer buf = new FastStringBuffer();
						buf.append("[JCoRFC] Execute after RfcCall(").append(
								client.getConnectionHandle()).append(", ");
						buf.append(name)
								.append(", ")
								.append((imports_rfc == null) ? "null" : Integer
										.toString(imports_rfc.length));
						buf.append(", ")
								.append((changings_rfc == null) ? "null"
										: Integer.toString(changings_rfc.length));
						buf.append(", ")
								.append((tables_rfc == null) ? "null" : Integer
										.toString(tables_rfc.length))
								.append(')');
						Trace.fireTrace(Trace.PATH2, buf.toString());

						buf.reset();
						buf.append("[JCoRFC] Execute before RfcReceive(")
								.append(client.getConnectionHandle())
								.append(", ");
						buf.append(name)
								.append(", ")
								.append((exports_rfc == null) ? "null" : Integer
										.toString(exports_rfc.length));
						buf.append(", ")
								.append((changings_rfc == null) ? "null"
										: Integer.toString(changings_rfc.length));
						buf.append(", ")
								.append((tables_rfc == null) ? "null" : Integer
										.toString(tables_rfc.length))
								.append(')');
						Trace.fireTrace(Trace.PATH2, buf.toString());

						if (exports_rfc != null
								&& Trace.isOn(Trace.INFO2)) {
							for (int i = 0; i < exports_rfc.length; i++) {
								Trace.fireTrace(Trace.INFO2,
										"[JCoRFC] Expecting Parameter "
												+ exports_rfc[i].getName());
							}
						}

						if (tables_rfc != null
								&& Trace.isOn(Trace.INFO2)) {
							for (int i = 0; i < tables_rfc.length; i++) {
								Trace.fireTrace(Trace.INFO2,
										"[JCoRFC] Expecting Table "
												+ tables_rfc[i].getName());
							}
						}
					}

					client.rfcHandle.RfcReceive(exports_rfc, changings_rfc,
							tables_rfc,
							(ctx != null ? ctx.repository : null));

					// A pending refresh runs after the reply, so codepage or release data that
					// arrived with it reaches the converter before the next call.
					if (changeAttributes) {
						getAttributes(client);
					}

					if (client.throughput != null || monitorOn) {
						receivedBytes = countBytes(exports_rfc, changings_rfc,
								tables_rfc);
					}
					if (Trace.isOn(Trace.PATH2)) {
						FastStringBuffer buf = new FastStringBuffer();
						buf.append("[JCoRFC] Execute after RfcReceive(").append(
								client.getConnectionHandle()).append(", ");
						buf.append(name)
								.append(", ")
								.append((exports_rfc == null) ? "null" : Integer
										.toString(exports_rfc.length));
						buf.append(", ")
								.append((changings_rfc == null) ? "null"
										: Integer.toString(changings_rfc.length));
						buf.append(", ")
								.append((tables_rfc == null) ? "null" : Integer
										.toString(tables_rfc.length))
								.append(')');
						Trace.fireTrace(Trace.PATH2, buf.toString());
					}

					// Received tables are positioned on row 0, so the caller starts reading at the
					// first row.
					if (tables_rfc != null) { // reset the row pointer of the received tables
						for (int i = 0; i < tables_rfc.length; i++) {
							tables_rfc[i].table.row = 0;
						}
					}

					// Once startSAPGui has asked for invisible mode, each following synchronous
					// call is followed by SYSTEM_INVISIBLE_GUI on the same handle, and its time
					// counts as middleware time.
					if (invokeInvisibleGui) {
						// Make SAP GUI invisible
						if (Trace.isOn(Trace.PATH2)) {
							FastStringBuffer buf = new FastStringBuffer();
							buf.append(
									"[JCoRFC] Execute before hiding SAPGui(")
									.append(client.getConnectionHandle())
									.append(')');
							Trace.fireTrace(Trace.PATH2,
									buf.toString());

						}
						client.rfcHandle.RfcCallReceive(
								"SYSTEM_INVISIBLE_GUI", null, null, null, null,
								AbapClassException.Mode.OFF, null);
						if (Trace.isOn(Trace.PATH2)) {
							FastStringBuffer buf = new FastStringBuffer();
							buf.append(
									"[JCoRFC] Execute after hiding SAPGui(")
									.append(client.getConnectionHandle())
									.append(')');
							Trace.fireTrace(Trace.PATH2,
									buf.toString());

						}
					}

				}
				tmiddleware = System.currentTimeMillis() - tstart;
			} catch (RfcException re) {
				JCoException ex;
				// rc 2 carries an exception declared by the remote function and rc 24 a
				// class-based one. For rc 24, the class name falls back to the exception
				// instance's metadata when the info carries no name.
				switch (re.getRc()) {
				case 2:
					ex = new AbapException(re.getMessage(),
											re.getMessageClass(), re.getMessageType(),
											re.getMessageNumber(), re.getMessageParameters());
					break;

				case 24:
					AbapClassExceptionInfo exceptionInfo = re.getClassExceptionInfo();
					ex = new AbapClassException(exceptionInfo.getMessage(), 
											exceptionInfo.getName() == null ? exceptionInfo.getExceptionInstance()
											.getClassMetaData().getName() :
											exceptionInfo.getName(),
											exceptionInfo.getExceptionInstance(),
											exceptionInfo.getRemoteContext());
					break;
					
				default:
					ex = generateJCoException(re);
					break;
				}
				throw ex;
			} finally {
				// Always runs, so failed calls also raise num_calls and the time totals. Byte
				// counts stay 0 for any step that was not reached. With monitoring on, the
				// per-call fields are overwritten with this call's values.
				ttotal = System.currentTimeMillis() - ttotal;
				if (client.throughput != null) {
					synchronized (client.throughput) {
						client.throughput.num_calls += 1;
						client.throughput.time_marshall += tmarshall;
						client.throughput.time_middleware += tmiddleware;
						client.throughput.time_unmarshall += tunmarshall;
						client.throughput.time_total += ttotal;
						client.throughput.num_sent_bytes += sentBytes;
						client.throughput.num_received_bytes += receivedBytes;
					}
				}
				if (monitorOn) {
					client.time_middleware = tmiddleware;
					client.time_total = ttotal;
					client.num_sent_bytes = sentBytes;
					client.num_received_bytes = receivedBytes;
				}
			}
		}

		/**
		 * Confirms a background unit by running the confirm function template as an ordinary call
		 * through execute. UNIT_KIND is 1409196103, or 1409196105 when the identifier is of
		 * TYPE_T. Only the import list is passed, so no result is read back.
		 */
		public void confirmUnitID(ClientConnection client, JCoUnitIdentifier unitIdentifier) throws JCoException {
			AbapFunctionTemplate confirmT = StaticFunctionTemplates.getBGRFC_DEST_CONFIRMTemplate();
			AbapFunction confirm = confirmT.getFunction();
			DefaultParameterList imports = confirm.getImportParameterList();

			imports.setValue("UNIT_ID", unitIdentifier.getIDAsBytes());
			int unitKind = 1409196103;
			if (unitIdentifier.getType() == JCoUnitIdentifier.Type.TYPE_T) {
				unitKind = 1409196105;
			}
			imports.setValue("UNIT_KIND", unitKind);

			execute(client, confirm.getName(), imports, null, null, null, confirm.supportsASXML(), confirm.getAbapClassExceptionMode());
		}
		
		/**
		 * Passes tid to RfcConfirmTransId, with traces before and after. A null handle is reported
		 * as JCO_ERROR_NULL_HANDLE, and engine errors go through generateJCoException.
		 */
		public void confirmTID(ClientConnection client, String tid) throws JCoException {
			if (client.rfcHandle == null) {
				throw new JCoException(
						121,
						"JCO_ERROR_NULL_HANDLE",
						"Invalid rfc_handle = NULL encountered");
			}
			try {
				if (Trace.isOn(Trace.PATH2)) {
					FastStringBuffer buf = new FastStringBuffer();
					buf.append(
							"[JCoRFC] ConfirmTid before RfcConfirmTransId(")
							.append(client.getConnectionHandle());
					buf.append(", ").append(tid).append(')');
					Trace.fireTrace(Trace.PATH2, buf.toString());
				}
				client.rfcHandle.RfcConfirmTransId(tid);
				if (Trace.isOn(Trace.PATH2)) {
					FastStringBuffer buf = new FastStringBuffer();
					buf.append(
							"[JCoRFC] ConfirmTid after RfcConfirmTransId(")
							.append(client.getConnectionHandle());
					buf.append(", ").append(tid).append(')');
					Trace.fireTrace(Trace.PATH2, buf.toString());
				}
			} catch (RfcException re) {
				throw generateJCoException(re);
			}
		}

		/**
		 * The id is generated by the engine handle, so an open connection is required.
		 */
		public String createTID(ClientConnection client) throws JCoException {
			if (client.rfcHandle == null) {
				throw new JCoException(
						121,
						"JCO_ERROR_NULL_HANDLE",
						"Invalid rfc_handle = NULL encountered");
			}
			try {
				if (Trace.isOn(Trace.PATH2)) {
					FastStringBuffer buf = new FastStringBuffer();
					buf.append("[JCoRFC] CreateTID before RfcCreateTransId(")
							.append(client.getConnectionHandle());
					buf.append(')');
					Trace.fireTrace(Trace.PATH2, buf.toString());
				}
				String tid = client.rfcHandle.RfcCreateTransID();
				if (Trace.isOn(Trace.PATH2)) {
					FastStringBuffer buf = new FastStringBuffer();
					buf.append("[JCoRFC] CreateTID after RfcCreateTransId(")
							.append(client.getConnectionHandle());
					buf.append(")=").append(tid);
					Trace.fireTrace(Trace.PATH2, buf.toString());
				}
				return tid;
			} catch (RfcException re) {
				throw generateJCoException(re);
			}
		}

		public Object getConnectionState(ClientConnection client)
				throws JCoException {
			return super.getConnectionState(client);
		}

		public void restoreConnection(ClientConnection client,
				Object connectionState) throws JCoException {
			super.restoreConnection(client, connectionState);
		}

		public void free(ClientConnection client) {
			super.free(client);
		}

		/**
		 * The copy shares the same logonParams object, so connect on the copy skips initialize. It
		 * gets a fresh call context and, from the base class, no converter.
		 */
		@Override
		public JCoMiddleware.Client createCopy() {
			JavaRfcClient copy = (JavaRfcClient) super.createCopy();
			copy.logonParams = logonParams;
			copy.ctx = new CallContext();
			return copy;
		}

		/**
		 * Binds this client's single context to the given connection on every call, so the context
		 * always refers to the connection most recently passed in.
		 */
		public JCoMiddleware.CallContext getCallContext(ClientConnection client) {
			ctx.conn = client;
			return ctx;
		}

		/**
		 * Attaches a GUI in three steps. SYSTEM_PREPARE_ATTACH_GUI returns the GUI id, start
		 * command and system data. launchSapGui returns either a connect string at index 0 or a
		 * message at index 1. SYSTEM_FINISH_ATTACH_GUI reports that outcome back. A launch failure
		 * is thrown only after the finish call, so the partner gets the message first.
		 */
		private void startSAPGui(ClientConnection client, int useSAPGui) throws JCoException {

			DefaultParameterList importsPrepare = new DefaultParameterList(systemPrepareAttachGuiImports);
			// The GUI flag gets the requested mode. DEBUG and SNC are set to 1 only when the logon
			// uses debugging or SNC; otherwise they keep their initial values.
			importsPrepare.setValue(1, useSAPGui); // GUI
			if (logonParams.usesAbapDebug()) {
				importsPrepare.setValue(0, 1); // DEBUG
			}
			if (logonParams.getSnc_mode() > 0) {
				importsPrepare.setValue(2, 1); // SNC
			}

			DefaultParameterList exportsPrepare = new DefaultParameterList(systemPrepareAttachGuiExports);

			execute(client, "SYSTEM_PREPARE_ATTACH_GUI", importsPrepare, null, null, exportsPrepare, false,
					AbapClassException.Mode.OFF);

			String sapGuiId = exportsPrepare.getString(0);
			String startCommand = exportsPrepare.getString(1);
			String systemID = exportsPrepare.getString(2);
			int systemNr = exportsPrepare.getInt(3);

			// A router string is put in front of the start command after dropping a trailing
			// "/H/". For example "/H/r1/H/" becomes "/H/r1", and the command follows it directly.
			String sapRouter = logonParams.getSaprouter();
			if (sapRouter != null) {
				if (sapRouter.endsWith("/H/")) {
					sapRouter = sapRouter.substring(0, sapRouter.length() - 3);
				}
				startCommand = sapRouter + startCommand;
			}

			// string[] contains at key 0 connect string, or at key 1 message
			String[] connectStringAndMessage = RfcApi.runtime.launchSapGui(
					client.rfcHandle, startCommand, sapGuiId, systemID, systemNr);

			// A null result from the launcher fails immediately as an internal error, without the
			// finish call.
			if (connectStringAndMessage == null) {
				throw new JCoException(
						108,
						"JCO_ERROR_INTERNAL",
						"Critical error in native layer when trying to start SAP GUI: Check native traces.");
			}

			DefaultParameterList importsFinish = new DefaultParameterList(systemFinishAttachGuiImports);
			if (connectStringAndMessage[0] != null) {
				importsFinish.setValue(0, connectStringAndMessage[0]); // CONNECTSTRING
			} else {
				importsFinish.setValue(1, connectStringAndMessage[1]); // MESSAGE
			}
			importsFinish.setValue(2, sapGuiId); // SAPGUI_ID

			execute(client, "SYSTEM_FINISH_ATTACH_GUI", importsFinish, null, null, null, false, AbapClassException.Mode.OFF);

			if (connectStringAndMessage[0] == null) {
				throw new JCoException(136,
						"JCO_ERROR_ILLEGAL_STATE",
						"Launching SAP GUI failed, though it was requested (error message: "
								+ connectStringAndMessage[1] + ")");
			}

			// set flag according to requested mode
			invokeInvisibleGui = useSAPGui == 2;
		}
	}

	/**
	 * Access via standard protocol processing methods
	 */
	class JavaRfcServer extends JavaRfcConnection implements JCoMiddleware.Server {

		RfcAcceptInfo acceptParams;
		/**
		 * Holds an engine failure from a callback made by execute during an inbound call. While it
		 * is set, further callbacks fail at once, and dispatchRequest closes the session after the
		 * application returns and then clears it. accept resets it for every new connection.
		 */
		private RfcException callbackException = null;


		JavaRfcServer() {
			super();
		}

		public String[][] getPropertyInfo() {
			return pinfoServer;
		}


		/**
		 * Starts a server connection: state becomes 2, a handle still in use is released, and
		 * RfcAccept gets the group's accept parameters. Only on success is bit 8 added to state;
		 * listen needs it before dispatching. Configuration errors, group 101, keep their group.
		 * Every other failure, including non-engine throwables, becomes group 129.
		 */
		public void accept(ServerConnection conn) throws JCoException {
			DefaultServer group = conn.getServer();
			conn.state = 2;
			callbackException = null;
			if (conn.rfcHandle != null && conn.rfcHandle.isUsed()) {
				releaseHandle(conn);
			}
			if (Trace.isOn(Trace.PATH2, true)) {
				Trace.fireTrace(Trace.PATH2,
						"[JCoRFC] Accept before RfcAccept(" + group.connParams
								+ ')');
			}
			try {
				conn.rfcHandle = RfcApi.RfcAccept(
						(RfcAcceptInfo) group.getMiddlewareInterface()
								.getAcceptParameters(), conn);
			} catch (RfcException re) {
				if (Trace.isOn(Trace.ERROR, true)) {
					Trace.fireTrace(Trace.ERROR,
							"Accept in RfcAccept(" + group.connParams
									+ ") throws " + re.toString());
				}
				int excGroup = 129;
				String key = "JCO_ERROR_SERVER_STARTUP";
				if (re.getErrorGroup() == 101) {
					excGroup = 101;
					key = "JCO_ERROR_CONFIGURATION";
				}
				throw new JCoException(excGroup, key,
						"Could not start server: " + re.getMessage(), re);
			} catch (Throwable t) {
				throw new JCoException(129,
						"JCO_ERROR_SERVER_STARTUP", "Could not start server: "
								+ t.getMessage(), t);
			}
			if (Trace.isOn(Trace.PATH2, true)) {
				Trace.fireTrace(Trace.PATH2,
						"[JCoRFC] Accept after RfcAccept(" + group.connParams
								+ ")=" + conn.rfcHandle.hrfc);
			}
			conn.state |= 8;
		}

		/**
		 * Runs one listen cycle for a worker. RfcListen is given wait_for_request_time seconds,
		 * and then a call is dispatched, the session is closed, or the method returns for the next
		 * cycle. Authorization data is collected on the first dispatch of a session, and the
		 * handle is flushed after a dispatch that completed normally.
		 */
		public void listen(ServerWorker server) throws JCoException {
			if (server.conn.rfcHandle == null)
				throw new JCoException(133,
						"JCO_ERROR_INVALID_HANDLE",
						"Handle equals RFC_HANDLE_NULL encountered in listen.");
			int rc = 0;
			try {
				rc = server.conn.rfcHandle
						.RfcListen(wait_for_request_time);
				if (Trace.isOn(Trace.PATH3)) {
					Trace.fireTrace(Trace.INFO3,
							"[JCoRFC] RfcListen("
									+ server.conn.getConnectionHandle() + ", "
									+ wait_for_request_time + ") = "
									+ rfc_return_codes[rc]);
				}
			} catch (RfcException re) {
				// In an exception, rc 0 and 7 just end this cycle. rc 3 and 20 close the session
				// with an error, rc 6 as a normal peer close, and rc 25 closes it and then throws.
				// Each closing case calls sessionClosingInternal, removeConnectionHandle, RfcClose
				// and releaseHandle in that order.
				int exrc = re.getRc();
				switch (exrc) {
				case 0:
				case 7:
					return;
				case 3:
				case 20:
					server.sessionClosingInternal(re.getMessage(), true);
					server.removeConnectionHandle();
					server.conn.rfcHandle.RfcClose();
					releaseHandle(server.conn);
					return;
				case 6:
					server.sessionClosingInternal("Session was closed by peer",
							false);
					server.removeConnectionHandle();
					server.conn.rfcHandle.RfcClose();
					releaseHandle(server.conn);
					return;
				case 25:
					server.sessionClosingInternal(re.getMessage(), true);
					server.removeConnectionHandle();
					server.conn.rfcHandle.RfcClose();
					releaseHandle(server.conn);
					throw generateJCoException(re);
				default:
					if (Trace.isOn(Trace.WARNING)) {
						Trace.fireTrace(Trace.WARNING,
								"[JCoRFC] Listen in exception: return code "
										+ rfc_return_codes[exrc]);
					}
					throw generateJCoException(re);
				}
			} catch (Throwable t) {
				if (Trace.isOn(Trace.WARNING)) {
					Trace.fireTrace(Trace.WARNING,
							"[JCoRFC] Error during communication: "
									+ t.getMessage(), t);
				}
				throw new JCoException(102,
						"JCO_ERROR_COMMUNICATION",
						"Error during communication: " + t.getMessage(), t);
			}
			// State bit 8, set by accept, must be present. rc 0 without it does nothing in this
			// cycle.
			if (rc == 0
					&& (server.conn.state & 8) != 0) { // a new FM call has been started
				// get the name of the remote module
				String functionModule = null;

				try {
					// rc 6 while reading the name closes the session, and rc 0 or 7 is ignored. In
					// all three cases the name stays null, and the communication error below is
					// thrown.
					functionModule = server.conn.rfcHandle.RfcGetName();
				} catch (RfcException re) {
					int exrc = re.getRc();
					if (exrc == 6) {
						server.removeConnectionHandle();
						server.sessionClosingInternal(
								"Session was closed by peer", false);
						server.conn.rfcHandle.RfcClose();
						releaseHandle(server.conn);
					} else if (exrc != 0 && exrc != 7) {
						if (Trace.isOn(Trace.WARNING)) {
							Trace.fireTrace(Trace.WARNING,
									"[JCoRFC] Listen in exception: return code "
											+ rfc_return_codes[exrc]);
						}
						throw generateJCoException(re);
					}
				}
				if (functionModule == null) {
					JCoException exc = new JCoException(
							102,
							"JCO_ERROR_COMMUNICATION",
							"Listen received null function module for "
									+ server.conn.getConnectionHandle());
					if (Trace.isOn(Trace.WARNING)) {
						Trace.fireTrace(Trace.WARNING,
								exc.getMessage());
					}
					throw exc;
				}
				// Bit 4 of the worker state marks a call in progress. It is cleared in the outer
				// finally whatever happens.
				server.setState((byte) (server.getState() | 4));
				try {
					// callStartedInternal returns the session id that callFinishedInternal must
					// get back. That call runs in a finally, and any exception or error it throws
					// is only traced.
					String currentSessionID = server.callStartedInternal();
					try {
						// obtain the authorization data lazily during the first dispatch
						if (server.conn.sessionId == null) {
							server.conn.authData.reset(); // some old values may still exist!
							server.conn.authData
									.setSSOTicket(server.conn.attributes
											.getSSOTicket());
							if (Trace.isOn(Trace.PATH2)) {
								Trace.fireTrace(
										128,
										"[JCoRFC] DispatchRequest before RfcSncMode("
												+ server.conn.getConnectionHandle()
												+ ')');
							}
							boolean sncMode = server.conn.rfcHandle
									.RfcSncMode();
							if (Trace.isOn(Trace.PATH2)) {
								Trace.fireTrace(
										128,
										"[JCoRFC] DispatchRequest after RfcSncMode("
												+ server.conn.getConnectionHandle()
												+ ")="
												+ (sncMode ? "on" : "off"));
							}
							if (sncMode) {
								String sncPartnerName = server.conn.rfcHandle
										.RfcSncPartnerName();
								byte[] sncPartnerAclKey = server.conn.rfcHandle
										.RfcSncPartnerAclKey();
								server.conn.authData
										.setAuthorizationData(
												0,
												sncPartnerAclKey, sncPartnerName);
							} else {
								server.conn.authData
										.setAuthorizationData(1,
												null, null);
							}
						}

						// store callback thread info
						Thread currentThread = Thread.currentThread();
						// Records the serving thread's id and name on the connection for the
						// duration of the call.
						server.conn.threadId = currentThread.getId();
						server.conn.threadName = currentThread.getName();

						try {
							// Attributes are refreshed before every dispatch so the converter
							// matches the handle. The casts below mean the system function
							// handlers require a DefaultServerWorker.
							getAttributes(server.getConnection());
							// ARFC_DEST_SHIP goes to handletRfcRequest; ARFC_DEST_CONFIRM and
							// API_CLEAR_TID go to handletRfcConfirm. The three BGRFC names go to
							// their background-unit handlers, and any other name goes to
							// dispatchRequest.
							if (functionModule.equals("ARFC_DEST_SHIP")) {
								if (Trace.isOn(Trace.PATH2)) {
									Trace.fireTrace(Trace.PATH2,
											"[JCoRFC] Listen calling handletRfcRequest("
													+ server.conn
															.getConnectionHandle()
													+ '/'
													+ server.conn
															.getConversationID()
													+ ')');
								}
								handletRfcRequest((DefaultServerWorker) server);
								if (Trace.isOn(Trace.PATH2)) {
									Trace.fireTrace(Trace.PATH2,
											"[JCoRFC] Listen after handletRfcRequest("
													+ server.conn
															.getConnectionHandle()
													+ '/'
													+ server.conn
															.getConversationID()
													+ ')');
								}
							} else if (functionModule.equals("ARFC_DEST_CONFIRM") || functionModule.equals("API_CLEAR_TID")) {
								if (Trace.isOn(Trace.PATH2)) {
									Trace.fireTrace(Trace.PATH2,
											"[JCoRFC] Listen calling handletRfcConfirm("
													+ server.conn
															.getConnectionHandle()
													+ '/'
													+ server.conn
															.getConversationID()
													+ ')');
								}
								handletRfcConfirm((DefaultServerWorker) server);
								if (Trace.isOn(Trace.PATH2)) {
									Trace.fireTrace(Trace.PATH2,
											"[JCoRFC] Listen after handletRfcConfirm("
													+ server.conn
															.getConnectionHandle()
													+ '/'
													+ server.conn
															.getConversationID()
													+ ')');
								}
							} else 
								if (functionModule.equals("BGRFC_DEST_SHIP")) {
								if (Trace.isOn(Trace.PATH2)) {
									Trace.fireTrace(Trace.PATH2,
											"[JCoRFC] Listen calling handleBgRfcDestShip("
													+ server.conn.getConnectionHandle() + '/'
													+ server.conn.getConversationID() + ')');
								}
								handleBgRfcRequest((DefaultServerWorker) server);
								if (Trace.isOn(Trace.PATH2)) {
									Trace.fireTrace(Trace.PATH2,
											"[JCoRFC] Listen after handleBgRfcDestShip("
													+ server.conn.getConnectionHandle() + '/'
													+ server.conn.getConversationID() + ')');
								}
							} else if (functionModule.equals("BGRFC_DEST_CONFIRM")) {
								if (Trace.isOn(Trace.PATH2)) {
									Trace.fireTrace(Trace.PATH2,
											"[JCoRFC] Listen calling handleBgRfcConfirm("
													+ server.conn.getConnectionHandle() + '/'
													+ server.conn.getConversationID() + ')'
											);
								}
								handleBgRfcConfirm((DefaultServerWorker) server);
								if (Trace.isOn(Trace.PATH2)) {
									Trace.fireTrace(Trace.PATH2,
											"[JCoRFC] Listen after handleBgRfcConfirm("
													+ server.conn.getConnectionHandle() + '/'
													+ server.conn.getConversationID() + ')'
											);
								}
							} else if (functionModule.equals("BGRFC_CHECK_UNIT_STATE_SERVER")) {
								if (Trace.isOn(Trace.PATH2)) {
									Trace.fireTrace(Trace.PATH2,
											"[JCoRFC] Listen calling handleBgRfcConfirm("
													+ server.conn.getConnectionHandle() + '/'
													+ server.conn.getConversationID() + ')'
											);
								}
								handleBgRfcCheckUnitState((DefaultServerWorker) server);
								if (Trace.isOn(Trace.PATH2)) {
									Trace.fireTrace(Trace.PATH2,
											"[JCoRFC] Listen after handleBgRfcConfirm("
													+ server.conn.getConnectionHandle() + '/'
													+ server.conn.getConversationID() + ')'
											);
								}
							} else {
								if (Trace.isOn(Trace.PATH2)) {
									Trace.fireTrace(Trace.PATH2,
											"[JCoRFC] Listen calling dispatchRequest("
													+ server.conn.getConnectionHandle() + '/'
													+ server.conn.getConversationID()
													+ ", " + functionModule + ')'
											);
								}
								dispatchRequest(server, functionModule);
								if (Trace.isOn(Trace.PATH2)) {
									Trace.fireTrace(Trace.PATH2,
											"[JCoRFC] Listen after dispatchRequest("
													+ server.conn.getConnectionHandle() + '/'
													+ server.conn.getConversationID()
													+ ", " + functionModule + ')'
											);
								}
							}
						} finally {
							try {
								server.callFinishedInternal(currentSessionID);
							} catch (Throwable th) {
								Trace.fireTrace(Trace.WARNING,
										"[JCoRFC] listen caught an application exception in endCall " + th.toString(), th);
								if (th instanceof Exception) {
									Trc.criticalTrace("Application thrown an exception from endCall ", (Exception) th);
								}
								else {
									Trc.criticalTrace("Application thrown an exception from endCall ", (Error) th);
								}
							}
						}
						// Reached only when the dispatch and callFinishedInternal returned
						// normally. A DispatchException skips it.
						server.conn.rfcHandle.flushServerConnection();
					} catch (DispatchException dex) {
						// request was already answered or aborted
					} catch (RfcException re2) {
						// Same return-code handling as for RfcListen: rc 6 closes the session
						// without error, 0 and 7 are ignored, and any other code is translated and
						// thrown.
						int exrc2 = re2.getRc();
						if (exrc2 == 6) {
							server.removeConnectionHandle();
							server.sessionClosingInternal(
									"Session was closed by peer", false);
							server.conn.rfcHandle.RfcClose();
							releaseHandle(server.conn);
						} else if (exrc2 != 0 && exrc2 != 7) {
							if (Trace.isOn(Trace.WARNING)) {
								Trace.fireTrace(Trace.WARNING,
										"[JCoRFC] Listen in exception: return code "
												+ rfc_return_codes[exrc2]);
							}
							throw generateJCoException(re2);
						}

					} catch (Exception ex) {
						// Any other exception from a handler, including a refused authorization or
						// an unknown function, is passed to server listeners and traced. It then
						// ends in abort(server, message), which closes the session and releases
						// the handle.
						server.fireServerExceptionOccurred(ex);
						String message = ex.getMessage();
						if (message == null) {
							message = ex.toString();
						}
						Trace.fireTrace(Trace.WARNING,
								"[JCoRFC] dispatchRequest caught an exception: "
										+ message);
						Trc.criticalTrace(
								"Exception thrown in JCo Server", ex);
						abort(server, message);
					} catch (Error er) {
						// Errors get the same treatment as exceptions: listeners, critical trace,
						// then abort with the error's message or its toString.
						server.fireServerErrorOccurred(er);
						String message = er.getMessage();
						if (message == null) {
							message = er.toString();
						}
						Trace.fireTraceCritical("[JCoRFC] dispatchRequest caught an error: " + message);
						Trc.criticalTrace("Error thrown in JCo Server", er);
						abort(server, message);
					}
				} finally {
					server.setState((byte) (server.getState() & ~4));
				}
			} else if (rc == 6 || rc == 20
					|| rc == 3) {
				// A close reported as a plain return code, without an exception, also closes the
				// session: rc 6 as a peer close without error, rc 20 or 3 as a partner close with
				// error.
				server.removeConnectionHandle();
				if (rc == 6) {
					server.sessionClosingInternal(
							"Session was closed by peer", false);
					server.conn.rfcHandle.RfcClose();
				} else if (rc == 20
						|| rc == 3) {
					server.sessionClosingInternal(
							"Connection closed by partner", true);
					server.conn.rfcHandle.RfcClose();
				}
				releaseHandle(server.conn);
			}
		}

		/**
		 * Removes the connection from its server first, then closes and releases it through the
		 * base class.
		 */
		public void disconnect(ServerConnection conn) {
			conn.getServer().removeConnection(conn);
			super.disconnect(conn);
		}

		/**
		 * Reports the session close first, then releases the handle. Any failure is passed to
		 * server listeners instead of being thrown.
		 */
		public void abort(ServerWorker server, String message) {
			server.sessionClosingInternal(message, true);
			try {
				server.removeConnectionHandle();
				super.abort(server.getConnection(), message);
			} catch (Exception e) {
				server.fireServerExceptionOccurred(e);
			}
		}

		public void getAttributes(ServerConnection conn) throws JCoException {
			super.getAttributes(conn);
		}

		/**
		 * handler for ARFC_DEST_SHIP calls
		 */
		protected void handletRfcRequest(DefaultServerWorker server)
				throws RfcException {

			// Reads the DATA and STATE tables of the shipped transaction. dwFlag stays 0 without
			// an active STATE table and becomes 3 (bits 1 and 2) with one. playbackTRfc then takes
			// user and TID from STATE and checks the TID with the application.
			int dwFlag = 0;
			TableParameter[] tables = new TableParameter[2];
			ARFCSDATA data = new ARFCSDATA(server.conn.rfcHandle, "DATA");
			ARFCSSTATE state = new ARFCSSTATE(server.conn.rfcHandle, "STATE");
			tables[0] = data;
			tables[1] = state;

			server.conn.rfcHandle.RfcGetData(null, null, null, tables, server
					.getRepository());

			// The reply goes out only after playbackTRfc returned, so a failed playback throws
			// before anything is sent.
			server.conn.rfcHandle.ab_rfccount(1); // dummy send

			if (state.isActive())
				dwFlag = 3; // with state and TID check
			playbackTRfc(server.conn.rfcHandle, data, dwFlag, state, server);

			// Send empty OK message to caller
			server.conn.rfcHandle.RfcSendData(null, null, tables);
		}

		/**
		 * Replays a transaction. It validates the flag combination, optionally lets the
		 * application check the TID, runs the recorded calls on a sub-handle through
		 * executePlayback, and commits, or rolls back on an engine failure. rc 6 from the playback
		 * counts as a normal end. State bit 0x10 and ctx.tid are set for the whole playback and
		 * cleared in the finally.
		 */
		protected void playbackTRfc(RfcIoOpenCntl act_cntl, ARFCSDATA data, int dwFlag,
				ARFCSSTATE state, DefaultServerWorker server) throws RfcException {
			String arfcUser = null;
			String arfcTid = null;

			// Bit 1 needs an active STATE table, whose first row supplies the user from field 8
			// and the TID from field 0; a conversion failure leaves both null. Without bit 1, bit
			// 2 is rejected, and the handle's user and the constant TID string are used.
			if ((dwFlag & 1) != 0) {
				if (!state.isActive()) {
					throw new RfcException(1,
							"With/Without state", 104,
							act_cntl.hrfc, true);
				}
				DefaultTable table = state.getTable();
				try {
					table.firstRow(); //only one line in table!
					arfcUser = table.getString(8);
					arfcTid = table.getString(0);
				} catch (ConversionException ex) {
					// NOP
				}
			} else {
				arfcUser = act_cntl.userid;
				if ((dwFlag & 2) != 0) {
					throw new RfcException(1,
							"No State+NoTID+CheckTID",
							104, act_cntl.hrfc, true);
				}
				arfcTid = "000000000000000000000000";
			}

			// An inactive DATA table ends the playback without error. An active table with no rows
			// is rejected as an empty unit of work.
			if (!data.isActive()) {
				return;
			}

			int numRows = data.getNumRows();
			if (numRows == 0) {
				throw new RfcException(1, "Empty LUW",
						104, act_cntl.hrfc, true);
			}

			try {
				server.setState((byte)(server.conn.state | 0x10));
				server.ctx.tid = arfcTid;

				boolean executeTransaction = true;
				// When onCheckTID returns false, execution is skipped but the method still returns
				// normally, so handletRfcRequest sends its usual reply. An exception from
				// onCheckTID becomes an RfcException with group 104.
				if ((dwFlag & 2) != 0) {
					try {
						if (Trace.isOn(Trace.PATH2)) {
							Trace.fireTrace(Trace.PATH2,
									"[JCoRFC] playbackTRfc calling onCheckTID("
											+ server.conn.getConnectionHandle()
											+ ", " + arfcTid + ")");
						}
						executeTransaction = server.onCheckTID(arfcTid);
						if (Trace.isOn(Trace.PATH2)) {
							Trace.fireTrace(Trace.PATH2,
									"[JCoRFC] playbackTRfc after onCheckTID("
											+ server.conn.getConnectionHandle()
											+ ", " + arfcTid + ")="
											+ executeTransaction);
						}
					} catch (Exception e) {
						String message = e.getMessage();
						if (message == null)
							message = e.toString();

						throw new RfcException(1,
								"check TID fault: " + message,
								104, act_cntl.hrfc, true);
					}

				}

				if (executeTransaction) {
					// Create child handle and do playback:
					try {
						RfcPlaybackInfo info = new RfcPlaybackInfo();
						RfcIoOpenCntl tRfcHandle = null;
						info.itab_h = data;
						info.checkParameters();

						{
							// The original handle is saved and the connection switched to the
							// sub-handle, so dispatchRequest works on the recorded data. The
							// finally closes the sub-handle and restores the original even when
							// playback fails.
							RfcIoOpenCntl origCntl = server.conn.rfcHandle;
							tRfcHandle = createSubHandle(server.conn.rfcHandle,
									info);

							// the connection works on the playback handle
							// while the transaction is executed
							server.conn.rfcHandle = tRfcHandle;

							// A non-empty user from STATE wins; otherwise the user of the
							// receiving handle is used.
							if (arfcUser != null && arfcUser.length() > 0)
								tRfcHandle.userid = arfcUser;
							else
								tRfcHandle.userid = act_cntl.userid;

							// execute transaction record
							try {
								executePlayback(tRfcHandle, server);
							} catch (RfcException e) {
								// a closed session ends the playback
								if (e.getRc() != 6) {
									if (origCntl.trace)
										Trc
												.ab_rfctrc("TRFC Error> playback ["
														+ origCntl.hrfc
														+ "] exited with: "
														+ e.toString()
														+ ". \n>>>>Abort.\n");
									throw e;
								}
							} finally {
								server.conn.rfcHandle.RfcClose();
								releaseHandle(server.conn);
								// Restore connection handle
								server.conn.rfcHandle = origCntl;
							}

							// commit outcome
							if ((dwFlag & 2) != 0) {
								// onCommit runs only when TID checking was requested. Any
								// throwable from it becomes an RfcException, which the outer catch
								// turns into a rollback.
								try {
									if (Trace.isOn(Trace.PATH2)) {
										Trace.fireTrace(
														128,
														"[JCoRFC] playbackTRfc calling onCommit("
																+ server.conn
																		.getConnectionHandle()
																+ ", " + arfcTid
																+ ")");
									}
									server.onCommit(arfcTid);
								} catch (Throwable th) {
									if (act_cntl.trace) { // write the stack trace to the RFC trace
										StringWriter sw2 = new StringWriter();
										PrintWriter pw2 = new PrintWriter(sw2);
										th.printStackTrace(pw2);
										pw2.flush();
										FastStringBuffer text = new FastStringBuffer(
												120);
										text
												.append("TRFC Error> server.onCommit(")
												.append(arfcTid)
												.append(") failed with application exception \n")
												.append("   ").append(
														sw2.getBuffer()
																.toString());
										if (act_cntl.trace) {
											Trc.ab_rfctrc(text.toString());
										}
									}
									String message = th.getMessage();
									throw new RfcException(1,
											"Commit fault: "
													+ (message == null ? th
															.toString()
															: message),
											104,
											act_cntl.hrfc, true);
								}
							}

						}
					} catch (RfcException e) {
						// rc 6 skips the rollback and is rethrown as is. A failing onRollback
						// replaces the original exception with a rollback fault that carries the
						// handle number, or 0 without a handle.
						if (e.getRc() != 6) {
							try {
								if (Trace.isOn(Trace.PATH2)) {
									Trace.fireTrace(
													128,
													"[JCoRFC] playbackTRfc calling onRollback("
															+ server.conn
																	.getConnectionHandle()
															+ ", " + arfcTid
															+ ")");
								}
								server.onRollback(arfcTid);
							} catch (Exception ex) {
								if (act_cntl != null && act_cntl.trace) { // write the stack trace to the RFC trace
									StringWriter sw2 = new StringWriter();
									PrintWriter pw2 = new PrintWriter(sw2);
									ex.printStackTrace(pw2);
									pw2.flush();
									FastStringBuffer text = new FastStringBuffer(
											120);
									text
											.append("TRFC Error> server.onRollback(")
											.append(arfcTid)
											.append(") failed with application exception \n")
											.append("   ").append(
													sw2.getBuffer()
															.toString());
									if (act_cntl.trace) {
										Trc.ab_rfctrc(text.toString());
									}
								}
								String message = ex.getMessage();
								throw new RfcException(
										1,
										"Rollback fault: "
												+ (message == null ? "no message"
														: message),
										104,
										(act_cntl != null ? act_cntl.hrfc
												: 0L), true);
							}
						}
						throw e;
					}
				}
			} finally {
				server.ctx.tid = null;
				server.setState((byte)(server.conn.state & ~0x10));
			}
		}

		/**
		 * True only when a handle exists and its receivedIsSupplied is set. dispatchRequest uses
		 * this to mark exports the caller did not request.
		 */
		boolean clientSupportsIsSupplied(ServerConnection conn) {
			if (conn.rfcHandle != null) {
				return conn.rfcHandle.receivedIsSupplied;
			} else {
				return false;
			}
		}

		/**
		 * Creates a playback handle that inherits the attributes of the
		 * original handle.
		 */
		private RfcIoOpenCntl createSubHandle(RfcIoOpenCntl orgCntl,
				RfcAcceptInfo info) throws RfcException {

			// ab_rfcaccept opens the sub-handle for the given accept info against the original
			// handle. A null result is reported with group 108.
			RfcIoOpenCntl rfcHandle = RfcIoControl.ab_rfcaccept(info, orgCntl);

			if (rfcHandle == null) {
				if (orgCntl.trace) {
					Trc
							.ab_rfctrc("Error> Could not open playback handle\n");
				}
				throw new RfcException(1,
						"Error> ab_rfcaccept failed\n",
						108, orgCntl.hrfc, true);
			}
			// Copies identity, codepage and release fields so the sub-handle matches the original.
			// htRFC links back to the original, and getAttributes uses that link to read the
			// destination and to query system information.
			rfcHandle.destination = orgCntl.destination;

			orgCntl.copyRawCPICConversationID(rfcHandle);
			rfcHandle.mandt = orgCntl.mandt;
			rfcHandle.lang = orgCntl.lang;
			rfcHandle.setCodepage(orgCntl.getCodepage());
			rfcHandle.intformat = orgCntl.intformat;

			rfcHandle.setCommunicationCodepage(orgCntl.getCommunicationCodepage());
			rfcHandle.pcs = orgCntl.pcs;
			rfcHandle.real_pcs = orgCntl.real_pcs;

			rfcHandle.trace = orgCntl.trace;
			rfcHandle.htRFC = orgCntl;
			rfcHandle.th_client_id = orgCntl.th_client_id;
			rfcHandle.kernel_rel = orgCntl.kernel_rel;
			rfcHandle.partner_rel = orgCntl.partner_rel;
			rfcHandle.partner_type = orgCntl.partner_type;
			rfcHandle.own_type = orgCntl.own_type;
			rfcHandle.own_rel = orgCntl.own_rel;
			rfcHandle.rfc_role = orgCntl.rfc_role;
			rfcHandle.target = orgCntl.target;
			rfcHandle.mysapsso2 = orgCntl.mysapsso2;

			return rfcHandle;
		}

		/**
		 * Dispatches the recorded calls of the playback handle until the
		 * RFC layer ends the loop with an exception.
		 */
		private void executePlayback(RfcIoOpenCntl cntl, ServerWorker server)
				throws RfcException {

			// There is no normal exit; the loop ends only through an exception, and the callers
			// treat rc 6 as success. A null name just starts the next iteration.
			for (;;) {
				String funcName = null;
				try {
					funcName = RfcGetName.ab_RfcDispatchLoc(cntl);
				} catch (RfcException e) {
					if (cntl.trace) {
						Trc.ab_rfctrc("TRFC> RfcGetName.ab_RfcDispatchLoc["
								+ cntl.hrfc + "] ex.getRC returned "
								+ e.getRc() + "\n");
					}
					throw e;
				}

				if (funcName != null) {

					if (cntl.trace) {
						Trc.ab_rfctrc("TRFC> Call [" + cntl.hrfc
								+ "] dispatched to: " + funcName + "\n");
					}

					try {
						// Anything thrown by dispatchRequest, including DispatchException, becomes
						// an RfcException with group 104 and the throwable as cause, which stops
						// the playback.
						dispatchRequest(server, funcName);
					} catch (Throwable t) {
						String message = t.getMessage();

						throw new RfcException(1,
								message == null ? t.toString() : message,
								104, server.conn.getConnectionHandle(), false, t);
					}

				}
			}
		}

		/**
		 * confirmation handler for Q/T-RFC calls
		 */
		protected void handletRfcConfirm(DefaultServerWorker server) {
			// Reads CALLID and TID, 24 characters each, and confirms CALLID when it is non-empty,
			// otherwise TID. Runtime exceptions and errors from onConfirmTID propagate after a
			// critical trace, and checked ones are dropped. Engine failures are only traced, and
			// then no reply is sent.
			IRfcParameter[] parameters = new IRfcParameter[2];
			RfcChars callid = new RfcChars(server.conn.rfcHandle, "CALLID", 24);
			RfcChars tid = new RfcChars(server.conn.rfcHandle, "TID", 24);
			parameters[0] = callid;
			parameters[1] = tid;
			try {
				server.conn.rfcHandle.RfcGetData(parameters, null, null, null,
						server.getRepository());
				try {
					if (Trace.isOn(Trace.PATH2)) {
						Trace.fireTrace(Trace.PATH2,
								"[JCoRFC] handletRfcConfirm calling onConfirm("
										+ server.conn.getConnectionHandle()
										+ ", "
										+ (callid.getLength() == 0 ? tid.toString() : callid.toString())
										+ ")");
					}
					server.onConfirmTID((callid.getLength() == 0 ? tid.toString() : callid.toString()));
				} catch (Throwable t) {
					Trace.fireTraceCritical("[JCoRFC] onConfirm failed: "+ t.toString(), t);
					if (t instanceof RuntimeException) {
						throw (RuntimeException) t;
					}
					else if (t instanceof Error) {
						throw (Error) t;
					}
				}
				server.conn.rfcHandle.ab_rfccount(0);
				server.conn.rfcHandle.RfcSendData(null, null, null);
			} catch (RfcException e) {
				Trace.fireTraceCritical("[JCoRFC] onConfirm failed: "+ e.toString());
			}
		}
		
		/**
		 * Runs a background unit. The unit is read from the handle and its id and attributes go
		 * into the call context. The unit ID handler decides whether to run it; each function is
		 * played back on its own sub-handle, and the handler then commits. An engine failure other
		 * than rc 6 leads to a rollback. State bit 0x20 marks the unit while it runs.
		 */
		private void handleBgRfcRequest(DefaultServerWorker server) throws RfcException {
			boolean executeUnit = false;

			server.setState((byte)(server.conn.state | 0x20));
			try {
				RfcIoOpenCntl origHandle = server.conn.rfcHandle;
				
				BgRfcUnit unit = server.conn.rfcHandle.RfcDispatchUnit(server.getRepository());

				// create a sub-handle for each function
				RfcAcceptInfo info  = new BgRfcRecorderInfo();
				
	            server.ctx.bgRfcCallCtx.unitAttributes = unit.getAttributes();
	            server.ctx.bgRfcCallCtx.unitIdentifier.update(unit.getUnitId(), unit.getUnitType());
				try {
					// A false result skips execution and also the final RfcFinishDispatch, so this
					// method sends no reply for that unit. An exception from the check becomes an
					// RfcException with group 104.
					executeUnit = server.unitIDHandler.checkUnitID(server.ctx, server.ctx.bgRfcCallCtx.unitIdentifier);
				} catch(Exception e){
					if(Trace.isOn(Trace.WARNING, true)) {
						Trace.fireTrace(Trace.WARNING, "Exception in onCheckUnitID: "+ e.toString(), e);
					}
					String message = e.getMessage();
					if(message == null) message = e.toString();
					throw new RfcException(1, "onCheckUnitID fault: "+ message, 104, origHandle.hrfc, true);
				}

				if (executeUnit) {
					try {
						RfcIoOpenCntl origCntl = server.conn.rfcHandle;
						// Opens one sub-handle per function from the original handle, and
						// setCurrentFunctionData feeds function i into it. rc 6 ends only that
						// function, and the loop goes on. The finally closes the sub-handle only
						// if the connection still points at one, then restores the original.
						for (int i=0; i<unit.getFunctionCount(); i++) {
							try {
								RfcIoOpenCntl bgRfcHandle = createSubHandle(server.conn.rfcHandle, info);
								
								//replace connection handle with the recorder handle
								server.conn.rfcHandle = bgRfcHandle;
								
								unit.setCurrentFunctionData(i, bgRfcHandle);
								executePlayback(bgRfcHandle, server);
							} catch (RfcException e) {
								// a closed session ends the playback of this function
								if (e.getRc() != 6) {
									if (origCntl.trace)
										Trc.ab_rfctrc("BGRFC Error> playback ["+ origCntl.hrfc + "] exited with: "+ e.toString() + ". \n>>>>Abort.\n");
									throw e;
								}
							}
							finally {
								//close and restore the original handle
								if (server.conn.rfcHandle != origCntl) {
									server.conn.rfcHandle.RfcClose();
									releaseHandle(server.conn);
								}
								server.conn.rfcHandle = origCntl;
							}

						}

						try { //commit
							if (Trace.isOn(Trace.PATH2)) {
								Trace.fireTrace(Trace.PATH2,
										"[JCoRFC] playbackBgRfc calling onCommit("
										+ server.conn.getConnectionHandle()
										+ ", " + unit.getUnitId() + ")");
							}
							// A commit failure becomes an RfcException with group 104 and is then
							// handled by the rollback branch below.
							server.unitIDHandler.commit(server.ctx, server.ctx.bgRfcCallCtx.unitIdentifier);
						} catch (Throwable th) {
							if (origHandle.trace) {
								Trc.ab_rfctrc( "BGRFC Error> server.onCommit("+ unit.getUnitId() + ") failed."+ th.toString(), th);
							}
							String message = th.getMessage();
							if (message == null) message = th.toString();
							throw new RfcException(1, "Commit fault: "+ message, 104, origHandle.hrfc , true);
						}
					} 
					catch (RfcException e) {
						// A rollback failure is only traced, and the original exception is
						// rethrown. With rc 6 the exception is swallowed, and the reply below is
						// still sent.
						if (e.getRc() != 6) {
							try { //rollback
								if (Trace.isOn(Trace.PATH2)) {
									Trace.fireTrace(Trace.PATH2,
											"[JCoRFC] playbackTRfc calling onRollback("
											+ server.conn.getConnectionHandle()
											+ ", " + unit.getUnitId() + ")");
								}
								server.unitIDHandler.rollback(server.ctx, server.ctx.bgRfcCallCtx.unitIdentifier);
							}
							catch (Exception ex) {
								if (origHandle.trace) {
									Trc.ab_rfctrc( "BGRFC Error> server.onRollback("+ unit.getUnitId() + ") failed."+ ex.toString(), ex);
								}
							}
							throw e;
						}
					}

					//confirm!
					server.conn.rfcHandle.ab_rfccount(1);  //dummy send
					server.conn.rfcHandle.RfcFinishDispatch(unit);
				}
			} finally {
				// The unit identifier and attributes are cleared in the finally, so the context
				// holds no unit data once this method has ended.
				server.ctx.bgRfcCallCtx.unitIdentifier.update(null, null);
	            server.ctx.bgRfcCallCtx.unitAttributes = null;
				server.setState((byte)(server.conn.state & ~0x20));
			}
		}
		
		/**
		 * Reads UNIT_ID and UNIT_KIND into the confirm template's import list through a converter
		 * built from the handle. It converts the kind to a unit type, lets the unit ID handler
		 * confirm it, and replies with an empty message. Unchecked exceptions from the handler
		 * propagate, and engine failures are only traced. The unit identifier in the context is
		 * cleared either way.
		 */
		private void handleBgRfcConfirm(DefaultServerWorker server) { 
			Converter conv = new Converter(server.conn.rfcHandle);

			JCoFunction bgRfcDestConfirm = StaticFunctionTemplates.getBGRFC_DEST_CONFIRMTemplate().getFunction();
			DefaultParameterList importParams = (DefaultParameterList)	bgRfcDestConfirm.getImportParameterList();
			IRfcParameter[] imports = new IRfcParameter[importParams.getFieldCount()];
			for(int i = 0; i < imports.length; i++) {
				imports[i] = new Parameter(importParams, i,	conv);
			}

			try {
				server.conn.rfcHandle.RfcGetData(imports, null, null, null, server.getRepository());

				byte[] unitIDBytes = importParams.getByteArray("UNIT_ID");
				int unitKind = importParams.getInt("UNIT_KIND");
				
				if (Trace.isOn(Trace.PATH2)) {
					String unitID = Codecs.Hex.encode(unitIDBytes);
					Trace.fireTrace(Trace.PATH2,
							"[JCoRFC] handleBgRfcConfirm calling confirmID("
									+ server.conn.getConnectionHandle()
									+ ", " + unitID
									+ ")");
				}
				server.ctx.bgRfcCallCtx.unitIdentifier.update(unitIDBytes, BgRfcUnit.convertUnitType(unitKind));
				try {
					server.unitIDHandler.confirmUnitID(server.ctx, server.ctx.bgRfcCallCtx.unitIdentifier);
				} catch (Throwable t) {
					Trace.fireTraceCritical("[JCoRFC] The unit ID handler throws exception from confirmUnitID: "+ t.toString(), t);
					if (t instanceof RuntimeException) {
						throw (RuntimeException) t;
					}
					else if (t instanceof Error) {
						throw (Error) t;
					}
				}
				server.conn.rfcHandle.ab_rfccount(0);
				server.conn.rfcHandle.RfcSendData(null, null, null);
			} catch (RfcException e) {
				Trace.fireTraceCritical("[JCoRFC] onConfirm failed: "+ e.toString());
			} finally {
	            server.ctx.bgRfcCallCtx.unitIdentifier.update(null, null);
			}
		}
		
		/**
		 * Works like handleBgRfcConfirm but asks the handler for the unit state, converts it to
		 * the numeric STATE export and sends the export list back. Engine failures are rethrown
		 * after tracing. A handler that throws a checked exception leaves state null, which is
		 * then passed to convertState.
		 */
		private void handleBgRfcCheckUnitState(DefaultServerWorker server) throws RfcException {
			Converter conv = new Converter(server.conn.rfcHandle);
			JCoFunction bgRfcCheckUnitState = StaticFunctionTemplates.getBGRFC_CHECK_UNIT_STATE_SERVERTemplate().getFunction();
			DefaultParameterList importParams = (DefaultParameterList)	bgRfcCheckUnitState.getImportParameterList();
			IRfcParameter[] imports = new IRfcParameter[importParams.getFieldCount()];
			for(int i = 0; i < imports.length; i++) {
				imports[i] = new Parameter(importParams, i, conv);
			}
			DefaultParameterList exportParams = (DefaultParameterList)	bgRfcCheckUnitState.getExportParameterList();
			IRfcParameter[] exports = new IRfcParameter[exportParams.getFieldCount()];
			for(int i = 0; i < exports.length; i++) {
				exports[i] = new Parameter(exportParams, i, conv);
			}

			try {
				server.conn.rfcHandle.RfcGetData(imports, null, null, null, server.getRepository());

				byte[] unitIDBytes = importParams.getByteArray("UNIT_ID");
				int unitKind = importParams.getInt("UNIT_KIND");

				if (Trace.isOn(Trace.PATH2)) {
					String unitID = Codecs.Hex.encode(unitIDBytes);
					Trace.fireTrace(Trace.PATH2,
							"[JCoRFC] handleBgRfcConfirm calling getFunctionUnitState("
									+ server.conn.getConnectionHandle()
									+ ", " + unitID
									+ ")");
				}
				server.ctx.bgRfcCallCtx.unitIdentifier.update(unitIDBytes, BgRfcUnit.convertUnitType(unitKind));
				JCoFunctionUnitState state = null;
				try {
					state = server.unitIDHandler.getFunctionUnitState(server.ctx, server.ctx.bgRfcCallCtx.unitIdentifier);
				} catch (Throwable t) {
					Trace.fireTraceCritical("[JCoRFC] The unit ID handler throws exception from getFunctionUnitState: "+ t.toString(), t);
					if (t instanceof RuntimeException) {
						throw (RuntimeException) t;
					}
					else if (t instanceof Error) {
						throw (Error) t;
					}
				}
				int abapState = BgRfcUnit.convertState(state);
				exportParams.setValue("STATE", abapState);
				server.conn.rfcHandle.ab_rfccount(0);
				server.conn.rfcHandle.RfcSendData(exports, null, null);
			} catch (RfcException e) {
				Trace.fireTraceCritical("[JCoRFC] getFunctionUnitState failed: "+ e.toString());
				throw e;
			} finally {
				server.ctx.bgRfcCallCtx.unitIdentifier.update(null, null);
			}
		}

		/**
		 * handler for JCO.Server.dispatchRequest
		 */
		protected void dispatchRequest(ServerWorker server, String functionModule) throws RfcException, Exception, DispatchException {

			// tmarshall covers wrapping and re-pointing parameters, tmiddleware engine reads and
			// writes, trequest the application call, and ttotal everything. tunmarshall stays 0.
			long tstart = 0;
			long ttotal = 0;
			long tmarshall = 0;
			long tunmarshall = 0;
			long tmiddleware = 0;
			long temp = 0;
			long trequest = 0;
			long receivedBytes = 0;
			long sentBytes = 0;

			JCoFunction function = null;

			ttotal = System.currentTimeMillis();
			try {
				if (Trace.isOn(Trace.PATH2)) {
					Trace.fireTrace(Trace.PATH2,
							"[JCoRFC] Dispatching request for "
									+ server.conn.getConnectionHandle() + ": "
									+ functionModule);
				}
				// Attributes are refreshed before authorization, so the converter is current for
				// the parameter wrappers built below.
				getAttributes(server.getConnection());

                //Check Authorization
                boolean authorized = server.checkAuthorization(functionModule, server.conn.authData);
                
                // Authorization uses the authData that listen filled on the session's first call.
                // A refusal is a JCoException; the catch below passes it to listeners and rethrows
                // it, and listen then aborts the session.
                if (!authorized) {
                    throw new JCoException(120, "JCO_ERROR_EXTENSION", "Not authorized to execute " + functionModule);
                }

				// create the function or throw an exception if it is not available
				try {
					// A repository failure and a missing function both become
					// JCO_ERROR_FUNCTION_NOT_FOUND. The first keeps its cause and a short text
					// ending in "could not be created".
					function = server.getFunction(functionModule);
				} catch (Exception ex) {
					String shortText = ex.getMessage();
					if ((shortText == null) || (shortText.length() == 0)) {
						shortText = ex.toString();
					}
					shortText +=  " causes '" + functionModule + "' could not be created.";

					String message =  "Server repository could not create function template for '" +
									functionModule + "' caused by: " + ex.toString();
					Trc.criticalTrace(message, ex);
					Trace.fireTraceCritical(message);
					throw new JCoException(123,
							"JCO_ERROR_FUNCTION_NOT_FOUND", shortText, ex);
				}
				if (function == null) {
					String message =  "'" + functionModule + "' could not be found in the server repository.";
					Trace.fireTraceCritical(message);
					throw new JCoException(123,
							"JCO_ERROR_FUNCTION_NOT_FOUND", message);
				}
				// The caller's class-exception mode replaces the function's own only when it is
				// not OFF.
				if (server.conn.rfcHandle.abapClassExceptionMode != AbapClassException.Mode.OFF) {
				    function.setAbapClassExceptionMode(server.conn.rfcHandle.abapClassExceptionMode);
				}

				tstart = System.currentTimeMillis();

				DefaultParameterList imp = (DefaultParameterList) function
						.getImportParameterList();
				DefaultParameterList chn = (DefaultParameterList) function
						.getChangingParameterList();
				DefaultParameterList exp = (DefaultParameterList) function
						.getExportParameterList();
				DefaultParameterList tab = (DefaultParameterList) function
						.getTableParameterList();
				IRfcParameter[] imports_rfc = null;
				IRfcParameter[] changings_rfc = null;
				IRfcParameter[] exports_rfc = null;
				TableParameter[] tables_rfc = null;

				if (imp != null) {
					ArrayList<IRfcParameter> imports = new ArrayList<IRfcParameter>(imp.metaData.numFields);
					for (int i = 0; i < imp.metaData.numFields; i++) {
						IRfcParameter param = getParameter(imp, i);
						if (param != null) {
							imports.add(param);
						}
					}
					if (imports.size() > 0) {
						imports_rfc = new IRfcParameter[imports.size()];
						imports_rfc = imports.toArray(imports_rfc);
					}
				}

				if (chn != null) {
					ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(chn.metaData.numFields);
					for (int i = 0; i < chn.metaData.numFields; i++) {
						IRfcParameter param = getParameter(chn, i);
						if (param != null) {
							changings.add(param);
						}
					}
					if (changings.size() > 0) {
						changings_rfc = new IRfcParameter[changings.size()];
						changings_rfc = changings.toArray(changings_rfc);
					}
				}

				if (exp != null) {
					ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exp.metaData.numFields);
					for (int i = 0; i < exp.metaData.numFields; i++) {
						IRfcParameter param = getParameter(exp, i);
						if (param != null) {
							exports.add(param);
						}
					}
					if (exports.size() > 0) {
						exports_rfc = new IRfcParameter[exports.size()];
						exports_rfc = exports.toArray(exports_rfc);
					}
				}

				if (tab != null) {
					ArrayList<TableParameter> tables = new ArrayList<TableParameter>(tab.metaData.numFields);
					for (int i = 0; i < tab.metaData.numFields; i++) {
						// Table wrappers here carry their list index i, which is used after the
						// application ran to update flags and re-point the tables.
						if ((tab.flags[i] & 8) == 0 &&
							(tab.flags[i] & 2) == 0) {
							tables.add(new TableParameter(
									(DefaultTable) tab.odata[tab.metaData.oindex[i]],
											tab.metaData.name[i], converter, i));
						}
					}
					if (tables.size() > 0) {
						tables_rfc = new TableParameter[tables.size()];
						tables_rfc = tables.toArray(tables_rfc);
					}
				}

				temp = System.currentTimeMillis();
				tmarshall = temp - tstart;
				tstart = temp;

				if (Trace.isOn(Trace.PATH2)) {
					FastStringBuffer buf = new FastStringBuffer();
					buf.append(
							"[JCoRFC] DispatchRequest before RfcGetData(")
							.append(server.conn.getConnectionHandle())
							.append(", ");
					buf
							.append(functionModule)
							.append(", ")
							.append(
									(imports_rfc == null) ? "null"
											: Integer
													.toString(imports_rfc.length));
					buf
							.append(", ")
							.append(
									(changings_rfc == null) ? "null"
											: Integer
													.toString(changings_rfc.length));
					buf.append(", ").append(
							(tables_rfc == null) ? "null" : Integer
									.toString(tables_rfc.length)).append(')');
					Trace.fireTrace(Trace.PATH2,
							buf.toString());

				}

				// One read fills imports, changings and tables. Exports are passed as well, and
				// their isActive state afterwards is used below.
				server.conn.rfcHandle.RfcGetData(imports_rfc, exports_rfc,
						changings_rfc, tables_rfc, server.getRepository());

				if (Trace.isOn(Trace.PATH2)) {
					FastStringBuffer buf = new FastStringBuffer();
					buf.append("[JCoRFC] DispatchRequest after RfcGetData(").append(
							server.conn.getConnectionHandle()).append(", ");
					buf.append(functionModule).append(", ").append(
							(imports_rfc == null) ? "null" : Integer
									.toString(imports_rfc.length));
					buf.append(", ").append(
							(changings_rfc == null) ? "null" : Integer
									.toString(changings_rfc.length));
					buf.append(", ").append(
							(tables_rfc == null) ? "null" : Integer
									.toString(tables_rfc.length)).append(')');
					Trace.fireTrace(Trace.PATH2,
							buf.toString());
				}

				// A refresh keeps the earlier SSO ticket when the new attributes carry none.
				if (changeAttributes) {
					String savedTicket = server.conn.attributes.sso_ticket;
					getAttributes(server.conn);
					// keep the previous ticket unless a new one was received
					if (server.conn.attributes.sso_ticket == null && savedTicket != null) {
						server.conn.attributes.sso_ticket = savedTicket;
					}
				}

				temp = System.currentTimeMillis();
				tmiddleware = temp - tstart;
				tstart = temp;

				// When the caller sends is-supplied information, exports it did not request get
				// flag bits 1 and 2 (value 3). Bit 2 is part of IGNORE_PARAMETER (3 & 14 = 2), so
				// refetchParameter drops them from the reply.
				if (exports_rfc != null && clientSupportsIsSupplied(server.conn)) {
					for (int i = 0; i < exports_rfc.length; i++) {
						if (!exports_rfc[i].isActive()) {
							// mark as inactive so it is not picked up again below
							exp.flags[exports_rfc[i].getIndex()] |= 3;
						}
					}
				}

				// Inactive tables get bits 1 and 2 and leave the list. Active empty tables get bit
				// 1, and tables with rows have bit 1 cleared; both stay. If none remain, the array
				// becomes null.
				if (tables_rfc != null) {
					ArrayList<TableParameter> tables = new ArrayList<TableParameter>(tab.metaData.numFields);
					for (int i = 0; i < tables_rfc.length; i++) {
						if (!tables_rfc[i].isActive()) {
							tab.flags[tables_rfc[i].getIndex()] |= 3;
							
						} else if (tables_rfc[i].getNumRows() == 0) {
							tab.flags[tables_rfc[i].getIndex()] |= 1;
							tables.add(tables_rfc[i]);
						} else {
							tables.add(tables_rfc[i]);
							tab.flags[tables_rfc[i].getIndex()] &= ~1;
						}
					}

					if (tables.size() > 0) {
						tables_rfc = new TableParameter[tables.size()];
						tables_rfc = tables.toArray(tables_rfc);
					} else {
						tables_rfc = null;
					}
				}
				
				if (server.conn.throughput != null || monitorOn) {
					receivedBytes = countBytes(imports_rfc, changings_rfc,
							tables_rfc);
				}

				if (Trace.isOn(Trace.PATH2)) {
					Trace.fireTrace(Trace.PATH2,
							"[JCoRFC] DispatchRequest before RfcGetClientId("
									+ server.conn.getConnectionHandle() + ')');
				}

				// The caller's passport is stored on the connection, and execute forwards it with
				// any callback made during this call.
				server.conn.passport_bytes = server.conn.rfcHandle
						.RfcGetClientId();

				if (Trace.isOn(Trace.PATH2)) {
					Trace.fireTrace(Trace.PATH2,
							"[JCoRFC] DispatchRequest after RfcGetClientId("
									+ server.conn.getConnectionHandle() + "), received "
									+ (server.conn.passport_bytes == null ? "no passport"
											: "passport with length " + server.conn.passport_bytes.length));
				}

				// rfm_name and start_time describe the current call. beginCall runs only when
				// statistics or monitoring are active.
				server.conn.rfm_name = functionModule;
				server.conn.start_time = ttotal;
				if (server.conn.throughput != null || monitorOn) {
					server.conn.beginCall();
				}
				// Now the real dispatch into application-level code
				if (Trace.isOn(Trace.PATH2)) {
					Trace.fireTrace(Trace.PATH2,
							"[JCoRFC] DispatchRequest before JCO.Server.dispatchRequest "
									+ functionModule);
				}

				// After the application returns, a callback failure recorded by execute is thrown
				// here, so the catch below closes the session instead of sending results.
				try {
					server.dispatchRequest(function);
					if (callbackException != null) {
						// Delayed throw of a previous exception
						throw callbackException;
					}
				} 
				catch (Exception ex) {
					// With a pending callback failure, the session is closed and its handle
					// removed without an abort. The failure is then cleared, and DispatchException
					// ends the call in listen without a flush.
					if (callbackException != null) {
						// An exception occurred during a callback: drop the pending
						// exception and close the session.
						if (Trace.isOn(Trace.WARNING)) {
							Trace.fireTrace(Trace.WARNING, "[JCoRFC] dispatchRequest: due to exception during the callback ("
									+ (callbackException.getCause() != null ? callbackException.getCause() : callbackException).toString()
									+ ") request is canceled");
						}
						server.sessionClosingInternal(	"Connection closed due to exception during a callback", true);
						server.removeConnectionHandle();

						callbackException = null;
						throw new DispatchException();
					} else {
						String message = ex.getMessage();
						if (message == null) message = ex.toString();
						// Inside a transactional playback or a background unit (state bits 0x10 or
						// 0x20, mask 0x30), the failure becomes an RfcException so the playback
						// rolls back. Otherwise it is answered according to its kind.
						if ((server.getState() & 0x30) != 0) {
							// within a background unit the failure is reported
							// to the partner as a system failure
							if (Trace.isOn(Trace.WARNING)) {
								Trace.fireTrace(Trace.WARNING,
										"[JCoRFC] dispatchRequest caught an application exception: " +
										message + " thrown within the background transaction.");
	                            Trc.criticalTrace("Exception thrown by application running in JCo Server", ex);
							}
							throw new RfcException(1, message, 104, server.conn.getConnectionHandle(), false, ex);
						}
						else if (ex instanceof AbapException) {
							// An AbapException is sent back as an error message with its key and
							// message data. If raising fails it is only traced, and
							// DispatchException follows in either case, so no normal result is
							// sent.
							AbapException jae = (AbapException) ex;
							if (Trace.isOn(Trace.PATH2)) {
								Trace.fireTrace(Trace.PATH2,
										"[JCoRFC] dispatchRequest caught an application ABAP exception: " +
										jae.getMessage());
							}
							try
							{
								server.conn.rfcHandle.RfcRaiseErrorMessage(jae.getKey(), jae
										.getMessage(), jae.getMessageClass(), jae.getMessageType(), jae
										.getMessageNumber(), jae.getMessageParameters());
							} catch (RfcException re) {
								Trace.fireTrace(Trace.WARNING,
										"[JCoRFC] dispatchRequest: RaiseErrorMessage failed: "
										+ re);
							}
							throw new DispatchException();
						} else if (ex instanceof AbapClassException) {
							AbapClassException ace = (AbapClassException) ex;
							Trace.fireTrace(132, 
									"[JCoRFC] dispatchRequest caught an application ABAP class exception: "
									+ ace.getMessage());
							
							// Class exceptions are sent only when the caller enabled them. For
							// CX_REMOTE_APPL_ERROR, an empty DESTINATION attribute is first filled
							// with the handle's destination. Otherwise the session is aborted with
							// class name and message, for example "CX_FOO: text".
							if (server.conn.rfcHandle.abapClassExceptionMode != AbapClassException.Mode.OFF) {
								try {
    								// support for CX_REMOTE_APPL_ERROR.DESTINATION attribute
    								if ("CX_REMOTE_APPL_ERROR".equals(ace.getClassName())) {
    								    DefaultAbapObject exceptionInstance = (DefaultAbapObject)ace.toAbapObject();
    								    String destinationValue = exceptionInstance.getString("DESTINATION");
    								    if (destinationValue == null || destinationValue.length() == 0) {
    								        exceptionInstance.internalUpdateAttribute("DESTINATION", server.conn.rfcHandle.destination);
    								    }
    								}
							    
    								server.conn.rfcHandle.raiseAbapClassException(ace);
								} catch (RfcException re) {
									Trace.fireTrace(Trace.WARNING,
											"[JCoRFC] dispatchRequest: RaiseAbapClassException failed: " + re);
								}
							} else {
							    // the client does not want class based exceptions:
							    // send an abort packet (no info about class exception can be transmitted):
							    final String abortMessage = ace.getClassName() + ": " + ace.getMessage();
							    Trace.fireTrace(Trace.PATH2,
									"[JCoRFC] dispatchRequest: client does not expect ABAP class exceptions, sending a system failure instead: "
									+ abortMessage);
							    
							    abort(server, abortMessage);
							}
							throw new DispatchException();
						} else if (function.getException(message) != null) {
							if (Trace.isOn(Trace.PATH2)) {
								Trace.fireTrace(Trace.PATH2,
										"[JCoRFC] dispatchRequest caught an application exception: " + ex.toString());
							}
							try
							{
								server.conn.rfcHandle.RfcRaise(message);
							} catch (RfcException re) {
								Trace.fireTrace(Trace.WARNING, "[JCoRFC] dispatchRequest: Raise failed: " + re);
							}
							throw new DispatchException();
						} else {
								if (Trace.isOn(Trace.WARNING)) {
									Trace.fireTrace(Trace.WARNING,
										"[JCoRFC] dispatchRequest caught an application non-abap exception: " +
										message);
								}
								Trc.criticalTrace("Exception thrown by application running in JCo Server", ex);
								abort(server, message);
								throw new DispatchException();
						}
					}
				} catch (Error err) {
					// Errors follow the same split: inside playback or a unit they become an
					// RfcException, otherwise the session is aborted.
					String message = err.getMessage();
					Trace.fireTrace(
							4,
							"[JCoRFC] dispatchRequest caught an application error: "
									+ (message == null ? err.toString()
											: message));
					Trc.criticalTrace("Error thrown by application running in JCo Server", err);
					if ((server.getState() & 0x30) != 0) {
						throw new RfcException(1, (message == null)? err.toString() : message, 
							104, server.conn.getConnectionHandle(), false, err);
					}
					abort(server, (message == null)? err.toString() : message);
					throw new DispatchException();
				}
				if (Trace.isOn(Trace.PATH2)) {
					Trace.fireTrace(Trace.PATH2,
									  "[JCoRFC] DispatchRequest after JCO.Server.dispatchRequest "
									  + functionModule);
				}
				
				temp = System.currentTimeMillis();
				trequest = temp - tstart;
				tstart = temp;
				// Results are sent only outside playback and units, where state bits 0x30 are
				// clear. Inside them, all three arrays are set to null, so RfcSendData sends no
				// parameters.
				if ((server.conn.state & 0x30) == 0) {
				    // Export and changing wrappers are re-pointed at the lists' current objects,
				    // and parameters ignored meanwhile are dropped. Tables are re-pointed through
				    // their stored index.
				    if (exports_rfc != null) {
				        ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exports_rfc.length);
						for (int i = 0; i < exports_rfc.length; i++) {
							IRfcParameter param = refetchParameter(exp, exports_rfc[i]);
							if (param != null) {
								exports.add(param);
							}
						}
						if (exports.size() > 0) {
							exports_rfc = new IRfcParameter[exports.size()];
							exports_rfc = exports.toArray(exports_rfc);
						} else {
							exports_rfc = null;
						}
					}
					if (changings_rfc != null) {
					    ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(changings_rfc.length); 
						for (int i = 0; i < changings_rfc.length; i++) {
							IRfcParameter param = refetchParameter(chn, changings_rfc[i]);
							if (param != null) {
								changings.add(param);
							}
						}
						if (changings.size() > 0) {
							changings_rfc = new IRfcParameter[changings.size()];
							changings_rfc = changings.toArray(changings_rfc);
						} else {
							changings_rfc = null;
						}
					}
					if (tables_rfc != null) {
						for (int i = 0; i < tables_rfc.length; i++) {
							tables_rfc[i]
									.setTable((DefaultTable) tab.odata[tab.metaData.oindex[tables_rfc[i].getIndex()]]);
						}
					}

					temp = System.currentTimeMillis();
					tmarshall += temp - tstart;
					tstart = temp;
				} else { // no result possible!
					tables_rfc = null;
					changings_rfc = null;
					exports_rfc = null;
				}

				if (Trace.isOn(Trace.PATH2)) {
					FastStringBuffer buf = new FastStringBuffer();
					buf.append(
							"[JCoRFC] DispatchRequest before RfcSendData(")
							.append(server.conn.getConnectionHandle())
							.append(", ");
					buf
							.append(functionModule)
							.append(", ")
							.append(
									(exports_rfc == null) ? "null"
											: Integer
													.toString(exports_rfc.length));
					buf
							.append(", ")
							.append(
									(changings_rfc == null) ? "null"
											: Integer
													.toString(changings_rfc.length));
					buf.append(", ").append(
							(tables_rfc == null) ? "null" : Integer
									.toString(tables_rfc.length)).append(')');
					Trace.fireTrace(Trace.PATH2,
							buf.toString());

				}

				// Exports, changings and tables go back in one send. Sent bytes are counted only
				// afterwards, from what was actually passed.
				server.conn.rfcHandle.RfcSendData(exports_rfc, changings_rfc,
						tables_rfc);

				if (server.conn.throughput != null || monitorOn) {
					sentBytes = countBytes(exports_rfc, changings_rfc,
							tables_rfc);
				}

				if (Trace.isOn(Trace.PATH2)) {
					FastStringBuffer buf = new FastStringBuffer();
					buf.append(
							"[JCoRFC] DispatchRequest after RfcSendData(")
							.append(server.conn.getConnectionHandle())
							.append(", ");
					buf
							.append(functionModule)
							.append(", ")
							.append(
									(exports_rfc == null) ? "null"
											: Integer
													.toString(exports_rfc.length));
					buf
							.append(", ")
							.append(
									(changings_rfc == null) ? "null"
											: Integer
													.toString(changings_rfc.length));
					buf.append(", ").append(
							(tables_rfc == null) ? "null" : Integer
									.toString(tables_rfc.length)).append(')');
					Trace.fireTrace(Trace.PATH2,
							buf.toString());
				}

				tmiddleware += System.currentTimeMillis() - tstart;

			} catch (DispatchException de) {
				// DispatchException and RfcException pass through unchanged. Other exceptions and
				// errors are reported to server listeners and then rethrown to listen.
				throw de;
			} catch (RfcException rfce) {
				throw rfce;
			} catch (Exception ex) {
				server.fireServerExceptionOccurred(ex);
				if (Trace.isOn(Trace.WARNING)) {
					String message = ex.getMessage();
					Trace.fireTrace(Trace.WARNING,
							"[JCoRFC] dispatchRequest caught an exception: "
									+ (message == null ? ex.toString()
											: message));
				}
				throw ex;
			} catch (Error err) {
				server.fireServerErrorOccurred(err);
				if (Trace.isOn(Trace.WARNING)) {
					String message = err.getMessage();
					Trace.fireTraceCritical("[JCoRFC] dispatchRequest caught an error: "
									+ (message == null ? err.toString()	: message));
				}
				throw err;
			} finally {
				// With a throughput object, endCall fires inside its lock unless monitoring will
				// fire it below. So endCall runs once per call while statistics or monitoring are
				// on, and not at all otherwise.
				ttotal = System.currentTimeMillis() - ttotal;
				if (server.conn.throughput != null) {
					synchronized (server.conn.throughput) {
						server.conn.throughput.num_calls += 1;
						server.conn.throughput.time_marshall += tmarshall;
						server.conn.throughput.time_unmarshall += tunmarshall;
						server.conn.throughput.time_middleware += tmiddleware;
						server.conn.throughput.time_handle_request += trequest;
						server.conn.throughput.time_total += ttotal;
						server.conn.throughput.num_sent_bytes += sentBytes;
						server.conn.throughput.num_received_bytes += receivedBytes;
						if (!monitorOn)
							fireEndCall(server);
					}
				}
				if (monitorOn) {
					server.conn.time_handle_request = trequest;
					server.conn.time_middleware = tmiddleware;
					server.conn.time_total = ttotal;
					server.conn.num_sent_bytes = sentBytes;
					server.conn.num_received_bytes = receivedBytes;
					fireEndCall(server);
				}
			}
		}

		/**
		 * Notifies the connection that the call has ended, tracing any failure.
		 */
		private void fireEndCall(ServerWorker server) {
			// Any throwable from endCall is traced and swallowed, so the end-of-call notice cannot
			// fail the call.
			try {
				server.conn.endCall();
			} catch (Throwable th) {
				Trace.fireTrace(Trace.WARNING, "[JCoRFC] listen caught an exception or error of endCall() "	+ th.toString(), th);
				if (th instanceof Exception) {
					Trc.criticalTrace("Application has thrown an exception in endCall() ", (Exception) th);
				}
				else {
					Trc.criticalTrace("Application has thrown an error in endCall() ", (Error) th);
				}
			}
		}

		/**
		 * Executes a callback to the partner during a server call.
		 */
		public void execute(ServerWorker server, String name,
				DefaultParameterList imp, DefaultParameterList imptab,
				DefaultParameterList chn, DefaultParameterList exp, boolean supportsASXML, AbapClassException.Mode classExceptionMode)
				throws JCoException {
			// Uses the same wrapping and RfcCall then RfcReceive sequence as the client execute,
			// without transactional routes or GUI handling, and reads reply metadata from the
			// server repository. A pending callbackException makes every later callback fail at
			// once with a communication error.
			long tstart = 0;
			long ttotal = 0;
			long tmiddleware = 0;
			long tmarshall = 0;
			long tunmarshall = 0;
			long temp = 0;
			long receivedBytes = 0;
			long sentBytes = 0;
			if (Trace.isOn(Trace.PATH)) {
				Trace.fireTrace(Trace.PATH, "[JCoRFC] Executing "
						+ name + " for handle "
						+ server.conn.getConnectionHandle());
			}
			ttotal = System.currentTimeMillis();
			if (callbackException != null) {
				throw new JCoException(102, "JCO_ERROR_COMMUNICATION", 
						"connection closed due to the previous failure", callbackException);
			}
			if (server.conn.rfcHandle == null) {
				throw new JCoException(
						121,
						"JCO_ERROR_NULL_HANDLE",
						"Invalid rfc_handle = NULL encountered");
			}

			try {
				if (converter == null) {
					getAttributes(server.conn);
				}

				tstart = System.currentTimeMillis();
				IRfcParameter[] imports_rfc = null;
				IRfcParameter[] changings_rfc = null;
				IRfcParameter[] exports_rfc = null;
				TableParameter[] tables_rfc = null;

				if (imp != null) {
					ArrayList<IRfcParameter> imports = new ArrayList<IRfcParameter>(imp.metaData.numFields);
					for (int i = 0; i < imp.metaData.numFields; i++) {
						IRfcParameter param = getParameter(imp, i);
						if (param != null) {
							imports.add(param);
						}
					}
					if (imports.size() > 0) {
						imports_rfc = new IRfcParameter[imports.size()];
						imports_rfc = imports.toArray(imports_rfc);
					}
				}

				if (chn != null) {
					ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(chn.metaData.numFields);
					for (int i = 0; i < chn.metaData.numFields; i++) {
						IRfcParameter param = getParameter(chn, i);
						if (param != null) {
							changings.add(param);
						}
					}
					if (changings.size() > 0) {
						changings_rfc = new IRfcParameter[changings.size()];
						changings_rfc = changings.toArray(changings_rfc);
					}
				}

				if (imptab != null) {
					ArrayList<TableParameter> importTables = new ArrayList<TableParameter>(
							imptab.metaData.numFields);
					for (int i = 0; i < imptab.metaData.numFields; i++) {
						if ((imptab.flags[i] & 8) == 0
								&& (imptab.flags[i] & 2) == 0) {
							importTables
									.add(new TableParameter((DefaultTable) imptab.odata[imptab.metaData.oindex[i]],
											imptab.metaData.name[i], converter));
						}
					}
					if (importTables.size() > 0) {
						tables_rfc = new TableParameter[importTables.size()];
						tables_rfc = importTables.toArray(tables_rfc);
					}
				}

				if (exp != null) {
					ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(
							exp.metaData.numFields);
					for (int i = 0; i < exp.metaData.numFields; i++) {
						IRfcParameter param = getParameter(exp, i);
						if (param != null) {
							exports.add(param);
						}
					}
					if (exports.size() > 0) {
						exports_rfc = new IRfcParameter[exports.size()];
						exports_rfc = exports.toArray(exports_rfc);
					}
				}
				temp = System.currentTimeMillis();
				tmarshall = temp - tstart;
				tstart = temp;

				// The passport received with the inbound call is passed on, so the callback
				// carries it too.
				if (server.conn.passport_bytes != null) {
					if (Trace.isOn(Trace.PATH2)) {
						Trace
								.fireTrace(128,
										"[JCoRFC] Execute before RfcSetClientId("
												+ server.conn
														.getConnectionHandle()
												+ ", "
												+ server.conn.passport_bytes.length
												+ ')');
					}
					server.conn.rfcHandle
							.RfcSetClientId(server.conn.passport_bytes);
					if (Trace.isOn(Trace.PATH2)) {
						Trace
								.fireTrace(128,
										"[JCoRFC] Execute after RfcSetClientId("
												+ server.conn
														.getConnectionHandle()
												+ ", "
												+ server.conn.passport_bytes.length
												+ ')');
					}
				}

				if (Trace.isOn(Trace.PATH2)) {
					FastStringBuffer buf = new FastStringBuffer();
					buf.append("[JCoRFC] Execute before RfcCall(").append(
							server.conn.getConnectionHandle()).append(", ");
					buf
							.append(name)
							.append(", ")
							.append(
									(imports_rfc == null) ? "null"
											: Integer
													.toString(imports_rfc.length));
					buf
							.append(", ")
							.append(
									(changings_rfc == null) ? "null"
											: Integer
													.toString(changings_rfc.length));
					buf.append(", ").append(
							(tables_rfc == null) ? "null" : Integer
									.toString(tables_rfc.length)).append(')');
					Trace.fireTrace(Trace.PATH2, buf.toString());

					if (imports_rfc != null
							&& Trace.isOn(Trace.INFO2)) {
						for (int i = 0; i < imports_rfc.length; i++) {
							Trace.fireTrace(Trace.INFO2,
									"[JCoRFC] Sent Parameter "
											+ imports_rfc[i].getName());
						}
					}
					if (tables_rfc != null
							&& Trace.isOn(Trace.INFO2)) {
						for (int i = 0; i < tables_rfc.length; i++) {
							Trace.fireTrace(Trace.INFO2,
									"[JCoRFC] Sent Table "
											+ tables_rfc[i].getName());
						}
					}
				}

				server.conn.rfcHandle.RfcCall(name, imports_rfc, exports_rfc,
						changings_rfc, tables_rfc, supportsASXML, classExceptionMode);
				if (server.conn.throughput != null || monitorOn) {
					sentBytes = countBytes(imports_rfc, changings_rfc,
							tables_rfc);
				}

				if (Trace.isOn(Trace.PATH2)) {
					FastStringBuffer buf = new FastStringBuffer();
					buf.append("[JCoRFC] Execute after RfcCall(").append(
							server.conn.getConnectionHandle()).append(", ");
					buf
							.append(name)
							.append(", ")
							.append(
									(imports_rfc == null) ? "null"
											: Integer
													.toString(imports_rfc.length));
					buf
							.append(", ")
							.append(
									(changings_rfc == null) ? "null"
											: Integer
													.toString(changings_rfc.length));
					buf.append(", ").append(
							(tables_rfc == null) ? "null" : Integer
									.toString(tables_rfc.length)).append(')');
					Trace.fireTrace(Trace.PATH2, buf.toString());

					buf.reset();
					buf.append("[JCoRFC] Execute before RfcReceive(").append(
							server.conn.getConnectionHandle()).append(", ");
					buf
							.append(name)
							.append(", ")
							.append(
									(exports_rfc == null) ? "null"
											: Integer
													.toString(exports_rfc.length));
					buf
							.append(", ")
							.append(
									(changings_rfc == null) ? "null"
											: Integer
													.toString(changings_rfc.length));
					buf.append(", ").append(
							(tables_rfc == null) ? "null" : Integer
									.toString(tables_rfc.length)).append(')');
					Trace.fireTrace(Trace.PATH2, buf.toString());

					if (exports_rfc != null
							&& Trace.isOn(Trace.INFO2)) {
						for (int i = 0; i < exports_rfc.length; i++) {
							Trace.fireTrace(Trace.INFO2,
									"[JCoRFC] Expecting Parameter "
											+ exports_rfc[i].getName());
						}
					}
					if (tables_rfc != null
							&& Trace.isOn(Trace.INFO2)) {
						for (int i = 0; i < tables_rfc.length; i++) {
							Trace.fireTrace(Trace.INFO2,
									"[JCoRFC] Expecting Table "
											+ tables_rfc[i].getName());
						}
					}
				}

				server.conn.rfcHandle.RfcReceive(exports_rfc, changings_rfc,
						tables_rfc, server.getRepository());

				if (changeAttributes) {
					getAttributes(server.conn);
				}

				if (server.conn.throughput != null || monitorOn) {
					receivedBytes = countBytes(exports_rfc, changings_rfc,
							tables_rfc);
				}

				if (Trace.isOn(Trace.PATH2)) {
					FastStringBuffer buf = new FastStringBuffer();
					buf.append("[JCoRFC] Execute after RfcReceive(").append(
							server.conn.getConnectionHandle()).append(", ");
					buf
							.append(name)
							.append(", ")
							.append(
									(exports_rfc == null) ? "null"
											: Integer
													.toString(exports_rfc.length));
					buf
							.append(", ")
							.append(
									(changings_rfc == null) ? "null"
											: Integer
													.toString(changings_rfc.length));
					buf.append(", ").append(
							(tables_rfc == null) ? "null" : Integer
									.toString(tables_rfc.length)).append(')');
					Trace.fireTrace(Trace.PATH2, buf.toString());
				}

				// Received tables are positioned on row 0 before the caller reads them.
				if (tables_rfc != null) { // reset the row pointer of the received tables
					for (int i = 0; i < tables_rfc.length; i++) {
						tables_rfc[i].table.row = 0;
					}
				}

				tmiddleware = System.currentTimeMillis() - tstart;
			} catch (RfcException re) {
				JCoException ex;
				switch (re.getRc()) {
				case 2:
					ex = new AbapException(re.getMessage(),
											re.getMessageClass(), re.getMessageType(),
											re.getMessageNumber(), re.getMessageParameters());
					break;

				case 24:
					AbapClassExceptionInfo classExceptionInfo = re.getClassExceptionInfo();
					ex = new AbapClassException(classExceptionInfo.getMessage(), 
											classExceptionInfo.getName() == null ?
											classExceptionInfo.getExceptionInstance()
											.getClassMetaData().getName() :
											classExceptionInfo.getName(),
											classExceptionInfo.getExceptionInstance(),
											classExceptionInfo.getRemoteContext());
					break;
					
				// Only engine failures other than rc 2 and 24 are stored in callbackException,
				// which makes dispatchRequest close the session after the application returns.
				// Every translated exception is also reported to server listeners before it is
				// thrown.
				default:
					callbackException = re;
					ex = generateJCoException(re);
				}
				server.fireServerExceptionOccurred(ex);
				throw ex;
			} finally {
				ttotal = System.currentTimeMillis() - ttotal;
				if (server.conn.throughput != null) {
					synchronized (server.conn.throughput) {
						server.conn.throughput.num_calls += 1;
						server.conn.throughput.time_marshall += tmarshall;
						server.conn.throughput.time_middleware += tmiddleware;
						server.conn.throughput.time_unmarshall += tunmarshall;
						server.conn.throughput.time_total += ttotal;
						server.conn.throughput.num_sent_bytes += sentBytes;
						server.conn.throughput.num_received_bytes += receivedBytes;
					}
				}
			}
		}


		/**
		 * Creates the session ID from the UUID of the RFC handle.
		 */
		public String createSessionId(ServerConnection conn) {
			// The session id is the GUID text of the handle's rfc_uuid. A null handle is reported
			// as an unchecked JCoRuntimeException.
			if (conn.rfcHandle == null)
				throw new JCoRuntimeException(
						133,
						"JCO_ERROR_INVALID_HANDLE",
						"Handle 0 encountered in setSessionId");
			return GUID.toString(conn.rfcHandle.rfc_uuid);
		}
	}

	/**
	 * Dispatcher waiting for incoming requests on the server connections.
	 */
	class JavaRfcDispatcher extends JCoMiddleware.Dispatcher {

		/**
		 * get the next listener
		 */
		@Override
		protected ServerConnection getNextListener() {
			// Returns the connection attached to the next handle with pending input. A handle
			// whose reference is not a ServerConnection is traced critically and gives null, as if
			// there were no handle.
			RfcIoOpenCntl cntl = RfcApi.RfcGetNextListener();
			if (cntl != null) {
				try {
					return (ServerConnection) cntl.getConnectionReference();
				} catch (ClassCastException e) {
					Trc.criticalTrace(
							cntl,
							"Connection reference on the RFC handle has "
									+ cntl.getConnectionReference().getClass()
											.getName()
									+ " instead of ServerConenction");
				}
			}
			return null;
		}

		/**
		 * wait for an explicitely defined amount of seconds
		 */
		@Override
		protected int waitForRequest(int timeout) {
			// Engine code 4 is returned as 1. Code 7 and every other code are returned as 0.
			int rc = RfcApi.RfcWaitForCpicRequest(timeout);
			if (rc == 4) {
				return 1;
			} else if (rc == 7) {
				return 0;
			}
			return 0;
		}

		@Override
		public int getNumServerConnections(Properties props) throws JCoException {
			// Builds fresh accept info from props, which changes props the way createRfcAcceptInfo
			// does, and asks the engine runtime for the number of server connections for those
			// settings. Engine errors keep their group, key and message.
			RfcAcceptInfo acceptParams = createRfcAcceptInfo(props);
			try {
				return RfcApi.runtime.getNumServerConnections(acceptParams);
			} catch (RfcException ex) {
				throw new JCoException(ex.getErrorGroup(), ex.getKey(), ex.getMessage());
			}
		}

	}

}
