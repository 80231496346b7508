/*
 * Queries an SAP system for its RFCSI system information and prints it, or prints version or help
 * text instead. The static block defines the RFC_SYSTEM_INFO interface and its RFCSI export
 * structure in a private in-memory repository, so the call needs no repository lookup on the
 * server. The constructor turns command-line ID=value arguments into connection properties;
 * displayInfo then picks help, version output or a query. getSystemInfo creates the client,
 * applies trace and debug options, connects, runs the function, prints the export structure and
 * disconnects.
 */
package com.sap.mw.jco.support;

import com.sap.mw.jco.About;
import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

  /**
   * Displays information about the SAP system to which the connection is made.
   */
public class SapInfo 
{
	static PrintStream out = System.out;
	/**
	 * Raw command-line arguments, kept only for loadProperties to parse.
	 */
	String[] connAttrList;
    /**
     * Parsed options with lower-cased keys; besides connection parameters it carries -v and the
     * trace and debug IDs read by turnOnTracingAndDebugging.
     */
    Properties connAttr;
	static String REPOS_NAME = "SYSTEM_INFO_REPOS";
	/**
	 * Declared before the static block so it is already assigned when that block runs, since
	 * static initializers run in textual order.
	 */
	static IRepository myRepos = new MyRepository(REPOS_NAME);
	
	static 
	{
		int size = 1;	// multiplier for the field lengths

		// In each entry the fourth argument equals the previous entry's fourth argument plus its
		// length, e.g. RFCPROTO 0 + 3 gives 3 for RFCCHARTYP, 3 + 4 gives 7 for RFCINTTYP; the
		// last field ends at 188 + 12 = 200. Changing size rescales the lengths but not these
		// positions.
		JCO.MetaData rfcsi = new JCO.MetaData("RFCSI"); 
		rfcsi.addInfo("RFCPROTO",			0, 3*size,   0, 0, null, "RFC log version", 0, null, null);
		rfcsi.addInfo("RFCCHARTYP",		0, 4*size,   3, 0, null, "Character set (SAP name)", 0, null, null);
		rfcsi.addInfo("RFCINTTYP",			0, 3*size,   7, 0, null, "Integer format (1 / 2 = little / big endian)", 0, null, null);
		rfcsi.addInfo("RFCFLOTYP",			0, 3*size,  10, 0, null, "Floating point format (1=IEEE, 2=IBM/370 format)", 0, null, null);
		rfcsi.addInfo("RFCDEST",			0, 32*size,  13, 0, null, "Logical destination (specified in function call)", 0, null, null);
		rfcsi.addInfo("RFCHOST",			0,  8*size,  45, 0, null, "Character field of length 8", 0, null, null);
		rfcsi.addInfo("RFCSYSID",			0,  8*size,  53, 0, null, "R/3 System, name of R/3 System", 0, null, null);
		rfcsi.addInfo("RFCDATABS",			0,  8*size,  61, 0, null, "R/3 System, name of R/3 System", 0, null, null);
		rfcsi.addInfo("RFCDBHOST",			0, 32*size,  69, 0, null, "Database host name", 0, null, null);
		rfcsi.addInfo("RFCDBSYS",			0, 10*size, 101, 0, null, "R/3 System, name of central database system", 0, null, null);
		rfcsi.addInfo("RFCSAPRL",			0,  4*size, 111, 0, null, "R/3 System, system release", 0, null, null);
		rfcsi.addInfo("RFCMACH",			0,  5*size, 115, 0, null, "RFC: SAP machine ID", 0, null, null);
		rfcsi.addInfo("RFCOPSYS",			0, 10*size, 120, 0, null, "R/3 System, operating system of application server", 0, null, null);
		rfcsi.addInfo("RFCTZONE",			0,  6*size, 130, 0, null, "Time zone (difference from UTC in seconds)", 0, null, null);
		rfcsi.addInfo("RFCDAYST",			0,  1*size, 136, 0, null, "Date and time, Daylight savings time flag", 0, null, null);
		rfcsi.addInfo("RFCIPADDR",			0, 15*size, 137, 0, null, "IP address", 0, null, null);
		rfcsi.addInfo("RFCKERNRL",			0,  4*size, 152, 0, null, "Kernel Release", 0, null, null);
		rfcsi.addInfo("RFCHOST2",			0, 32*size, 156, 0, null, "R/3 System, Name of application server", 0, null, null);
		rfcsi.addInfo("RFCSI_RESV",		0, 12*size, 188, 0, null, "Reserve field in RFCSI", 0, null, null);
		myRepos.addStructureDefinitionToCache(rfcsi);

		JCO.MetaData system_info = new JCO.MetaData("RFC_SYSTEM_INFO"); 
		system_info.addInfo("CURRENT_RESOURCES",	8, 4*size, 0, 0, 	null, "See structure RFCSI", 2, null, null);
		system_info.addInfo("MAXIMAL_RESOURCES",	8, 4*size, 4, 0, 	null, "See structure RFCSI", 2, null, null);
		system_info.addInfo("RECOMMENDED_DELAY",	8, 4*size, 8, 0, 	null, "See structure RFCSI", 2, null, null);

		// Names the RFCSI structure cached above as the type of this export parameter.
		system_info.addInfo("RFCSI_EXPORT",		17, 12*size, 12, 0, null,  "See structure RFCSI", 2, "RFCSI", null);
		myRepos.addFunctionInterfaceToCache(system_info);
	}
	
   /**
  	* creates this class with a given parameter list
	*/
		public SapInfo(String[] args) 
		{
			// The arguments must be stored before loadProperties runs, because it reads
			// connAttrList.
			connAttrList = args;
			loadProperties();
		}
   /**
  	* decision tree to print out information or help message
	*/
		protected void displayInfo() 
		{
			// -v prints version information to standard output first; a connection may still
			// follow if other options are given.
			if (connAttr.containsKey("-v")) 
			{
			// About String is converted into string array
			String[] arg = new String[1];
			arg[0]="-stdout";
			new About().show(arg);
			}
			
			// loadProperties always adds lcheck, so a size below 2 means no user options at all.
			// Example: no arguments gives size 1 and the help text; "-v" alone gives size 2 and
			// reaches the else branch, where removing -v leaves size 1 and no connection is made.
			if (!connAttr.containsKey("-v") 
				&& connAttr.size() < 2) 
			{
				displayHelp();
			} 
			else 
			{
				// -v option is not used for connect
				connAttr.remove("-v");
				
				if (connAttr.size() > 1) 
				{
					getSystemInfo();
				}
			}
		}

		/**the necessary steps to get the system information
		 */

		private void getSystemInfo() 
		{
			JCO.Client conn = null;
			JCO.Function function = null;
			try 
			{
				conn = JCO.createClient(connAttr);
			} 
			catch (Throwable e) 
			{
				out.println("Cannot create client, error message: \n" + e);
				return;
			}

		// Runs between client creation and connect; a non-numeric option here ends the process
		// with status 1.
		turnOnTracingAndDebugging(conn);
		
		try 
		{
			conn.connect();
		} 
		catch (Throwable e) 
		{
			out.println( "Cannot open connection, error message: \n" + e);
			// Each failure path prints the error and returns, closing the connection if one was
			// created.
			if (conn != null) conn.disconnect();
			return;
		}
		
		try 
		{
			IFunctionTemplate ifToRfcSi = myRepos.getFunctionTemplate("RFC_SYSTEM_INFO");
			function = new JCO.Function(ifToRfcSi);
			conn.execute(function);
		} 
		catch (Throwable e) 
		{
			out.println( "Cannot call RFC_SYSTEM_INFO, error message: \n" + e);
			if (conn != null) conn.disconnect();
			return;
		}
		
		// Read only after execute has filled the export parameters from the server's reply.
		JCO.Structure rfcSi = function.getExportParameterList().getStructure("RFCSI_EXPORT");
		displaySystemInfo(rfcSi);
		
		try 
		{
			conn.disconnect();
		} 
		catch (Throwable e) 
		{
			out.println("Cannot disconnect client, error message: \n" + e);
			return;
		}
	}
	
   /**
  	* adds JCo trace level and path for RFC trace and ABAP debugging 
	*/
  
	private void turnOnTracingAndDebugging(JCO.Client conn) 
	{
		// Stays 0 unless jco_trace_level is given, so the global JCo trace level is reset on every
		// call.
		int traceLevel = 0;
		if (connAttr.containsKey("jco_trace_level")) 
		{
			try 
			{
				traceLevel = Integer.parseInt
				(connAttr.getProperty("jco_trace_level"));
			} catch (NumberFormatException nfe) 
			{
				out.println("JCo trace level must be a number.");
				System.exit(1);
			}
		}
		JCO.setTraceLevel(traceLevel);
		if (connAttr.containsKey("jco_trace_path")) 
		{
			JCO.setTracePath
			(connAttr.getProperty("jco_trace_path"));
		} 
		else if (traceLevel > 0) 
		{
			// The current directory is the trace path only when tracing is on and no
			// jco_trace_path was given.
			JCO.setTracePath(".");
		}
		if (connAttr.containsKey("rfc_trace_level")) 
		{
			try 
			{
				// Any value above 0 turns RFC tracing on; 0 or a negative value turns it off.
				// abap_debug below is treated the same way.
				conn.setTrace(Integer.parseInt
				(connAttr.getProperty("rfc_trace_level")) > 0);
			} 
			catch (NumberFormatException nfe) {
				out.println("Rfc trace level must be a number.");
				System.exit(1);
			}
		}
		
		if (connAttr.containsKey("abap_debug")) 
		{
			try 
			{
				conn.setAbapDebug(Integer.parseInt
				  (connAttr.getProperty("abap_debug")) > 0);
			} 
			catch (NumberFormatException nfe) 
			{
				out.println("Abap debug option must be a number.");
				System.exit(1);
			}
		}
		if (connAttr.containsKey("use_sapgui")) 
		{
			try 
			{
				// The number is passed through unchanged rather than reduced to a flag.
				conn.setSapGui(Integer.parseInt
				(connAttr.getProperty("use_sapgui")));
			} 
			catch (NumberFormatException nfe) 
			{
				out.println("Sapgui option must be a number.");
				System.exit(1);
			}
		}
	}
	
	
	
	
	/**displays the information about the connected R/3 system
	 */
	private void displaySystemInfo(JCO.Structure rfcss) 
	{
		// RFCSI as export structure
		String infoStr = 
		"\nSAP System Information:\n" +
		"-----------------------------------------------------\n"+
		"Destination       \t" +	rfcss.getField("RFCDEST").getValue()	+"\n\n"+
		"Host              \t"+	rfcss.getField("RFCHOST").getValue()	+"\n"+
		"System ID         \t"+ rfcss.getField("RFCSYSID").getValue()	+"\n"+
		"Database          \t"+	rfcss.getField("RFCDATABS").getValue()	+"\n"+
		"DB Host           \t"+	rfcss.getField("RFCDBHOST").getValue()	+"\n"+
		"DB System         \t"+ rfcss.getField("RFCDBSYS").getValue()		+"\n\n"+
		"SAP Release       \t"+	rfcss.getField("RFCSAPRL").getValue()	+"\n"+
		"SAP Kernel Release\t"+ rfcss.getField("RFCKERNRL").getValue()	+"\n\n"+
		"RFC Protocol      \t"+ rfcss.getField("RFCPROTO").getValue()		+"\n"+
		"Characters        \t"+ rfcss.getField("RFCCHARTYP").getValue()	+"\n"+
		"Integers          \t"+ rfcss.getField("RFCINTTYP").getValue()		+"\n"+
		"Floating P.       \t"+ rfcss.getField("RFCFLOTYP").getValue()		+"\n"+
		"SAP Computer Id   \t"+ rfcss.getField("RFCMACH").getValue()		+"\n\n"+
		"Timezone          \t"+ rfcss.getField("RFCTZONE").getValue()		+"\n";
		
		// Prints only a subset of the RFCSI fields; the rest are defined in the structure but
		// never shown.
		out.println(infoStr);
	}
	
	/**show the syntax of using the SapInfo
	 */
	private static void displayHelp() 
	{
		out.println
		("Syntax:   sapinfo -v        displays JCo versions\n" +
		"         or\n" +
		"          sapinfo <options>\n\n" +
		"Options must have the following structure:\n" +
		"      ID=value ID=value ... ID=value \n" +
		"Some of them are directly used as RFC connection parameters.\n" +
		"Values are case-sensitive but ID's are not. Values which include blanks \n" +
		"must be set between quotation marks. Following options are possible:\n\n" +
		" ID's FOR SAP LOGON:\n   client=... user=... passwd=... lang=...\n\n" +
		 " SPECIAL ID's\n   jco_trace_level=[0,1,..,10] jco_trace_path=<directory> \n" +
		 "   rfc_trace_level=[0,1] abap_debug=[0,1] sap_gui=[0,1,2]\n\n" +
		 " CONNECT TO R/3\n   + LOAD BALANCING \n" +
		 "      " +
		 "sapinfo r3name=BIN mshost=msgserver.example [group=...]\n     or\n" +
		 "      " +
		 "sapinfo r3name=BIN mshost=/H/gateway.example/S/3297/H/msgserver.example\n\n" +
		 "   + SPECIFIC APPLICATION SERVER\n" +
		 "      sapinfo ashost=appserver.example sysnr=53\n     or\n" +
		 "      sapinfo ashost=/H/gateway.example/S/3297/H/appserver.example sysnr=53\n\n" +
		 "   + CONNECT VIA FASTRFC\n" +
		 "     sapinfo type=F profile_name=C:\\\\profile\\\\B6Q_D25_apphost.example\n\n" +
		 " CONNECT TO R/2\n" +
		 "   sapinfo type=2 dest=K50 gwhost=... gwserv=...\n\n" +
		 " CONNECT TO EXTERNAL PROGRAM\n" +
		 "   + RFC SERVER IS ALREADY REGISTERED AT SAP GATEWAY\n     " +
		 "sapinfo type=E gwhost=... gwserv=... tpname=...\n\n" +
		 "   + RFC SERVER WILL BE STARTED BY SAP GATEWAY\n     " +
		 "sapinfo type=E gwhost=... gwserv=... tpname=... tphost=...\n");
	}
	
	/**parses the command arguments into the connection properties
	 */

	protected void loadProperties() 
	{
		Properties attributes = new Properties();
		for (int i = 0; i < connAttrList.length; ++i) 
		{
			try {
				// Each argument is loaded as one properties line, so "ashost=sapHost" yields key
				// ashost, value sapHost; a repeated ID keeps the last value, and "-v" becomes a
				// key with an empty value.
				attributes.load
				(new ByteArrayInputStream(connAttrList[i].getBytes()));
			} catch (IOException e) 
			{
				// should never occur here
				out.println("Call has incorrect syntax: " + e +
					"\nHave a look at the help:");
				displayHelp();
			}
		}
		connAttr = new Properties();
		// store all property keys converted to lower case
		Enumeration keys = attributes.propertyNames();
		while (keys.hasMoreElements()) 
		{
			String key = (String)keys.nextElement();
			// Keys are lower-cased so IDs are case-insensitive, as the help text states; values
			// keep their case.
			connAttr.put(key.toLowerCase(), attributes.getProperty(key));
		}
		// disable lcheck
		connAttr.setProperty("lcheck", "0");
	}
	
	  /**
  	 * displays information about a given R/3 system. <br>
  	 * Type sapinfo -v for version information.<br>
  	 * Call has the following syntax: ID=value for example: <br>
  	 * sapinfo ashost=sapHost sysnr=00 client=100 user=sapUser passwd=sapPassword lang=EN <br>
  	 * <li>For more help type sapinfo without parameter.</li> 
	 * @param args command arguments
	 */
	public static void main(String[] args) 
	{
		// Parsing happens in the constructor, so displayInfo always sees populated connAttr.
		SapInfo it = new SapInfo(args);
		it.displayInfo();
	}
	
	/**
	 * Gives the class a repository it can construct with its own name and fill by hand in the
	 * static block.
	 */
	public static class MyRepository extends JCO.BasicRepository implements IRepository	
	{
		public MyRepository(String name)
		{
			super(name);
		}
	}

}
