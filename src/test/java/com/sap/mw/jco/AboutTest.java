/*
 * Runs About.main with -stdout into a captured System.out, then checks for the title centered
 * between bars and for a Java VM line.
 */
package com.sap.mw.jco;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AboutTest {

  @Test
  public void stdoutPrintsTheVersionInformation() {
    PrintStream saved = System.out;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    System.setOut(new PrintStream(text, true));
    try {
      About.main(new String[] {"-stdout"});
    } finally {
      // Restored even if main throws.
      System.setOut(saved);
    }
    assertTrue(text.toString(), text.toString().contains("|" + center("SAP Java Connector") + "|"));
    assertTrue(text.toString(), text.toString().contains(" Java VM:"));
  }

  private static String center(String s) {
    StringBuffer line = new StringBuffer();
    // For the 18-character title, (84 - 18) / 2 = 33 spaces go before it and 33 after, 84 in all.
    int left = (84 - s.length()) / 2;
    for (int i = 0; i < left; i++) line.append(' ');
    line.append(s);
    while (line.length() < 84) line.append(' ');
    return line.toString();
  }
}
