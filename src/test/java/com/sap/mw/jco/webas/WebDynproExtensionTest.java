package com.sap.mw.jco.webas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.mw.jco.JCO;

import standin.StandIn;

public class WebDynproExtensionTest {

  @BeforeClass
  public static void startSystem() throws Exception {
    StandIn.start();
  }

  /**
   * A logon for client 000 in which only the host and the language vary between the tests.
   */
  static Properties logon(String host, String lang) {
    Properties p = new Properties();
    p.setProperty("jco.client.ashost", host);
    p.setProperty("jco.client.sysnr", "00");
    p.setProperty("jco.client.client", "000");
    p.setProperty("jco.client.user", "SAPCPIC");
    p.setProperty("jco.client.passwd", "admin");
    p.setProperty("jco.client.lang", lang);
    return p;
  }

  @Test
  public void aLogonRefusedForTheLanguageIsRetriedWithTheGivenLanguages() {
    // FR is refused, so the pool logs on with a language from the list; the response checked below
    // ends with D.
    JCO.Pool pool = WebDynproExtension.addClientPool("WD", 2, logon("localhost", "FR"), new String[] {"IT", "DE"});
    JCO.PoolManager manager = JCO.getClientPoolManager();
    try {
      // The returned pool is the one the manager keeps under that name.
      assertEquals(manager.getPool("WD"), pool);
      JCO.Client client = manager.getClient("WD");
      JCO.Function f = new JCO.Function(JCO.createRepository("WD", "WD").getFunctionTemplate("STFC_CONNECTION"));
      client.execute(f);
      manager.releaseClient(client);
      assertTrue(f.getExportParameterList().getString("RESPTEXT").endsWith("000/SAPCPIC/D"));
    } finally {
      // Removes the pool even when an assertion fails, since the pool manager is shared by the
      // whole run.
      JCO.removeClientPool("WD");
    }
  }

  @Test
  public void otherFailuresAreNotRetried() {
    try {
      WebDynproExtension.addClientPool("WD_DOWN", 2, logon("127.0.0.2", "FR"), new String[] {"DE"});
      fail();
    } catch (JCO.Exception e) {
      assertEquals(102, e.getGroup());
    }
    // Nothing stays registered under the name after the failure.
    assertNull(JCO.getClientPoolManager().getPool("WD_DOWN"));
  }
}
