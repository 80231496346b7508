/*
 * Checks JCo's tracing: a file in the set directory that opens with the about text and holds only
 * traces up to the level, and switching a stdout trace off without closing System.out.
 */
package com.sap.mw.jco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class TraceTest {

  @After
  public void stopTracing() {
    // The trace level is static, so it is reset after every test.
    JCO.setTraceLevel(0);
  }

  @Test
  public void traceFileBeginsWithAboutAndHoldsTheTraces() throws Exception {
    File dir = Files.createTempDirectory("jcotrace").toFile();
    JCO.setTraceLevel(5);
    JCO.setTracePath(dir.getPath());
    new JCO.BasicRepository("TRACED").getFunctionTemplate("RFC_PING");
    // Level 6 is above the set level 5, so this text must not reach the file.
    JCO.fireTrace(6, "above the level");

    File[] files = dir.listFiles();
    assertEquals(1, files.length);
    // Exactly one file, named JCO, six digits, an underscore, nine digits and .trc.
    assertTrue(files[0].getName().matches("JCO\\d{6}_\\d{9}\\.trc"));
    String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
    assertTrue(text, text.indexOf("SAP Java Connector") < text.indexOf("JCO.setTracePath"));
    assertTrue(text, text.contains("[JAV-LAYER] JCO.Repository(TRACED).getFunctionTemplate(RFC_PING)"));
    assertTrue(text, !text.contains("above the level"));
  }

  @Test
  public void stoppingATraceToStdoutLeavesStdoutOpen() {
    PrintStream saved = System.out;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    System.setOut(new PrintStream(text, true));
    try {
      JCO.setTracePath("stdout");
      JCO.setTraceLevel(1);
      // Turning tracing off must leave the replaced System.out usable: checkError stays false, and
      // the next println still lands at the end of the buffer.
      JCO.setTraceLevel(0);
      System.out.println("after the trace");
      assertTrue(text.toString(), !System.out.checkError() && text.toString().endsWith("after the trace" + System.lineSeparator()));
    } finally {
      System.setOut(saved);
    }
  }
}
