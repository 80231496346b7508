package com.sap.mw.jco;

import java.util.Hashtable;
import java.util.Vector;

/** Follows the state changes of every server, so that a test can wait for one. */
public class Servers implements JCO.ServerStateChangedListener {

  private static Servers states;
  private final Hashtable servers = new Hashtable();
  private final Vector changes = new Vector();

  public static synchronized Servers follow() {
    if (states == null) {
      states = new Servers();
      JCO.addServerStateChangedListener(states);
    }
    return states;
  }

  public synchronized void serverStateChangeOccurred(JCO.Server server, int oldState, int newState) {
    servers.put(server.getProgID(), server);
    changes.addElement(server.getProgID() + " " + oldState + " " + newState);
    notifyAll();
  }

  /** Waits until the server of the program ID has the state bit, and returns it. */
  public synchronized JCO.Server await(String progID, int bit) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    for (JCO.Server s = (JCO.Server) servers.get(progID); ; s = (JCO.Server) servers.get(progID)) {
      String last = null;
      for (int i = changes.size() - 1; i >= 0 && last == null; i--) {
        if (((String) changes.elementAt(i)).startsWith(progID + " ")) {
          last = (String) changes.elementAt(i);
        }
      }
      if (last != null && (Integer.parseInt(last.substring(last.lastIndexOf(' ') + 1)) & bit) != 0) {
        return s;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(progID + " did not reach state " + bit + ": " + changes);
      }
      wait(100);
    }
  }

  /** The state changes of the program ID, as "old new" pairs. */
  public synchronized String changes(String progID) {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < changes.size(); i++) {
      String change = (String) changes.elementAt(i);
      if (change.startsWith(progID + " ")) {
        text.append(change.substring(progID.length() + 1)).append(';');
      }
    }
    return text.toString();
  }
}
