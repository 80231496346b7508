/*
 * Holds the connection parameters for an RFC client connection. setProperties fills the fields
 * from a Properties object, and checkParameters then validates them and rewrites them in place: it
 * can change the type ('F' to 'A', 'E' to 'R'), pad client and sysnr, upper-case the user, resolve
 * '$$' placeholders from profile parameters and fill defaults. The getters and toString expose the
 * state as it stands after these two calls. Run setProperties first: checkParameters, getX509cert
 * and getMysapsso2 all rely on the state it sets, and the last two read the stored Properties
 * again on every call.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.Language;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Locale;
import java.util.Properties;

public final class RfcOptions {

    /**
     * The Properties and prefix given to setProperties, kept so the SSO2 ticket and certificate
     * values are read only when their getters are called; both are null until setProperties runs.
     */
    private Properties properties;
    private String propertyPrefix;

    private String destination = null;

    /**
     * '?' means no 'type' property was given, and checkParameters reports it as missing;
     * setProperties keeps only the first character of the value.
     */
    private char type = '?';
    private String sysnr = null;
    /**
     * trace ends up 0 or 1; cpicTrace is -1 when the property is absent or not an integer.
     */
    private int trace;
    private int cpicTrace;
    private boolean logonCheck = true;
    /**
     * Starts as 3 from the constructor; afterwards only setAllocationType changes it.
     */
    private byte allocationType;

    private String ashost = null;

    private String gwhost = null;
    private String gwserv = null;
    private String saprouter = null;
    private boolean useSymbolicService = false;

    private String user = null;
    private String alias_user = null;
    private String client = null;
    private String language = null;
    private String password = null;

    /**
     * Must end up 1 or 2 or checkParameters fails; a four-character 'codepage' property overrides
     * whatever 'pcs' gave.
     */
    private int pcs = 1;

    /**
     * Range 0..2, read only for types 'A' and 'B' in the standalone environment.
     */
    private int useSAPGui = 0;
    private boolean abapDebug = false;
    private String communication_cp = null;

    private boolean getsso2 = false;
    /**
     * These two flags record only that the key exists in one of its three spellings; the values
     * themselves are fetched later through getMysapsso2 and getX509cert.
     */
    private boolean containsMysapSSO2 = false;
    private boolean containsX509cert = false;
    private String extid_data = null;
    private String extid_type = null;

    private final static int RFC_SNC_MODE_OFF = 0;
    private final static int RFC_SNC_MODE_ON = 1;

    /**
     * setProperties only ever stores ON or OFF here; checkParameters maps any other value to OFF.
     */
    private int snc_mode = RFC_SNC_MODE_OFF;
    /**
     * Defaults to 8 when 'snc_qop' is absent; -1 marks a value that did not parse and is rejected
     * by checkParameters only when SNC is on.
     */
    private int snc_qop = 8;
    private String snc_myname = null;
    private String snc_partnername = null;
    private String snc_lib = null;



    private String r3name = null;
    private String group = null;
    private String mshost = null;
    private String msserv = null;

    private String reg_name = null;
    private String reg_host = null;
    /**
     * Filled by checkParameters for types 'R' and 'E' as a copy of reg_name.
     */
    private String reg_path = null;
    
    /**
     * On unless 'delta' is "0"; checkParameters also switches it off for types 'R' and 'E'.
     */
    private boolean useDeltaManagement = true;

    public RfcOptions() {
        allocationType = 3;
    }

    /**
     * Called from checkParameters after the type switch, so 'F' has already become 'A' and 'E' may
     * have become 'R'. Types 'E' and 'R' get fixed logon values, 'V' skips all checks, and every
     * other type needs a valid client plus one logon source: user, alias, SSO2 ticket, certificate
     * or SNC.
     */
    private void checkLogonData() throws RfcException {
        //check logon parameters
        if ('E' == type || 'R' == type) {
            user = "EXTERN";
            password = "EXTERN";
            language = "E";
        } else if (type == 'V') {
            return;
        } else {
            //check client
            if (null == client) {
                throw new RfcException(19, "Parameter SAP client ('client') is missing", 101, 0, true);
            }

            // A three-character client is accepted without a digit check; only the all-blank value
            // is replaced, by "XXX".
            if (client.length() == 3) {
                if (client.equals("   ")) {
                    client = "XXX";
                }
            } else if (client.length() >= 3) {
                throw new RfcException(19, "Parameter SAP client ('client') needs to be a three digit number string instead of '" + client + "'", 101, 0, true);
            } else {
                // Shorter values are left-padded with zeros: "5" gives d1 '0' and d2 '5', so
                // "005"; "42" gives "042". Both characters must be digits.
                char d1 = client.length() == 2 ? client.charAt(0) : '0';
                char d2 = client.length() != 0 ? client.charAt(client.length() - 1) : '0';
                if ((d1 < '0' || d1 > '9') || (d2 < '0' || d2 > '9')) {
                    throw new RfcException(19, "Parameter SAP client ('client') needs to be a three digit number string instead of '" + client + "'", 101, 0, true);
                }
                client = "0" + d1 + d2;
            }

            if (user != null) {
                int strlen = user.length();
                // Upper-cases each char with Character.toUpperCase, so the result does not depend
                // on the default locale; a password is still required unless SNC is on.
                StringBuilder strBuf = new StringBuilder(strlen); // init to max length
                for (int i = 0; i < strlen; i++) {
                    strBuf.append(Character.toUpperCase(user.charAt(i)));
                }
                user = strBuf.toString();
                if (password == null && snc_mode != RFC_SNC_MODE_ON) {
                    throw new RfcException(19, "Parameter password ('password') is missing", 101, 0, true);
                }
            } else
            if (alias_user != null) {
                if (password == null && snc_mode != RFC_SNC_MODE_ON) {
                    throw new RfcException(19, "Parameter password ('password') is missing", 101, 0, true);
                }
            } else if (containsMysapSSO2 || containsX509cert || snc_mode == RFC_SNC_MODE_ON) {
                password = null;
            } else {
                throw new RfcException(19, "Parameter user id is missing: neither user nor user alias nor sso ticket nor certificate is specified", 101, 0, true);
            }
        }
    }

    /**
     * Validates parameters required for initialization
     *
     * @throws RfcException
     *                if anything is missing or invalid
     */
    public void checkParameters() throws RfcException {

        // Rejects every unknown letter before the switch, so the switch's default branch is
        // reached only by types already listed here.
        if (('B' != type) &&
                ('E' != type) &&
                ('A' != type) &&
                ('R' != type) &&
                ('2' != type) &&
                ('F' != type) &&
                ('V' != type)) {
            throw new RfcException(19, type == '?' ? "Parameter 'type' is missing" : "Parameter 'type' not supported: '" + type + "'", 101, 0, true);
        }

        //check server parameters
        switch (type) {
            case '2':
                throw new RfcException(19, "type '2' not supported", 101, 0, true);
            // 'F' replaces any configured ashost with localhost and takes sysnr from SAPSYSTEM,
            // then falls through into the 'A' checks; if SAPSYSTEM is not set, the missing-sysnr
            // error follows.
            case 'F':
                ashost = "localhost";
                sysnr = JCoRuntime.getProfileParameter("SAPSYSTEM");
                type = 'A'; //don't put 'break', just continue to next statement
            case 'A':
                //check: ashost, sysnr, gwserv
                if (null == ashost) {
                    throw new RfcException(19, "Parameter backend host ('ashost') is missing", 101, 0, true);
                }
                if (null == sysnr) {
                    throw new RfcException(19, "Parameter backend system number ('sysnr') is missing", 101, 0, true);
                }
                // A single digit is padded, "7" becoming "07"; two-character values other than
                // "$$" are not checked for digits.
                if (sysnr.length() != 2) {
                    if (sysnr.length() != 1) {
                        throw new RfcException(19, "Parameter backend system number ('sysnr') needs to be a two digit number string instead of '" + sysnr + "'", 101, 0, true);
                    }
                    char digit = sysnr.charAt(0);
                    if (digit < '0' || digit > '9') {
                        throw new RfcException(19, "Parameter backend system number ('sysnr') needs to be a two digit number string instead of '" + sysnr + "'", 101, 0, true);
                    }
                    sysnr = "0" + digit;
                } else {
                    // "$$" takes the system number from SAPSYSTEM; inside JStartup the
                    // INSTANCE_NAME profile parameter must also start with 'D'.
                    if (sysnr.equals("$$")) {
                        sysnr = JCoRuntime.getProfileParameter("SAPSYSTEM");
                        if (sysnr == null) {
                            throw new RfcException(19, "'$$' as value for 'sysnr' requires SAPSYSTEM to be set in the environment", 101, 0, true);
                        }
                        if (Environment.inJStartup()) {
                            String instanceName = JCoRuntime.getProfileParameter("INSTANCE_NAME");
                            boolean isDualStack = instanceName != null && instanceName.length() > 0 && instanceName.charAt(0) == 'D';
                            if (!isDualStack) {
                                throw new RfcException(19, "'$$' as value for 'sysnr' is only valid in a dual stack environment", 101, 0, true);
                            }
                        }
                    }
                }
                // Accepted forms are four digits ("3300"), sapgw## and sapgw##s, and sapgw$$ or
                // sapgw$$s, which are resolved from SAPSYSTEM. Values that neither have four
                // characters nor start with "sapgw" are not examined.
                if (gwserv != null) {
                    boolean throwException = false;

                    int len = gwserv.length();
                    char c = '\0';
                    if (len == 4) {
                        for (int i = 0; i < len; i++) {
                            c = gwserv.charAt(i);
                            if (c < '0' || c > '9') {
                                throwException = true;
                                break;
                            }
                        }
                    } else if (gwserv.startsWith("sapgw")) {
                        // Matches exactly "sapgw$$" (length 7) or "sapgw$$s" (length 8).
                        if (len > 6 && gwserv.charAt(5) == '$' && gwserv.charAt(6) == '$' &&
                                (len == 7 || (len == 8 && gwserv.charAt(7) == 's'))) {
                            String sysnrProfile = JCoRuntime.getProfileParameter("SAPSYSTEM");
                            if (sysnrProfile == null) {
                                throw new RfcException(19, "'" + gwserv + "' as value for 'gwserv' requires SAPSYSTEM to be set in the environment", 101, 0, true);
                            }
                            if (Environment.inJStartup()) {
                                String instanceName = JCoRuntime.getProfileParameter("INSTANCE_NAME");
                                boolean isDualStack = instanceName != null && instanceName.length() > 0 && instanceName.charAt(0) == 'D';
                                if (!isDualStack) {
                                    throw new RfcException(19, "'" + gwserv + "' as value for 'gwserv' is only valid in a dual stack environment", 101, 0, true);
                                }
                            }
                            // With SAPSYSTEM "00", "sapgw$$s" becomes "sapgw00s" and "sapgw$$"
                            // becomes "sapgw00".
                            gwserv = "sapgw" + sysnrProfile;
                            if (len == 8) {
                                gwserv += 's';
                            }
                        } else if (len < 7 || len > 8) {
                            throwException = true;
                        } else {
                            // Positions 5 and 6 must be digits: "sapgw01s" passes, "sapgw1x"
                            // fails.
                            for (int i = 5; i < 7; i++) {
                                c = gwserv.charAt(i);
                                if (c < '0' || c > '9') {
                                    throwException = true;
                                    break;
                                }
                            }
                            if (len == 8 && gwserv.charAt(7) != 's') {
                                throwException = true;
                            }
                        }
                    }
                    if (throwException) {
                        throw new RfcException(19, "Parameter gateway service ('gwserv') needs to be of format ####, sapgw## or sapgw##s (where # is a digit) instead of '" + gwserv + '\'', 101, 0, true);
                    }
                }
                break;

            // Message-server logon requires mshost and r3name; group falls back to "PUBLIC".
            case 'B':
                //check: mshost, r3name
                if (null == mshost) {
                    throw new RfcException(19, "Parameter message server host ('mshost') is missing", 101, 0, true);
                }
                if (null == r3name) {
                    throw new RfcException(19, "Parameter backend SID ('r3name') is missing", 101, 0, true);
                }
                if (null == group) {
                    group = "PUBLIC";
                }
                break;

            // Server-program types are refused in standalone mode and always run with delta
            // management off.
            case 'R':
            case 'E':
                if (Environment.inStandalone()) {
                    throw new RfcException(19, "Communication with RFC server programs is not supported with JCo standalone " + JCo.getVersion(), 101, 0, true);
                }

                useDeltaManagement = false;

                // Without a tphost the connection goes through a gateway: gwhost and gwserv are
                // required (unless in the DW environment), and 'E' is changed to 'R'. An 'E' that
                // has a tphost stays 'E' and needs no tpname.
                if (null == reg_host) {
                    if ((gwhost == null || gwserv == null) && !Environment.inDW()) {
                        throw new RfcException(19, "Parameter gateway host ('tphost') is missing", 101, 0, true);
                    }
                    type = 'R';
                }
                if (type == 'R') {
                    if (null == reg_name) {
                        throw new RfcException(19, "'tpname' missing", 101, 0, true);
                    }
                }
                reg_path = reg_name;
                break;

            case 'V':
                break;

            default:
                throw new RfcException(19, "'type' missing or wrong", 101, 0, true);
        }

        // Run after the switch so the logon rules see the final type.
        checkLogonData();


        // With SNC on, qop must have parsed, a missing own name becomes a single space, and a
        // partner name is required for every type except 'B'.
        switch (snc_mode) {
            case RFC_SNC_MODE_ON:
                if (-1 == snc_qop) {
                    throw new RfcException(19, "Parameter SNC quality of service ('snc_qop') is missing or invalid", 101, 0, true);
                }
                if (null == snc_myname) {
                    snc_myname = " ";
                }
                if (null == snc_partnername) {
                    if (type != 'B') {
                        throw new RfcException(19, "Parameter SNC partner name ('snc_partnername') is missing", 101, 0, true);
                    }
                }
                break;
            default:
                snc_mode = RFC_SNC_MODE_OFF;
                break;
        }

        if (pcs != 1 && pcs != 2) {
            throw new RfcException(19, "'pcs' missing or wrong", 101, 0, true);
        }

        // Only digits are allowed; setProperties stores a codepage only when it has exactly four
        // characters.
        if (communication_cp != null) {
            if (communication_cp.length() > 4) {
                throw new RfcException(19, "Parameter communication codepage ('codepage') needs to be a 4 digit number string instead of '" + communication_cp + "'", 101, 0, true);
            } else {
                for (int i = 0; i < communication_cp.length(); i++) {
                    char digit = communication_cp.charAt(i);
                    if (digit < '0' || digit > '9') {
                        throw new RfcException(19, "'Parameter communication codepage ('codepage') needs to be a 4 digit number string instead of '" + communication_cp + "'", 101, 0, true);
                    }
                }
            }
        }
    }

    /**
     * Sets parameters from a java.util.Properties object
     *
     * @param prop connection properties
     * @throws com.sap.conn.rfc.exceptions.RfcException
     *          thrown if the requested language is not available
     */
    public void setProperties(Properties prop, String prefix) throws RfcException {
        // Kept for the lazily read SSO2 ticket and certificate. Most fields are overwritten even
        // when their key is absent (becoming null), but type, pcs, snc_qop, delta, use_sapgui,
        // abap_debug and codepage keep their earlier values unless a usable value is given.
        properties = prop;
        this.propertyPrefix = prefix;

        String value;

        if (null != (value = getTrimmedProperty(prop, prefix, "type"))) {
            type = value.charAt(0);
        }

        sysnr = getTrimmedProperty(prop, prefix, "sysnr");

        trace = 0;
        if (null != (value = getTrimmedProperty(prop, prefix, "trace"))) {
            // Only exactly "1" turns tracing on; "true" or "2" leave it at 0.
            if (value.equals("1")) {
                trace = 1;
            }
        }
        cpicTrace = -1;
        if (null != (value = getTrimmedProperty(prop, prefix, "cpic_trace"))) {
            try {
                cpicTrace = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
            }
        }

        value = getTrimmedProperty(prop, prefix, "lcheck");
        // Logon check defaults to on when 'lcheck' is absent; a present value goes through
        // toBoolean, so "0" or "false" switch it off.
        logonCheck = value == null || toBoolean(value);

        ashost = getTrimmedProperty(prop, prefix, "ashost");
        gwhost = getTrimmedProperty(prop, prefix, "gwhost");
        gwserv = getTrimmedProperty(prop, prefix, "gwserv");
        useSymbolicService = toBoolean(getTrimmedProperty(prop, prefix, "use_symbolic_service"));
        saprouter = getTrimmedProperty(prop, prefix, "saprouter");

        // User and password are only right-trimmed, so leading spaces stay: "  pw  " becomes "
        // pw".
        user = getRightTrimmedProperty(prop, prefix, "user");
        alias_user = getTrimmedProperty(prop, prefix, "alias_user");
        client = getTrimmedProperty(prop, prefix, "client");

        language = getTrimmedProperty(prop, prefix, "lang");
        if (language != null) {
            // Maps the given language to its SAP form; an unknown language fails at once, with
            // code 1 rather than the 19 used by the parameter checks.
            String tempLanguage = Language.getSAPLanguage(language);
            if (tempLanguage == null) {
                throw new RfcException(1, "Language '" + language + "' is not available", 101, 0, true);
            }
            language = tempLanguage;
        }

        password = getRightTrimmedProperty(prop, prefix, "passwd");

        //set required Parameter code page support (pcs)
        if (null != (value = getTrimmedProperty(prop, prefix, "pcs"))) {
            try {
                // A non-numeric value falls back to 1; numbers other than 1 or 2 are kept here and
                // rejected by checkParameters.
                pcs = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                pcs = 1;
            }
        }

        // SAP GUI and ABAP Debugging is only possible in the standalone version of JCo
        if ((type == 'A' || type == 'B') && Environment.inStandalone()) {

            if ((value = getTrimmedProperty(prop, prefix, "use_sapgui")) != null) {
                try {
                    useSAPGui = Integer.parseInt(value);
                    // Clamped, so "5" gives 2 and "-1" gives 0; a non-number gives 0.
                    if (useSAPGui < 0) {
                        useSAPGui = 0;
                    } else if (useSAPGui > 2) {
                        useSAPGui = 2;
                    }
                } catch (NumberFormatException ex) {
                    useSAPGui = 0;
                }
            }

            if ((value = getTrimmedProperty(prop, prefix, "abap_debug")) != null) {
                abapDebug = "1".equals(value);
                // ABAP debugging forces SAP GUI mode 1, even if 'use_sapgui' asked for 2.
                if (abapDebug) {
                    useSAPGui = 1;
                }
            }

        }

        String req_cp = getTrimmedProperty(prop, prefix, "codepage");
        // Codepages starting with '4', except "4110", need pcs 2 ("4102" gives 2, "1100" gives 1).
        // Values of any other length are ignored and leave communication_cp unchanged.
        if (req_cp != null && req_cp.length() == 4) {
            if (req_cp.charAt(0) == '4' && !req_cp.equals("4110")) {
                pcs = 2;
            } else {
                pcs = 1;
            }
            communication_cp = req_cp;
        }

        value = getTrimmedProperty(prop, prefix, "getsso2");
        getsso2 = toBoolean(value);

        containsMysapSSO2 = containsProperty(prop, prefix, "mysapsso2");
        containsX509cert = containsProperty(prop, prefix, "x509cert");
        
        extid_data = getTrimmedProperty(prop, prefix, "extid_data");
        extid_type = getTrimmedProperty(prop, prefix, "extid_type");

        value = getTrimmedProperty(prop, prefix, "snc_mode");
        // SNC is on only for toBoolean values: "1", "true" or "yes".
        snc_mode = toBoolean(value) ? RFC_SNC_MODE_ON : RFC_SNC_MODE_OFF;

        if (null != (value = getTrimmedProperty(prop, prefix, "snc_qop"))) {
            try {
                snc_qop = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                snc_qop = -1;
            }
        }

        snc_myname = getTrimmedProperty(prop, prefix, "snc_myname");
        snc_partnername = getTrimmedProperty(prop, prefix, "snc_partnername");
        snc_lib = getTrimmedProperty(prop, prefix, "snc_lib");

        r3name = getTrimmedProperty(prop, prefix, "r3name");
        group = getTrimmedProperty(prop, prefix, "group");
        mshost = getTrimmedProperty(prop, prefix, "mshost");
        msserv = getTrimmedProperty(prop, prefix, "msserv");

        reg_name = getTrimmedProperty(prop, prefix, "tpname");
        reg_host = getTrimmedProperty(prop, prefix, "tphost");
        
        value = getTrimmedProperty(prop, prefix, "delta");
        if (null != value) {
            // Only "0" switches delta management off; any other present value switches it on.
            if (value.equals("0")) {
                useDeltaManagement = false;
            } else { 
                useDeltaManagement = true;
            }
        }

        destination = getTrimmedProperty(prop, prefix, "destination");
        // A missing destination gets a fixed placeholder, which is also written back into the
        // caller's Properties under the prefixed key.
        if (destination == null) {
            destination = "<Java Rfc client>";
            properties.setProperty(prefix + "destination", destination);
        }
    }

    /**
     * Builds a string describing the given connection parameters.
     */
    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * With onlyConnectionInfo set, user, alias, password, client, language, trace and SSO markers
     * are left out. The password is always shown as asterisks and ticket or certificate as
     * "<used>", e.g. "TYPE=A DEST=X USER=\"U\" PASSWD=********** CLIENT=001 ASHOST=h SYSNR=00
     * PCS=1".
     */
    public String toString(boolean onlyConnectionInfo) {
        FastStringBuffer buf = new FastStringBuffer();

        buf.append("TYPE=").append(type);

        if (destination != null) {
            buf.append(" DEST=").append(destination);
        }

        if (!onlyConnectionInfo) {
            if (user != null) {
                buf.append(" USER=\"").append(user).append('\"');
            }
            if (alias_user != null) {
                buf.append(" ALIAS_USER=\"").append(alias_user).append('\"');
            }
            if (password != null) {
                buf.append(" PASSWD=**********");
            }
            buf.append(" CLIENT=").append(client);
            if (language != null) {
                buf.append(" LANG=").append(language);
            }
        }


        // Only 'A', 'B', 'R' and 'E' add server details; 'V', and 'F' before checkParameters has
        // run, add none.
        switch (type) {
            case 'A':
                buf.append(" ASHOST=").append(ashost).append(" SYSNR=").append(sysnr);
                if (gwhost != null) {
                    buf.append(" GWHOST=").append(gwhost).append(" GWSERV=").append(gwserv);
                }
                break;
            case 'B':
                buf.append(" MSHOST=").append(mshost).append(" GROUP=").append(group).append(" R3NAME=").append(r3name);
                if (msserv != null) {
                    buf.append(" MSSERV=" + msserv);
                }
                break;
            case 'R':
            case 'E':
                buf.append(" GWHOST=").append(gwhost);
                buf.append(" TPHOST=").append(reg_host);
                buf.append(" GWSERV=").append(gwserv).append(" PROGID=").append(reg_name);
                break;
        }


        if (saprouter != null) {
            buf.append(" SAPROUTER=").append(saprouter);
        }

        if (snc_mode == RFC_SNC_MODE_ON) {
            buf.append(" SNC_MODE=").append("1");
            buf.append(" SNC_QOP=").append(Integer.toString(snc_qop));
            if (snc_myname != null) {
                buf.append(" SNC_MYNAME=\"").append(snc_myname).append('\"');
            }
            if (snc_partnername != null) {
                buf.append(" SNC_PARTNERNAME=\"").append(snc_partnername).append('\"');
            }
        }

        if (!onlyConnectionInfo) {
            if (0 != isTrace()) {
                buf.append(" TRACE=" + isTrace());
            }
            if (isGetsso2()) {
                buf.append(" GETSSO2=true");
            }
            if (containsMysapSSO2) {
                buf.append(" MYSAPSSO2=\"<used>\"");
            }
            if (containsX509cert) {
                buf.append(" X509CERT=\"<used>\"");
            }
            
        }
        
        buf.append(" PCS=").append(Integer.toString(pcs));

        if (abapDebug) {
            buf.append(" ABAP_DEBUG=").append("1");
        }

        if (useSAPGui > 0) {
            buf.append(" USE_SAPGUI=").append(useSAPGui);
        }

        if (communication_cp != null) {
            buf.append(" COMM_CP=").append(communication_cp);
        }

        if (!useDeltaManagement) {
            buf.append(" DELTA=OFF");
        }
        return buf.toString();
    }

    public String getDestination() {
        return destination;
    }

    /**
     * Transforms an int value into a sysnr string.
     *
     * @param sysnrInt the sysnr as int
     * @return the sysnr as string
     * @throws com.sap.conn.rfc.exceptions.RfcException thrown if the format does not fit
     */
    public static String sysNrToString(int sysnrInt) throws RfcException {
        // Splits into tens and units digits: 7 gives "07" and 42 gives "42"; 100 gives first 10
        // and is rejected.
        int second = sysnrInt % 10;
        int first = sysnrInt / 10;
        if (first > 9) // 2 digits
        {
            throw new RfcException(19, new StringBuilder(256).append("'sysnr' needs to be a two digit number string instead of '").append(sysnrInt).append("'").toString(), 101, 0, true);
        }
        return new StringBuilder(2).append((char) ('0' + first)).append((char) ('0' + second)).toString();
    }

    /**
     * Value of the parameter 'sysnr'.
     *
     * @return String containing the real value of the parameter
     */
    public String getSysnr() {
        return sysnr;
    }

    /**
     * Value of the parameter 'ashost'.
     *
     * @return String containing the real value of the parameter
     */
    public String getAshost() {
        return ashost;
    }

    /**
     * Value of the parameter 'trace'.
     *
     * @return 1 if parameter is switched on, 0 otherwise
     */
    public int isTrace() {
        return trace;
    }

    /**
     * Value of the parameter 'cpic_trace'.
     *
     * @return the configured trace level, or -1 if not set or invalid
     */
    public int getCpicTrace() {
        return cpicTrace;
    }


    /**
     * Value of the parameter 'gwhost'.
     *
     * @return String containing the real value of the parameter
     */
    public String getGwhost() {
        return gwhost;
    }

    /**
     * Value of the parameter 'gwserv'.
     *
     * @return String containing the real value of the parameter
     */
    public String getGwserv() {
        return gwserv;
    }

    public boolean useSymbolicService() {
        return useSymbolicService;
    }

    /**
     * Value of the parameter 'saprouter'.
     *
     * @return String containing the real value of the parameter
     */
    public String getSaprouter() {
        return saprouter;
    }

    /**
     * Value of the parameter 'user'.
     *
     * @return String containing the real value of the parameter
     */
    public String getUser() {
        return user;
    }

    /**
     * Value of the parameter 'getsso2'.
     *
     * @return true if parameter is switched on
     */
    public boolean isGetsso2() {
        return getsso2;
    }

    public String getExtid_data() {
        return extid_data;
    }

    public String getExtid_type() {
        return extid_type;
    }

    public String getX509cert() {
        // Reads the stored Properties on each call, so it requires a prior setProperties.
        return getTrimmedProperty(properties, propertyPrefix, "x509cert"); //get it trimmed!
    }

    /**
     * Value of the parameter 'snc_mode'.
     *
     * @return 1 if parameter is switched on, 0 otherwise
     */
    public int getSnc_mode() {
        return snc_mode;
    }

    /**
     * Value of the parameter 'snc_myname'.
     *
     * @return String containing the real value of the parameter
     */
    public String getSnc_myname() {
        return snc_myname;
    }

    /**
     * Value of the parameter 'snc_qop'.
     *
     * @return int containing the real value of the parameter
     */
    public int getSnc_qop() {
        return snc_qop;
    }

    /**
     * Value of the parameter 'snc_partnername'.
     *
     * @return String containing the real value of the parameter
     */
    public String getSnc_partnername() {
        return snc_partnername;
    }

    public String getSnc_lib()
    {
        return snc_lib;
    }

    /**
     * Value of the parameter 'r3name'.
     *
     * @return String containing the real value of the parameter
     */
    public String getR3name() {
        return r3name;
    }

    /**
     * Value of the parameter 'group'.
     *
     * @return String containing the real value of the parameter
     */
    public String getGroup() {
        return group;
    }

    /**
     * Value of the parameter 'mshost'.
     *
     * @return String containing the real value of the parameter
     */
    public String getMshost() {
        return mshost;
    }

    /**
     * Value of the parameter 'msserv'.
     *
     * @return String containing the real value of the parameter
     */
    public String getMsserv() {
        return msserv;
    }

    /**
     * Value of the parameter 'tpname'.
     *
     * @return String containing the real value of the parameter
     */
    public String getReg_name() {
        return reg_name;
    }

    /**
     * Value of the parameter 'tphost'.
     *
     * @return String containing the real value of the parameter
     */
    public String getReg_host() {
        return reg_host;
    }

    public String getReg_path() {
        return reg_path;
    }

    /**
     * Value of the parameter 'type'.
     *
     * @return Character containing the real value of the parameter
     */
    public char getType() {
        return type;
    }

    public String getMysapsso2() {

        // Like getX509cert, read from the stored Properties at call time and trimmed.
        return getTrimmedProperty(properties, propertyPrefix, "mysapsso2"); //get it trimmed!
    }

    /**
     * Value of the parameter 'client'.
     *
     * @return String containing the real value of the parameter
     */
    public String getClient() {
        return client;
    }

    /**
     * Value of the parameter 'lang'.
     *
     * @return String containing the real value of the parameter
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Value of the parameter 'passwd'.
     *
     * @return String containing the real value of the parameter
     */
    public String getPassword() {
        return password;
    }

    /**
     * Value of the parameter 'pcs'.
     *
     * @return int containing the real value of the parameter
     */
    public int getPcs() {
        return pcs;
    }

    /**
     * Value of the parameter 'use_sapgui'.
     *
     * @return int containing the real value of the parameter
     */
    public int getUseSAPGui() {
        return useSAPGui;
    }

    /**
     * Value of the parameter 'abap_debug'.
     *
     * @return true if parameter is switched on
     */
    public boolean usesAbapDebug() {
        return abapDebug;
    }

    public boolean executeLogonCheck() {
        return logonCheck;
    }

    public byte getAllocationType() {
        return allocationType;
    }

    public void setAllocationType(byte b) {
        allocationType = b;
    }

    public String getAlias() {
        return alias_user;
    }

    /**
     * Tries three spellings in order; with prefix "jco.client." and key "ashost":
     * "jco.client.ashost", then "ashost", then "ASHOST". Upper-casing uses Locale.ENGLISH so the
     * key does not change with the default locale.
     */
    private String findProperty(Properties props, String prefix, String key) {
        String value = props.getProperty(prefix + key);
        if (value == null) {
            value = props.getProperty(key);
            if (value == null) {
                key = key.toUpperCase(Locale.ENGLISH);
                value = props.getProperty(key);
            }
        }
        return value;
    }

    private boolean containsProperty(Properties props, String prefix, String key) {
        // Uses the same three spellings as findProperty but tests presence only, so a key with a
        // blank value counts as present, while getTrimmedProperty would return null for it.
        return props.containsKey(prefix + key) || props.containsKey(key) || props.containsKey(key.toUpperCase(Locale.ENGLISH));
    }

    /**
     * Case-insensitive after trimming: only "1", "true" and "yes" are true; null and every other
     * string are false.
     */
    protected boolean toBoolean(String arg) {
        if (arg == null) {
            return false;
        }

        arg = arg.trim().toLowerCase(Locale.ENGLISH);
        return arg.equals("1") || arg.equals("true") || arg.equals("yes");
    }

    /**
     * Used for user and password so that leading blanks survive; a value that is empty after
     * trimming counts as absent.
     */
    protected String getRightTrimmedProperty(Properties props, String prefix, String key) {
        String value = findProperty(props, prefix, key);
        if (value != null) {
            value = rightTrim(value);
            if (value.length() == 0) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Trims both ends and turns blank values into null, so callers test for null alone.
     */
    protected String getTrimmedProperty(Properties props, String prefix, String key) {
        String value = findProperty(props, prefix, key);
        if (value != null) {
            value = value.trim();
            if (value.length() == 0) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Drops trailing chars up to ' ', which covers spaces and control characters, as String.trim
     * does but at the end only: "abc \t" gives "abc", an all-blank string gives "".
     */
    protected String rightTrim(String str) {
        if (str != null) {
            final int last = str.length() - 1;
            int i = last;
            for (; i >= 0; i--) {
                if (str.charAt(i) > ' ') {
                    break;
                }
            }
            if (i < last) {
                str = str.substring(0, i + 1);
            }
        }
        return str;
    }

    public String getCommunication_cp() {
        return communication_cp;
    }
    
    public boolean isDeltaManagementOn() {
        return useDeltaManagement;
    }
    
}
