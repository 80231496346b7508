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
    if (JCO.getTraceLevel() >= level) {
      JCO.fireTrace(level, "[JAV-LAYER] " + text);
    }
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

  /** Copies the values of the fields of one record into the fields of the same name of another. */
  static void copy(JCO.Record from, JCO.Record to) {
    for (int i = 0; i < from.getFieldCount(); i++) {
      to.setValue(from.getValue(i), from.getName(i));
    }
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
      if (isAlive()) {
        return;
      }
      String type = properties.getProperty("type", "3").toUpperCase();
      String host = properties.getProperty("gwhost");
      String service = properties.getProperty("gwserv");
      try {
        if (!type.equals("2") && !type.equals("E")) {
          host = properties.getProperty("ashost");
          String sysnr = properties.getProperty("sysnr");
          if (type.equals("F")) {
            Properties profile = new Properties();
            FileInputStream in = new FileInputStream(properties.getProperty("profile_name"));
            try {
              profile.load(in);
            } finally {
              in.close();
            }
            host = profile.getProperty("SAPLOCALHOST");
            sysnr = profile.getProperty("SAPSYSTEM");
          } else if (host == null) {
            Object[] server = logonGroup();
            host = (String) server[1];
            sysnr = (String) server[2];
          }
          service = "sapgw" + sysnr;
        }
        trace(1, "MiddlewareRFC.Client.connect() type " + type + " to " + host + " " + service);
        connection = new RfcLibrary.Connection(host, service, "1".equals(properties.getProperty("trace")));
      } catch (IOException ex) {
        throw communicationFailure("Connect to SAP gateway failed (type " + type + ", host " + host
                                   + ", service " + service + ")", ex);
      }
      try {
        call(new Object[] {"OPEN", properties});
      } catch (JCO.Exception ex) {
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
        return reply(connection.call(request, null));
      } catch (IOException ex) {
        connection.close();
        connection = null;
        throw communicationFailure("Connection to partner lost", ex);
      }
    }

    public synchronized void disconnect() {
      if (connection != null) {
        try {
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
      JCO.Function result = (JCO.Function) call(new Object[] {"CALL", function, tid})[1];
      copy(result.getExportParameterList(), function.getExportParameterList());
      copy(result.getTableParameterList(), function.getTableParameterList());
    }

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
}
