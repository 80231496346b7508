package com.sap.mw.jco.support;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sap.mw.jco.JCO;
import com.sap.mw.jco.Servers;

import standin.SapSystem;
import standin.StandIn;

/**
 * Name order runs a_ before b_.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JRfcServTest {

  /** A type E client of the program JRFCSERV; RFC trace and JCo trace off. */
  static final String JRFCSERV = "N\nE\nY\nlocalhost\nsapgw00\nJRFCSERV\nN\nN\n0\n" + JRfcTestTest.LOGON + "localhost\n00\n";

  /**
   * Kept so that a_ can have the system call the registered server.
   */
  static SapSystem system;

  @BeforeClass
  public static void startSystem() throws Exception {
    system = StandIn.start();
    Servers.follow();
  }

  @Test
  public void a_answersJRfcTestAndTheSystemWithItsCallbacks() throws Exception {
    // Answers the server's startup prompts; the props file checked below must keep the user but no
    // password.
    RfcTest.in = new BufferedReader(new StringReader("000\nSAPCPIC\nadmin\nlocalhost\n00\ny\n"));
    RfcTest.out = new PrintStream(new ByteArrayOutputStream(), true);
    // main returns while the server runs on its own thread, so the test waits for state bit 8
    // before using it.
    JRfcServ.main(new String[] {"-aJRFCSERV", "-glocalhost", "-xsapgw00"});
    JCO.Server server = Servers.follow().await("JRFCSERV", 8);
    String props = new String(Files.readAllBytes(new File("jrfcserv.props").toPath()), "UTF8");
    assertTrue(props, props.contains("jco.client.user=SAPCPIC") && !props.contains("passwd"));

    // the type prompt takes e as well as E
    String text = JRfcTestTest.run("2\n" + JRFCSERV + "1\nY\ny\n3\n" + JRFCSERV.replaceFirst("\nE\n", "\ne\n") + "5\n3\n4\n2\nY\nN\n1\nY\ny\n4\nY\nn\n");
    // This output comes from the JRfcTest session scripted just above, which ran against JRFCSERV
    // through the gateway, once with E and once with e at the type prompt.
    assertTrue(text, text.contains("Start function 'STFC_CONNECTION'\nAttributes:\n   Client:    \n"));
    assertTrue(text, text.contains("Export Parameter ECHOTEXT: abcdefghijklmnopqrstuvwxyz"));
    assertTrue(text, text.contains("Export Parameter TEXT1000: 'Export table (length 1000):  #Lines = 2: OK,  Contents: OK'"));
    assertTrue(text, text.contains("Import table (length 0332):  #Lines = 4: OK,  Contents: OK"));
    assertTrue(text, text.contains("Export table (length 1000):  #Lines = 3: OK,  Contents: OK"));
    assertTrue(text, text.contains("Line No.: 2\nRFCFLOAT: 1000001.0\nRFCCHAR1: X\nRFCINT2: 1001\nRFCINT1: 11\nRFCCHAR4: \nRFCINT4: 100001\nRFCHEX3: F1F2F3\nRFCCHAR2: YZ\n"));

    // The system calls the registered server, and the answers go to the StandIn log; that log is
    // shared by the whole run, so the checks use contains.
    system.command("call JRFCSERV STFC_CONNECTION_BACK REQUTEXT=\"back to BIN\" NRBACK=2");
    system.command("call JRFCSERV STFC_STRING QUESTION=\"How are you\"");
    String log = StandIn.log();
    assertTrue(log, log.contains("STFC_CONNECTION_BACK ECHOTEXT: back to BIN\n"));
    assertTrue(log, log.contains("STFC_CONNECTION_BACK RESPTEXT: SAP R/3 Rel 620 Sysid BIN Logon data 000 SAPCPIC "));
    assertTrue(log, log.contains("STFC_CONNECTION_BACK NOBACK: 1\n"));
    assertTrue(log, log.contains("STFC_STRING MYANSWER: Fine thanks.\n"));
    // Stops the server and waits until its state has bit 1.
    server.stop();
    Servers.follow().await("JRFCSERV", 1);
  }

  @Test
  public void b_withLogonDataItStopsAfterOneRequest() throws Exception {
    // Client, user, password, host and system number come from the arguments, so no prompt is
    // read.
    JRfcServ.main(new String[] {"-aJRFCSERV1", "-C000", "-USAPCPIC", "-glocalhost", "-Padmin", "-Hlocalhost", "-N00", "-xsapgw00"});
    JCO.Server server = Servers.follow().await("JRFCSERV1", 8);
    system.command("call JRFCSERV1 STFC_CONNECTION REQUTEXT=once");
    // The server thread must end by itself within ten seconds of the single call.
    server.getThread().join(10000);
    assertTrue(!server.getThread().isAlive());
    assertTrue(StandIn.log().contains("STFC_CONNECTION ECHOTEXT: once\n"));
  }
}
