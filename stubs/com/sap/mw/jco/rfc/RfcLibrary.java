/*
 * STAND-IN for SAP's native RFC library, which MiddlewareRFC calls through JNI in the real
 * product and which cannot be had here. It carries the RFC calls between the partners as Java
 * serialized messages over a loopback TCP connection: each message is an Object[] whose first
 * element names it. Every request is answered by one reply, "OK" or "ERROR"; while a partner
 * waits for its reply, the other side may send it requests of its own (callbacks).
 *
 *   {"OPEN", Properties logon}                   -> {"OK", Properties systemAttributes}
 *   {"LOGON_GROUP", String sid, String group}    -> {"OK", String host, String sysnr} (message server)
 *   {"METADATA", String function}                -> {"OK", JCO.MetaData or null}
 *   {"CALL", JCO.Function, String tid or null}   -> {"OK", JCO.Function with exports and tables}
 *   {"CONFIRM_TID", String tid}                  -> {"OK"}
 *   {"REGISTER", String programID}               -> {"OK"} (an RFC server program at the gateway)
 *   {"CLOSE"}                                    -> {"OK"}
 *   any request                                  -> {"ERROR", Integer group, String key, String message}
 *
 * Services: sapgwNN is the gateway port 3300+NN, sapms<SID> the message server port 3600,
 * a number is the port itself. With the RFC trace on, the messages are written to dev_rfc.trc.
 */
package com.sap.mw.jco.rfc;

import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;
import java.util.UUID;

public class RfcLibrary {

  /** Answers the requests of the partner that come in while a reply is awaited. */
  public interface Handler {
    Object[] handle(Object[] request);
  }

  /** A connection to a partner. */
  public static class Connection {

    private static int connections = 0;

    private int handle;
    private Socket socket;
    private ObjectOutputStream out;
    private ObjectInputStream in;
    private PrintWriter trace;

    public Connection(String host, String service, boolean trace) throws IOException {
      this(new Socket(host, port(service)));
      if (trace) {
        this.trace = new PrintWriter(new FileWriter("dev_rfc.trc", true), true);
        this.trace.println(new Date() + " connection to " + host + " " + service);
      }
    }

    public Connection(Socket socket) throws IOException {
      synchronized (Connection.class) {
        handle = ++connections;
      }
      this.socket = socket;
      out = new ObjectOutputStream(socket.getOutputStream());
      out.flush();
      in = new ObjectInputStream(socket.getInputStream());
    }

    public synchronized void write(Object[] message) throws IOException {
      trace(">>", message);
      out.writeObject(message);
      out.flush();
      out.reset();
    }

    public Object[] read() throws IOException {
      try {
        Object[] message = (Object[]) in.readObject();
        trace("<<", message);
        return message;
      } catch (ClassNotFoundException ex) {
        throw new IOException(ex.toString());
      }
    }

    /** Sends the request and returns its reply; requests of the partner in between go to the handler. */
    public Object[] call(Object[] request, Handler callbacks) throws IOException {
      write(request);
      for (;;) {
        Object[] message = read();
        if (isReply(message)) {
          return message;
        }
        write((callbacks != null) ? callbacks.handle(message)
              : error(104, "RFC_ERROR_SYSTEM_FAILURE", "No RFC server for the callback " + message[0]));
      }
    }

    /** The number of the connection in this process. */
    public int getHandle() {
      return handle;
    }

    public boolean isOpen() {
      return !socket.isClosed();
    }

    public void close() {
      try {
        socket.close();
      } catch (IOException ex) {
        // closed anyway
      }
      if (trace != null) {
        trace.close();
      }
    }

    private void trace(String direction, Object[] message) {
      if (trace != null) {
        Object detail = (message.length > 1) ? message[1] : "";
        if (detail instanceof com.sap.mw.jco.JCO.Function) {
          detail = ((com.sap.mw.jco.JCO.Function) detail).getName();
        }
        trace.println(direction + " " + message[0] + " " + (detail instanceof String ? detail : ""));
      }
    }
  }

  public static boolean isReply(Object[] message) {
    return "OK".equals(message[0]) || "ERROR".equals(message[0]);
  }

  public static Object[] error(int group, String key, String message) {
    return new Object[] {"ERROR", new Integer(group), key, message};
  }

  public static int port(String service) throws IOException {
    try {
      if (service.startsWith("sapgw")) {
        return 3300 + Integer.parseInt(service.substring(5));
      } else if (service.startsWith("sapms")) {
        return 3600;
      }
      return Integer.parseInt(service);
    } catch (RuntimeException ex) {
      throw new IOException("Service " + service + " unknown");
    }
  }

  /** Creates a transaction ID: 32 hexadecimal digits. */
  public static String createTID() {
    return UUID.randomUUID().toString().replace("-", "").toUpperCase();
  }
}
