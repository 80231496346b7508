package com.sap.mw.jco;

import com.sap.conn.jco.util.AboutDialog;

/**
 * Shows the version information of the SAP Java Connector, in a window or,
 * with the argument <code>-stdout</code>, on the console.
 */
public class About extends AboutDialog {

  public About() {
    super("SAP Java Connector");
  }

  public static void main(String[] args) {
    new About().show(args);
  }
}
