/*
 * Connects JCO clients by every route MiddlewareRFC.Client.connect offers and checks what the
 * other side reports: logon data echoed by STFC_CONNECTION, error groups for refused logons and
 * unknown functions, one-time execution of a TID, and pooled clients. StandIn is started once for
 * the class, and each client reaches it on localhost with system number 00.
 */
package com.sap.mw.jco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;

/** Clients against the stand-in SAP system: connection types, logon, repository, TIDs. */
public class ClientTest {

  @BeforeClass
  public static void startSystem() throws Exception {
    StandIn.start();
  }

  /**
   * Base logon is client 000, user SAPCPIC, language EN; each following pair is added or
   * overrides, so "jco.client.passwd", "wrong" replaces the password.
   */
  static Properties logon(String... keysAndValues) {
    Properties p = new Properties();
    p.setProperty("jco.client.client", "000");
    p.setProperty("jco.client.user", "SAPCPIC");
    p.setProperty("jco.client.passwd", "admin");
    p.setProperty("jco.client.lang", "EN");
    for (int i = 0; i < keysAndValues.length; i += 2) {
      p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return p;
  }

  static String connectionTest(JCO.Client client) {
    // Sends REQUTEXT and expects it echoed; RESPTEXT is returned so the caller can check the logon
    // data seen at the other end.
    JCO.Function f = new JCO.Function(JCO.createRepository("R", client).getFunctionTemplate("STFC_CONNECTION"));
    f.getImportParameterList().setValue("hello", "REQUTEXT");
    client.execute(f);
    assertEquals("hello", f.getExportParameterList().getString("ECHOTEXT"));
    return f.getExportParameterList().getString("RESPTEXT");
  }

  @Test
  public void everyConnectionTypeReachesTheSystem() throws Exception {
    File profile = new File("profil_test.txt");
    FileWriter w = new FileWriter(profile);
    w.write("SAPSYSTEMNAME = BIN\nSAPSYSTEM = 00\nSAPLOCALHOST = localhost\n");
    w.close();
    // One entry per route: ashost and sysnr give service sapgw00; mshost without ashost asks the
    // message server sapmsBIN for a server of group PUBLIC; type 2 takes gwhost and gwserv as
    // given; type F turns the profile's SAPLOCALHOST and SAPSYSTEM into localhost and sapgw00.
    Properties[] types = {
      logon("jco.client.ashost", "localhost", "jco.client.sysnr", "00"),
      logon("jco.client.mshost", "localhost", "jco.client.r3name", "BIN", "jco.client.group", "PUBLIC"),
      logon("jco.client.type", "2", "jco.client.dest", "K50", "jco.client.gwhost", "localhost", "jco.client.gwserv", "sapgw00"),
      logon("jco.client.type", "F", "jco.client.profile_name", profile.getPath()),
    };
    for (int i = 0; i < types.length; i++) {
      JCO.Client client = JCO.createClient(types[i]);
      client.connect();
      // Every route must log on as client 000, user SAPCPIC, language E.
      assertTrue(connectionTest(client).endsWith("Logon_Data: 000/SAPCPIC/E"));
      client.disconnect();
      assertTrue(!client.isAlive());
    }

    // The lookup for group SPACE must make connect fail with group 102.
    JCO.Client unknownGroup = JCO.createClient(logon("jco.client.mshost", "localhost", "jco.client.r3name", "BIN",
                                                     "jco.client.group", "SPACE"));
    try {
      unknownGroup.connect();
      fail();
    } catch (JCO.Exception e) {
      assertEquals(102, e.getGroup());
    }
  }

  @Test
  public void logonPropertiesWithAndWithoutPrefix() {
    Properties p = new Properties();
    // ASHOST in capitals and keys with and without the jco.client. prefix all reach the logon: the
    // prefixed passwd admin wins over the bare wrong one, lowercase user arrives as SAPCPIC, and
    // DE as D.
    p.setProperty("ASHOST", "localhost");
    p.setProperty("sysnr", "00");
    p.setProperty("client", "000");
    p.setProperty("user", "sapcpic");
    p.setProperty("passwd", "wrong");
    p.setProperty("jco.client.passwd", "admin");
    p.setProperty("lang", "DE");
    p.setProperty("jco.gui.fm_name", "ignored");
    JCO.Client client = JCO.createClient(p);
    client.connect();
    assertTrue(connectionTest(client).endsWith("000/SAPCPIC/D"));
    client.disconnect();
  }

  @Test
  public void theSystemRefusesAWrongLogonWithGroup103() {
    // A wrong password, unknown client 999 and language FR are each refused at logon with group
    // 103.
    Properties[] refused = {
      logon("jco.client.ashost", "localhost", "jco.client.sysnr", "00", "jco.client.passwd", "wrong"),
      logon("jco.client.ashost", "localhost", "jco.client.sysnr", "00", "jco.client.client", "999"),
      logon("jco.client.ashost", "localhost", "jco.client.sysnr", "00", "jco.client.lang", "FR"),
    };
    for (int i = 0; i < refused.length; i++) {
      JCO.Client client = JCO.createClient(refused[i]);
      try {
        client.connect();
        fail();
      } catch (JCO.Exception e) {
        assertEquals(103, e.getGroup());
        // connect disconnects when the OPEN request fails, so the client is not left alive.
        assertTrue(!client.isAlive());
      }
    }
  }

  @Test
  public void anUnknownFunctionHasNoTemplateAndIsRefusedBySystem() {
    JCO.Client client = JCO.createClient(logon("jco.client.ashost", "localhost", "jco.client.sysnr", "00"));
    client.connect();
    IRepository repository = JCO.createRepository("R", client);
    // A name the system does not know has no template; STFC_STRING has one, but the system refuses
    // to run it with group 104.
    assertNull(repository.getFunctionTemplate("Z_NOT_THERE"));
    try {
      client.execute(new JCO.Function(repository.getFunctionTemplate("STFC_STRING")));
      fail("the system does not run STFC_STRING");
    } catch (JCO.Exception e) {
      assertEquals(104, e.getGroup());
    }
    // An error reply leaves the connection open, so ping still works; only after disconnect does
    // it fail with 102.
    client.ping();
    client.disconnect();
    try {
      client.ping();
      fail();
    } catch (JCO.Exception e) {
      assertEquals(102, e.getGroup());
    }
  }

  @Test
  public void aTidIsExecutedOnce() {
    JCO.Client client = JCO.createClient(logon("jco.client.ashost", "localhost", "jco.client.sysnr", "00"));
    client.connect();
    JCO.Function f = new JCO.Function(JCO.createRepository("R", client).getFunctionTemplate("STFC_WRITE_TO_TCPIC"));
    JCO.Table lines = f.getTableParameterList().getTable("TCPICDAT");
    lines.appendRow();
    String tid = client.createTID();
    assertTrue(tid.matches("[0-9A-F]{32}"));
    lines.setValue("once " + tid, "LINE");
    client.execute(f, tid);
    // The second run with the same TID must not write the line again.
    client.execute(f, tid);
    client.confirmTID(tid);
    client.disconnect();
    String log = StandIn.log();
    // Equal first and last index means the line is logged at most once.
    assertEquals(log.indexOf("TCPIC: once " + tid), log.lastIndexOf("TCPIC: once " + tid));
    assertTrue(log.contains("STFC_WRITE_TO_TCPIC: TID " + tid + " executed already"));
    assertTrue(log.contains("TID " + tid + " confirmed"));
  }

  @Test
  public void poolsLogOnWhenAClientIsTaken() {
    // A pool named POOL with at most one connection.
    JCO.addClientPool("POOL", 1, logon("jco.client.ashost", "localhost", "jco.client.sysnr", "00"));
    JCO.PoolManager manager = JCO.getClientPoolManager();
    JCO.Client client = manager.getClient("POOL");
    // The client is handed over already logged on.
    assertTrue(client.isAlive());
    try {
      // With the one connection taken, a second request fails with group 106.
      manager.getClient("POOL");
      fail("only one connection");
    } catch (JCO.Exception e) {
      assertEquals(106, e.getGroup());
    }
    manager.releaseClient(client);
    assertTrue(JCO.createRepository("R", "POOL").getFunctionTemplate("RFC_SYSTEM_INFO") != null);
    assertEquals(client, manager.getClient("POOL"));
    manager.releaseClient(client);
    JCO.removeClientPool("POOL");
    assertNull(manager.getPool("POOL"));
    // Removing the pool closes its client.
    assertTrue(!client.isAlive());
  }
}
