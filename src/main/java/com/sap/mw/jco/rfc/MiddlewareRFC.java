package com.sap.mw.jco.rfc;

import com.sap.mw.jco.JCO;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The middleware of JCO: turns its clients, servers and functions into calls of the RFC library.
 */
public class MiddlewareRFC {

  static void trace(int level, String text) {
    JCO.fireTrace(level, "[JAV-LAYER] " + text);
  }

  /** Throws the JCO.Exception of an error reply; returns any other reply. */
  static Object[] reply(Object[] reply) {
    if ("ERROR".equals(reply[0])) {
      throw new JCO.Exception(((Integer) reply[1]).intValue(), (String) reply[2], (String) reply[3]);
    }
    return reply;
  }

  static JCO.Exception communicationFailure(String what, IOException ex) {
    return new JCO.Exception(102, "JCO_ERROR_COMMUNICATION", what + ": " + ex.getMessage());
  }

  /** Returns the gateway host and service of the application server that a profile names. */
  static String[] profileGateway(String file) throws IOException {
    // Properties.load accepts the profile's "KEY = value" lines: spaces around '=' are dropped.
    Properties profile = new Properties();
    FileInputStream in = new FileInputStream(file);
    try {
      profile.load(in);
    } finally {
      in.close();
    }
    // Example: SAPLOCALHOST = localhost and SAPSYSTEM = 00 give {"localhost", "sapgw00"}.
    return new String[] {profile.getProperty("SAPLOCALHOST"), "sapgw" + profile.getProperty("SAPSYSTEM")};
  }

  /** Copies the values of the fields of one record into the fields of the same name of another. */
  static void copy(JCO.Record from, JCO.Record to) {
    // Fields are matched by name, not position, so the two records may order their fields
    // differently. Fields of the target that the source lacks keep their values.
    for (int i = 0; i < from.getFieldCount(); i++) {
      to.setValue(from.getValue(i), from.getName(i));
    }
  }

  /** Takes the exports and tables of the function in a call's reply into the function called. */
  static void takeResult(Object[] reply, JCO.Function function) {
    // reply() runs first, so an error reply throws before anything is copied. Imports are never
    // copied back.
    JCO.Function result = (JCO.Function) reply(reply)[1];
    copy(result.getExportParameterList(), function.getExportParameterList());
    copy(result.getTableParameterList(), function.getTableParameterList());
  }

  /**
   * The RFC connection of a JCO.Client, opened with its logon properties (keys without
   * the prefix "jco.client.").
   */
  public static class Client {

    private Properties properties;
    private RfcLibrary.Connection connection;

    public Client(Properties properties) {
      this.properties = properties;
    }

    /**
     * Opens the connection of the type and logs on. Type 3: an application server (ashost, sysnr),
     * or the server of a logon group (group, PUBLIC if not given) of the system r3name, asked of
     * the message server mshost. Type F: the application server (SAPLOCALHOST, SAPSYSTEM) of the
     * profile profile_name. Type 2: the destination dest, and type E: the registered program tpname,
     * of the gateway gwhost, gwserv.
     */
    public synchronized void connect() {
      // A live connection is kept as it is, so connect() may be called again safely.
      if (isAlive()) {
        return;
      }
      // Defaults to type 3. Upper-casing lets "f" and "e" match too.
      String type = properties.getProperty("type", "3").toUpperCase();
      String host = properties.getProperty("gwhost");
      String service = properties.getProperty("gwserv");
      try {
        if (type.equals("F")) {
          String[] gateway = profileGateway(properties.getProperty("profile_name"));
          host = gateway[0];
          service = gateway[1];
        } else if (!type.equals("2") && !type.equals("E")) {
          host = properties.getProperty("ashost");
          String sysnr = properties.getProperty("sysnr");
          // Without ashost, the message server chooses the host and system number.
          if (host == null) {
            Object[] server = logonGroup();
            host = (String) server[1];
            sysnr = (String) server[2];
          }
          // Example: sysnr 00 gives the gateway service "sapgw00".
          service = "sapgw" + sysnr;
        }
        trace(1, "MiddlewareRFC.Client.connect() type " + type + " to " + host + " " + service);
        connection = new RfcLibrary.Connection(host, service, "1".equals(properties.getProperty("trace")));
      } catch (IOException ex) {
        throw communicationFailure("Connect to SAP gateway failed (type " + type + ", host " + host
                                   + ", service " + service + ")", ex);
      }
      // Logon only starts once the connection is open.
      try {
        call(new Object[] {"OPEN", properties});
      } catch (JCO.Exception ex) {
        // A refused logon leaves no open connection, so isAlive() is false afterwards.
        disconnect();
        throw ex;
      }
    }

    /** Asks the message server for the application server of the logon group. */
    private Object[] logonGroup() throws IOException {
      String sid = properties.getProperty("r3name");
      RfcLibrary.Connection messageServer =
        new RfcLibrary.Connection(properties.getProperty("mshost"), "sapms" + sid, false);
      try {
        // Keeps the group's default of PUBLIC. An error reply surfaces as the system's
        // JCO.Exception, not as a communication failure.
        return reply(messageServer.call(new Object[] {"LOGON_GROUP", sid, properties.getProperty("group", "PUBLIC")}, null));
      } finally {
        messageServer.close();
      }
    }

    private Object[] call(Object[] request) {
      if (connection == null) {
        throw new JCO.Exception(102, "JCO_ERROR_COMMUNICATION", "The client is not connected");
      }
      try {
        // Only the connection's IOException drops it. An error reply keeps the connection open.
        return reply(connection.call(request, null));
      } catch (IOException ex) {
        // Dropping the connection makes later calls fail with group 102 and lets connect() open a
        // new one.
        connection.close();
        connection = null;
        throw communicationFailure("Connection to partner lost", ex);
      }
    }

    public synchronized void disconnect() {
      if (connection != null) {
        try {
          // CLOSE is sent before the close so the partner can end the session. The connection is
          // released even if sending fails.
          connection.call(new Object[] {"CLOSE"}, null);
        } catch (IOException ex) {
          // the partner is gone already
        }
        connection.close();
        connection = null;
      }
    }

    public synchronized boolean isAlive() {
      return connection != null && connection.isOpen();
    }

    /** Calls the function, with a TID transactionally; copies the exports and tables of the result into it. */
    public synchronized void execute(JCO.Function function, String tid) {
      trace(3, "MiddlewareRFC.Client.execute(" + function.getName() + ")");
      takeResult(call(new Object[] {"CALL", function, tid}), function);
    }

    /**
     * Needs no connection, so it is not synchronized.
     */
    public String createTID() {
      return RfcLibrary.createTID();
    }

    public synchronized void confirmTID(String tid) {
      call(new Object[] {"CONFIRM_TID", tid});
    }

    /** Reads the interface of the function from the SAP system; null if it does not exist. */
    public synchronized JCO.MetaData getFunctionInterface(String name) {
      trace(3, "MiddlewareRFC.Client.getFunctionInterface(" + name + ")");
      return (JCO.MetaData) call(new Object[] {"METADATA", name})[1];
    }
  }

  /**
   * The RFC side of a JCO.Server: registers the program ID at the gateway, runs the receive loop
   * and the transactional RFC, keeps the server state, and calls functions back on the caller.
   * JCO.Server binds the hooks to its own.
   */
  public static abstract class Server {

    /**
     * Bit flags: the state is an OR of them and setState() sets or clears single bits.
     */
    private static final int STATE_STOPPED = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_BUSY = 4;
    private static final int STATE_LISTENING = 8;
    private static final int STATE_TRANSACTION = 0x20;

    private static final Object[] OK = {"OK"};

    private RfcLibrary.Connection connection;
    private Properties attributes = new Properties();
    private int state = STATE_STOPPED;
    /**
     * Volatile because stop() sets it from another thread while run() reads it in its loop.
     */
    private volatile boolean stopped = false;

    protected abstract JCO.Function getFunction(String name);

    protected abstract void handleRequest(JCO.Function function);

    protected abstract boolean onCheckTID(String tid);

    protected abstract void onCommit(String tid);

    protected abstract void onRollback(String tid);

    protected abstract void onConfirmTID(String tid);

    protected abstract void stateChanged(int oldState, int newState);

    /** Reports an exception or error that did not come from handleRequest. */
    protected abstract void failed(Throwable failure);

    private synchronized void setState(int set, int clear) {
      int oldState = state;
      // Bits in both set and clear end up cleared.
      state = (state | set) & ~clear;
      if (state != oldState) {
        stateChanged(oldState, state);
      }
    }

    /** The logon data of the caller of the running request: client, user, lang, sysid, release. */
    public Properties getAttributes() {
      // Each OPEN replaces this object; it is not copied.
      return attributes;
    }

    public int getConnectionHandle() {
      // 0 when no connection is open.
      return (connection != null) ? connection.getHandle() : 0;
    }

    /**
     * Registers the program ID (progid) at the gateway (gwhost, gwserv, or that of the profile
     * profile_name) and answers the requests until the server is stopped.
     */
    public void run(Properties properties) {
      String progid = properties.getProperty("progid");
      // Clears STOPPED but keeps other bits.
      setState(STATE_STARTED, STATE_STOPPED);
      try {
        String host = properties.getProperty("gwhost");
        String service = properties.getProperty("gwserv");
        if (properties.getProperty("profile_name") != null) {
          String[] gateway = profileGateway(properties.getProperty("profile_name"));
          host = gateway[0];
          service = gateway[1];
        }
        trace(1, "MiddlewareRFC.Server.run() registers " + progid + " at " + host + " " + service);
        connection = new RfcLibrary.Connection(host, service, "true".equals(properties.getProperty("trace")) || "1".equals(properties.getProperty("trace")));
        // A refused registration throws a JCO.Exception, which is reported through failed() below.
        reply(connection.call(new Object[] {"REGISTER", progid}, null));
        setState(STATE_LISTENING, 0);
        while (!stopped) {
          // Blocks until the caller sends a request. stop() closes the connection, which ends this
          // wait with an IOException.
          Object[] request = connection.read();
          boolean call = "CALL".equals(request[0]);
          if (call) {
            // Only CALL requests mark the server busy; OPEN, CONFIRM_TID and CLOSE are answered
            // without it.
            setState(STATE_BUSY, 0);
          }
          Object[] reply = handle(request);
          connection.write(reply);
          if (call) {
            setState(0, STATE_BUSY);
          }
        }
      } catch (IOException ex) {
        // After stop() the IOException is the expected end of the loop and is not reported.
        if (!stopped) {
          failed(communicationFailure("Server " + progid + " lost its gateway connection", ex));
        }
      } catch (RuntimeException ex) {
        failed(ex);
      } catch (Error err) {
        failed(err);
      } finally {
        if (connection != null) {
          connection.close();
        }
        // ~STATE_STOPPED clears every other bit. Example: LISTENING|BUSY|STARTED (14) becomes
        // STOPPED (1).
        setState(STATE_STOPPED, ~STATE_STOPPED);
      }
    }

    public void stop() {
      // Set before the close, so run() sees it when read() fails.
      stopped = true;
      if (connection != null) {
        connection.close();
      }
    }

    /** Answers a request of the caller. */
    private Object[] handle(Object[] request) {
      String op = (String) request[0];
      if (op.equals("OPEN")) {
        // Logon data of the caller, which getAttributes() returns while requests are served.
        attributes = (Properties) request[1];
        return OK;
      } else if (op.equals("CALL")) {
        return call((JCO.Function) request[1], (String) request[2]);
      } else if (op.equals("CONFIRM_TID")) {
        try {
          onConfirmTID((String) request[1]);
          return OK;
        } catch (RuntimeException ex) {
          failed(ex);
          return error(ex);
        }
      } else if (op.equals("CLOSE")) {
        return OK;
      }
      // The loop keeps running: an unknown request only gets an error reply.
      return RfcLibrary.error(104, "JCO_ERROR_SYSTEM_FAILURE", "Request " + op + " unknown");
    }

    /**
     * Runs a call: the function of the server with the caller's imports and tables, through
     * handleRequest; with a TID the transaction: onCheckTID, handleRequest, onCommit, or
     * onRollback if handleRequest throws.
     */
    private Object[] call(JCO.Function received, String tid) {
      String name = received.getName();
      // Answered without getFunction() or handleRequest(), and echoed back unchanged.
      if (name.equals("RFC_PING")) {
        return new Object[] {"OK", received};
      }
      boolean inHandler = false;
      try {
        JCO.Function function = getFunction(name);
        if (function == null) {
          throw new JCO.Exception(104, "JCO_ERROR_SYSTEM_FAILURE", "Function " + name + " not supported by the server");
        }
        // The received function is the caller's copy; handleRequest() works on the server's own
        // function.
        copy(received.getImportParameterList(), function.getImportParameterList());
        copy(received.getTableParameterList(), function.getTableParameterList());
        trace(2, "MiddlewareRFC.Server.call(" + name + (tid != null ? ", " + tid : "") + ")");
        if (tid != null) {
          setState(STATE_TRANSACTION, 0);
          // false means this TID has already run: the reply is OK with no handler, commit or
          // rollback.
          if (!onCheckTID(tid)) {
            return new Object[] {"OK", function};
          }
        }
        boolean done = false;
        // Exceptions of handleRequest() go back to the caller only, not through failed().
        inHandler = true;
        try {
          handleRequest(function);
          done = true;
        } finally {
          // Rollback only when handleRequest() threw. The exception still reaches the catches
          // below.
          if (tid != null && !done) {
            onRollback(tid);
          }
        }
        // Exceptions from onCommit() count as server failures and are reported.
        inHandler = false;
        if (tid != null) {
          onCommit(tid);
        }
        return new Object[] {"OK", function};
      } catch (RuntimeException ex) {
        if (!inHandler) {
          failed(ex);
        }
        return error(ex);
      } catch (Error err) {
        // An Error is always reported, even one thrown by handleRequest().
        failed(err);
        return error(err);
      } finally {
        if (tid != null) {
          // Cleared on every path, including an already known TID and a failed call.
          setState(0, STATE_TRANSACTION);
        }
      }
    }

    /** The error reply: a JCO.Exception keeps its group and key, anything else is a system failure. */
    private static Object[] error(Throwable failure) {
      if (failure instanceof JCO.Exception) {
        JCO.Exception ex = (JCO.Exception) failure;
        return RfcLibrary.error(ex.getGroup(), ex.getKey(), ex.getMessage());
      }
      // toString() keeps the class name of the failure in the message.
      return RfcLibrary.error(104, "JCO_ERROR_SYSTEM_FAILURE", failure.toString());
    }

    /**
     * Calls the function back on the caller of the running request; its exports and tables are
     * filled with the results. Calls of the caller in between are served by this server.
     */
    public void execute(JCO.Server server, JCO.Function function) {
      trace(2, "MiddlewareRFC.Server.execute(" + server.getProgID() + ", " + function.getName() + ")");
      Object[] reply;
      try {
        // The caller's requests that arrive before the reply are answered by handle(), so nested
        // calls back to this server are served.
        reply = connection.call(new Object[] {"CALL", function, null}, new RfcLibrary.Handler() {
          public Object[] handle(Object[] request) {
            return Server.this.handle(request);
          }
        });
      } catch (IOException ex) {
        throw communicationFailure("Callback of " + function.getName() + " failed", ex);
      }
      // An error reply from the caller is thrown here as its JCO.Exception.
      takeResult(reply, function);
    }
  }
}
