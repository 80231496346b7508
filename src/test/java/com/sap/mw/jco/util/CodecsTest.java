/*
 * Checks Codecs.Base64 on a full round trip and on a slice.
 */
package com.sap.mw.jco.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodecsTest {

  @Test
  public void base64RoundTrip() throws Exception {
    byte[] password = "Pässwort-123/?".getBytes("UTF8");
    char[] encoded = Codecs.Base64.encode(password);
    // ä takes two bytes in UTF-8, so the 15 bytes encode to 20 characters with no padding.
    assertEquals("UMOkc3N3b3J0LTEyMy8/", new String(encoded));
    assertArrayEquals(password, Codecs.Base64.decode(new String(encoded)));
    // Three bytes from offset 1, the two of ä and then s, give four characters.
    assertEquals("w6Rz", new String(Codecs.Base64.encode(password, 1, 3)));
  }
}
