package com.sap.mw.jco.util;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//=================================================================================================
//  class SyncDateFormat
//=================================================================================================

/**
 * The <code>SyncDateFormat</code> class extends class <code>SimpleDateFormat</code> and delivers
 * for all methods in <code>SimpleDateFormat</code> exact the same results. The difference to
 * <code>SimpleDateFormat</code> is that method <code>format()</code> is synchronized with method
 * <code>parse()</code>.
 */
public class SyncDateFormat extends SimpleDateFormat {

//--- Methods
//------------------------------------
  public  SyncDateFormat(final String pattern) {
  	// Fixed to Locale.US so name fields do not follow the default locale. Non-lenient, so
  	// out-of-range fields fail to parse.
  	super(pattern, Locale.US);
  	setLenient(false);
  }
  /**
   * Shares the instance lock with parse, because SimpleDateFormat keeps one Calendar across calls.
   */
  final public synchronized StringBuffer format(final Date date, final StringBuffer appendTo, final FieldPosition pos) {
  	return super.format(date, appendTo, pos);
  }
  final public synchronized Date parse(final String text, final ParsePosition pos) {
  	return super.parse(text, pos);
  }
}
