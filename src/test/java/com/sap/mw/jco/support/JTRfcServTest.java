/*
 * Starts the JTRfcServ sample server and sends it one transactional call through JRfcTest's menu
 * choice 15. It then checks that the server's TID file marks the TID confirmed. It also checks
 * that the server's hooks printed check, handle, commit and confirm for that same TID, in that
 * order and nothing else.
 */
package com.sap.mw.jco.support;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.sap.mw.jco.JCO;
import com.sap.mw.jco.Servers;

import standin.StandIn;

public class JTRfcServTest {

  @Test
  public void answersTransactionalRfcAndKeepsTheTidStates() throws Exception {
    StandIn.start();
    // Listens before the server starts, so await can see its first changes.
    Servers.follow();
    // Removes any older TID file, so the entry read below comes from this call.
    new File("trfcserv.tid").delete();
    RfcTest.in = new BufferedReader(new StringReader("000\nSAPCPIC\nadmin\nlocalhost\n00\ny\n"));
    RfcTest.out = new PrintStream(new ByteArrayOutputStream(), true);
    JTRfcServ.main(new String[] {"-aJTRFCSERV", "-glocalhost", "-xsapgw00"});
    JCO.Server server = Servers.follow().await("JTRFCSERV", 8);

    PrintStream saved = System.out;
    ByteArrayOutputStream hooks = new ByteArrayOutputStream();
    // The server's hooks print to System.out, so it is captured during the call and restored in
    // finally.
    System.setOut(new PrintStream(hooks, true));
    try {
      JRfcTestTest.run("15\nN\nE\nY\nlocalhost\nsapgw00\nJTRFCSERV\nN\nN\n0\n" + JRfcTestTest.LOGON + "localhost\n00\n1\nY\nn\n");
    } finally {
      System.setOut(saved);
    }
    String tids = new String(Files.readAllBytes(new File("trfcserv.tid").toPath()), "UTF8");
    Matcher m = Pattern.compile("\n([0-9A-F]{32})  CONFIRMED +\n").matcher(tids);
    assertTrue(tids, m.find());
    String tid = m.group(1);
    // (?s) lets the pattern span lines, and matches must cover the whole text, so a rollback or a
    // second check would fail the test.
    assertTrue(hooks.toString(), hooks.toString().matches("(?s)onCheckTID\\(" + tid + "\\) returns true\n"
                                                          + "handle 'STFC_WRITE_TO_TCPIC'\nonCommit\\(" + tid + "\\) \n"
                                                          + "onConfirmTID\\(" + tid + "\\) \n"));
    server.stop();
    Servers.follow().await("JTRFCSERV", 1);
  }
}
