package com.sap.mw.jco.util;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AboutDialog$1WindowHandler extends WindowAdapter {

  private final AboutDialog aboutDialog;

  AboutDialog$1WindowHandler(final AboutDialog aboutDialog) {
	this.aboutDialog = aboutDialog;
  }

  public void windowClosing(WindowEvent e) {
	System.exit(0);
  }
}
