package com.sap.mw.jco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;

/** The rules of JCO.Server: the transactional RFC, the BUSY bit, failures and where they go. */
public class ServerTest {

  static IRepository repository;
  /**
   * Filled only by the exception listener registered below, and no test clears it.
   */
  static final Vector failures = new Vector();

  @BeforeClass
  public static void startSystem() throws Exception {
    StandIn.start();
    JCO.Client sap = JCO.createClient(ClientTest.logon("jco.client.ashost", "localhost", "jco.client.sysnr", "00"));
    sap.connect();
    repository = JCO.createRepository("SERVER", sap);
    // Registered once for the class. Exceptions thrown by handleRequest itself do not land here,
    // as the one-entry list checked in the second test shows.
    JCO.addServerExceptionListener(new JCO.ServerExceptionListener() {
      public void serverExceptionOccurred(JCO.Server server, java.lang.Exception ex) {
        failures.addElement(server.getProgID() + ": " + ex.getMessage());
      }
    });
  }

  /** Records its hooks; knows no STFC_STRING; handles a TID once; fails on the text "fail". */
  static class Recording extends JCO.Server {
    final Vector steps = new Vector();
    final Vector tids = new Vector();

    Recording(String progID) {
      // Registers under the program ID at the gateway on localhost, sapgw00, the same host and
      // service the caller names, and looks its functions up in the shared repository.
      super(new String[] {"-a" + progID, "-glocalhost", "-xsapgw00"}, repository);
    }

    protected JCO.Function getFunction(String name) {
      // Returning null for STFC_STRING makes the server refuse that call and report it to the
      // exception listeners.
      return name.equals("STFC_STRING") ? null : super.getFunction(name);
    }

    protected void handleRequest(JCO.Function function) {
      steps.addElement("handle");
      // STFC_CONNECTION reads its first import field. Any other function reads the current row of
      // the TCPICDAT table, which a JCO.Table offers as a record.
      JCO.Record in = function.getName().equals("STFC_CONNECTION") ? (JCO.Record) function.getImportParameterList()
        : function.getTableParameterList().getTable("TCPICDAT");
      if (in.getString(0).equals("fail")) {
        // Thrown inside handleRequest, this reaches the caller with group 105 and key TEXT_FAILS,
        // and in a transaction it leads to onRollback instead of onCommit.
        throw new JCO.Exception(105, "TEXT_FAILS", "the text fails");
      }
      if (function.getName().equals("STFC_CONNECTION")) {
        function.getExportParameterList().setValue(in.getString(0), "ECHOTEXT");
      }
    }

    protected boolean onCheckTID(String tid) {
      steps.addElement("check");
      // True only the first time a TID is seen: contains short-circuits before add, and add on a
      // Vector returns true. A repeated execute with the same TID therefore stops after "check".
      return !tids.contains(tid) && tids.add(tid);
    }

    protected void onCommit(String tid) {
      steps.addElement("commit");
    }

    protected void onRollback(String tid) {
      steps.addElement("rollback");
    }

    protected void onConfirmTID(String tid) {
      steps.addElement("confirm");
    }
  }

  static JCO.Client caller(String progID) {
    Properties p = new Properties();
    // Type E with gateway host, service and program name makes this client talk to the server
    // registered under that program ID.
    p.setProperty("jco.client.type", "E");
    p.setProperty("jco.client.gwhost", "localhost");
    p.setProperty("jco.client.gwserv", "sapgw00");
    p.setProperty("jco.client.tpname", progID);
    JCO.Client client = JCO.createClient(p);
    client.connect();
    return client;
  }

  static Recording start(String progID) throws Exception {
    Recording server = new Recording(progID);
    // Registers the state listener before start, so the first changes are not missed and await
    // below can see them.
    Servers.follow();
    server.start();
    // Waits up to ten seconds until the latest state has bit 8; in the ZBUSY log that is state 10,
    // since 10 & 8 = 8.
    Servers.follow().await(progID, 8);
    return server;
  }

  @Test
  public void transactionIsCheckedHandledCommittedAndConfirmedOrRolledBack() throws Exception {
    Recording server = start("ZTRFC");
    JCO.Client client = caller("ZTRFC");
    JCO.Function f = new JCO.Function(repository.getFunctionTemplate("STFC_WRITE_TO_TCPIC"));
    JCO.Table lines = f.getTableParameterList().getTable("TCPICDAT");
    lines.appendRow();
    lines.setValue("one line", "LINE");
    String tid = client.createTID();
    // The same TID twice: the first call is checked, handled and committed, the second is only
    // checked, and confirmTID then adds "confirm".
    client.execute(f, tid);
    client.execute(f, tid);
    client.confirmTID(tid);
    assertEquals("[check, handle, commit, check, confirm]", server.steps.toString());

    server.steps.clear();
    // Sets the field on the row appended above, which is still the current row, so handleRequest
    // throws; a fresh TID keeps onCheckTID from refusing the call.
    lines.setValue("fail", "LINE");
    try {
      client.execute(f, client.createTID());
      fail();
    } catch (JCO.Exception e) {
      assertEquals(105, e.getGroup());
      assertEquals("TEXT_FAILS", e.getKey());
    }
    assertEquals("[check, handle, rollback]", server.steps.toString());
    // 46 is 14 with bit 32 added, so the failed transaction shows that bit set and cleared, then
    // 14 becoming 10 at the end of the request.
    assertTrue(Servers.follow().changes("ZTRFC").contains("14 46;46 14;14 10;"));
    client.disconnect();
    server.stop();
    // Bit 1 is the state held before start, as the "1 2;" at the head of the ZBUSY log shows.
    Servers.follow().await("ZTRFC", 1);
  }

  @Test
  public void busyAroundARequestAndFailuresOutsideHandleRequestToTheListeners() throws Exception {
    Recording server = start("ZBUSY");
    JCO.Client client = caller("ZBUSY");
    JCO.Function f = new JCO.Function(repository.getFunctionTemplate("STFC_CONNECTION"));
    f.getImportParameterList().setValue("echo", "REQUTEXT");
    client.execute(f);
    assertEquals("echo", f.getExportParameterList().getString("ECHOTEXT"));
    // Compared whole: start takes 1 to 2 to 10, and the one request goes from 10 to 14, which is
    // 10 with bit 4 added, and back.
    assertEquals("1 2;2 10;10 14;14 10;", Servers.follow().changes("ZBUSY"));

    f.getImportParameterList().setValue("fail", "REQUTEXT");
    try {
      client.execute(f);
      fail();
    } catch (JCO.Exception e) {
      assertEquals(105, e.getGroup());
    }
    try {
      // Refused through getFunction, so the caller gets group 104 and the listener records the
      // message checked below.
      client.execute(new JCO.Function(repository.getFunctionTemplate("STFC_STRING")));
      fail();
    } catch (JCO.Exception e) {
      assertEquals(104, e.getGroup());
    }
    // Exactly one entry: the failed handleRequest above did not reach the listener, and since the
    // list is shared, nothing the other test triggers may reach it either.
    assertEquals("[ZBUSY: Function STFC_STRING not supported by the server]", failures.toString());
    client.disconnect();
    server.stop();
    Servers.follow().await("ZBUSY", 1);
  }
}
