package com.sap.mw.jco;

import java.util.Hashtable;

/** Follows the state changes of every server, so that a test can wait for one. */
public class Servers implements JCO.ServerStateChangedListener {

  private static Servers states;
  private final Hashtable servers = new Hashtable();
  /**
   * Keeps the last state of a program ID after its server stops, so each test starts its server
   * under its own ID.
   */
  private final Hashtable lastStates = new Hashtable();
  private final Hashtable changes = new Hashtable();

  public static synchronized Servers follow() {
    if (states == null) {
      states = new Servers();
      JCO.addServerStateChangedListener(states);
    }
    return states;
  }

  public synchronized void serverStateChangeOccurred(JCO.Server server, int oldState, int newState) {
    String progID = server.getProgID();
    servers.put(progID, server);
    lastStates.put(progID, new Integer(newState));
    changes.put(progID, changes(progID) + oldState + " " + newState + ";");
    // Wakes every await, which then checks its own program ID again.
    notifyAll();
  }

  /** Waits until the server of the program ID has the state bit, and returns it. */
  public synchronized JCO.Server await(String progID, int bit) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    // Null until a first change of the ID has been seen; a bit value with several bits set passes
    // if any one of them is set.
    while (lastStates.get(progID) == null || (((Integer) lastStates.get(progID)).intValue() & bit) == 0) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(progID + " did not reach state " + bit + ": " + changes(progID));
      }
      // Polls every 100 ms as well, up to the 10 second deadline.
      wait(100);
    }
    return (JCO.Server) servers.get(progID);
  }

  /** The state changes of the program ID, as "old new;" pairs. */
  public synchronized String changes(String progID) {
    String text = (String) changes.get(progID);
    return (text != null) ? text : "";
  }
}
