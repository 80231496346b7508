/*
 * STAND-IN for an SAP system, which cannot be had here. It listens on 127.0.0.1 only: as the
 * gateway and application server on port 3300+NN for system number NN, and as the message server
 * on port 3600+NN. It checks the logon (client, user, password, language) against its settings,
 * answers the metadata requests of repositories from its function interfaces, and runs the
 * function modules RFC_PING, RFC_SYSTEM_INFO, STFC_CONNECTION, STFC_PERFORMANCE, STFC_STRUCTURE
 * and STFC_WRITE_TO_TCPIC itself, computed from their input, its settings, the host and the time
 * zone. A transaction ID is executed once and forgotten when it is confirmed.
 * As the gateway it lets RFC server programs register a program ID, and routes the calls of a
 * client that names it (tpname) to such a program, with its callbacks, TIDs and the caller's
 * logon data. It can itself call a function in a registered program, as an SAP system would,
 * answering the program's callbacks with its own function modules: on its console,
 *
 *   call <program ID> <function> [<import>=<value> | <import>="<value>" ...]
 *
 * The messages are those of the RFC library stand-in, com.sap.mw.jco.rfc.RfcLibrary.
 *
 *   java -cp target/sapjco.jar standin.SapSystem [settings file]
 *
 * Without a settings file it takes sapsystem.properties and functions.txt beside this class.
 */
package standin;

import com.sap.mw.jco.JCO;
import com.sap.mw.jco.rfc.RfcLibrary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps all of its state in memory within one process: executed transaction IDs, free
 * registrations and the count of running calls live only in fields of this object, so a restart
 * forgets them, whereas an SAP system records executed transaction IDs in its database. Function
 * interfaces come only from the functions file, and any function module called here other than the
 * six it computes is refused with a system failure.
 */
public class SapSystem {

  private static final List TYPE_NAMES = Arrays.asList(new String[] {
    "CHAR", "DATE", "TIME", "BYTE", "FLOAT", "INT", "INT2", "INT1", "STRUCTURE", "STRING", "TABLE"});
  private static final int[] TYPE_CODES = {0, 1, 3, 4, 7, 8, 9, 10, 17, 29, 99};
  private static final Object[] OK = {"OK"};

  private Properties settings;
  private PrintStream log;
  private JCO.BasicRepository repository = new JCO.BasicRepository("STANDIN");
  private ServerSocket gateway;
  private ServerSocket messageServer;
  /** the TIDs executed and not yet confirmed */
  private Hashtable tids = new Hashtable();
  /** the connections of the registered programs that are free, by program ID */
  private Hashtable registrations = new Hashtable();
  private int activeCalls = 0;

  /** Starts the system with the settings; the functions file is looked for in dir, then beside this class. */
  public SapSystem(Properties settings, File dir, PrintStream log) throws IOException {
    this.settings = settings;
    this.log = log;
    String functions = settings.getProperty("functions");
    File file = new File(dir, functions);
    readFunctions(file.exists() ? new FileInputStream(file) : SapSystem.class.getResourceAsStream(functions));
    int sysnr = Integer.parseInt(settings.getProperty("sysnr"));
    InetAddress loopback = InetAddress.getByName("127.0.0.1");
    gateway = listen(new ServerSocket(3300 + sysnr, 50, loopback));
    messageServer = listen(new ServerSocket(3600 + sysnr, 50, loopback));
  }

  public static void main(String[] args) throws IOException {
    Properties settings = new Properties();
    InputStream in = (args.length > 0) ? new FileInputStream(args[0])
                                       : SapSystem.class.getResourceAsStream("sapsystem.properties");
    settings.load(in);
    in.close();
    SapSystem system = new SapSystem(settings, (args.length > 0) ? new File(args[0]).getAbsoluteFile().getParentFile() : null, System.out);
    system.log("stand-in SAP system " + settings.getProperty("sid") + " " + settings.getProperty("sysnr")
               + ": gateway 127.0.0.1:" + system.gateway.getLocalPort()
               + ", message server 127.0.0.1:" + system.messageServer.getLocalPort());
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    for (String line = console.readLine(); line != null; line = console.readLine()) {
      system.command(line.trim());
    }
  }

  /** Runs a console command: call &lt;program ID&gt; &lt;function&gt; [&lt;import&gt;=&lt;value&gt; ...]. */
  public void command(String line) {
    String[] word = line.split("\\s+", 4);
    if (word.length < 3 || !word[0].equals("call")) {
      if (line.length() > 0) {
        log("usage: call <program ID> <function> [<import>=<value> | <import>=\"<value>\" ...]");
      }
      return;
    }
    JCO.MetaData template = (JCO.MetaData) repository.getFunctionTemplate(word[2]);
    if (template == null) {
      log("function " + word[2] + " unknown");
      return;
    }
    JCO.Function function = new JCO.Function(template);
    Matcher imports = Pattern.compile("(\\w+)=(\"([^\"]*)\"|\\S*)").matcher(word.length > 3 ? word[3] : "");
    while (imports.find()) {
      function.getImportParameterList().setValue(imports.group(3) != null ? imports.group(3) : imports.group(2), imports.group(1));
    }
    Object[] reply = callProgram(word[1], function);
    if ("ERROR".equals(reply[0])) {
      log(word[2] + " in " + word[1] + " failed: (" + reply[1] + ") " + reply[2] + ": " + reply[3]);
      return;
    }
    print(word[2] + " ", ((JCO.Function) reply[1]).getExportParameterList());
  }

  private void print(String prefix, JCO.Record record) {
    for (int i = 0; i < record.getFieldCount(); i++) {
      if (record.isStructure(i)) {
        print(prefix + record.getName(i) + "-", record.getStructure(i));
      } else if (!record.isTable(i)) {
        log(prefix + record.getName(i) + ": " + record.getString(i));
      }
    }
  }

  /**
   * Calls the function in a program registered under the program ID, as this system, and
   * returns the reply; the program's callbacks run here.
   */
  private Object[] callProgram(String programID, JCO.Function function) {
    String[] caller = settings.getProperty("caller").trim().split("\\s+");
    Properties attributes = new Properties();
    attributes.setProperty("client", caller[0]);
    attributes.setProperty("user", caller[1]);
    attributes.setProperty("lang", (String) list("languages").get(0));
    attributes.setProperty("sysid", settings.getProperty("sid"));
    attributes.setProperty("release", settings.getProperty("release"));
    Session session = new Session(null);
    session.logon = attributes;
    for (RfcLibrary.Connection program = take(programID); program != null; program = take(programID)) {
      Object[] reply;
      try {
        program.call(new Object[] {"OPEN", attributes}, null);
        reply = program.call(new Object[] {"CALL", function, null}, session);
      } catch (IOException ex) {
        program.close();
        continue;
      }
      try {
        program.call(new Object[] {"CLOSE"}, null);
        release(programID, program);
      } catch (IOException ex) {
        program.close();
      }
      return reply;
    }
    return RfcLibrary.error(102, "RFC_ERROR_COMMUNICATION", "Program " + programID + " is not registered");
  }

  /** Takes a free connection of a program registered under the program ID, or returns null. */
  private RfcLibrary.Connection take(String programID) {
    synchronized (registrations) {
      Vector free = (Vector) registrations.get(programID);
      return (free == null || free.isEmpty()) ? null : (RfcLibrary.Connection) free.remove(0);
    }
  }

  private void release(String programID, RfcLibrary.Connection program) {
    synchronized (registrations) {
      Vector free = (Vector) registrations.get(programID);
      if (free == null) {
        registrations.put(programID, free = new Vector());
      }
      free.addElement(program);
    }
  }

  /** Sends a request over a connection and returns its reply; the requests that come back meanwhile are relayed to the other connection. */
  private static Object[] forward(final RfcLibrary.Connection from, final RfcLibrary.Connection to, Object[] request) throws IOException {
    return to.call(request, new RfcLibrary.Handler() {
      public Object[] handle(Object[] callback) {
        try {
          return forward(to, from, callback);
        } catch (IOException ex) {
          return RfcLibrary.error(102, "RFC_ERROR_COMMUNICATION", "Partner of the callback lost");
        }
      }
    });
  }

  private void log(String text) {
    log.println("[" + settings.getProperty("sid") + "] " + text);
  }

  private List list(String key) {
    return Arrays.asList(settings.getProperty(key, "").trim().split("\\s+"));
  }

  private ServerSocket listen(final ServerSocket socket) {
    new Thread("listener " + socket.getLocalPort()) {
      public void run() {
        try {
          for (;;) {
            Thread session = new Thread(new Session(new RfcLibrary.Connection(socket.accept())), "session");
            session.setDaemon(true);
            session.start();
          }
        } catch (IOException ex) {
          // the socket was closed
        }
      }
    }.start();
    return socket;
  }

  /** Reads the function interfaces and structures of the functions file into the repository. */
  private void readFunctions(InputStream in) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    Hashtable lengths = new Hashtable();
    JCO.MetaData meta = null;
    String name = null;
    boolean function = false;
    int offset = 0;
    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
      String[] word = line.trim().split("\\s+");
      if (word[0].length() == 0 || word[0].startsWith("#")) {
        continue;
      }
      if (word[0].equals("STRUCTURE") || word[0].equals("FUNCTION")) {
        name = word[1];
        meta = new JCO.MetaData(name);
        function = word[0].equals("FUNCTION");
        offset = 0;
        if (function) {
          repository.addFunctionInterfaceToCache(meta);
        } else {
          repository.addStructureDefinitionToCache(meta);
        }
        continue;
      }
      int first = function ? 1 : 0;
      int type = TYPE_CODES[TYPE_NAMES.indexOf(word[first + 1])];
      boolean nested = (type == 17 || type == 99);
      int length = nested ? ((Integer) lengths.get(word[first + 2])).intValue() : Integer.parseInt(word[first + 2]);
      int flags = !function ? 0 : word[0].equals("IMPORT") ? 1 : word[0].equals("EXPORT") ? 2 : 4;
      meta.addInfo(word[first], type, length, offset, 0, null, null, flags, nested ? word[first + 2] : null, null);
      offset += length;
      lengths.put(name, new Integer(offset));
    }
    reader.close();
  }

  /**
   * The connection of a partner: its requests are answered until it closes, or relayed to the
   * registered program it opened. A program that registers leaves its connection to the gateway.
   */
  private class Session implements Runnable, RfcLibrary.Handler {

    private RfcLibrary.Connection connection;
    private Properties logon;
    private RfcLibrary.Connection program;
    private String programID;

    Session(RfcLibrary.Connection connection) {
      this.connection = connection;
    }

    public void run() {
      boolean registered = false;
      try {
        for (;;) {
          Object[] request = connection.read();
          Object[] reply = (program != null) ? relay(request) : handle(request);
          connection.write(reply);
          registered = "REGISTER".equals(request[0]) && "OK".equals(reply[0]);
          if (registered) {
            log("program " + request[1] + " registered");
            release((String) request[1], connection);
          }
          if (registered || "CLOSE".equals(request[0])) {
            break;
          }
        }
      } catch (IOException ex) {
        if (program != null) {
          relay(new Object[] {"CLOSE"});
        }
      } finally {
        if (!registered) {
          connection.close();
        }
      }
    }

    /** Relays a request to the registered program and returns its reply. */
    private Object[] relay(Object[] request) {
      try {
        Object[] reply = forward(connection, program, request);
        if ("CLOSE".equals(request[0])) {
          release(programID, program);
          program = null;
        }
        return reply;
      } catch (IOException ex) {
        program.close();
        program = null;
        return "CLOSE".equals(request[0]) ? OK
          : RfcLibrary.error(102, "RFC_ERROR_COMMUNICATION", "Connection to program " + programID + " lost");
      }
    }

    public Object[] handle(Object[] request) {
      String op = (String) request[0];
      try {
        if (op.equals("LOGON_GROUP")) {
          return logonGroup((String) request[1], (String) request[2]);
        } else if (op.equals("OPEN")) {
          return open((Properties) request[1]);
        } else if (op.equals("CLOSE") || op.equals("REGISTER")) {
          return OK;
        } else if (logon == null) {
          return RfcLibrary.error(102, "RFC_ERROR_COMMUNICATION", "Not logged on");
        } else if (op.equals("METADATA")) {
          return new Object[] {"OK", repository.getFunctionTemplate((String) request[1])};
        } else if (op.equals("CALL")) {
          return call((JCO.Function) request[1], (String) request[2]);
        } else if (op.equals("CONFIRM_TID")) {
          tids.remove(request[1]);
          log("TID " + request[1] + " confirmed");
          return OK;
        }
        return RfcLibrary.error(104, "RFC_ERROR_SYSTEM_FAILURE", "Request " + op + " unknown");
      } catch (JCO.Exception ex) {
        return RfcLibrary.error(ex.getGroup(), ex.getKey(), ex.getMessage());
      } catch (RuntimeException ex) {
        return RfcLibrary.error(104, "RFC_ERROR_SYSTEM_FAILURE", ex.toString());
      }
    }

    private Object[] logonGroup(String sid, String group) {
      if (!sid.equals(settings.getProperty("sid")) || !list("groups").contains(group)) {
        return RfcLibrary.error(102, "RFC_ERROR_COMMUNICATION", "Logon group " + group + " of system " + sid + " not found");
      }
      return new Object[] {"OK", settings.getProperty("host"), settings.getProperty("sysnr")};
    }

    private Object[] open(Properties properties) {
      String tpname = properties.getProperty("tpname");
      if (tpname != null) {
        Properties attributes = new Properties();
        attributes.setProperty("client", properties.getProperty("client", ""));
        attributes.setProperty("user", properties.getProperty("user", ""));
        attributes.setProperty("lang", properties.getProperty("lang", ""));
        programID = tpname;
        for (program = take(tpname); program != null; program = take(tpname)) {
          Object[] reply = relay(new Object[] {"OPEN", attributes});
          if (program != null) {
            log("program " + tpname + " opened");
            return reply;
          }
        }
        return RfcLibrary.error(102, "RFC_ERROR_COMMUNICATION", "Program " + tpname + " is not registered");
      }
      String dest = properties.getProperty("dest");
      if (dest != null && !list("destinations").contains(dest)) {
        return RfcLibrary.error(102, "RFC_ERROR_COMMUNICATION", "Partner " + dest + " not reached: destination unknown");
      }
      String client = properties.getProperty("client", "");
      String user = properties.getProperty("user", "").toUpperCase();
      String lang = properties.getProperty("lang", "");
      if (lang.length() == 0) {
        lang = (String) list("languages").get(0);
      }
      // Passwords are read in plain text from the settings under the key user.<client>.<USER>,
      // whereas an SAP system keeps only hashes of them.
      String password = settings.getProperty("user." + client + "." + user);
      String refused = !list("clients").contains(client) ? "Client " + client + " is not available in this system"
        : (password == null || !password.equals(properties.getProperty("passwd"))) ? "Name or password is incorrect (repeat logon)"
        : !list("languages").contains(lang) ? "Language " + lang + " is not installed" : null;
      if (refused != null) {
        log("logon " + client + "/" + user + "/" + lang + " refused: " + refused);
        return RfcLibrary.error(103, "RFC_ERROR_LOGON_FAILURE", refused);
      }
      logon = new Properties();
      logon.setProperty("client", client);
      logon.setProperty("user", user);
      logon.setProperty("lang", lang);
      // A requested ABAP debugger is only logged: the logon goes ahead as usual and no debugger is
      // started, unlike an SAP system, which opens the debugger in SAPGUI for the user.
      log("logon " + client + "/" + user + "/" + lang + (dest != null ? " through destination " + dest : "")
          + ("1".equals(properties.getProperty("abap_debug")) ? ", ABAP debugger requested (no SAPGUI here)" : ""));
      return OK;
    }

    private Object[] call(JCO.Function function, String tid) {
      if (tid != null && tids.containsKey(tid)) {
        log(function.getName() + ": TID " + tid + " executed already");
        return new Object[] {"OK", function};
      }
      synchronized (SapSystem.this) {
        activeCalls++;
      }
      try {
        run(function);
      } finally {
        synchronized (SapSystem.this) {
          activeCalls--;
        }
      }
      if (tid != null) {
        tids.put(tid, function.getName());
      }
      return new Object[] {"OK", function};
    }

    private void run(JCO.Function function) {
      String name = function.getName();
      log(logon.getProperty("client") + "/" + logon.getProperty("user") + " calls " + name);
      JCO.ParameterList imports = function.getImportParameterList();
      JCO.ParameterList exports = function.getExportParameterList();
      JCO.ParameterList tables = function.getTableParameterList();
      if (name.equals("RFC_PING")) {
        return;
      } else if (name.equals("RFC_SYSTEM_INFO")) {
        systemInfo(exports);
      } else if (name.equals("STFC_CONNECTION")) {
        exports.setValue(imports.getString("REQUTEXT"), "ECHOTEXT");
        exports.setValue(responseText(), "RESPTEXT");
      } else if (name.equals("STFC_PERFORMANCE")) {
        String check = imports.getString("CHECKTAB");
        String text0332 = checkTable(tables.getTable("ITAB0332"), imports.getInt("LGIT0332"), check);
        String text1000 = checkTable(tables.getTable("ITAB1000"), imports.getInt("LGIT1000"), check);
        boolean ok = text0332.endsWith("OK") && text1000.endsWith("OK");
        exports.setValue(text0332, "TEXT0332");
        exports.setValue(text1000, "TEXT1000");
        exports.setValue(ok ? "O" : "E", "EXITCODE");
        if (ok) {
          fillTable(tables.getTable("ETAB0332"), imports.getInt("LGET0332"));
          fillTable(tables.getTable("ETAB1000"), imports.getInt("LGET1000"));
        }
      } else if (name.equals("STFC_STRUCTURE")) {
        JCO.Structure in = imports.getStructure("IMPORTSTRUCT");
        exports.setValue(in, "ECHOSTRUCT");
        exports.setValue(responseText(), "RESPTEXT");
        JCO.Table table = tables.getTable("RFCTABLE");
        table.copyFrom(in);
        table.setValue(in.getDouble("RFCFLOAT") + 1, "RFCFLOAT");
        table.setValue(in.getInt("RFCINT1") + 1, "RFCINT1");
        table.setValue(in.getInt("RFCINT2") + 1, "RFCINT2");
        table.setValue(in.getInt("RFCINT4") + 1, "RFCINT4");
        table.setValue(settings.getProperty("sid"), "RFCCHAR4");
        table.setValue(new Date(), "RFCTIME");
        table.setValue(new Date(), "RFCDATE");
      } else if (name.equals("STFC_WRITE_TO_TCPIC")) {
        JCO.Table lines = tables.getTable("TCPICDAT");
        for (int i = 0; i < lines.getNumRows(); i++) {
          lines.setRow(i);
          log("TCPIC: " + lines.getString("LINE"));
        }
      } else {
        throw new JCO.Exception(104, "RFC_ERROR_SYSTEM_FAILURE", "Function module \"" + name + "\" not found");
      }
    }

    private String responseText() {
      Date now = new Date();
      return "SAP R/3 Rel. " + settings.getProperty("release") + "   Sysid: " + settings.getProperty("sid")
        + "   Date: " + new SimpleDateFormat("yyyyMMdd").format(now) + "   Time: " + new SimpleDateFormat("HHmmss").format(now)
        + "   Logon_Data: " + logon.getProperty("client") + "/" + logon.getProperty("user") + "/" + logon.getProperty("lang");
    }
  }

  private void systemInfo(JCO.ParameterList exports) {
    int workProcesses = Integer.parseInt(settings.getProperty("workprocesses"));
    synchronized (this) {
      exports.setValue(workProcesses - activeCalls, "CURRENT_RESOURCES");
    }
    exports.setValue(workProcesses, "MAXIMAL_RESOURCES");
    exports.setValue(0, "RECOMMENDED_DELAY");
    JCO.Structure info = exports.getStructure("RFCSI_EXPORT");
    InetAddress host;
    try {
      host = InetAddress.getLocalHost();
    } catch (IOException ex) {
      host = InetAddress.getLoopbackAddress();
    }
    Date now = new Date();
    TimeZone zone = TimeZone.getDefault();
    String sid = settings.getProperty("sid");
    info.setValue("011", "RFCPROTO");
    info.setValue(settings.getProperty("codepage"), "RFCCHARTYP");
    info.setValue(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LIT" : "BIG", "RFCINTTYP");
    info.setValue("IE3", "RFCFLOTYP");
    info.setValue(host.getHostName() + "_" + sid + "_" + settings.getProperty("sysnr"), "RFCDEST");
    info.setValue(host.getHostName(), "RFCHOST");
    info.setValue(sid, "RFCSYSID");
    info.setValue(sid, "RFCDATABS");
    info.setValue(settings.getProperty("dbhost"), "RFCDBHOST");
    info.setValue(settings.getProperty("dbsys"), "RFCDBSYS");
    info.setValue(settings.getProperty("release"), "RFCSAPRL");
    info.setValue(settings.getProperty("machine"), "RFCMACH");
    info.setValue(System.getProperty("os.name"), "RFCOPSYS");
    info.setValue(String.valueOf(zone.getOffset(now.getTime()) / 1000), "RFCTZONE");
    info.setValue(zone.inDaylightTime(now) ? "X" : "", "RFCDAYST");
    info.setValue(host.getHostAddress(), "RFCIPADDR");
    info.setValue(settings.getProperty("kernel"), "RFCKERNRL");
    info.setValue(host.getCanonicalHostName(), "RFCHOST2");
  }

  /** The line pattern of the performance test: a header of 40 characters in the first column, then digits. */
  private static String line(JCO.Table table, int row, int column) {
    StringBuffer text = new StringBuffer();
    if (column == 0) {
      text.append("Line Length: ").append(table.getTabLength()).append(" Line No.: ").append(row + 1);
      while (text.length() < 40) {
        text.append(' ');
      }
    }
    for (int i = text.length(); i < table.getField(column).getLength(); i++) {
      text.append((char) ('0' + i % 10));
    }
    return text.toString();
  }

  private static String checkTable(JCO.Table table, int lines, String check) {
    if (table.getNumRows() != lines) {
      return "Lines: " + table.getNumRows() + ", expected: " + lines + ": ERROR";
    } else if (!check.equalsIgnoreCase("Y")) {
      return "Lines: " + lines + ", contents not checked: OK";
    }
    for (int row = 0; row < lines; row++) {
      table.setRow(row);
      for (int column = 0; column < table.getNumColumns(); column++) {
        int from = (column == 0) ? 40 : 0;
        String text = table.getString(column);
        if (text.length() < from || !text.substring(from).equals(line(table, row, column).substring(from))) {
          return "Line " + (row + 1) + ", column " + column + ": contents ERROR";
        }
      }
    }
    return "Lines: " + lines + ", contents: OK";
  }

  private static void fillTable(JCO.Table table, int lines) {
    table.deleteAllRows();
    table.appendRows(lines);
    for (int row = 0; row < lines; row++) {
      table.setRow(row);
      for (int column = 0; column < table.getNumColumns(); column++) {
        table.setValue(line(table, row, column), column);
      }
    }
  }
}
