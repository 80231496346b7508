/*
 * Runs a command-line RFC test server. main turns two-letter options such as "-gHOST" into JCo
 * server and client properties, and startServer opens a pinged client connection whose repository
 * supplies function metadata to the nested JCO.Server subclass. There are two start paths. With
 * -C, logon comes from the arguments and the server stops itself once a busy phase ends. Without
 * -C, logon is prompted for interactively and saved. The listener callbacks only log, while
 * JRfcServer answers a fixed set of STFC test functions, using a digit pattern that fillTable
 * writes and checkTable verifies.
 */
package com.sap.mw.jco.support;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.mw.jco.rfc.MiddlewareRFC;

import java.util.Date;
import java.util.Properties;

/**
 * This is a simple RFC Server for JCO.
 */
public class JRfcServ extends RfcTest implements JCO.ServerStateChangedListener,
												 JCO.ServerExceptionListener,
												 JCO.ServerErrorListener {
	
	/**
	 * Shared by main and startServer; repeated options overwrite earlier values because each one
	 * is set under a single key.
	 */
	private static Properties props = new Properties();
	/**
	 * Set only by -C; it picks the start path in main and makes serverStateChangeOccurred stop the
	 * server after its busy phase.
	 */
	private static boolean startedServ = false;
	private static IRepository repository;

	public static void main (String[] args) {
		if (args.length == 0) {
			usage();
		} else {
			try {
				// Each option's value is the text after its first two characters, so "-ghs0311"
				// stores gwhost "hs0311"; arguments with no known prefix are silently ignored.
				for (int i = 0; i < args.length; i++) {
					if (args[i].startsWith("-t")) {
						props.setProperty("jco.server.trace", "true");
						// "-t5" gives level 5; "-t" alone or a non-numeric suffix throws
						// NumberFormatException, which the catch below turns into the usage text.
						int traceLevel = Integer.parseInt(args[i].substring(2));
						JCO.setTracePath(".");
						JCO.setTraceLevel(traceLevel);
					} else if (args[i].startsWith("-a")) {
						props.setProperty("jco.server.progid", args[i].substring(2));
					} else if (args[i].startsWith("-g")) {
						props.setProperty("jco.server.gwhost", args[i].substring(2));
					} else if (args[i].startsWith("-x")) {
						props.setProperty("jco.server.gwserv", args[i].substring(2));
					} else if (args[i].startsWith("-F")) {
						props.setProperty("jco.server.profile_name", args[i].substring(2));
					} else if (args[i].startsWith("-L")) {
						props.setProperty("jco.server.snc_lib", args[i].substring(2));
					} else if (args[i].startsWith("-S")) {
						props.setProperty("jco.server.snc_myname", args[i].substring(2));
					} else if (args[i].startsWith("-Q")) {
						props.setProperty("jco.server.snc_qop", args[i].substring(2));
					} else if (args[i].startsWith("-u")) {
						// Only the prefix is tested, so any suffix after -u is ignored.
						props.setProperty("jco.server.unicode", "true");
					} else if (args[i].startsWith("-C")) {
						props.setProperty("jco.client.client", args[i].substring(2));
						startedServ = true;
					} else if (args[i].startsWith("-U")) {
						props.setProperty("jco.client.user", args[i].substring(2));
					} else if (args[i].startsWith("-P")) {
						props.setProperty("jco.client.passwd", args[i].substring(2));
					} else if (args[i].startsWith("-H")) {
						props.setProperty("jco.client.ashost", args[i].substring(2));
					} else if (args[i].startsWith("-N")) {
						props.setProperty("jco.client.sysnr", args[i].substring(2));
					}
				}
				
				// The -C path builds the server from the raw argument array; otherwise only the
				// gathered server properties are used, together with interactively entered client
				// properties.
				if (startedServ) {
					startServer(args, props);
				} else {
					startServer(props, getClientProperties(props));
				}

			} catch (Exception e) {
				// Parsing errors and connection or ping failures from startServer all end here.
				displayException(e);
				usage();
			}
		}
	}
	
	
//===========================================================================
	private static Properties getClientProperties(Properties properties) {
		// Values saved by an earlier run become the prompt defaults, and the loop repeats all
		// questions until the answer starts with y or Y.
		Properties clientProperties = loadProperties("jrfcserv.props");
		String answer = "n";

		out.println("Please enter properties for repository connections: ");
		while (!(answer.startsWith("y") || answer.startsWith("Y"))) { 
			clientProperties.setProperty("jco.client.client",
										 ask("client", 
											 clientProperties.getProperty("jco.client.client", "000")));
			clientProperties.setProperty("jco.client.user",
										 ask("user", 
											 clientProperties.getProperty("jco.client.user", "")));
			// The password default is a fixed placeholder, never the stored value.
			clientProperties.setProperty("jco.client.passwd",
										 ask("password", "XXXXXX"));
			clientProperties.setProperty("jco.client.ashost",
										 ask("application host", 
											 clientProperties.getProperty("jco.client.ashost", 
																		  properties.getProperty("jco.server.gwhost", 
																								 ""))));
			// The default system number drops the first five characters of the gateway service, so
			// "sapgw53" gives "53". Because Java evaluates the argument eagerly, this substring
			// runs even when a stored sysnr exists, and a service shorter than five characters
			// throws.
			clientProperties.setProperty("jco.client.sysnr",
										 ask("system number", 
											 clientProperties.getProperty("jco.client.sysnr",
																		  properties.getProperty("jco.server.gwserv",
																								 "sapgw").substring(5))));
			answer = ask("start with properties (y/n)", "y");
		}
			
		// Saved only after confirmation, so the entries become the defaults of the next run.
		storeProperties(clientProperties, "jrfcserv.props", "client properties");
		return clientProperties;
	}

	
	//---------------------------------------------------------------------------
	private static void startServer(Properties properties, Properties clientProperties) {
		// Listeners are registered before the server starts, so its first state changes are
		// already reported.
		out.println("Start server");
		displayProperties(properties);
		displayProperties(clientProperties);
		JRfcServ serv = new JRfcServ();
		JCO.addServerStateChangedListener(serv);
		JCO.addServerExceptionListener(serv);
		JCO.addServerErrorListener(serv);

		JCO.Client client = JCO.createClient(clientProperties);
		// Connecting and pinging first makes bad logon data fail here, before a server is created,
		// and the exception propagates to main.
		client.connect();
		client.ping();

		// The repository is filled by client-server-calls
		JRfcServer server = new JRfcServer(properties,
										   JCO.createRepository("REP",
										   client));
		server.start();
	}

	
//===========================================================================
	private static void startServer(String[] args, Properties properties) {
		// Here one property set holds both the client keys and the server keys, and createClient
		// reads the client ones.
		out.println("Start server");
		JRfcServ serv = new JRfcServ();
		JCO.addServerStateChangedListener(serv);
		JCO.addServerExceptionListener(serv);
		JCO.addServerErrorListener(serv);
		
		JCO.Client client = JCO.createClient(properties);
		client.connect();
		client.ping();
		
		java.util.ArrayList serverArgs = new java.util.ArrayList();
		// Drops the client logon options -C, -U, -P, -H and -N and passes the rest to JCO.Server;
		// for example {"-aX.srfc","-C000","-Uuser"} becomes {"-aX.srfc"}.
		for(int i = 0; i < args.length; i++) if (!args[i].matches("-[CUPHN].*")) serverArgs.add(args[i]);
		String[] newArgs = (String[])serverArgs.toArray(new String[serverArgs.size()]);

		// The repository is filled by client-server-calls
		JRfcServer server = new JRfcServer(newArgs, JCO.createRepository("REP",
																		client));
		server.start();
	}

	
//---------------------------------------------------------------------------	
	public void serverStateChangeOccurred(JCO.Server server,
										  int oldState,
										  int newState) {
		// With no server thread, the name of the calling thread is printed instead.
		if (server.getThread() != null) {
				out.println(server.getThread().getName() 
						+ "[handle: " + server.getConnectionHandle()
						+ "] changed state from "
						+ stateToString(oldState)
						+ " to " 
						+ stateToString(newState));	
				if (startedServ) {
					// Bit value 4 is tested as the busy flag, and only the transition that clears
					// it triggers a stop; for example, old 6 and new 2 stops the server, while old
					// 2 and new 6 does not.
					if ((oldState & 4) != 0
						&& (newState & 4)   == 0) {
						server.stop(); // stop once the server is no longer busy
					}
				}
		}
		else {
			out.println(Thread.currentThread().getName() + " Server thread is null");
		}
	}


	/**
	 * Only logs; the server's state is left as it is.
	 */
	public void serverExceptionOccurred(JCO.Server server, Exception e) {
		out.println("Exception in server " + server.getProgID() 
						+ " [handle: " + server.getConnectionHandle()
						+ "]");
		displayException(e);		
	}


	/**
	 * Same logging as for exceptions, for Error throwables.
	 */
	public void serverErrorOccurred(JCO.Server server, Error e) {
		out.println("Error in server " + server.getProgID() 
						+ " [handle: " + server.getConnectionHandle()
						+ "]");
		displayException(e);		
	}


//===========================================================================	
	private static void usage() {
		// Lists only the server-side options; main also accepts the client logon options -C, -U,
		// -P, -H and -N.
		out.println("\nSyntax for start and run in registered mode or via fastrfc:");
		out.println("        JRfcServ [options]");
		out.println();
		out.println("options = -a<program ID>                   e.g.  <own host name>.srfcserv");
		out.println("        = -g<SAP gateway host name>        e.g.  hs0311");
		out.println("        = -x<SAP gateway service>          e.g.  sapgw53");
		out.println("        = -F<profile name>                 e.g.  C:\\\\profile\\\\B6Q_D25_PWDF0633");
		out.println("        = -u                               only for unicode server");
		out.println("        = -t<Level>    RFC/JCo-Trace on    e.g.  5");
		out.println("        = -L<SNC library, optional>");
		out.println("        = -S<SNC myname, optional>");
		out.println("        = -Q<SNC quality of protection, optional>");
		out.println();
		out.println("Option L, S and Q can be set if working with SNC (Secure Network");
		out.println("Communication). In order to register a server at a gateway use");
		out.println("options a, g and x. For fastrfc apply the option profile_name.");
		out.println();
	}


//===========================================================================	
	protected static class JRfcServer extends JCO.Server {
		/**
		 * Kept because getFunction needs it on every incoming call and for the callback in
		 * STFC_CONNECTION_BACK.
		 */
		IRepository rep;

		//---------------------------------------------------------------------------
		JRfcServer(Properties properties, IRepository rep) {
			super(properties, rep);
			this.rep = rep;
		}


		//---------------------------------------------------------------------------
		JRfcServer(String[] args, IRepository rep) {
			super(args, rep);
			this.rep = rep;
		}


		//---------------------------------------------------------------------------
		protected JCO.Function getFunction(String functionName) {
			// Returns null both when the repository has no template and when the lookup throws.
			try {
				IFunctionTemplate ft = rep.getFunctionTemplate(functionName);
				return (ft != null ) ? new JCO.Function(ft) : null;
			} catch (Exception e) {
				displayException(e);
				return null;
			}
		}


		//-----------------------------------------------------------------------
		protected void handleRequest(JCO.Function function) {
			// All parameter lists are read up front, and the name is then compared exactly against
			// each supported function.
			try {
				JCO.ParameterList importParameterList = function.getImportParameterList();
				JCO.ParameterList exportParameterList = function.getExportParameterList();
				JCO.ParameterList tableParameterList  = function.getTableParameterList();
				JCO.Attributes attributes = getAttributes();

				out.println("Start function '" + function.getName() + "'");
				out.println("Attributes:\n" + attributes.toString());
					
				// Echoes REQUTEXT into ECHOTEXT and builds RESPTEXT from the caller's logon
				// attributes.
				if (function.getName().equals("STFC_CONNECTION")) {
					exportParameterList.setValue(importParameterList.getString("REQUTEXT"),
												 "ECHOTEXT");
					exportParameterList.setValue(
												 "SAP R/3 Rel "   + attributes.getRelease()
												 + "    Sysid: " + attributes.getSystemID()
												 + "    Date: "  + new Date().toString()
												 + "    Logon Data: "   + attributes.getClient()
												 + "/" + attributes.getUser().trim()
												 + "/" + attributes.getLanguage(),
												 "RESPTEXT");
				}
				else  if (function.getName().equals("STFC_PERFORMANCE")) {
					// Starts as "O" and becomes "E" if either check fails. A checkTable success
					// text ends in "K" (": OK" or "NO CHECK"), while every error text ends in a
					// digit.
					String result = "O";

					String checkResult0332 = checkTable(tableParameterList.getTable("ITAB0332"),
													 "0332",
													 importParameterList.getInt("LGIT0332"),
													 importParameterList.getString("CHECKTAB") );
					if (! checkResult0332.endsWith("K") ) result = "E";
					exportParameterList.setValue(checkResult0332, "TEXT0332");

					String checkResult1000 = checkTable(tableParameterList.getTable("ITAB1000"),
														"1000",
														importParameterList.getInt("LGIT1000"),
														importParameterList.getString("CHECKTAB") );
					if (! checkResult1000.endsWith("K") ) result = "E";
					exportParameterList.setValue(checkResult1000, "TEXT1000");

					exportParameterList.setValue(result, "EXITCODE");

					// Export tables are filled only when both import tables passed; LGET values
					// below 1 leave them untouched.
					if (result.equals("O")) {
						fillTable(tableParameterList.getTable("ETAB0332"), importParameterList.getInt("LGET0332"));
						fillTable(tableParameterList.getTable("ETAB1000"), importParameterList.getInt("LGET1000"));
					}
				}
				else if (function.getName().equals("STFC_STRUCTURE")) {
					// Numeric fields are returned incremented by one, so RFCINT4 7 comes back as
					// 8, and the two date and time fields get the current time.
					JCO.Structure inputStructure  = importParameterList.getStructure("IMPORTSTRUCT");
					JCO.Structure outputStructure = exportParameterList.getStructure("ECHOSTRUCT");
					outputStructure.setValue( inputStructure.getDouble("RFCFLOAT") + 1,                // RFCFLOAT
											  "RFCFLOAT");
					outputStructure.setValue('X', "RFCCHAR1");                // RFCCHAR1
					outputStructure.setValue(inputStructure.getInt("RFCINT2") + 1, "RFCINT2");        // RFCINT2
					outputStructure.setValue(inputStructure.getInt("RFCINT1") + 1, "RFCINT1");        // RFCINT1
					outputStructure.setValue(attributes.getSystemID(), "RFCCHAR4");        // RFCCHAR4
					outputStructure.setValue(inputStructure.getInt("RFCINT4") + 1,
											 "RFCINT4");        // RFCINT4
					byte[] hexField = { (byte)0xf1, (byte)0xf2, (byte)0xf3 };
					outputStructure.setValue(hexField, "RFCHEX3");                  // RFCHEX3
					outputStructure.setValue("YZ", "RFCCHAR2");                     // RFCCHAR2
					outputStructure.setValue(new Date(), "RFCTIME");                // RFCTIME
					outputStructure.setValue(new Date(), "RFCDATE");                // RFCDATE
					outputStructure.setValue(inputStructure.getString("RFCDATA1"), "RFCDATA1");      // RFCDATA1
					outputStructure.setValue(inputStructure.getString("RFCDATA2"), "RFCDATA2");      // RFCDATA2

					JCO.Table rfcTable = tableParameterList.getTable("RFCTABLE");
					// Must come after all the field assignments above, so that RFCTABLE receives
					// the modified values.
					rfcTable.copyFrom(outputStructure);

					// ECHOSTRUCT is then set from the unmodified input structure.
					exportParameterList.setValue(inputStructure, "ECHOSTRUCT");
					exportParameterList.setValue("SAP R/3 Rel "   + attributes.getRelease()
												 + "    Sysid: " + attributes.getSystemID()
												 + "    Date: "  + new Date().toString()
												 + "    Logon Data: "   + attributes.getClient()
												 + "/" + attributes.getUser().trim()
												 + "/" + attributes.getLanguage(),
												 "RESPTEXT");

				}
				else if (function.getName().equals("STFC_CONNECTION_BACK")) {
					// Calls STFC_CONNECTION back on the caller NRBACK times through the
					// middleware's execute, overwriting RESPTEXT and ECHOTEXT on each round;
					// NOBACK holds the last index, so NRBACK 3 gives 2. With NRBACK of 0 or less,
					// no callback runs. A null function makes the first round throw, and the inner
					// catch puts the message into RESPTEXT.
					int nrBack = importParameterList.getInt("NRBACK");
					JCO.Function functionBack = getFunction("STFC_CONNECTION");
					try {
						for (int i = 0; i < nrBack; i++) {
							functionBack.getImportParameterList().setValue(importParameterList.getString("REQUTEXT"),
																		   "REQUTEXT");
							((MiddlewareRFC.Server)getMiddlewareImplementation()).execute(this, functionBack);
							exportParameterList.setValue(functionBack.getExportParameterList().getValue("RESPTEXT"),
														 "RESPTEXT");
							exportParameterList.setValue(functionBack.getExportParameterList().getValue("ECHOTEXT"),
														 "ECHOTEXT");
							exportParameterList.setValue(i, "NOBACK");
						}
						// Overwrites the RESPTEXT copied from the last callback with this server's
						// own text.
						exportParameterList.setValue("SAP R/3 Rel " + attributes.getRelease()
													 + " Sysid " + attributes.getSystemID()
													 + " Logon data " + attributes.getClient()
													 + " " + attributes.getUser()
													 + " " + new Date().toString(),
													 "RESPTEXT");
					} catch (Exception e) {
						displayException(e);
						exportParameterList.setValue(e.getMessage(), "RESPTEXT");
					}
				}
				else if (function.getName().equals("STFC_STRING")) {
					// The match is case-insensitive but must cover the whole string, so "how are
					// you?" gets the second answer.
					if (importParameterList.getString("QUESTION").equalsIgnoreCase("How are you")) {
						exportParameterList.setValue("Fine thanks.", "MYANSWER");
					}
					else {
						exportParameterList.setValue("Sorry, I can not understand you.", "MYANSWER");
					}
				}
				else {
					out.println("Function '" + function.getName() + "' not supported.");
					// Unknown names reach the outer catch, which logs them and rethrows to the
					// caller of handleRequest.
					throw new JCO.Exception(104, "JCO_ERROR_SYSTEM_FAILURE", "Function " + function.getName() + " not supported");
				}
			} catch (Exception e) {
				// Rethrows after logging, so the failure is not swallowed here.
				out.println("Exception in server " + getProgID() 
								+ " [handle: " + getConnectionHandle()
								+ "]");
				displayException(e);		
				throw e;
			}
		}

	
		//=======================================================================
		private String checkTable(JCO.Table table, String tabLength, int nrLinesExpected, String inputMustBeChecked) {
			int nrLines = table.getNumRows();
			String checkResult = "Export table (length " + tabLength + "):";
			if (nrLines != nrLinesExpected) checkResult += "  ERROR:  #Lines = " + nrLines +
				"  Expected: " + nrLinesExpected;
			else if (! inputMustBeChecked.toUpperCase().equals("Y")) {
				checkResult += "  #Lines = " + nrLines + ": OK" +
					",  Contents: NO CHECK";
			}
			else {
				// An empty table whose expected count is 0 skips the loop and is reported OK.
				if (!table.isEmpty()) {
					String value     = "";
					int firstPos = 0;                  // first  position to check in a new line
					int lastPos = 0;                // last  position to check in a new line
					// Every character at position pos must be the digit pos%10, so position 43 of
					// column 0 must be '3'; this is the same pattern that fillTable writes.
					for (int i = 0; i < nrLines; i++) {
						table.setRow(i);
						for(int j = 0; j < table.getNumColumns(); j++) {
							value = table.getString(j);
							firstPos = (j == 0) ? 40 : 0;        // do not check the first 40 chars in the first column
							lastPos = value.length();

							for (int pos = firstPos; pos < lastPos; pos++) {
								int posMod = pos%10;
								if (! value.substring(pos, pos+1).equals(String.valueOf(posMod))) {
									return checkResult += " ERROR at line " + (i + 1)+ " position " + pos
										+ ":  " + value.substring(pos, pos+1)
										+ "/" + posMod;
								}
							}
							// A value shorter than its field length counts as an error. Column 0
							// shorter than 40 reports position 40 and expected digit 0; otherwise
							// it reports its length and length%10, so 95 characters in a 100-byte
							// field gives "position 95:   /5".
							if (value.length() < table.getField(j).getLength()) {
								firstPos = (j == 0 && value.length() < 40) ? 40 : value.length();
								lastPos = (j == 0 && value.length() < 40) ? 0 : value.length()%10;
								return checkResult += " ERROR at line " + (i + 1)+ " position " + firstPos
									+ ":   /" + lastPos;
							}
						}
					}
				}
				checkResult += "  #Lines = " + nrLines + ": OK" +
					",  Contents: OK";
			}
			return checkResult;
		}

	
		//-----------------------------------------------------------------------
		private void fillTable(JCO.Table table, int nrLines) {
			// A count below 1 returns before deleteAllRows, so existing rows are kept.
			if (nrLines < 1) return;
			table.deleteAllRows();
			table.appendRows(nrLines);
			for (int i = 0; i < nrLines; i++) {
				table.setRow(i);
				// The label is padded with spaces to 40 characters, so digits in column 0 start at
				// position 40, the area checkTable skips. For example, a 45-character first field
				// gets the label followed by "01234".
				String writeLine = "Line Length: " + table.getTabLength()
					+ " Line No.: " + (i + 1);
				for (int j = writeLine.length(); j < 40; j++) writeLine += " ";
				int k = 0;
				for (int j = 0; j < table.getNumColumns(); j++) {
					k = (j == 0) ? 40 : 0;
					// Only column 0 keeps the label; each later column starts empty and gets
					// digits from position 0.
					writeLine = (j == 0) ? writeLine : "";
					for (int l = k; l < table.getField(j).getLength(); l++) {
						writeLine += String.valueOf(l%10);
					}
					table.setValue(writeLine, j);
				}
			}
		}
		
	} // class JRfcServer
}
