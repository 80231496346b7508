package com.sap.mw.jco.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;

/** Each test of JRfcTest, its input answered as a user would, against the stand-in SAP system. */
public class JRfcTestTest {

  /** Type 3 without load balancing on localhost 00, no SNC, debugger, SAPGUI or traces. */
  static final String APPLICATION_SERVER = "N\n3\nN\nlocalhost\n00\nN\nN\nN\nN\n0\n";
  /**
   * Client, user, password and language; the E shows up again in the "Logon_Data: 000/SAPCPIC/E"
   * line checked in test2.
   */
  static final String LOGON = "000\nSAPCPIC\nadmin\nE\n";

  @BeforeClass
  public static void startSystem() throws Exception {
    StandIn.start();
  }

  static String run(String input) {
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    // main reads every prompt's answer from this string and writes into the buffer, whose text is
    // returned once main returns.
    RfcTest.in = new BufferedReader(new StringReader(input));
    RfcTest.out = new PrintStream(text, true);
    JRfcTest.main(new String[0]);
    return text.toString();
  }

  @Test
  public void test1SystemInfo() throws Exception {
    String text = run("1\n" + APPLICATION_SERVER + LOGON + "1\nY\nn\n");
    assertTrue(text, text.contains("System ID         \tBIN\n"));
    assertTrue(text, text.contains("SAP Kernel Release\t640\n"));
    String props = new String(Files.readAllBytes(new File("jrfctest.props").toPath()), "UTF8");
    // The saved settings must hold the user under jco.client.iuser and leave out the password.
    assertTrue(props, props.contains("jco.client.iuser=SAPCPIC") && !props.contains("passwd"));
  }

  @Test
  public void test2ConnectionWithLoadBalancing() {
    // Here Y chooses load balancing, followed by system ID BIN, host localhost and group PUBLIC in
    // place of host and system number.
    String text = run("2\nN\n3\nY\nBIN\nlocalhost\nPUBLIC\nN\nN\nN\nN\n0\n" + LOGON + "1\nY\nn\n");
    assertTrue(text, text.contains("Export Parameter ECHOTEXT: abcdefghijklmnopqrstuvwxyz ABCDEFGHIJKLMNOPQRSTUVWXYZ 1234567890\n"));
    assertTrue(text, text.contains("Logon_Data: 000/SAPCPIC/E\n"));
  }

  @Test
  public void test3PerformanceWithCheckedTables() {
    // The answers 5, 3, 4 and 2 come back below as the line counts of the two export tables and
    // the two import tables.
    String text = run("3\n" + APPLICATION_SERVER + LOGON + "5\n3\n4\n2\nY\nY\n1\nY\n\nn\n");
    assertTrue(text, text.contains("Export Parameter EXITCODE: O\n"));
    assertTrue(text, text.contains("Export table (length 0332):  #Lines = 5: OK,  Contents: OK"));
    assertTrue(text, text.contains("Export table (length 1000):  #Lines = 3: OK,  Contents: OK"));
    assertTrue(text, text.contains("Import table (length 0332):  #Lines = 4: OK,  Contents: OK"));
    assertTrue(text, text.contains("Import table (length 1000):  #Lines = 2: OK,  Contents: OK"));
    assertTrue(text, text.contains("\nLine Length: 1000 Line No.: 3           0123456789"));
  }

  @Test
  public void test4Structure() {
    String text = run("4\n" + APPLICATION_SERVER + LOGON + "1\nY\nn\n");
    // Later checks look only from the table heading on, so field lines printed earlier for
    // ECHOSTRUCT cannot satisfy them; a missing heading gives indexOf -1 and makes substring
    // throw.
    String table = text.substring(text.indexOf("Internal Table RFCTABLE:"));
    assertTrue(text, text.contains("Export Parameter ECHOSTRUCT:\n\nRFCFLOAT: 1000000.0\nRFCCHAR1: A\nRFCINT2: 1000\n"));
    assertTrue(table, table.contains("Line No.: 1\nRFCFLOAT: 1000000.0\n"));
    assertTrue(table, table.contains("Line No.: 2\nRFCFLOAT: 1000001.0\nRFCCHAR1: A\nRFCINT2: 1001\nRFCINT1: 11\nRFCCHAR4: BIN\n"));
    assertTrue(table, table.contains("RFCHEX3: 313233\nRFCCHAR2: BC\n"));
  }

  @Test
  public void test15TransactionalRfc() throws Exception {
    // Removes any older TID file, so the CONFIRMED entry found below must come from this run.
    new File("trfctest.tid").delete();
    run("15\n" + APPLICATION_SERVER + LOGON + "1\nY\nn\n");
    String tids = new String(Files.readAllBytes(new File("trfctest.tid").toPath()), "UTF8");
    // A TID is 32 uppercase hex digits, as RfcLibrary.createTID makes them, and the entry must be
    // marked CONFIRMED.
    Matcher m = Pattern.compile("\n([0-9A-F]{32})  CONFIRMED +\n").matcher(tids);
    assertTrue(tids, m.find());
    assertTrue(StandIn.log().contains("TID " + m.group(1) + " confirmed"));
    // Counts the matches in the shared log: split gives one piece more than there are matches as
    // long as text follows the last one, so ten such lines reached the system.
    assertEquals(10, StandIn.log().split("TCPIC: Line No \\d ASYN-Test - 0").length - 1);
  }
}
