package com.sap.mw.jco.support;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;

import java.util.Date;
import java.util.Properties;

///////////////////////////////////////////////////////////////////////////
//                                                                        //
// The class JTRfcServ is used to implement a RFC server in java.       //
//                                                                        //
///////////////////////////////////////////////////////////////////////////
public class JTRfcServ extends RfcTest
                        implements JCO.ServerStateChangedListener, JCO.ServerExceptionListener, JCO.ServerErrorListener {
  /**
   * Filled from the command line. With -C it holds both jco.server.* and jco.client.* keys and is
   * passed on as the client properties.
   */
  private static Properties props = new Properties();
  /**
   * Set only by -C. It selects which startServer overload runs and whether
   * serverStateChangeOccurred stops the server.
   */
  private static boolean startedServ = false;
  private static IRepository repository;

  /**
   * With no arguments only the usage text is printed. Any exception from parsing, connecting or
   * starting reaches the catch below, which prints it and then the usage text.
   */
  public static void main(String[] args) {
    if (args.length == 0) {
      usage();
    } else {
      try {
        //
        // Read arguments and set properties
        //
        for(int i=0;i<args.length;i++) {
          // Options are matched by prefix, and the value is the rest of the same argument with no
          // space: "-t5" sets trace level 5. Arguments with no known prefix are skipped. A bare
          // "-t" makes parseInt throw, which ends in the usage text.
          if(args[i].startsWith("-t")) {
	    props.setProperty("jco.server.trace", "true");
	    int level = Integer.parseInt(args[i].substring(2));
	    JCO.setTracePath(".");
	    JCO.setTraceLevel(level);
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
	    props.setProperty("jco.server.unicode", "true");
	  } else if(args[i].startsWith("-C")) {
            // Only -C switches to command-line client logon. Without it, -U, -P, -H and -N are
            // collected, but the client properties are asked for instead.
            props.setProperty("jco.client.client",args[i].substring(2));
            startedServ = true;
	  } else if(args[i].startsWith("-U")) {
            props.setProperty("jco.client.user",args[i].substring(2));
	  } else if(args[i].startsWith("-P")) {
            props.setProperty("jco.client.passwd",args[i].substring(2));
	  } else if(args[i].startsWith("-H")) {
            props.setProperty("jco.client.ashost",args[i].substring(2));
	  } else if(args[i].startsWith("-N")) {
            props.setProperty("jco.client.sysnr",args[i].substring(2));
          }
        }

	// With client logon data (-C) on the command line, the collected
	// properties are used for the client and the remaining arguments
	// configure the server. Otherwise the client properties are asked for.
	if(startedServ){
	   startServer(args,props);
	} else {
	   startServer(props,getClientProperties(props));
	}
      } catch (Exception e) {
        displayException(e);
        usage();
      }
    }
  }

  /**
   * Asks for the repository logon until the answer starts with y or Y. The loop runs at least once
   * because answer starts as "n". Defaults come first from jrfcserv.props, then from the server
   * options, and the result is written back to that file.
   */
  private static Properties getClientProperties(Properties props){
     Properties clientProps = loadProperties("jrfcserv.props");

     out.println("Please enter properties for repository connections: ");
     String answer = "n";
     while(!answer.startsWith("y") && !answer.startsWith("Y")){
       clientProps.setProperty("jco.client.client", 
	 ask("client",clientProps.getProperty("jco.client.client","000"))); 
 
       clientProps.setProperty("jco.client.user", 
	 ask("user",clientProps.getProperty("jco.client.user","")));

       // The stored password is never offered as the default.
       clientProps.setProperty("jco.client.passwd", 
	 ask("password",   "XXXXXX")); 

       // Without a stored host, the gateway host is offered.
       clientProps.setProperty("jco.client.ashost", 
	 ask("application host",clientProps.getProperty("jco.client.ashost",props.getProperty("jco.server.gwhost",""))));

       // The default drops the first five characters of the gateway service: "sapgw53" gives "53".
       // With no -x, the default "sapgw" gives an empty string.
       clientProps.setProperty("jco.client.sysnr", 
	 ask("system number", clientProps.getProperty("jco.client.sysnr",props.getProperty("jco.server.gwserv","sapgw").substring(5)))); 
       answer = ask("start with properties (y/n)","y");
     }
     storeProperties(clientProps,"jrfcserv.props","client properties");
     return clientProps;
  }

  /**
   * The listeners are registered before start(), so the first state changes of the new server are
   * already reported.
   */
  private static void startServer(Properties props,Properties clientProps){
     out.println("Start server");
     displayProperties(props);
     displayProperties(clientProps);

     JTRfcServ server = new JTRfcServ();

     JCO.addServerStateChangedListener(server);
     JCO.addServerExceptionListener(server);
     JCO.addServerErrorListener(server);
     // connect and ping throw on a bad logon or an unreachable host, so the server is never
     // created; the exception reaches the catch in main.
     JCO.Client clientCon = JCO.createClient (clientProps);
     clientCon.connect();
     clientCon.ping();

     // The repository looks up function templates through clientCon.
     JTRfcServer rfcServer = new JTRfcServer(props,JCO.createRepository("REP", clientCon));

     rfcServer.start();
  }

  /**
   * Used when -C was given. The collected properties then serve as the client properties, and the
   * server is configured from the raw arguments.
   */
  private static void startServer(String[] args,Properties clientProps){
     out.println("Start server");

     JTRfcServ server = new JTRfcServ();

     JCO.addServerStateChangedListener(server);
     JCO.addServerExceptionListener(server);
     JCO.addServerErrorListener(server);
     JCO.Client clientCon = JCO.createClient (clientProps);
     clientCon.connect();
     clientCon.ping();

     // The arguments other than the client logon data (-C -U -P -H -N) configure the server.
     java.util.ArrayList serverArgs = new java.util.ArrayList();
     for(int i=0;i<args.length;i++) {
       // matches() must match the whole argument: "-C100" and "-Uname" are dropped, while
       // "-agwprog" and "-t5" are kept. So the logon data, password included, never reaches the
       // server arguments.
       if(!args[i].matches("-[CUPHN].*")) serverArgs.add(args[i]);
     }
     String[] myargs = (String[])serverArgs.toArray(new String[serverArgs.size()]);
     JTRfcServer rfcServer = new JTRfcServer(myargs,JCO.createRepository("REP", clientCon));

     rfcServer.start();
  }


  ///////////////////////////////////////////////////////////////////////////
  //                                                                        //
  // Interface ServerStateChangedListener                                 //
  //                                                                        //
  ///////////////////////////////////////////////////////////////////////////

  /**
   * This method will be called when the state of a server changes.
   * If you want to use this method, you have to add the server to the 
   * ServerStateChangedListener with <br>
   * <code>JCO.addServerStateChangedListener()</code>
   * @param server The server that changed state
   * @param oldState The old state.
   * @param newState The new state.
   * @see com.sap.mw.jco.JCO
   */
  public void serverStateChangeOccurred(JCO.Server server, int oldState, int newState){
    // When the thread is null, only the calling thread is named.
    if(server.getThread() != null){
      RfcTest.out.println(server.getThread().getName() +
		          "[handle: " + server.getConnectionHandle() + 
			  "] changed state from " +
			  RfcTest.stateToString(oldState) +
			  " to " + RfcTest.stateToString(newState));
      // With -C, the server stops itself once bit 4 is set in the old state and cleared in the new
      // one. Without -C, state changes are only logged.
      if(startedServ && ((oldState & 4) != 0) && ((newState & 4) == 0))
         server.stop();
    } else {
      RfcTest.out.println(Thread.currentThread().getName() + " Server thread is null");
    }
  }

  /**
   * This method will be called when an exception occurs in a server. It is
   * guarantied that Exceptions and Errors which did not cause a call to the 
    server's handleRequest() method are forwarded to serverExceptionOccurred() 
    and serverErrorOccurred().
   * If you want to use this method, you have to add the server to the 
   * ServerExceptionListener with <br>
   * <code>JCO.addServerExceptionListener()</code>
   * @param server The server where the exception occoured.
   * @param ex     The occoured exception.
   * @see com.sap.mw.jco.JCO
   */
  public void serverExceptionOccurred(JCO.Server server, Exception ex){
    RfcTest.out.println("Exception in server " + server.getProgID() + " [handle: " +
                        server.getConnectionHandle() + "]");
    RfcTest.displayException(ex);
  }

  /**
   * This method will be called when an error occurs in the server. It is
   * guarantied that Exceptions and Errors which did not cause a call to the
    server's handleRequest() method are forwarded to serverExceptionOccurred()
    and serverErrorOccurred().
   * If you want to use this method, you have to add the server to the 
   * ServerErrorListener with <br>
   * <code>JCO.addServerErrorListener()</code>
   * @param server The server where the error occoured.
   * @param err    The occoured error 
   * @see com.sap.mw.jco.JCO
   */
  public void serverErrorOccurred(JCO.Server server, Error err){
    RfcTest.out.println("Error in server " + server.getProgID() + " [handle: " +
                        server.getConnectionHandle() + "]");
    RfcTest.displayException(err);
  }

  private static void usage() {
    out.println("\nSyntax for start and run in registered mode or via fastrfc:");
    out.println("        JRfcServ [options]");
    out.println();
    out.println("options = -a<program ID>                   e.g.  <own host name>.srfcserv");
    out.println("        = -g<SAP gateway host name>        e.g.  gwhost.example");
    out.println("        = -x<SAP gateway service>          e.g.  sapgw53");
    out.println("        = -F<profile name>                 e.g.  C:\\\\profile\\\\SID_D00_apphost");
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


  /**
   * handles requests of the function STFC_CONNECTION.  
   */
  protected static class JTRfcServer extends JCO.Server {
    IRepository rep;
    TidManager tidManager;

    /**
     * Both constructors record tid states in the same file, trfcserv.tid.
     */
    JTRfcServer(Properties props,IRepository rep) {
      super(props,rep);
      this.rep = rep;
      tidManager = new RfcTest.TidManager("trfcserv.tid");
    }

    JTRfcServer(String[] args,IRepository rep) {
      super(args,rep);
      this.rep = rep;
      tidManager = new RfcTest.TidManager("trfcserv.tid");
    }

    /**
     * Check a tid. The state of the tid is set to 'CHECKED'.
     *
     * @param   tid    tid to be checked
     * @return  always true.
     */
    protected boolean onCheckTID(String tid) {
      // Every tid is accepted, including one already recorded in any state.
      tidManager.update_TID(tid,"CHECKED");
      System.out.println("onCheckTID("+tid+") returns true");
      return true;
    }

    /**
     * Confirm a tid. The state of the tid is set to 'CONFIRMED'.
     *
     * @param   tid    tid to be confirmed.
     */
    protected void onConfirmTID(String tid) {
      tidManager.update_TID(tid,"CONFIRMED");
      System.out.println("onConfirmTID("+tid+") ");
    }

    /**
     * Commit the work. The state of the tid is set to 'COMMITED'.
     *
     * @param   tid    tid to be committed.
     */
    protected void onCommit(String tid) {
      // The state strings are written exactly as they stand, "COMMITED" and "ROLLBACKED" included.
      // Anything reading trfcserv.tid sees these values.
      tidManager.update_TID(tid,"COMMITED");
      System.out.println("onCommit("+tid+") ");
    }

    /**
     * Roll back the work. The state of the tid is set to 'ROLLBACKED'.
     *
     * @param   tid    tid to be rolled back.
     */
    protected void onRollback(String tid) {
      tidManager.update_TID(tid,"ROLLBACKED");
      System.out.println("onRollbac("+tid+") ");
    }

    /**
     * We have to implement this method in the server program. We get
     * a new function from the repository.
     *
     * @return  A new function, or null if the repository has no template for it
     */
    protected JCO.Function getFunction(String name) {
      // A failed lookup is logged and turned into null, the same result as an unknown name.
      try {
        IFunctionTemplate ft = rep.getFunctionTemplate(name);
        return (ft != null) ? new JCO.Function(ft): null;
      } catch(Exception e) {
        RfcTest.displayException(e);
        return null;
      }
    }

    /**
     * A RFC Function call was received.
     *
     * @param function the function
     */
    protected  void handleRequest(JCO.Function function)
    {
      try {
        JCO.Record importParams = function.getImportParameterList();
        JCO.Record exportParams = function.getExportParameterList();
        function.getTableParameterList();
        JCO.Attributes attr = getAttributes();
        RfcTest.out.println("Start function '" + function.getName() + "'");
        RfcTest.out.println("Attributes:\n" + attr.toString());
  
        // Only STFC_CONNECTION fills export values. STFC_WRITE_TO_TCPIC is accepted and only
        // logged.
        if( function.getName().equals( "STFC_CONNECTION" ) )
        {
            String requText = importParams.getString("REQUTEXT");
	    exportParams.setValue(requText,"ECHOTEXT");
    	     
	    // Gives e.g. "SAP R/3 Rel <release>    Sysid: <id>    Date: <now>    Logon Data:
	    // 100/USER/E". trim() drops surrounding blanks from the user name.
	    String respText = "SAP R/3 Rel " + attr.getRelease()
		+ "    Sysid: " + attr.getSystemID()
		+ "    Date: " + new Date().toString()
		+ "    Logon Data: " + attr.getClient() + "/"
		+ attr.getUser().trim() + "/" + attr.getLanguage();

 			
	    exportParams.setValue(respText,"RESPTEXT");
		
        }
        else if( function.getName().equals( "STFC_WRITE_TO_TCPIC" ) )
        {
  	    System.out.println("handle 'STFC_WRITE_TO_TCPIC'");
        }
        else
        {
            RfcTest.out.println("Function '" +function.getName()+ "' not supported.");
            // Any other function is refused with this exception. It is logged here and again in
            // the catch below.
            throw new JCO.Exception(104, "JCO_ERROR_SYSTEM_FAILURE", "Function " + function.getName() + " not supported");
        }          
      } catch(Exception ex) {
        out.println("Exception in server " + getProgID() + " [handle: " +
                        getConnectionHandle() + "]");
        RfcTest.displayException(ex);
        // Rethrown after logging, so the request still ends in the exception.
        throw ex;
      }
    }

  }
}
