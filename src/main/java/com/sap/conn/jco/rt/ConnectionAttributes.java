package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;

/**
 * The <code>ConnectionAttributes</code> class is the standard
 * implementation of the com.sap.conn.jco.JCoAttributes interface.
 *
 */
public final class ConnectionAttributes implements JCoAttributes
{
  static final long serialVersionUID = 3000120080918L;

  /**
   * Supplies the CPIC conversation ID, which is looked up on each call rather than stored in a
   * field of this class.
   */
  protected interface CPICBasedConnection
  {
    String getConversationID();
  }

  //
  // Members and methods of class ConnectionAttributes
  //

  protected String  dest;
  protected String  own_host;
  protected String  partner_host;
  protected String  systnr;
  protected String  sysid;
  protected String  client;
  protected String  user;
  protected String  language;
  protected String  ISO_language;
  protected String  own_codepage;
  protected String  partner_codepage;
  protected String  own_charset;
  protected String  partner_charset;
  protected String  own_encoding;
  protected String  partner_encoding;
  protected byte    own_bytes_per_char;
  protected byte    partner_bytes_per_char;
  protected String  own_rel;
  protected String  partner_rel;
  protected String  kernel_rel;
  protected char    partner_type;
  protected char    trace;
  protected char    rfc_role;
  protected char    own_type;
  protected String  sso_ticket;

  /**
   * A value of -1 means the release number has not been determined yet. Only positive results are
   * ever cached here.
   */
  protected int     partner_rel_number = -1;
  protected int     kernel_rel_number  = -1;

  CPICBasedConnection cpicConnection = null;

  /**
   * A blank rfc_role marks the attributes as not yet filled; isInitial() relies on this.
   */
  ConnectionAttributes(CPICBasedConnection cpicConn)
  {
    rfc_role = ' ';
    cpicConnection = cpicConn;
  }

  /**
   * The destination name.
   */
  public final String getDestination()
  {
    return dest;
  }

  /**
   * The name of the own host.
   */
  public final String getHost()
  {
    return own_host;
  }

  /**
   * The name of the partner host.
   */
  public final String getPartnerHost()
  {
    return partner_host;
  }

  /**
   * The system ID.
   */
  public final String getSystemID()
  {
    return sysid;
  }

  /**
   * The system number.
   */
  public final String getSystemNumber()
  {
    return systnr;
  }

  /**
   * The client of the back-end connection.
   */
  public final String getClient()
  {
    return client;
  }

  /**
   * The user of the back-end connection.
   */
  public final String getUser()
  {
    return user;
  }

  /**
   * The language of the back-end connection.
   *
   * @see #getISOLanguage()
   */
  public final String getLanguage()
  {
    return language;
  }

  /**
   * The ISO code of the language of the back-end connection, if available.
   */
  public final String getISOLanguage()
  {
    return ISO_language;
  }

  /**
   * The character code page of the JCoRuntime system.
   */
  public final String getOwnCodepage()
  {
    return own_codepage;
  }

  /**
   * The corresponding character set of the JCoRuntime system.
   *
   */
  public final String getOwnCharset()
  {
    return own_charset;
  }

  /**
   * The character encoding for the JCoRuntime system.
   */
  public final String getOwnEncoding()
  {
    return own_encoding;
  }

  /**
   * The bytes per character value for the JCoRuntime system.
   *
   */
  public final int getOwnBytesPerChar()
  {
    return own_bytes_per_char;
  }

  /**
   * The character code page of the partner application.
   */
  public final String getPartnerCodepage()
  {
    return partner_codepage;
  }

  /**
   * The corresponding character set of the partner application.
   *
   */
  public final String getPartnerCharset()
  {
    return partner_charset;
  }

  /**
   * The character encoding for partner application, if available.
   */
  public final String getPartnerEncoding()
  {
    return partner_encoding;
  }

  /**
   * The bytes per character value for the partner application.
   *
   */
  public final int getPartnerBytesPerChar()
  {
    return partner_bytes_per_char;
  }

  /**
   * The release of the JCoRuntime system.
   */
  public final String getRelease()
  {
    return own_rel;
  }

  /**
   * The release of the back-end connection.
   */
  public final String getPartnerRelease()
  {
    return partner_rel;
  }

  /**
   * The kernel release of the back-end connection.
   */
  public final String getKernelRelease()
  {
    return kernel_rel;
  }

  /**
   * The type of the back-end connection.
   */
  public final char getPartnerType()
  {
    return partner_type;
  }

  /**
   * Treating input indicator X like true and other values like false.
   */
  public final boolean getTrace()
  {
    // Only 'X' or 'x' count as true. The blank set by clear() and any other value count as false.
    if (trace == 'X' || trace == 'x') {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * The rfc role of the connection.
   */
  public final char getRfcRole()
  {
    return rfc_role;
  }

  /**
   * The type of own connection.
   */
  public final char getType()
  {
    return own_type;
  }

  /**
   * CPIC Conversation ID of the related connection
   *
   */
  public final String getCPICConversationID()
  {
    // Requires the connection passed to the constructor to be non-null. The ID is fetched on every
    // call, not cached.
    return cpicConnection.getConversationID();
  }

  /**
   * The SSO ticket to log in to the back-end system.
   */
  public final String getSSOTicket() {
    return sso_ticket;
  }

  /**
   * Returns the partner release as an number (to make comparison easier).
   * For example: "700" --> 700
   * This function can be, in case of success, called only once, because
   * the partner's release is expected not to change.
   *
   * @return the release number as local decimal number,
   *         or <i>0</i> in case of failure or if no release information available
   */
  public final int getPartnerReleaseNumber() {
    //we know about it, so return it
    if (partner_rel_number >= 0)
      return partner_rel_number;

    //not known yet, so determine it
    //
    synchronized (this) {
      // Another thread may have cached the number between the check above and this lock;
      // recomputing gives the same value from the same string.
      int relNumber = determineReleaseNumber(partner_rel);
      // A failed or zero result is returned as 0 without caching, so a later call tries again, for
      // example after partner_rel has been set.
      if (relNumber <= 0)
        return 0;
      partner_rel_number = relNumber;
    }

    return partner_rel_number;
  }

  /**
   * Returns the kernel release as an number (to make comparison easier).
   * For example: "700" --> 700
   * This function can be, in case of success, called only once, because
   * the kernel release is expected not to change until the attributes are cleared.
   *
   * @return the release number as local decimal number,
   *         or <i>0</i> in case of failure or if no release information available
   */
  public final int getKernelReleaseNumber() {
    //we know about it, so return it
    if (kernel_rel_number >= 0)
      return kernel_rel_number;

    //not known yet, so determine it
    //
    synchronized (this) {
      // Same scheme as getPartnerReleaseNumber, applied to kernel_rel.
      int relNumber = determineReleaseNumber(kernel_rel);
      if (relNumber <= 0)
        return 0;
      kernel_rel_number = relNumber;
    }

    return kernel_rel_number;
  }

  /**
   * Turns a release string into a number, for example "700" gives 700 and "46C" gives 4*100 + 6*10
   * + ('C' - 'A') = 462. Returns 0 for null or empty input.
   */
  private int determineReleaseNumber(String releaseString)
  {
    int releaseNumber = 0;

    //at least three characters must be present !
    if (releaseString == null || releaseString.length() <= 0)
      return releaseNumber;

    // The first two characters are taken as the hundreds and tens digits.
    releaseNumber =  (releaseString.charAt(0)-'0') * 100;
    releaseNumber += (releaseString.charAt(1)-'0') * 10;
    // A letter in third position counts from 'A' = 0, so "46A" gives 460 and "46B" gives 461.
    if(Character.isDigit(releaseString.charAt(2)))
      releaseNumber += releaseString.charAt(2) - '0';  // Add the third digit: 0..9
    else
      releaseNumber += releaseString.charAt(2) - 'A'; // Letter as third character, counted from 'A'

    return releaseNumber;
  }

  /**
   * String representation of the connection attributes.
   */
  public final String toString()
  {
    StringBuilder s = new StringBuilder();
    s.append("DEST:                  "); s.append(dest);                     s.append(JCoRuntime.CRLF);
    s.append("OWN_HOST:              "); s.append(own_host);                 s.append(JCoRuntime.CRLF);
    s.append("PARTNER_HOST:          "); s.append(partner_host);             s.append(JCoRuntime.CRLF);
    s.append("SYSTNR:                "); s.append(systnr);                   s.append(JCoRuntime.CRLF);
    s.append("SYSID:                 "); s.append(sysid);                    s.append(JCoRuntime.CRLF);
    s.append("CLIENT:                "); s.append(client);                   s.append(JCoRuntime.CRLF);
    s.append("USER:                  "); s.append(user);                     s.append(JCoRuntime.CRLF);
    s.append("LANGUAGE:              "); s.append(language);                 s.append(JCoRuntime.CRLF);
    s.append("ISO_LANGUAGE:          "); s.append(ISO_language);             s.append(JCoRuntime.CRLF);
    s.append("OWN_CODEPAGE:          "); s.append(own_codepage);             s.append(JCoRuntime.CRLF);
    s.append("OWN_CHARSET:           "); s.append(own_charset);              s.append(JCoRuntime.CRLF);
    s.append("OWN_ENCODING:          "); s.append(own_encoding);             s.append(JCoRuntime.CRLF);
    s.append("OWN_BYTES_PER_CHAR:    "); s.append(own_bytes_per_char);       s.append(JCoRuntime.CRLF);
    s.append("PARTNER_CODEPAGE:      "); s.append(partner_codepage);         s.append(JCoRuntime.CRLF);
    s.append("PARTNER_CHARSET:       "); s.append(partner_charset);          s.append(JCoRuntime.CRLF);
    s.append("PARTNER_ENCODING:      "); s.append(partner_encoding);         s.append(JCoRuntime.CRLF);
    s.append("PARNER_BYTES_PER_CHAR: "); s.append(partner_bytes_per_char);   s.append(JCoRuntime.CRLF);
    s.append("OWN_REL:               "); s.append(own_rel);                  s.append(JCoRuntime.CRLF);
    s.append("PARTNER_REL:           "); s.append(partner_rel);              s.append(JCoRuntime.CRLF);
    s.append("PARTNER_TYPE:          "); s.append(partner_type);             s.append(JCoRuntime.CRLF);
    s.append("KERNEL_REL:            "); s.append(kernel_rel);               s.append(JCoRuntime.CRLF);
    s.append("TRACE:                 "); s.append(trace);                    s.append(JCoRuntime.CRLF);
    s.append("RFC_ROLE:              "); s.append(rfc_role);                 s.append(JCoRuntime.CRLF);
    s.append("OWN_TYPE:              "); s.append(own_type);                 s.append(JCoRuntime.CRLF);
    // This calls getCPICConversationID(), so building the string also needs a non-null connection.
    s.append("CPIC_CONVID:           "); s.append(getCPICConversationID());  s.append(JCoRuntime.CRLF);
    if (sso_ticket != null) {
      // Only the first ten characters of the ticket are written, followed by "...".
      s.append("SSOTICKET:             "); s.append(sso_ticket.substring(0,10) + "..."); s.append(JCoRuntime.CRLF);
    }
    return s.toString();
  }

  /**
   * Puts every field back to the state it has right after construction. After this, isInitial()
   * returns true and getTrace() returns false.
   */
  protected void clear()
  {
    dest                    = null;
    own_host                = null;
    partner_host            = null;
    systnr                  = null;
    sysid                   = null;
    client                  = null;
    user                    = null;
    language                = null;
    ISO_language            = null;
    own_codepage            = null;
    partner_codepage        = null;
    own_charset             = null;
    partner_charset         = null;
    own_encoding            = null;
    partner_encoding        = null;
    own_bytes_per_char      = 0;
    partner_bytes_per_char  = 0;
    own_rel                 = null;
    partner_rel             = null;
    kernel_rel              = null;
    partner_type            = ' ';
    trace                   = ' ';
    rfc_role                = ' ';
    own_type                = ' ';
    sso_ticket              = null;

    // Resetting to -1 makes the cached release numbers be recomputed from the release strings that
    // are filled in next.
    partner_rel_number      = -1;
    kernel_rel_number       = -1;
  }

  /**
   * True while rfc_role is still blank. Any code that fills these attributes must set a non-blank
   * rfc_role, or they keep counting as initial.
   */
  protected boolean isInitial()
  {
    return (rfc_role==' ');
  }
}
