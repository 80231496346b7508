package com.sap.mw.jco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class TraceTest {

  @After
  public void stopTracing() {
    JCO.setTraceLevel(0);
  }

  @Test
  public void traceFileBeginsWithAboutAndHoldsTheTraces() throws Exception {
    File dir = Files.createTempDirectory("jcotrace").toFile();
    JCO.setTraceLevel(5);
    JCO.setTracePath(dir.getPath());
    new JCO.BasicRepository("TRACED").getFunctionTemplate("RFC_PING");
    JCO.fireTrace(6, "above the level");

    File[] files = dir.listFiles();
    assertEquals(1, files.length);
    assertTrue(files[0].getName().matches("JCO\\d{6}_\\d{9}\\.trc"));
    String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
    assertTrue(text, text.indexOf("SAP Java Connector") < text.indexOf("JCO.setTracePath"));
    assertTrue(text, text.contains("[JAV-LAYER] JCO.Repository(TRACED).getFunctionTemplate(RFC_PING)"));
    assertTrue(text, !text.contains("above the level"));
  }
}
