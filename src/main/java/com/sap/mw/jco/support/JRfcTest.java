/*
 * Runs an interactive console test of remote function calls through the JCo library: main shows a
 * menu, each chosen test lets the user review or edit its connection settings, then makes
 * numberOfCalls calls to one function module. All tests share the static propValues table: the
 * display methods fill the user-facing keys, correctProperties turns them into the keys
 * JCO.createClient reads, and storeProperties strips those derived keys again before saving. Each
 * call goes initCall, then filling imports, execute, printing results and finalizeCall. initCall
 * and finalizeCall use the shared numberOfCall counter to decide when to connect, build the
 * repository and disconnect.
 */
package com.sap.mw.jco.support;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Class for RFC test of remote SAP system. 
 */
public class JRfcTest extends RfcTest {

  /**
   * Test titles, printed by header and in the opening and closing banner lines of each run method.
   */
  private static String RFC_SYSTEM_INFO  = "RFC SYSTEM INFO";
  private static String CONNECTION_TEST  = "CONNECTION TEST";
  private static String PERFORMANCE_TEST = "PERFORMANCE TEST";
  private static String RFC_WITH_SAPGUI  = "RFC with SAPGUI";
  private static String STRUCTURE_TEST   = "INHOMOGENEOUS STRUCTURE/TABLE";


  private static String TRANSACTIONAL_RFC   = "TRANSACTIONAL RFC";


  /**
   * Section titles, each passed in the array to defineParameters. It compares them with equals to
   * pick which group of settings to show, so the text must stay the same in both places.
   */
  private static String CONNECTION_PARAM = "CONNECTION PARAMETERS:";
  private static String RFC_SPECIFIC_PARAM = "RFC-SPECIFIC PARAMETERS:";
  private static String SAP_LOGON_PARAM  = "SAP LOGON DATA:";
  private static String PERFORMANCE_PARAM = "PERFORMANCE TEST DATA:";
  private static String SAPGUI_PARAM = "RFC WITH SAPGUI TEST DATA:";

  /**
   * Answer-type tags for the three-argument display. Each one selects a validation loop that
   * repeats the prompt until the input fits.
   */
  private static String NUMBER_ANSWER      = "number_answer";
  private static String SERVER_TYPE_ANSWER = "server_type_answer";
  private static String YN_ANSWER          = "yn_answer";
  private static String FT_ANSWER          = "ft_answer";

  /**
   * Indent prefixes: space1 goes in front of prompt labels and menu entries, and space2 in front
   * of section titles, headers and questions.
   */
  private static String space1  = "                 ";
  private static String space2  = "               ";

  private static String rhomb1  = ">>>>>>>>>>>>>>>>";
  private static String rhomb2  = "<<<<<<<<<<<<<<<<";

  /**
   * Settings file name. It is read once in the static initializer and written again after every
   * menu round by storeProperties.
   */
  private static String properties_filename = "jrfctest.props";
  /**
   * Prompt text keyed by the same property names as propValues. display looks labels up here, so a
   * key shown to the user needs an entry in both tables.
   */
  private static Properties propLabels     = new Properties();
  /**
   * Holds the user-facing keys and, after correctProperties, the derived JCo keys. The whole table
   * is handed to JCO.createClient and, for server types other than E, to the repository client
   * pool.
   */
  private static Properties propValues     = new Properties();
  /**
   * Filled only for server type E, with logon data plus application server host and system number.
   * For that type it backs the repository client pool in place of propValues.
   */
  private static Properties propReposValues= new Properties();

  /**
   * Total calls per test run, set from jco.run.number_of_calls by correctProperties. It starts at
   * 1.
   */
  private static int  numberOfCalls = 1;
  /**
   * Zero-based index of the current call within a test run. Each run method resets it to 0.
   * initCall and finalizeCall compare it with numberOfCalls to decide when to open and close
   * connections.
   */
  private static int  numberOfCall  = 0;

  /**
   * Current connection. It is replaced by initCall and by the reconnect step in runTranRfcTest.
   */
  private static JCO.Client client = null; 

  /**
   * Pool name shared by JCO.addClientPool in initCall and JCO.removeClientPool in finalizeCall.
   * Those calls come in pairs, so the pool is removed before the same name is added again.
   */
  private static String REPOS_CLIENTS     = "REPOS_CLIENTS";
  private static IFunctionTemplate ftemplate = null;
  /**
   * Function object built by initCall for the current call. The run methods fill it, execute it
   * and read it.
   */
  private static JCO.Function function = null;
  /**
   * Repository built over the REPOS_CLIENTS pool. initCall rebuilds it each time it creates a new
   * pool.
   */
  private static IRepository myRepos = null;

  static {
    // Defaults and saved values are loaded before the labels are set. Both tables are ready before
    // main first reads them.
    initProperties();
    propLabels.setProperty("jco.client.type",                   space1 + "Server is R/2, R/3 or External (2/3/F/E):");
    propLabels.setProperty("jco.client.load_balancing",         space1 + "Use load balancing (Y/N)Y...............:");
    propLabels.setProperty("jco.client.iashost",                space1 + "Host name of an application server......:");
    propLabels.setProperty("jco.client.isysnr",                 space1 + "System number...........................:");
    propLabels.setProperty("jco.client.ir3name",                space1 + "R/3 system name.........................:");
    propLabels.setProperty("jco.client.imshost",                space1 + "Message server..........................:");
    propLabels.setProperty("jco.client.igroup",                 space1 + "Selected group..........................:");
    propLabels.setProperty("jco.client.isnc_mode",              space1 + "Working with SNC (Y/N)N.................:");
    propLabels.setProperty("jco.client.idest",                  space1 + "DEST in 'sideinfo' for the SAP gateway..:");
    propLabels.setProperty("jco.client.igwhost",                space1 + "Host name of the SAP gateway............:");
    propLabels.setProperty("jco.client.igwserv",                space1 + "Service of the specified gateway........:");
    propLabels.setProperty("jco.client.registprog",             space1 + "Using registering feature (Y/N)Y........:");
    propLabels.setProperty("jco.client.tpid",                   space1 + "Program ID of registered partner program:");
    propLabels.setProperty("jco.client.itpname",                space1 + "Fully qualified name of partner program.:");
    propLabels.setProperty("jco.client.itphost",                space1 + "Host name of the partner program........:");
    propLabels.setProperty("jco.client.iprofile_name",          space1 + "Profile file name (profil_gen.txt)......:");
    propLabels.setProperty("jco.client.isnc_lib",               space1 + "SNC Library Name........................:");
    propLabels.setProperty("jco.client.isnc_partnername",       space1 + "SNC name of partner program.............:");
    propLabels.setProperty("jco.client.iclient",                space1 + "Client..................................:");
    propLabels.setProperty("jco.client.iuser",                  space1 + "UserID..................................:");
    propLabels.setProperty("jco.client.ipasswd",                space1 + "Password................................:");
    propLabels.setProperty("jco.client.ilang",                  space1 + "Language (E)............................:");
    propLabels.setProperty("jco.client.iabap_debug",            space1 + "Working with ABAP debugger (Y/N)N.......:");
    propLabels.setProperty("jco.client.iuse_sapgui",            space1 + "Use SAPGUI (Y/N)N.......................:");
    propLabels.setProperty("jco.client.sapgui_invisible",       space1 + "Automatically invisible SAPGUI (Y/N)N...:");
    propLabels.setProperty("jco.client.itrace",                 space1 + "RFC trace (Y/N)N........................:");
    propLabels.setProperty("jco.client.jco_trace_level",        space1 + "JCo trace level (0-10)..................:");
    propLabels.setProperty("jco.gui.test_type",                 space1 + "Start transaction or function (T/F)F....:");
    propLabels.setProperty("jco.gui.fm_name",                   space1 + "Name of function module in R/3..........:");
    propLabels.setProperty("jco.gui.transaction_name",          space1 + "Name of transaction (SE38)..............:");
    propLabels.setProperty("jco.perform.elength0332",           space1 + "#Lines in export table (length 0332)....:");
    propLabels.setProperty("jco.perform.elength1000",           space1 + "#Lines in export table (length 1000)....:");
    propLabels.setProperty("jco.perform.ilength0332",           space1 + "#Lines in import table (length 0332)....:");
    propLabels.setProperty("jco.perform.ilength1000",           space1 + "#Lines in import table (length 1000)....:");
    propLabels.setProperty("jco.perform.checktable",            space1 + "Check contents of tables (Y/N)N.........:");
    propLabels.setProperty("jco.perform.display_tab",           space1 + "Output tables on screen (Y/N)N..........:");
    propLabels.setProperty("jco.run.number_of_calls",           space2 + "#Calls of this JCo Test...................:");
    propLabels.setProperty("jco.run.close_connect",             space2 + "Close connection after each call (Y/N)N...:");
  }

  /**
   * Executes RFC tests of remote SAP system. 
   * @param args Command line parameters are ignored.
   */
  public static void main(String[] args) {
    // -1 is outside the accepted range, so the inner prompt loop runs at least until a valid
    // number is typed.
    int choice = -1;

    do {
      usage();
      // Accepts 1 to 19 or 99. A null or non-numeric answer leaves choice unchanged and asks
      // again. Values 5 to 14 and 16 to 19 pass this check but match no case below, so control
      // goes straight to the continue prompt.
      do {
        String answer = ask(space2 + "Your Choice.......", null);
        if (answer != null) {
          try {
            choice = Integer.parseInt(answer);
          } catch (NumberFormatException ignore) {}
        }
      } while ((choice <= 0 || choice >= 20) && choice != 99);

      // Each case prints the header, lets the user confirm or edit the listed setting sections and
      // then runs its test. The section list decides which prompts appear, for example
      // PERFORMANCE_PARAM only for choice 3.
      switch (choice) {
        case 1:
          header(RFC_SYSTEM_INFO,"Get system info of a RFC Server");
          defineParameters(new String[]{CONNECTION_PARAM, RFC_SPECIFIC_PARAM, SAP_LOGON_PARAM});         
          runRfcSystemInfoTest();
          break;
        case 2:
          header(CONNECTION_TEST,"Send message and wait for ECHO/INFO");
          defineParameters(new String[]{CONNECTION_PARAM, RFC_SPECIFIC_PARAM, SAP_LOGON_PARAM});
          runConnectionTest();
          break;
        case 3:
          header(PERFORMANCE_TEST,"Send/Receive internal tables");
          defineParameters(new String[]{CONNECTION_PARAM, RFC_SPECIFIC_PARAM, SAP_LOGON_PARAM, PERFORMANCE_PARAM});
          runPerformanceTest();
          break;
        case 4:
          header(STRUCTURE_TEST,"Send/Receive inhomogeneous structure/table");
          defineParameters(new String[]{CONNECTION_PARAM, RFC_SPECIFIC_PARAM, SAP_LOGON_PARAM});
          runStructureTest();
          break;

        case 15:
          header(TRANSACTIONAL_RFC,"Test for transactional RFC call");
          defineParameters(new String[]{CONNECTION_PARAM, RFC_SPECIFIC_PARAM, SAP_LOGON_PARAM});
          runTranRfcTest();
          break;

      }

      // Choice 99 skips the continue question and ends the outer loop after the settings are
      // saved.
      if (choice != 99) {
        out.println("\n\n");
        // Reset so that only an explicit "n" answer, which sets 99, ends the program.
        choice = -1;

        String answer;
        do {
          answer = ask(space2 + "Continue (y/n)..................", null);
          // A null answer becomes a non-matching placeholder, so equalsIgnoreCase below is never
          // called on null and the question repeats.
          if (answer == null) {
            answer = "temp";
          } else if (answer.equalsIgnoreCase("n")) {
            // The break leaves the question loop at once, because "n" would otherwise fail the "y"
            // test and ask again.
            choice = 99;
            break;
          }
        } while (!answer.equalsIgnoreCase("y"));
      }
      // Runs on every round, including the exit round, so edits made during a test are written to
      // the file before the next menu.
      storeProperties();
    } while (choice != 99);
  }

  /**
   * Sets built-in defaults for every user-facing key, then overlays whatever the settings file
   * holds.
   */
  private static void initProperties() {
    propValues.setProperty("jco.client.type", "3");
    propValues.setProperty("jco.client.load_balancing", "Y");
    propValues.setProperty("jco.client.iashost", "sap-host.example");
    propValues.setProperty("jco.client.isysnr", "53");
    propValues.setProperty("jco.client.ir3name", "BIN");
    propValues.setProperty("jco.client.imshost", "sap-host.example");
    propValues.setProperty("jco.client.igroup", "PUBLIC");
    propValues.setProperty("jco.client.isnc_mode", "N");
    // This is a derived JCo key. correctProperties later sets it to "1" or removes it, and
    // storeProperties strips it before saving.
    propValues.setProperty("jco.client.snc_mode", "0");
    propValues.setProperty("jco.client.idest", "K50");
    propValues.setProperty("jco.client.igwhost", "sap-gateway.example");
    propValues.setProperty("jco.client.igwserv", "sapgw00");
    propValues.setProperty("jco.client.registprog", "Y");
    propValues.setProperty("jco.client.tpid", "jrfcserv");
    propValues.setProperty("jco.client.itpname", "/bas/BIN/gen/dbg/nintel/srfcserv");
    propValues.setProperty("jco.client.itphost", "sap-host.example");
    propValues.setProperty("jco.client.iprofile_name", "profil_gen.txt");
    propValues.setProperty("jco.client.isnc_lib", "C:\\Program Files\\SECUDE\\SECUDE for R3\\secude.dll");
    propValues.setProperty("jco.client.isnc_partnername", "s:sample@snc-host.example");
    propValues.setProperty("jco.client.iabap_debug", "N");
    propValues.setProperty("jco.client.iuse_sapgui", "N");
    propValues.setProperty("jco.client.sapgui_invisible", "N");
    propValues.setProperty("jco.client.itrace", "N");
    propValues.setProperty("jco.client.jco_trace_level", "0");

    propValues.setProperty("jco.client.iclient", "000");
    propValues.setProperty("jco.client.iuser", "SAPCPIC");
    propValues.setProperty("jco.client.ipasswd", "XXXXXX");
    propValues.setProperty("jco.client.ilang", "E");
    propValues.setProperty("jco.gui.test_type", "F");
    propValues.setProperty("jco.gui.fm_name", "STFC_SAPGUI");
    propValues.setProperty("jco.gui.transaction_name", "SE38");
    propValues.setProperty("jco.perform.elength0332", "0");
    propValues.setProperty("jco.perform.elength1000", "0");
    propValues.setProperty("jco.perform.ilength0332", "0");
    propValues.setProperty("jco.perform.ilength1000", "0");
    propValues.setProperty("jco.perform.checktable", "N");
    propValues.setProperty("jco.perform.display_tab", "N");
    propValues.setProperty("jco.run.number_of_calls", "1");
    propValues.setProperty("jco.run.close_connect", "N");
    // Called last so that saved values replace the defaults set above. Keys missing from the file
    // keep their defaults.
    loadProperties();
  }

  /**
   * Copies every key found in the settings file into propValues, replacing any value already
   * there.
   */
  private static void loadProperties() {

    // Calls the one-argument loadProperties overload that takes a file name. This no-argument
    // method does the merge.
    Properties p = loadProperties(properties_filename);
    Enumeration e = p.propertyNames();
    String key;

    while (e.hasMoreElements()) {
      key = (String)e.nextElement();
      propValues.setProperty(key, p.getProperty(key));
    }
  }

  /**
   * Removes each derived JCo key set by correctProperties, so only the user-facing keys are
   * written. The next run derives the JCo keys again from those.
   */
  private static void storeProperties() {
    propValues.remove("jco.client.ashost");
    propValues.remove("jco.client.sysnr");
    propValues.remove("jco.client.r3name");
    propValues.remove("jco.client.mshost");
    propValues.remove("jco.client.group");
    propValues.remove("jco.client.dest");
    propValues.remove("jco.client.gwhost");
    propValues.remove("jco.client.gwserv");
    propValues.remove("jco.client.tpname");
    propValues.remove("jco.client.tphost");
    propValues.remove("jco.client.profile_name");
    propValues.remove("jco.client.snc_mode");
    propValues.remove("jco.client.snc_lib");
    propValues.remove("jco.client.snc_partnername");
    propValues.remove("jco.client.trace");
    propValues.remove("jco.client.abap_debug");
    propValues.remove("jco.client.use_sapgui");
    propValues.remove("jco.client.client");
    propValues.remove("jco.client.user");
    propValues.remove("jco.client.passwd");
    propValues.remove("jco.client.lang");
    // Cleared so that the repository settings for server type E are rebuilt from current input by
    // the next correctProperties.
    propReposValues.clear();

    storeProperties(propValues, properties_filename, "client properties of JRfcTest");
  }

  /**
   * First prints every requested section read-only and asks for Y or N. On N it reruns all
   * sections in edit mode and asks again, until Y. Sections are handled in array order. Later
   * sections read values set by earlier ones, for example jco.client.type, so the connection
   * section must come first.
   */
  private static void defineParameters(String[] parameters) {

    for(int i = 0; i < parameters.length; i++) {
      out.println("\n" + space2 + parameters[i]);

      if (parameters[i].equals(CONNECTION_PARAM)) {
        displayConnectionParam(0);
      } else if (parameters[i].equals(RFC_SPECIFIC_PARAM)) {
        displayRfcSpecificParam(0);
      } else if (parameters[i].equals(SAP_LOGON_PARAM)) {
        displaySapLogonParam(0);
      } else if (parameters[i].equals(PERFORMANCE_PARAM)) {
        displayPerformanceParam(0);
      } else if (parameters[i].equals(SAPGUI_PARAM)) {
        displaySapGuiParam(0);
      }
    }
    // The call count is always shown after the sections, whichever sections were requested.
    displayNumberOfCalls(0);

    String answer;
    do {
      answer = ask(space2 + "Do You Want To Test With These Parameters (Y/N)..", null);
      // A null answer becomes a placeholder that matches neither Y nor N, so the question repeats.
      if (answer == null){
        answer = "temp";
      }
    } while (!answer.equalsIgnoreCase("Y") && !answer.equalsIgnoreCase("N"));

    // Only an N answer enters edit mode. Y keeps the values as loaded.
    if (answer.equalsIgnoreCase("N")) {
      // The edit pass repeats while the user answers N to the confirmation.
      do {
        for(int i = 0; i < parameters.length; i++) {
          out.println("\n" + space2 + parameters[i]);

          if( parameters[i].equals(CONNECTION_PARAM) ) {
            displayConnectionParam(1);
          } else if ( parameters[i].equals(RFC_SPECIFIC_PARAM) ) {
            displayRfcSpecificParam(1);
          } else if ( parameters[i].equals(SAP_LOGON_PARAM) ) {
            displaySapLogonParam(1);
          } else if ( parameters[i].equals(PERFORMANCE_PARAM) ) {
            displayPerformanceParam(1);
          } else if ( parameters[i].equals(SAPGUI_PARAM) ) {
            displaySapGuiParam(1);
          }
        }
        // Edit mode for the call count also asks for close_connect when the new count is above 1.
        displayNumberOfCalls(1);

        do {
          answer = ask(space2 + "Do You Want To Test With These Parameters (Y/N)..", null);
          if (answer == null){
            answer = "temp";
          }
        } while (!answer.equalsIgnoreCase("Y") && !answer.equalsIgnoreCase("N"));
      } while (!answer.equalsIgnoreCase("Y"));
    }
  }


  /**
   * Lists the same choices that the switch in main handles: 1 to 4, 15 and 99.
   */
  private static void usage() {

    out.println("\n\n\n");
    out.println(space2 + "**********************************************");
    out.println(space2 + "*                                            *");
    out.println(space2 + "*            SAP JCo Client Test             *");
    out.println(space2 + "*                                            *");
    out.println(space2 + "*                                            *");
    out.println(space2 + "**********************************************");
    out.println();
    out.println(space1 + "Possible SAP JCo-Tests");
    out.println();
    out.println(space1 + " 1. RFC_SYSTEM_INFO");
    out.println(space1 + " 2. CONNECTION");
    out.println(space1 + " 3. PERFORMANCE");
    out.println(space1 + " 4. INHOMOGENEOUS STRUCTURE/TABLE");
    out.println(space1 + "15. TRANSACTIONAL RFC ");
    out.println(space1 + "99. Exit");
    out.println();
  }

  private static void header(String name, String description) {

    out.println("\n\n\n");
    out.println(space2 + "**********************************************");
    out.println();
    out.println(space2 + "       SAP JCo TEST - " + name);
    out.println(space2 + "       " + description);
    out.println();
    out.println(space2 + "**********************************************");
  }

  /**
   * Walks a decision tree keyed on jco.client.type. Each branch reads the value that display has
   * just stored, so in edit mode a changed answer steers the next prompts. For example, type 3
   * with load_balancing N asks for host and system number. Any other load_balancing value asks for
   * system name, message server and group instead.
   */
  private static void displayConnectionParam(int changingAllowed) {

    display("jco.client.type", changingAllowed, SERVER_TYPE_ANSWER);
    // Type "3" is compared exactly, while the letter types use equalsIgnoreCase. The type prompt
    // stores letters in whatever case the user typed.
    if( propValues.getProperty("jco.client.type").equals("3") ){
      display("jco.client.load_balancing", changingAllowed, YN_ANSWER);

      if( propValues.getProperty("jco.client.load_balancing").equalsIgnoreCase("N") ) {
        display("jco.client.iashost",       changingAllowed);
        display("jco.client.isysnr",        changingAllowed);
      } else {
        display("jco.client.ir3name",       changingAllowed);
        display("jco.client.imshost",       changingAllowed);
        display("jco.client.igroup",        changingAllowed);
      }

      display("jco.client.isnc_mode", changingAllowed, YN_ANSWER);
      if( propValues.getProperty("jco.client.isnc_mode").equalsIgnoreCase("Y") ) { 
        display("jco.client.isnc_lib",      changingAllowed);
        display("jco.client.isnc_partnername", changingAllowed);
      }

    } else if( propValues.getProperty("jco.client.type").equals("2") ){
      display("jco.client.idest",         changingAllowed);
      display("jco.client.igwhost",       changingAllowed);
      display("jco.client.igwserv",       changingAllowed);

    } else if( propValues.getProperty("jco.client.type").equalsIgnoreCase("E") ){
      // Type E always asks for the gateway. It then asks for a program ID when registprog is Y,
      // and otherwise for partner host and program name.
      display("jco.client.registprog",    changingAllowed, YN_ANSWER);
      display("jco.client.igwhost",       changingAllowed);
      display("jco.client.igwserv",       changingAllowed);
      if( propValues.getProperty("jco.client.registprog").equalsIgnoreCase("Y") ) {
        display("jco.client.tpid",        changingAllowed);
      } else {
        display("jco.client.itphost",     changingAllowed);
        display("jco.client.itpname",     changingAllowed);
      }

      display("jco.client.isnc_mode", changingAllowed, YN_ANSWER);
      if( propValues.getProperty("jco.client.isnc_mode").equalsIgnoreCase("Y") ) { 
        display("jco.client.isnc_lib",      changingAllowed);
        display("jco.client.isnc_partnername", changingAllowed);
      }

    } else if( propValues.getProperty("jco.client.type").equalsIgnoreCase("F") ){
      display("jco.client.iprofile_name", changingAllowed);

    } else {
      // Edit mode only accepts 3, 2, F or E, so this branch is reached only with a type loaded
      // from the settings file. It ends the program with status 1.
      out.println("Server or Connection Type '" + propValues.getProperty("jco.client.type") + "' is not supported.");
      out.println(    "Adapt method displayConnectionParam!");
      System.exit(1);
    }

  }

  /**
   * Debugger and SAPGUI prompts appear only for server type 3. The two trace prompts appear for
   * every type.
   */
  private static void displayRfcSpecificParam(int changingAllowed) {

    if( propValues.getProperty("jco.client.type").equalsIgnoreCase("3") ){
      display("jco.client.iabap_debug",  changingAllowed, YN_ANSWER);
      if( propValues.getProperty("jco.client.iabap_debug").equalsIgnoreCase("y") ) {
        // ABAP Debug requires SAPGUI
        propValues.setProperty("jco.client.iuse_sapgui","Y");
        // A visible GUI is forced along with SAPGUI. Both values are then shown read-only, with
        // changingAllowed 0, so the user cannot override them while debugging is on.
        propValues.setProperty("jco.client.sapgui_invisible","N");
        display("jco.client.iuse_sapgui",  0, YN_ANSWER);
        display("jco.client.sapgui_invisible", 0, YN_ANSWER);
      } else {
        display("jco.client.iuse_sapgui",  changingAllowed, YN_ANSWER);
        if( propValues.getProperty("jco.client.iuse_sapgui").equalsIgnoreCase("y") ) {
          display("jco.client.sapgui_invisible", changingAllowed, YN_ANSWER);
        }
      }
    } 

    // NUMBER_ANSWER only checks that the trace level parses as an integer. No range is enforced
    // here.
    display("jco.client.itrace",            changingAllowed, YN_ANSWER);
    display("jco.client.jco_trace_level",   changingAllowed, NUMBER_ANSWER);
  }

  /**
   * Logon data is asked for every type. For type E the application server host and system number
   * are asked here too, and correctProperties copies them into propReposValues for the repository
   * pool.
   */
  private static void displaySapLogonParam(int changingAllowed) {

    display("jco.client.iclient", changingAllowed, NUMBER_ANSWER);
    display("jco.client.iuser",   changingAllowed);
    display("jco.client.ipasswd", changingAllowed);
    display("jco.client.ilang",   changingAllowed);

    if( propValues.getProperty("jco.client.type").equalsIgnoreCase("E") ) {
      display("jco.client.iashost", changingAllowed);
      display("jco.client.isysnr",  changingAllowed);
    }

  }

  private static void displaySapGuiParam(int changingAllowed) {

    display("jco.gui.test_type",       changingAllowed, FT_ANSWER); 
    display("jco.gui.fm_name",         changingAllowed); 
    display("jco.gui.transaction_name",changingAllowed); 
  }

  /**
   * Row counts for the four performance tables are checked only for integer form. checkTable later
   * compares returned row counts against these values.
   */
  private static void displayPerformanceParam(int changingAllowed) {

    display("jco.perform.elength0332", changingAllowed, NUMBER_ANSWER); 
    display("jco.perform.elength1000", changingAllowed, NUMBER_ANSWER); 
    display("jco.perform.ilength0332", changingAllowed, NUMBER_ANSWER); 
    display("jco.perform.ilength1000", changingAllowed, NUMBER_ANSWER); 
    display("jco.perform.checktable",  changingAllowed, YN_ANSWER); 
    display("jco.perform.display_tab", changingAllowed, YN_ANSWER); 
  }

  /**
   * The close-connection question only appears when more than one call is planned.
   */
  private static void displayNumberOfCalls(int changingAllowed) {

    out.println();
    display("jco.run.number_of_calls", changingAllowed, NUMBER_ANSWER); 
    // This parse throws NumberFormatException if the stored call count is not an integer.
    if( Integer.parseInt(propValues.getProperty("jco.run.number_of_calls")) > 1 ) {
      display("jco.run.close_connect", changingAllowed, YN_ANSWER); 
    }
    out.println();
  }

  /**
   * In read-only mode it prints the label and value, showing a fixed mask for the password key
   * instead of its value. In edit mode the password goes through askSecure with the stored
   * password as the second argument, and every other key through ask with the current value.
   * Whatever comes back is stored without any check.
   */
  private static void display(String nlsKey, int changingAllowed) {

    String storedPassword = null;
    String value = null;
    String password = "XXXXXX";

    if( nlsKey.equals("jco.client.ipasswd") ) {
      value = password;
      storedPassword = propValues.getProperty(nlsKey);
    } else {
      value = propValues.getProperty(nlsKey);
    }

    if ( changingAllowed == 0 ) {
      out.println(propLabels.getProperty(nlsKey) + " " + value);
    } else {
      String answer;
      if( nlsKey.equals("jco.client.ipasswd") ) {
        answer = askSecure(propLabels.getProperty(nlsKey), storedPassword);
      } else {
        answer = ask(propLabels.getProperty(nlsKey), value);
      }
      propValues.setProperty(nlsKey,answer);
    }
  }

  /**
   * Used for keys whose answers must fit a pattern. Read-only calls and calls without a type go to
   * the two-argument overload, which does no checking. In edit mode the matching loop repeats ask
   * until the answer fits, then stores it.
   */
  private static void display(String nlsKey, int changingAllowed, String type) {

    if( (type == null) || (changingAllowed == 0) ) {
      display(nlsKey,changingAllowed);
      return;
    }

    String answer = null;
    boolean noError = true;

    String value = null;
    String password = "XXXXXX";
    if( nlsKey.equals("jco.client.ipasswd") ) {
      value = password;
    } else {
      value = propValues.getProperty(nlsKey);
    }

    if( type.equals(YN_ANSWER) ) {
      do {
        // The answer is uppercased before the check, so Y/N and F/T answers are always stored in
        // upper case.
        answer = ask(propLabels.getProperty(nlsKey), value).toUpperCase();
      } while (!answer.equals("Y") && !answer.equals("N"));

    } else if ( type.equals(FT_ANSWER) ) {
      do {
        answer = ask(propLabels.getProperty(nlsKey), value).toUpperCase();
      } while (!answer.equals("F") && !answer.equals("T"));

    } else if ( type.equals(SERVER_TYPE_ANSWER) ) {
      do {
        // Not uppercased, so "e" or "f" are stored as typed. This is why the type checks elsewhere
        // use equalsIgnoreCase for the letter types.
        answer = ask(propLabels.getProperty(nlsKey), value);
      } while (!answer.equals("3") && !answer.equals("2") && !answer.equalsIgnoreCase("F") && !answer.equalsIgnoreCase("E") );

    } else if ( type.equals(NUMBER_ANSWER) ){
      // noError is reset on each try. A failed parse sets it false and the prompt repeats. The
      // original string, not the parsed number, is stored.
      do {
        noError = true;
        answer = ask(propLabels.getProperty(nlsKey), value);
        try {
          Integer.parseInt(answer);
        } catch (NumberFormatException e) {
          noError = false;
        }
      } while (!noError);
    }
    propValues.setProperty(nlsKey,answer);
  }

  /**
   * Calls the system-info function numberOfCalls times and prints selected fields of its
   * RFCSI_EXPORT structure after each call.
   */
  private static void runRfcSystemInfoTest() {

    out.println("\n\n" + rhomb1 + " SAP JCo TEST - " + RFC_SYSTEM_INFO + " " + rhomb1 + "\n\n");

    numberOfCall = 0;
    while (numberOfCall < numberOfCalls ) {
 
      initCall("RFC_SYSTEM_INFO");

      try {
        // Any failure during execution prints the error and ends the whole program with status 1.
        client.execute(function);
      } catch (Throwable execute) {
        out.println("RFC_SYSTEM_INFO call failed, error message: \n");
        displayException(execute);
        System.exit(1);
        return;
      }

      JCO.ParameterList p = function.getExportParameterList();
      JCO.Structure s = p.getStructure("RFCSI_EXPORT");
      String message = "\n" + space2 + "SAP System Information:\n" + space2 + "-----------------------------------------------------\n";
      message += space2 + "Destination       \t" + s.getField("RFCDEST").getValue() + "\n\n";
      message += space2 + "Host              \t" + s.getField("RFCHOST").getValue() + "\n";
      message += space2 + "System ID         \t" + s.getField("RFCSYSID").getValue() + "\n";
      message += space2 + "Database          \t" + s.getField("RFCDATABS").getValue() + "\n";
      message += space2 + "DB Host           \t" + s.getField("RFCDBHOST").getValue() + "\n";
      message += space2 + "DB System         \t" + s.getField("RFCDBSYS").getValue() + "\n\n";
      message += space2 + "SAP Release       \t" + s.getField("RFCSAPRL").getValue() + "\n";
      message += space2 + "SAP Kernel Release\t";
      // The kernel release field is read only when the server type is not 2. For type 2 the label
      // is printed with an empty value.
      if ( !propValues.getProperty("jco.client.type").equals("2") ) {
        message += s.getField("RFCKERNRL").getValue();
      }
      message += "\n\n";
      message += space2 + "RFC Protocol      \t" + s.getField("RFCPROTO").getValue() + "\n";
      message += space2 + "Characters        \t" + s.getField("RFCCHARTYP").getValue() + "\n";
      message += space2 + "Integers          \t" + s.getField("RFCINTTYP").getValue() + "\n";
      message += space2 + "Floating P.       \t" + s.getField("RFCFLOTYP").getValue() + "\n";
      message += space2 + "SAP Machine Id    \t" + s.getField("RFCMACH").getValue() + "\n\n";
      message += space2 + "Timezone          \t" + s.getField("RFCTZONE").getValue() + "\n";
      out.println(message);

      // Disconnects before the pause, when finalizeCall's conditions hold, so a closed connection
      // is not held open while waiting for input.
      finalizeCall();

      // Pauses only between calls. For numberOfCalls 3 the pause follows calls 0 and 1, but not
      // call 2.
      if( numberOfCalls > numberOfCall+1) {
        ask("\n\n\nHit return key for next RFC call",null);
        out.println("\n\n");
      }
      numberOfCall++;
    }
    out.println("\n\n" + rhomb2 + " SAP JCo TEST - " + RFC_SYSTEM_INFO + " " + rhomb2 + "\n\n");
  }

  /**
   * Sends a fixed alphabet-and-digits text as REQUTEXT and prints it beside the ECHOTEXT and
   * RESPTEXT exports the server returns.
   */
  private static void runConnectionTest() {

    out.println("\n\n" + rhomb1 + " SAP JCo TEST - " + CONNECTION_TEST + " " + rhomb1 + "\n\n");

    numberOfCall = 0;
    while (numberOfCall < numberOfCalls ) {

      initCall("STFC_CONNECTION");
      JCO.ParameterList p = function.getImportParameterList();
      p.setValue("abcdefghijklmnopqrstuvwxyz ABCDEFGHIJKLMNOPQRSTUVWXYZ 1234567890","REQUTEXT");


      try {
        client.execute(function);
      } catch (Throwable execute) {
        out.println("STFC_CONNECTION call failed, error message: \n");
        displayException(execute);
        System.exit(1);
        return;
      }

      // Keeps the import list before p is reused for the exports, so REQUTEXT can still be printed
      // after the call.
      JCO.ParameterList imports = p;
      p = function.getExportParameterList();

      out.println("Import Parameter REQUTEXT: " + imports.getValue("REQUTEXT"));
      out.println("\nExport Parameter ECHOTEXT: " + p.getValue("ECHOTEXT"));
      out.println("Export Parameter RESPTEXT: " + p.getValue("RESPTEXT"));

      finalizeCall();

      if( numberOfCalls > numberOfCall+1) {
        ask("\n\n\nHit return key for next RFC call",null);
        out.println("\n\n");
      }
      numberOfCall++;
    }
    out.println("\n\n" + rhomb2 + " SAP JCo TEST - " + CONNECTION_TEST + " " + rhomb2 + "\n\n");
  }

  /**
   * Sends the four requested row counts and the check flag, fills the import tables, then checks
   * the row counts and optionally the contents of all four tables after the call.
   */
  private static void runPerformanceTest() {


    out.println("\n\n" + rhomb1 + " SAP JCo TEST - " + PERFORMANCE_TEST + " " + rhomb1 + "\n\n");

    numberOfCall = 0;
    while (numberOfCall < numberOfCalls ) {

      initCall("STFC_PERFORMANCE");

      JCO.ParameterList inList = function.getImportParameterList();
      // Row counts go in as the stored strings, and JCo converts them to the field types. The
      // getInt reads below use the converted values.
      inList.setValue(propValues.getProperty("jco.perform.elength0332"),"LGET0332");
      inList.setValue(propValues.getProperty("jco.perform.elength1000"),"LGET1000");
      inList.setValue(propValues.getProperty("jco.perform.ilength0332"),"LGIT0332");
      inList.setValue(propValues.getProperty("jco.perform.ilength1000"),"LGIT1000");
      inList.setValue(propValues.getProperty("jco.perform.checktable"),"CHECKTAB");

      JCO.ParameterList tables = function.getTableParameterList();
      JCO.Table inTable0332 = tables.getTable("ITAB0332");
      JCO.Table inTable1000 = tables.getTable("ITAB1000");
      // Fills ITAB0332 and ITAB1000 with LGIT0332 and LGIT1000 rows of the digit pattern that
      // checkTable expects. fillTable leaves a table untouched when the count is below 1.
      fillTable(inTable0332,inList.getInt("LGIT0332"));
      fillTable(inTable1000,inList.getInt("LGIT1000"));

      JCO.ParameterList outList;
      JCO.Table outTable0332;
      JCO.Table outTable1000;

      try {
        client.execute(function);
      } catch (Throwable execute) {
        out.println("STFC_PERFORMANCE call failed, error message: \n");
        displayException(execute);
        System.exit(1);
        return;
      }

      outList = function.getExportParameterList();
      out.println("Import Parameter CHECKTAB: " + inList.getValue("CHECKTAB"));
      out.println("Import Parameter LGIT0332: " + inList.getValue("LGIT0332"));
      out.println("Import Parameter LGIT1000: " + inList.getValue("LGIT1000"));
      out.println("Import Parameter LGET0332: " + inList.getValue("LGET0332"));
      out.println("Import Parameter LGET1000: " + inList.getValue("LGET1000"));
      out.println("\nExport Parameter EXITCODE: " + outList.getValue("EXITCODE"));
      out.println("Export Parameter TEXT0332: '" + outList.getValue("TEXT0332") + "'");
      out.println("Export Parameter TEXT1000: '" + outList.getValue("TEXT1000") + "'");
      out.println();

      // Tables are fetched again after execution so the checks read the returned contents.
      inTable0332  = tables.getTable("ITAB0332");
      inTable1000  = tables.getTable("ITAB1000");
      outTable0332 = tables.getTable("ETAB0332");
      outTable1000 = tables.getTable("ETAB1000");

      // Export tables are checked against the LGET counts and import tables against the LGIT
      // counts. Each line reports OK or the first mismatch.
      out.println(checkTable("Export",outTable0332, "0332", inList.getInt("LGET0332"), inList.getString("CHECKTAB")));
      out.println(checkTable("Export",outTable1000, "1000", inList.getInt("LGET1000"), inList.getString("CHECKTAB")));
      out.println(checkTable("Import",inTable0332,  "0332", inList.getInt("LGIT0332"), inList.getString("CHECKTAB")));
      out.println(checkTable("Import",inTable1000,  "1000", inList.getInt("LGIT1000"), inList.getString("CHECKTAB")));

      if( propValues.getProperty("jco.perform.display_tab").equalsIgnoreCase("Y") ) {
          ask("\n\nHit return key to display internal tables on screen",null);
          // Prints every table parameter in short format, values only, one per line.
          for(int i = 0; i < tables.getFieldCount(); i++) {
            out.println("\n\nTable: " + tables.getName(i));
            displayParameters(tables,i,false);
          }
      }

      finalizeCall();

      if( numberOfCalls > numberOfCall+1) {
        ask("\n\n\nHit return key for next RFC call",null);
        out.println("\n\n");
      }
      numberOfCall++;
    }
    out.println("\n\n" + rhomb2 + " SAP JCo TEST - " + PERFORMANCE_TEST + " " + rhomb2 + "\n\n");
  }

  private static void runSapguiTest() {

    out.println("\n\n" + rhomb1 + " SAP JCo TEST - " + RFC_WITH_SAPGUI + " " + rhomb1 + "\n\n");

    numberOfCall = 0;
    while (numberOfCall < numberOfCalls ) {
      out.println("Not implemented, yet.");
      if( numberOfCalls > numberOfCall+1) {
        ask("\n\n\nHit return key for next RFC call",null);
        out.println("\n\n");
      }
      numberOfCall++;
    }
    out.println("\n\n" + rhomb2 + " SAP JCo TEST - " + RFC_WITH_SAPGUI + " " + rhomb2 + "\n\n");
  }

  /**
   * Fills IMPORTSTRUCT with one fixed value per field, copies it into RFCTABLE, then prints the
   * import structure, the returned ECHOSTRUCT and the table.
   */
  private static void runStructureTest() {

    out.println("\n\n" + rhomb1 + " SAP JCo TEST - " + STRUCTURE_TEST + " " + rhomb1 + "\n\n");

    numberOfCall = 0;
    while (numberOfCall < numberOfCalls ) {

      initCall("STFC_STRUCTURE");

      JCO.ParameterList params;
      JCO.Structure strucIn;

      params = function.getImportParameterList();
      strucIn = params.getStructure("IMPORTSTRUCT");
      strucIn.setValue(1E06,"RFCFLOAT");
      strucIn.setValue("A","RFCCHAR1");
      strucIn.setValue(1000,"RFCINT2");
      strucIn.setValue(10,"RFCINT1");
      strucIn.setValue("EXT.","RFCCHAR4");
      strucIn.setValue(100000,"RFCINT4");
      // Three raw bytes for the RFCHEX3 field.
      strucIn.setValue(new byte[]{(byte)49, (byte)50, (byte)51},"RFCHEX3");
      strucIn.setValue("BC","RFCCHAR2");
      strucIn.setValue("124500","RFCTIME");
      strucIn.setValue("19960924","RFCDATE");
      strucIn.setValue("01234567890123456789012345678901234567890123456789","RFCDATA1");
      strucIn.setValue("01234567890123456789012345678901234567890123456789","RFCDATA2");

      JCO.Table table = function.getTableParameterList().getTable("RFCTABLE");
      // Copies the filled structure into RFCTABLE with copyFrom, so the table goes out with the
      // same field values.
      table.copyFrom(strucIn);

      try {
        client.execute(function);
      } catch (Throwable execute) {
        out.println("STFC_STRUCTURE call failed, error message: \n");
        displayException(execute);
        System.exit(1);
        return;
      }

      out.println("Import Parameter IMPORTSTRUCT:\n");
      // Index 0 prints the first parameter of each list. Long format adds field names and, for
      // tables, line numbers.
      displayParameters(params,0,true);
      params = function.getExportParameterList();
      out.println("\nExport Parameter ECHOSTRUCT:\n");
      displayParameters(params,0,true);

      out.println("\nInternal Table RFCTABLE:");
      displayParameters(function.getTableParameterList(),0,true);


      finalizeCall();
      if( numberOfCalls > numberOfCall+1) {
        ask("\n\n\nHit return key for next RFC call",null);
        out.println("\n\n");
      }
      numberOfCall++;
    }
    out.println("\n\n" + rhomb2 + " SAP JCo TEST - " + STRUCTURE_TEST + " " + rhomb2 + "\n\n");
  }


  /**
   * Runs a transactional call. It creates a TID, executes with it, reconnects if the connection is
   * gone, then confirms the TID. TidManager records each TID as CREATED and then CONFIRMED in the
   * file trfctest.tid.
   */
  private static void runTranRfcTest() {

    TidManager tidManager = new TidManager("trfctest.tid");

    out.println("\n\n" + rhomb1 + " SAP JCo TEST - " + TRANSACTIONAL_RFC + " " + rhomb1 + "\n\n");

    numberOfCall = 0;
    while (numberOfCall < numberOfCalls ) {

      initCall("STFC_WRITE_TO_TCPIC");

      JCO.Table table = function.getTableParameterList().getTable("TCPICDAT");
      // Appends 10 rows per call. The row index and call index in each line keep rows from
      // different calls distinct, for example "Line No 3 ASYN-Test - 1 : ..." for row 3 of the
      // second call.
      for (int i = 0; i<10; i++) {
        table.appendRow();
        table.setValue("Line No " + i + " ASYN-Test - " + numberOfCall + " :  12345678901234567890123456789012","LINE");
      }
      
      // Create a transaction id
      String tid = null;
      try {
        // The TID is created and recorded before execute, so it exists in the TID file even if the
        // call then fails.
        tid = client.createTID();
        tidManager.update_TID(tid, "CREATED");
      } catch (Throwable createTID) {
        out.println("createTID call failed, error message: \n");
        displayException(createTID);
        System.exit(1);
        return;
      }

      try {
        client.execute(function,tid);
      } catch (Throwable execRFC) {
        out.println("STFC_WRITE_TO_TCPIC call failed, error message: \n");
        displayException(execRFC); 
        System.exit(1);
        return;
      }

      // Confirmation needs a live connection. A new client is built from propValues alone and the
      // repository pool is left as it was.
      if ( !client.isAlive() ) {
        // Reconnect if the connection was lost
        try {
        client = JCO.createClient(propValues);
        client.connect();
        } catch (Throwable createClient) {
          out.println("Cannot create client, error message: \n");
          displayException(createClient);
          System.exit(1);
          return;
        }
      }

      try {
        // Confirm the TID after its successful processing on the server
        client.confirmTID(tid);
        // Recorded only after confirmTID returns without error.
        tidManager.update_TID(tid, "CONFIRMED");
      } catch (Throwable confirmTID) {
        out.println("confirmTID call failed, error message: \n");
        displayException(confirmTID);
        System.exit(1);
        return;
      }

      finalizeCall();
      if( numberOfCalls > numberOfCall+1) {
        ask("\n\n\nHit return key for next RFC call",null);
        out.println("\n\n");
      }
      numberOfCall++;
    }
    out.println("\n\n" + rhomb2 + " SAP JCo TEST - " + TRANSACTIONAL_RFC + " " + rhomb2 + "\n\n");
  }

  /**
   * Turns the user-facing keys into the keys JCO.createClient reads. It also sets the call count
   * and trace level, and routes logon data to the main client or to the repository settings.
   * initCall runs it only on the first call of each test.
   */
  private static void correctProperties() {

    numberOfCalls = 
      Integer.parseInt(propValues.getProperty("jco.run.number_of_calls"));

    // Type 3 keeps only one addressing mode in propValues. The keys of the other mode are removed
    // so none are left over from an earlier run.
    if( propValues.getProperty("jco.client.type").equals("3") ){
      if( propValues.getProperty("jco.client.load_balancing").
equalsIgnoreCase("N") ) {
        propValues.setProperty("jco.client.ashost", 
          propValues.getProperty("jco.client.iashost"));
        propValues.setProperty("jco.client.sysnr", 
          propValues.getProperty("jco.client.isysnr"));
        propValues.remove("jco.client.r3name");
        propValues.remove("jco.client.mshost");
        propValues.remove("jco.client.group");
      } else {
        propValues.setProperty("jco.client.r3name", 
          propValues.getProperty("jco.client.ir3name"));
        propValues.setProperty("jco.client.mshost", 
          propValues.getProperty("jco.client.imshost"));
        propValues.setProperty("jco.client.group", 
          propValues.getProperty("jco.client.igroup"));
        propValues.remove("jco.client.ashost");
        propValues.remove("jco.client.sysnr");
      }
    }

    // Gateway keys are set for type 2 here and for type E below. dest is removed for every other
    // type.
    if( propValues.getProperty("jco.client.type").equals("2")) {
      propValues.setProperty("jco.client.dest", 
        propValues.getProperty("jco.client.idest"));
      propValues.setProperty("jco.client.gwhost", 
        propValues.getProperty("jco.client.igwhost"));
      propValues.setProperty("jco.client.gwserv", 
        propValues.getProperty("jco.client.igwserv"));
      propValues.remove("jco.client.tpname");
    } else {
      propValues.remove("jco.client.dest");
    }

    // A registered program uses tpid as tpname. Otherwise the partner program name and host are
    // copied.
    if( propValues.getProperty("jco.client.type").equalsIgnoreCase("E")) {
      if ( propValues.getProperty("jco.client.registprog").equalsIgnoreCase("y") ) {
        propValues.setProperty("jco.client.tpname", 
          propValues.getProperty("jco.client.tpid"));
      } else {
        propValues.setProperty("jco.client.tpname", 
          propValues.getProperty("jco.client.itpname"));
        propValues.setProperty("jco.client.tphost", 
          propValues.getProperty("jco.client.itphost"));
      }
      propValues.setProperty("jco.client.gwhost", 
        propValues.getProperty("jco.client.igwhost"));
      propValues.setProperty("jco.client.gwserv", 
        propValues.getProperty("jco.client.igwserv"));
    }

    if( propValues.getProperty("jco.client.type").equalsIgnoreCase("F")) {
      propValues.setProperty("jco.client.profile_name", 
        propValues.getProperty("jco.client.iprofile_name"));
    }

    // SNC on sets snc_mode to "1" with library and partner name. Off removes all three SNC keys.
    if( propValues.getProperty("jco.client.isnc_mode").
equalsIgnoreCase("Y") ) {
      propValues.setProperty("jco.client.snc_mode", "1");
      propValues.setProperty("jco.client.snc_lib", 
        propValues.getProperty("jco.client.isnc_lib"));
      propValues.setProperty("jco.client.snc_partnername",
        propValues.getProperty("jco.client.isnc_partnername"));
    } else {
      propValues.remove("jco.client.snc_mode");
      propValues.remove("jco.client.snc_lib");
      propValues.remove("jco.client.snc_partnername");
    }

    if( propValues.getProperty("jco.client.iabap_debug").
equalsIgnoreCase("Y") ) {   
      propValues.setProperty("jco.client.abap_debug", "1");
    } else {
      propValues.setProperty("jco.client.abap_debug", "0");
    }

    // Maps two answers onto three values. iuse_sapgui N gives "0". Any other iuse_sapgui value
    // with sapgui_invisible N gives "1", and otherwise "2". For example Y and Y give "2".
    if ( propValues.getProperty("jco.client.iuse_sapgui").
equalsIgnoreCase("N") ) {
      propValues.setProperty("jco.client.use_sapgui", "0");
    } else if ( propValues.getProperty("jco.client.sapgui_invisible").
equalsIgnoreCase("N") ) {
      propValues.setProperty("jco.client.use_sapgui", "1");
    } else {
      propValues.setProperty("jco.client.use_sapgui", "2");
    }

    if( propValues.getProperty("jco.client.itrace").
equalsIgnoreCase("Y") ) {   
      propValues.setProperty("jco.client.trace", "1");
    } else {
      propValues.setProperty("jco.client.trace", "0");
    }

    // Applied to the JCo library at once. A level above 0 also sets the trace output path to the
    // working directory.
    int curTraceLevel = Integer.parseInt(propValues.getProperty( 
      "jco.client.jco_trace_level"));
    JCO.setTraceLevel(curTraceLevel);
    if ( curTraceLevel > 0 ) {
      JCO.setTracePath(".");
    }

    // For type E, logon data and the application server go only into propReposValues, so the main
    // client gets no logon keys. For other types they go into propValues, which then serves both
    // the client and the repository pool.
    if( propValues.getProperty("jco.client.type").equalsIgnoreCase("E") ) {   
      propReposValues.setProperty( "jco.client.client", 
        propValues.getProperty("jco.client.iclient"));
      propReposValues.setProperty( "jco.client.user", 
        propValues.getProperty("jco.client.iuser"));
      propReposValues.setProperty( "jco.client.passwd", 
        propValues.getProperty("jco.client.ipasswd"));
      propReposValues.setProperty( "jco.client.lang", 
        propValues.getProperty("jco.client.ilang"));
      propReposValues.setProperty( "jco.client.ashost", 
        propValues.getProperty("jco.client.iashost"));
      propReposValues.setProperty( "jco.client.sysnr", 
        propValues.getProperty("jco.client.isysnr"));
    } else {
      propValues.setProperty( "jco.client.client", 
        propValues.getProperty("jco.client.iclient"));
      propValues.setProperty( "jco.client.user", 
        propValues.getProperty("jco.client.iuser"));
      propValues.setProperty( "jco.client.passwd", 
        propValues.getProperty("jco.client.ipasswd"));
      propValues.setProperty( "jco.client.lang", 
        propValues.getProperty("jco.client.ilang"));
    }

  }




  /**
   * Sets up the connection and a new function object for one call. Settings are derived on call 0.
   * A new client, pool and repository are made on call 0 or on every call when close_connect is Y.
   * The function is always rebuilt from the repository template.
   */
  private static void initCall( String functionName ) {

    // Derived once per test run, since the settings cannot change between calls of a run.
    if( numberOfCall == 0 ) {
      correctProperties();
    }

    // Pairs with finalizeCall: for example, with 3 calls and close_connect N the pool is added at
    // call 0 and removed after call 2. With close_connect Y it is added and removed on every call.
    if( propValues.getProperty("jco.run.close_connect").equalsIgnoreCase("y") || (numberOfCall == 0) ) {
      try {
        client = JCO.createClient(propValues);
        client.connect();
      } catch (Throwable createClient) {
        out.println("Cannot create client, error message: \n");
        displayException(createClient);
        System.exit(1);
        return;
      }

      if (propValues.getProperty("jco.client.type").equalsIgnoreCase("E")){
        // Pool of up to 10 repository connections. Type E uses the separate logon settings from
        // propReposValues.
        JCO.addClientPool(REPOS_CLIENTS, 10, propReposValues);
      } else {  
        JCO.addClientPool(REPOS_CLIENTS, 10, propValues);
      }
      myRepos = JCO.createRepository("MYRepository", REPOS_CLIENTS);
    }

    try {
      // A new JCO.Function is built for every call, so each call starts with fresh parameter
      // lists.
      IFunctionTemplate ft = myRepos.getFunctionTemplate(functionName);
      if( ft != null ) {
        function = new JCO.Function(ft);
      } else {
        // A missing template is raised as an exception so that it takes the same report-and-exit
        // path as a lookup failure.
        throw new RuntimeException("No meta data are available for " + functionName);
      }
    } catch (Throwable getFT) {
      out.println("Cannot get function object of " + functionName + ", "
        + "error message: \n");
      displayException(getFT);
      // Disconnects before exiting if a client was created.
      if ( client != null) {
        // Try to disconnect
        client.disconnect();
      }
      System.exit(1);
      return;
    }
  }

  /**
   * Prints parameter i of a record by recursion. A structure recurses over its fields. A table
   * walks its rows from firstRow with nextRow and recurses over each column. Any other type prints
   * its string value, with the field name in long format.
   */
  protected static void displayParameters(JCO.Record pl, int i, boolean longFormat) {

    int paraType = pl.getType(i);

    switch (paraType) {
      // structure
      case 17:
        JCO.Structure struc = pl.getStructure(i);
        for( int j = 0; j < struc.getFieldCount(); j++) {
          displayParameters(struc, j, longFormat);
        }
        break;
      // table
      case 99:
        JCO.Table tab = pl.getTable(i);
        // Empty tables print nothing.
        if (!tab.isEmpty()) {
          tab.firstRow();
          for( int k = 0; k < tab.getNumRows(); k++){
            // Line numbers are shown 1-based and only in long format.
            if( longFormat ) out.println("\nLine No.: " + (k+1));
            for (int l = 0; l < tab.getNumColumns(); l++) {
              displayParameters(tab, l, longFormat);
            }
            tab.nextRow();
          }
        }
        break;
      // invalid type
      case -1:
        out.println("Parameter " + pl.getName(i) + " has invalid type " + pl.getType(i));
        break;
      default:
        if( longFormat ) { 
          out.println(pl.getName(i) + ": " + pl.getString(i));
        } else { 
          out.println(pl.getString(i));
        }
        break;
    }
  }

  /**
   * Disconnects and removes the repository pool when close_connect is Y, or when this is the last
   * call, numberOfCall+1 equal to numberOfCalls. With 1 call, the first call is also the last. A
   * failure ends the program with status 1.
   */
  private static void finalizeCall() {
    if( propValues.getProperty("jco.run.close_connect").equalsIgnoreCase("y") || (numberOfCall+1 == numberOfCalls) ) {
       try {
        client.disconnect();
        JCO.removeClientPool(REPOS_CLIENTS);
       } catch (Throwable disconnect) {
          out.println("Cannot disconnect clients, error message: \n");
          displayException(disconnect);
          System.exit(1);
          return;
       }
    }
  }

  /**
   * Returns a one-line report for one table. A row count different from tablines is an error. With
   * chktab other than Y, only the count is reported. Otherwise every field is checked against the
   * digit pattern from fillTable, and the report stops at the first mismatch with a 1-based line
   * and the position.
   */
  private static String checkTable(String type,JCO.Table tab, String lgth, int tablines, String chktab) {

    int numRows = tab.getNumRows();
    String s = type + " table (length " + lgth + "):";

    if (numRows != tablines) {
      s += "  ERROR:  #Lines = " + numRows + "  Expected: " + tablines;
    } else if (!chktab.toUpperCase().equals("Y"))
      s += "  #Lines = " + numRows + ": OK,  Contents: NO CHECK";
    else {
      // An empty table with the expected zero rows skips the content check and is reported OK.
      if (!tab.isEmpty()) {
        String text     = "";
        int    position = 0;
        int    digit    = 0;
        int    j        = 0;
        for (int k = 0; k < numRows; k++) {
          tab.setRow(k);
          for (int l = 0; l < tab.getNumColumns(); l++) {
            text = tab.getString(l);
            int n = 0;
            // Column 0 starts checking at position 40, skipping the header text that fillTable
            // writes there.
            if (l == 0) n = 40;
            for (int m = n; m < text.length(); m++) {
              j = m % 10;
              // Each position m must hold the digit m % 10. For example, position 57 must be "7".
              // The report shows the found character, then the expected one.
              if (!text.substring(m,m+1).equals(String.valueOf(j))) {
                s += " ERROR at line " + (k+1) + " position " + m + ":  " + text.substring(m,m+1) + "/" + j;
                return s;
              }
            }
            // A field shorter than its declared length is also an error. A column-0 text shorter
            // than 40 is reported at position 40, digit 0. Otherwise the report uses the end of
            // the text, for example length 305 gives position 305, digit 5.
            if (text.length() < tab.getField(l).getLength()) {
              if (l == 0 && text.length() < 40) {
                position = 40;
                digit    = 0;
              }
              else {
                position = text.length();
                digit    = text.length() % 10;
              }
              s += " ERROR at line " + (k+1) + " position " + position + ":   /" + digit;
              return s;
            }
          }
        }
      }
      s += "  #Lines = " + numRows + ": OK,  Contents: OK";
    }
    return s;
  }

  /**
   * Replaces the table with tablines rows in the pattern checkTable verifies. Counts below 1
   * return at once and leave the table as it was.
   */
  private static void fillTable(JCO.Table tab, int tablines) {

    if (tablines <  1) return;

    tab.deleteAllRows();
    tab.appendRows(tablines);
    for (int k = 0; k < tablines; k++) {
      tab.setRow(k);
      int    n    = 0;
      // The header names the table line length and the 1-based row number. Spaces pad it to 40
      // characters so the digits of column 0 start at position 40.
      String text = "Line Length: " + tab.getTabLength() + " Line No.: " + (k+1);
      for (n = text.length(); n < 40; n++) text += " ";
      n = 0;
      for (int l = 0; l < tab.getNumColumns(); l++) {
        // Column 0 keeps the header and continues from position 40. Other columns start empty at
        // position 0.
        if (l == 0) n = 40;
        else {
          n    = 0;
          text = "";
        }
        // Appends digit m % 10 up to the field's declared length. For a 332-character field this
        // gives "0" at position 40 through "1" at position 331.
        for (int m = n; m < tab.getField(l).getLength(); m++) {
          text += String.valueOf(m%10);
        }
        tab.setValue(text,l);
      }
    }
  }
}
