package com.sap.mw.jco.support;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;

public class SapInfoTest {

  @BeforeClass
  public static void startSystem() throws Exception {
    StandIn.start();
  }

  static String sapInfo(String... args) {
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    // SapInfo.out is static, so each call replaces it with a fresh buffer.
    SapInfo.out = new PrintStream(text, true);
    SapInfo.main(args);
    return text.toString();
  }

  @Test
  public void printsTheSystemInformation() {
    // SYSNR in capitals is accepted here just like the lowercase sysnr in the other test.
    String text = sapInfo("ashost=localhost", "SYSNR=00", "client=000", "user=SAPCPIC", "passwd=admin", "lang=EN");
    assertTrue(text, text.contains("System ID         \tBIN\n"));
    assertTrue(text, text.contains("SAP Release       \t620\n"));
    assertTrue(text, text.contains("Destination       \t"));
  }

  @Test
  public void printsTheLogonErrorAndTheHelp() {
    String text = sapInfo("ashost=localhost", "sysnr=00", "client=000", "user=SAPCPIC", "passwd=wrong", "lang=EN");
    assertTrue(text, text.startsWith("Cannot open connection"));
    // A wrong password yields the logon failure, with its group and key in the text.
    assertTrue(text, text.contains("(103) RFC_ERROR_LOGON_FAILURE"));
    assertTrue(sapInfo().startsWith("Syntax:   sapinfo -v"));
  }
}
