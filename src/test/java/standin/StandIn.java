package standin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

/** Starts the stand-in SAP system with its own settings once per test run, and keeps its log. */
public class StandIn {

  private static ByteArrayOutputStream log;
  private static SapSystem system;

  public static synchronized SapSystem start() throws Exception {
    // One system per JVM, shared by every test class; its log grows over the whole run, so tests
    // look for text with contains.
    if (system == null) {
      Properties settings = new Properties();
      settings.load(SapSystem.class.getResourceAsStream("sapsystem.properties"));
      log = new ByteArrayOutputStream();
      system = new SapSystem(settings, null, new PrintStream(log, true));
    }
    return system;
  }

  public static synchronized String log() {
    return log.toString();
  }
}
