/*
 * Drives one conversation over a native conversation layer. Each protected upper-case method wraps
 * one native call: it adds begin and end trace entries when the control block's trace flag is on
 * and returns the native code unchanged. coxread, rflush and write turn these codes into the
 * driver's own small return codes. They share state in fields: the eight-byte conversation id
 * passed to every per-conversation call, the broken and deallocated flags that make them refuse
 * further I/O once set, all_received, and the time of the last successful I/O.
 * deallocated_normal_ext decodes a normal deallocation and may turn the partner's closing data
 * into the error message, while getRfcDriverState and restoreState move a conversation id between
 * driver instances.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.i18n.cp.ConvertXToC;

/**
 * Central class for CPIC-connection implementations.
 */
public abstract class CpicDriver extends RfcDriver {

    // static inits and natives

	static
	{
		// Native registration runs once at class load; when it reports false nothing below runs,
		// so the native init is skipped and the code-page converter stays null.
		if (JCoRuntime.registerNatives(CpicDriver.class))
		{
	        try
	        {
	            // A missing native entry point shows up here as UnsatisfiedLinkError, which is
	            // rethrown and fails class loading; any other exception or error is only traced,
	            // so the class still loads, possibly without the converter.
	            INIT(); // initialize this class in native implementation
	            converterBytesToChar0100 = I18NConverters.getConvertXToC("0100");
	        }
	        catch (UnsatisfiedLinkError ule)
	        {
	            // Inside the startup framework the raised error reports a registration problem;
	            // elsewhere an ExceptionInInitializerError reports the jar setup instead.
	            if (Environment.inJStartup())
	            {
	                UnsatisfiedLinkError newule = new UnsatisfiedLinkError("Could not load native layer: startup framework did not register native methods correctly");
	                newule.printStackTrace();
	                throw newule;
	            }
	            ExceptionInInitializerError eiie = new ExceptionInInitializerError(
	                "JCo with jco_j2ee.jar can only be used within the SAP Java EE runtime. If you want to run JCo applications in other Java runtimes, make sure to have a reference to sapjco.jar.");
	            eiie.printStackTrace();
	            throw eiie;
	        }
	        catch (Exception e)
	        {
	            Trc.criticalTrace("Class initialization failed: ", e);
	        }
	        catch (Error e) // e.g. NoClassDefFoundError
	        {
	            Trc.criticalTrace("Class initialization failed: ", e);
	        }
		}
    }

    /**
     * Plain pass-through to the native layer for the name of its trace file.
     */
    static public native String getTraceFileName();

    private static synchronized native int INIT();

    /**
     * Fixed packet size reported by getPacketSize; nothing in this class changes it.
     */
    static final int BUFFER_SIZE = 28000;
    /**
     * Length of the logon header that coxread strips from the first message of an accepted
     * conversation; the trace pattern is compared at offset 45 inside it.
     */
    static final int sizeOfSAP_LOGON = 75;

    @Override
    public int getPacketSize() {
        return BUFFER_SIZE;
    }

    /**
     * This driver has no separate wait step: it always reports zero bytes read and success, and
     * data arrives only through coxread.
     */
    @Override
    public int wait(byte[] buffer, int bufsize, int[] bytes_read) {
        bytes_read[0] = 0;
        return 0;
    }


    public static final int CM_INVALID_HDL = -1;
    public static final int CM_DONT_WAIT = -2;
    /**
     * Conversation id handed to every per-conversation native call; info copies it out,
     * restoreState overwrites it, and its length is SAP_CONV_ID_LN (8).
     */
    protected byte[] conv_id = new byte[SAP_CONV_ID_LN];

    /**
     * Last native receive code stored by coxread.
     */
    protected int cm_retcode;
    /**
     * After each read these hold the native indicator plus one; restoreState resets them to 0.
     */
    protected int cm_data_received;
    protected int cm_status_received;
    /**
     * Wall-clock milliseconds of the last successful read, flush, write or cancel; restoreState
     * resets it to 0.
     */
    long tOfLastIO;
    /**
     * Set when the native status indicator equals 1; while true, rflush returns at once without
     * reading.
     */
    protected boolean all_received;
    /**
     * Set when a read leaves no usable payload; together with deallocated it makes coxread, rflush
     * and write refuse further I/O.
     */
    protected boolean broken;
    /**
     * Set on any non-OK native read or send code, including a normal deallocation; only
     * restoreState clears it here.
     */
    protected boolean deallocated;
    /**
     * When true, the next coxread inspects the first message for a logon header or a one-byte
     * trace marker; coxread clears it whatever the data holds.
     */
    protected boolean accepted;
    /**
     * Set by proto from the server-mode flag bit and carried through getRfcDriverState and
     * restoreState.
     */
    protected boolean server_mode;

    /**
     * Out array for the native receive calls: index 0 data indicator, 1 status indicator, 2
     * received length; coxread and rflush both read it.
     */
    int[] cmData = new int[3];

    protected CpicDriver(RfcIoOpenCntl iocntl) {
        super(iocntl);
    }

    /**
     * Pattern compared at offset 45 of a logon header; a match switches tracing on for this
     * connection.
     */
    protected final static byte[] ebcdic_trace = { (byte)0xe3,
                                                   (byte)0xd9,
                                                   (byte)0xc1,
                                                   (byte)0xc3,
                                                   (byte)0xc5};

    /**
     * Pattern compared with the start of an accepted conversation's first message to detect a
     * logon header.
     */
    protected final static byte[] ebcdic_conncpic = { (byte)0xc3,
                                                      (byte)0xd6,
                                                      (byte)0xd5,
                                                      (byte)0xd5,
                                                      (byte)0xc3,
                                                      (byte)0xd7,
                                                      (byte)0xc9,
                                                      (byte)0xc3};

    // ----------------------------------------------------------------------------
    static private final byte[] appcfree = { (byte)0xc6,
                                             (byte)0xd9,
                                             (byte)0xc5,
                                             (byte)0xc5 };

    /**
     * Converter for code page "0100" that turns a partner's closing data into message text; null
     * when native init failed or never ran.
     */
    static private ConvertXToC converterBytesToChar0100;

    protected int deallocated_normal_ext(
        int   data_received,
        byte[] buffer,
        int   received_leng)
    {
        // Marks the driver deallocated and the control block close-pending. It returns 0 when the
        // data ends in a closing marker, so the caller carries on; 2 when text remains and was
        // converted; 1 otherwise. Example: 20 bytes starting with the four-byte prefix leave
        // length 20 - 12 = 8 from offset 12, which is converted for result 2; exactly 12 such
        // bytes leave length 0, clear the message and give 1.
        deallocated = true;
        act_cntl.close_pending = true;

        // The raw native data indicator reports nothing arrived, so the buffer is not inspected at
        // all.
        if (data_received == CM_NO_DATA_RECEIVED)
        {
            setMessageTRC("connection closed without message (CM_NO_DATA_RECEIVED)");
            return 1;
        }
        if (received_leng > 0)
        {
            int    length = received_leng;
            char[] text;
            int    ptr = 0;
            int    ret = 1;

            // A trailing 0xff 0xff pair, or a lone 0xff byte, is treated as a closing marker;
            // result 0 makes coxread process the buffer and rflush keep looping.
            if (received_leng >= 2
                && (buffer[ptr + received_leng - 2]) == (byte)0xff
                && (buffer[ptr + received_leng - 1]) == (byte)0xff)
            {
                setMessage("connection closed without message");
                return 0;
            }
            if (received_leng == 1 && (buffer[ptr]) == (byte)0xff)
            {
                setMessage("connection closed without message");
                return 0;
            }
            // Data opening with the four-byte prefix in appcfree carries a dummy header of
            // APCDUMMY_LN (12) bytes, skipped before conversion; if fewer than 12 bytes arrived
            // nothing is skipped.
            if (received_leng >= appcfree.length
                && RfcUtilities.memcmp(buffer, 0, appcfree, 0, appcfree.length) == 0)
            {
                if (received_leng >= APCDUMMY_LN)
                {
                    ret = 1;
                    length -= APCDUMMY_LN;
                    ptr += APCDUMMY_LN;
                }
            }
            if (length > 0)
            {
                // If the converter returns null no message is set, but the result is still 2.
                text = converterBytesToChar0100.ConvertArr(buffer, ptr, length);
                if (text != null) {
                    String msg = new String(text);
                    setMessage(msg);
                }
                ret = 2;
            }
            else
                clearMessage();
            return ret;
        }
        else
        {
            // Zero or negative length: the message is set with a trace entry and the result is 1.
            setMessageTRC("connection closed without message");
        }
        return 1;
    }
    // ----------------------------------------------------------------------------

    protected int coxread(byte[] buffer,
                          int    bufsize,
                          int[]  bytes_read,
                          int    wait)
    {
        // Reads one message into buffer and strips any connection header so the payload starts at
        // index 0. Returns 0 with bytes_read[0] set on success, -1 straight from the native layer,
        // 10 when the conversation is already closed or ended without text, 33 when it ended with
        // a message, 5 on other native errors and 8 when no payload remains. wait is passed
        // unchanged to the native read.
        int rc = 0;
        int cm_org_data_received = 0;
        int input_size;
        int input_ptr;
        int received_leng = 0;
        // Once broken or deallocated nothing more is read; 10 is the same code used for a close
        // without text.
        if ( deallocated || broken )
        {
            if ( act_cntl.trace )  Trc.ab_rfctrc( "coxread :: Error : " + Integer.toString(10) + '\n' );
            return 10;
        }
        rc = cpic_coxread( wait, buffer, cmData);
        // -1 returns before any field is touched, so the driver state stays as it was.
        if (rc == -1)
            return rc;
        cm_data_received = cmData[0];
        cm_status_received = cmData[1];
        received_leng = cmData[2];

        // The raw data indicator is kept for deallocated_normal_ext, which compares it with
        // CM_NO_DATA_RECEIVED before the fields are stored one higher.
        cm_org_data_received = cm_data_received;
        all_received = cm_status_received == 1;
        cm_retcode = rc;
        cm_data_received++;
        cm_status_received++;

        // Even CM_DEALLOCATED_NORMAL marks the driver deallocated, so the read after it returns
        // 10.
        if ( rc != CM_OK )
            deallocated = true;

        if ( rc != CM_OK  &&  rc != CM_DEALLOCATED_NORMAL )
        {
            get_cpic_error( "CMRCV" );
            return 5;
        }

        // A d_rc of 0 (closing marker) falls through, so the bytes read are still processed below.
        if ( rc == CM_DEALLOCATED_NORMAL )
        {
            int d_rc = deallocated_normal_ext( cm_org_data_received, buffer, received_leng );
            if ( d_rc != 0 )
            {
                int ret = (d_rc == 2) ? 33
                                  : 10;
                if ( act_cntl.trace )  Trc.ab_rfctrc( "coxread :: Error : " + Integer.toString(ret) + '\n' );
                 return ret;
            }
        }

        // Bounded by the buffer length in case the reported length exceeds it.
        input_size = Math.min(buffer.length, received_leng );
        input_ptr = 0;

        if ( accepted )
        {
            accepted = false;
            // Compared over at most eight bytes. Example: a 100-byte message starting with the
            // logon pattern and holding the trace pattern at 45 turns tracing on and leaves 25
            // bytes moved to the front; fewer than 75 bytes mark the driver broken and return 8.
            if ( RfcUtilities.memcmp( buffer, 0, ebcdic_conncpic, 0, Math.min(ebcdic_conncpic.length, input_size)) == 0)
            {
                if ( input_size < sizeOfSAP_LOGON )
                {
                    broken = true;
                    setMessageTRC("CPIC-CALL: 'CMRCV'\n no login data received\n");
                    if ( act_cntl.trace )  Trc.ab_rfctrc( "coxread :: Error : " + Integer.toString(8) + '\n' );
                     return 8;
                }
                if (RfcUtilities.memcmp( buffer, 45, ebcdic_trace, 0, ebcdic_trace.length) == 0)
                    act_cntl.trace = true;
                input_size -= sizeOfSAP_LOGON;
                input_ptr += sizeOfSAP_LOGON;
            }
            else if (buffer[input_ptr] == 'T'
                || buffer[input_ptr] == (byte)0xE3)
            {
                act_cntl.trace = true;
                input_size--;
                input_ptr++;
            }
        }
        bytes_read[0] = input_size;
        // An empty payload counts as failure: the driver becomes broken and the current message is
        // prefixed with the call name.
        if (input_size <= 0)
        {
            broken = true;
            setMessage("CPIC-CALL: 'CMRCV'\n"+getMessage()+'\n');
            if ( act_cntl.trace )  Trc.ab_rfctrc( "coxread :: Error : " + Integer.toString(8) + '\n' );
             return 8;
        }
        else if (input_ptr > 0)
        {
            // Shifts the payload to index 0; source and target overlap, which arraycopy handles as
            // if copying through a temporary array.
            System.arraycopy( buffer, input_ptr, buffer, 0, input_size);
        }
        tOfLastIO = System.currentTimeMillis();

        return 0;
    }

    @Override
    public int       proto(int set_get,
                           int proto)
    {
        // Only set_get 1 changes state, with server_mode following the server-mode flag bit; the
        // protocol value is returned unchanged in every case.
        if (set_get == 1) /* set protocol */
        {
            server_mode = false;
            if (0 != (proto & RfcIoOpenCntl.RFCPROT_SERVER_MODE) ) /* if set, 1 = server mode*/
                server_mode = true;
        }
        return proto;
    }

    public int ab_drvfill(byte[] aComHead)
    {
        // Copies a communication header into the control block's buffer at offset 0, then advances
        // the write pointer and lowers the free count by its length, e.g. a 30-byte header with
        // 1000 free leaves 970. Returns 0, or 1 when it does not fit; with assertions enabled that
        // case throws AssertionError first.
        int bufsize = aComHead.length;
        if (act_cntl.m_bytes_free >= bufsize)
        {
            System.arraycopy(aComHead, 0, act_cntl.m_buffer, 0, bufsize);
            act_cntl.m_buffer_ptr += bufsize;
            act_cntl.m_bytes_free -= bufsize;

            return (0);
        }
        else
        {
            assert (false) : ("initial communcation buffer to small: " + bufsize + '>' + act_cntl.m_bytes_free);

            return (1);
        }
    }

    @Override
    public synchronized int rflush()
    {
        // Drains the rest of the current message by reading 1000-byte chunks into a scratch buffer
        // and discarding them until the native status indicator is 1. Returns 0 when done or when
        // all_received was already set, 1 when the driver is closed, 5 on native errors, and 10 or
        // 33 on a normal deallocation, as in coxread.
        byte[] buffer = new byte[1000];
        int       req_leng=0;
        int rc = 0;
        int       received_leng = 0;
        if ( deallocated || broken )
        {
            if ( act_cntl.trace )
            {
                Trc.ab_rfctrc("rflush :: Error : (deallocated or broken)");
            }
            return 1;
        }

        if ( all_received )
        {
            tOfLastIO = System.currentTimeMillis();
            return 0 ;
        }
    do {
        int cm_org_data_received = 0;
        req_leng = buffer.length;
        rc = rflushCMRCV( buffer, req_leng, cmData);
        cm_data_received = cmData[0];
        cm_status_received = cmData[1];
        received_leng = cmData[2];

        cm_org_data_received = cm_data_received;
        cm_data_received++;

        // Any non-OK code marks the driver deallocated and records the error text; for a normal
        // deallocation deallocated_normal_ext may then replace or clear that message.
        if ( rc != CM_OK )
        {
            deallocated = true;
            get_cpic_error( "CMRCV (Flush)" );
        }

        // This second get_cpic_error call overwrites the message with the plain call name before
        // returning 5.
        if ( rc != CM_OK  &&  rc != CM_DEALLOCATED_NORMAL )
        {
            cm_status_received++;
            get_cpic_error( "CMRCV" );
            return 5;
        }

        // As in coxread, a d_rc of 0 keeps the loop going.
        if ( rc == CM_DEALLOCATED_NORMAL )
        {
            int d_rc = deallocated_normal_ext( cm_org_data_received, buffer, received_leng );
            if ( d_rc != 0 )
            {
                cm_status_received++;
                tOfLastIO = System.currentTimeMillis();
                if ( act_cntl.trace )
                    Trc.ab_rfctrc("rflush :: Error : " + Integer.toString(d_rc));
                return (d_rc == 2) ? 33
                                   : 10;
            }
        }
    } while ( cm_status_received != 1 );
    // The loop tests the raw status before this plus-one adjustment, so a native status of 1 ends
    // the drain.
    cm_status_received++;

    all_received = true;

        tOfLastIO = System.currentTimeMillis();

        return 0;
    }

    @Override
    public synchronized int write(byte[] buffer, int buffersize, boolean last) {
        // Sends buffersize bytes from buffer; last is not read here. Returns 0 on success and 5
        // when the driver is closed or the send fails. It returns 34 when the control block
        // reports a cancel, and then the connection is closed before anything is sent.
        int rc = 0;

        if ( deallocated  ||  broken )
        {
            setMessage( "CPIC-CALL: 'CMSEND';\n Connection closed\n" );
            return 5;
        }

        if(act_cntl.RfcIsCanceled())
        {
            setMessage("CpicDriver write: Connection " + act_cntl.hrfc + '[' + Trc.convIDToString(conv_id) + "] was canceled by environment");
            this.close();
            return 34;
        }
        else
        {
            rc = CMSEND( buffer, buffersize);
        }

        if ( rc != CM_OK )
        {
            deallocated = true;
            get_cpic_error("CMSEND");
            return 5;
        }

        tOfLastIO = System.currentTimeMillis();

        return 0;
    }

    /**
     * Copies the eight-byte conversation id into the start of info, which needs at least
     * SAP_CONV_ID_LN elements or arraycopy throws.
     */
    @Override
    public synchronized void info(byte[] info)
    {
        // get conversation id
        System.arraycopy(conv_id, 0, info, 0, SAP_CONV_ID_LN);
    }

    /**
     * Builds the error text from the call name, the conversation id and the native layer's last
     * error text, or a fixed fallback when that is null. It stores the text as the driver message
     * and returns it, and tracing is skipped when act_cntl is null.
     */
    protected String get_cpic_error(String cpic_call) {
        String cpicError = SAP_CMPERR();
        String msg = null;
        StringBuilder msgBuf= new StringBuilder(100);
        msgBuf.append("CPIC-CALL: ").append(cpic_call).append(" on convId: ").append(Trc.convIDToString(conv_id));
        msgBuf.append('\n');
        if (cpicError != null)
            msgBuf.append(cpicError);
        else
            msgBuf.append("No specific info available");

        msg = msgBuf.toString();
        if (null != act_cntl && act_cntl.trace)
        {
            Trc.ab_rfctrc("get_cpic_error :: Error : " + msg);
        }
        setMessage(msg);
        return msg;
    }


// service interface
//
    static final int SAP_CONV_ID_LN 	= 8;
    protected static final String INT_SOCK_COMM = "I";
    protected static final String REG_SOCK_COMM = "R";
    protected static final String EXT_SOCK_COMM = "E";
    /**
     * Length of the dummy header that deallocated_normal_ext skips.
     */
    protected static final int APCDUMMY_LN 	= 12;
    public static final int RFCOPT_RFCHOST_LN	= 100;

    /**
     * Native return codes tested in this class; CM_OK and CM_DEALLOCATED_NORMAL steer the read,
     * flush and cancel logic.
     */
    public static final int CM_OK                        = 0;
    public static final int CM_SAP_TIMEOUT_RETRY         = 10001;
    public static final int CM_SAP_PING_RECEIVED           = 10003;
    public static final int CM_SEND_RECEIVED             = 1;
    public static final int CM_SECURITY_NOT_VALID        = 6;
    public static final int CM_DEALLOCATED_NORMAL        = 18;
    public static final int CM_PRODUCT_SPECIFIC_ERROR    = 20;
    /**
     * Raw data indicator value for no data, compared before the plus-one adjustment.
     */
    public static final int CM_NO_DATA_RECEIVED          = 0;

    public static final int COXREAD_WAIT            = 0;
    public static final int COXREAD_NOBLOCK         = 1;

  public static final int g_rfc_max_reg_idle      = 300;
  /**
   * Cancel types; cancel always passes the hard one.
   */
  public static final int SAP_CM_CANCEL_SOFT     = 1;
  public static final int SAP_CM_CANCEL_HARD     = 0;

// ============================================================================
// methods

// Client interface

    protected int SAP_CMINIT3( String sym_dest_name,
                    String lu,
                    String tp,
                    String gw_host,
                    String gw_serv,
                    String prot,
                    int cpic_trace,
                    int  snc_mode,
                    int  snc_qop,
                    String snc_myname,
                    String snc_partnername,
                    String snc_lib,
                    int    return_code)
    {
        // Traces every parameter except cpic_trace and return_code, then hands them with conv_id
        // to the native init and returns its code.
        int rc = 0;
        if ( act_cntl.trace )
        {
            StringBuffer text = new StringBuffer(256);
            Trc.TCpicNativeBegin("SAP_CMINIT3", act_cntl.hrfc, conv_id );
            text.append("    sym_dest_name: ");
            text.append(sym_dest_name);
            text.append("\n    lu: ");
            text.append(lu);
            text.append("\n    tp: ");
            text.append(tp);
            text.append("\n    gw_host: ");
            text.append(gw_host);
            text.append("\n    gw_serv: ");
            text.append(gw_serv);
            text.append("\n    prot: ");
            text.append(prot);
            text.append("\n    snc_mode: ");
            text.append(snc_mode);
            text.append("\n    snc_qop: ");
            text.append(snc_qop);
            text.append("\n    snc_myname: ");
            text.append(snc_myname);
            text.append("\n    snc_partnername: ");
            text.append(snc_partnername);
            text.append("\n    snc_lib: ");
            text.append(snc_lib);
            text.append('\n');
            Trc.ab_rfctrc( text.toString() );
        }
        rc = nativeSAP_CMINIT3(conv_id, sym_dest_name, lu, tp, gw_host, gw_serv, prot, cpic_trace, snc_mode, snc_qop,
                  snc_myname, snc_partnername, snc_lib, return_code);
        if ( act_cntl.trace )  Trc.TCpicNativeEnd("SAP_CMINIT3", act_cntl.hrfc, conv_id, rc);
        return rc;
    }

    private native static int nativeSAP_CMINIT3( byte[] conv_id,
                    String sym_dest_name,
                    String lu,
                    String tp,
                    String gw_host,
                    String gw_serv,
                    String prot,
                    int cpic_trace,
                    int  snc_mode,
                    int  snc_qop,
                    String snc_myname,
                    String snc_partnername,
                    String snc_lib,
                    int    return_code);

    protected int CMSPLN( String  lu_buf)
    {
        // Same wrapper pattern as the other instance calls: begin trace, native call on conv_id,
        // end trace with the code.
        int rc = 0;
        if ( act_cntl.trace )  Trc.TCpicNativeBegin("CMSPLN", act_cntl.hrfc, conv_id );
        rc = nativeCMSPLN(conv_id, lu_buf);
        if ( act_cntl.trace )  Trc.TCpicNativeEnd("CMSPLN", act_cntl.hrfc, conv_id, rc);
        return rc;
    }

    private native static int nativeCMSPLN( byte[] conv_id, String  lu_buf);

    protected int CMALLC()
    {
        int rc = 0;
        if ( act_cntl.trace )  Trc.TCpicNativeBegin("CMALLC", act_cntl.hrfc, conv_id );
        rc = nativeCMALLC(conv_id);
        if ( act_cntl.trace )  Trc.TCpicNativeEnd("CMALLC", act_cntl.hrfc, conv_id, rc);
        return rc;
    }

    private native static int nativeCMALLC(byte[] conv_id);

    protected int CMSEND(byte[] buffer, int buffersize)
    {
        int rc = 0;
        if ( act_cntl.trace )  Trc.TCpicNativeBegin("CMSEND", act_cntl.hrfc, conv_id );
        rc = nativeCMSEND(conv_id, buffer, buffersize);
        if ( act_cntl.trace )  Trc.TCpicNativeEnd("CMSEND", act_cntl.hrfc, conv_id, rc);
        return rc;
    }

    private native static int nativeCMSEND(byte[] conv_id, byte[] buffer, int buffersize);

    protected int cpic_coxread(int wait, byte[] cpic_buffer, int[] cm_data)
    {
        // cm_data receives the three indicators that coxread and rflush unpack.
        int rc = 0;
        if ( act_cntl.trace )  Trc.TCpicNativeBegin("cpic_coxread", act_cntl.hrfc, conv_id );
        rc = nativeCpic_coxread(conv_id, wait, cpic_buffer, cm_data);
        if ( act_cntl.trace )  Trc.TCpicNativeEnd("cpic_coxread", act_cntl.hrfc, conv_id, rc);
        return rc;
    }

    private native static int nativeCpic_coxread(byte[] conv_id, int wait, byte[] cpic_buffer, int[] cm_data);


    protected static native String SAP_CMPERR();

// Server interface

    protected int SAP_CMREGTP3( String tpname, String gwhost, String gwserv,
                                int[] reg_handle, String myname, String lib, byte qop,
                                boolean snc_mode_on)
    {
        // Traced under reg_handle[0] instead of the connection handle, so with tracing on the
        // array needs at least one element.
        int rc = 0;
        if ( act_cntl.trace )  Trc.TCpicNativeBegin("SAP_CMREGTP3", reg_handle[0], conv_id );
        rc = nativeSAP_CMREGTP3(tpname, gwhost, gwserv, reg_handle, myname, lib, qop, snc_mode_on);
        if ( act_cntl.trace )  Trc.TCpicNativeEnd("SAP_CMREGTP3", reg_handle[0], conv_id, rc);
        return rc;
    }

    private native static int nativeSAP_CMREGTP3( String tpname, String gwhost, String gwserv,
            int[] reg_handle, String myname, String lib, byte qop,
            boolean snc_mode_on);

    protected int SAP_CMUNREGTP3( int reg_handle )
    {
        int rc = 0;
     if ( act_cntl.trace )  Trc.TCpicNativeBegin("SAP_CMUNREGTP3", act_cntl.hrfc, conv_id );
        rc = nativeSAP_CMUNREGTP3(reg_handle);
        if ( act_cntl.trace )  Trc.TCpicNativeEnd("SAP_CMUNREGTP3", act_cntl.hrfc, conv_id, rc);
        return rc;
    }

    private native static int nativeSAP_CMUNREGTP3( int reg_handle );

    protected static int SAP_CMLISTEN( int timeout )
    {
        int rc = 0;
        // Static, so no control block exists; the local flag is fixed false and the trace calls
        // never run.
        boolean trace = false;
        if ( trace )  Trc.TCpicNativeBegin("SAP_CMLISTEN", 0L, (byte[])null);
        rc = nativeSAP_CMLISTEN(timeout);
        if ( trace )  Trc.TCpicNativeEnd("SAP_CMLISTEN", 0L, (byte[])null, rc);
        return rc;
    }

    private native static int nativeSAP_CMLISTEN( int timeout );

    protected int SAP_CMLISTEN3( )
    {
        int rc = 0;
     if ( act_cntl.trace )  Trc.TCpicNativeBegin("SAP_CMLISTEN3", act_cntl.hrfc, conv_id );
        rc = nativeSAP_CMLISTEN3(conv_id);
        if ( act_cntl.trace )  Trc.TCpicNativeEnd("SAP_CMLISTEN3", act_cntl.hrfc, conv_id, rc);
        return rc;
    }

    private native static int nativeSAP_CMLISTEN3( byte[] conv_id );

    protected int SAP_CMACCPTP3(int reg_handle, int wtime_cpic)
    {
        int rc = 0;
        // Traced under the registration handle; wtime_cpic passes straight through to the native
        // accept.
        if ( act_cntl.trace )  Trc.TCpicNativeBegin("SAP_CMACCPTP3", reg_handle, conv_id );
        rc = nativeSAP_CMACCPTP3(conv_id, reg_handle, wtime_cpic);
        if ( act_cntl.trace )  Trc.TCpicNativeEnd("SAP_CMACCPTP3", reg_handle, conv_id, rc);
        return rc;
    }

    private native static int nativeSAP_CMACCPTP3(byte[] conv_id, int reg_handle, int wtime_cpic);

    protected static int SAP_CMGETNEXTHDL( int[] reg_handle)
    {
        int rc = 0;
        // Local flag fixed false, so this static wrapper never traces.
        boolean trace = false;
        if ( trace )  Trc.TCpicNativeBegin("SAP_CMGETNEXTHDL", 0L, (byte[])null );
        rc = nativeSAP_CMGETNEXTHDL(reg_handle);
        if ( trace )  Trc.TCpicNativeEnd("SAP_CMGETNEXTHDL", 0L, (byte[])null, rc);
        return rc;
    }

    private native static int nativeSAP_CMGETNEXTHDL( int[] reg_handle);

    public static int setCpicTrace(int level, String fileName)
    {
        // Plain pass-through; level and file name go to the native layer unchanged.
        return nativeSetCpicTrace(level, fileName);
    }

    private native static int nativeSetCpicTrace(int level, String fileName);

    public static int getCpicTrace()
    {
        return nativeGetCpicTrace();
    }

    private native static int nativeGetCpicTrace();

    protected int rflushCMRCV(byte[] buffer, int req_leng, int[] rc_arr)
    {
        // Fills rc_arr with the same three indicators as cpic_coxread; rflush uses it for each
        // chunk.
        int rc = 0;
        if ( act_cntl.trace )  Trc.TCpicNativeBegin("rflushCMRCV", act_cntl.hrfc, conv_id );
        rc = nativeRflushCMRCV(conv_id, buffer, req_leng, rc_arr);
        if ( act_cntl.trace )  Trc.TCpicNativeEnd("rflushCMRCV", act_cntl.hrfc, conv_id, rc);
        return rc;
    }

    private native static int nativeRflushCMRCV(byte[] conv_id, byte[] buffer, int req_leng, int[] rc_arr);

    protected int CMDEAL()
    {
        int rc = 0;
        if ( act_cntl.trace )  Trc.TCpicNativeBegin("CMDEAL", act_cntl.hrfc, conv_id );
        rc = nativeCMDEAL(conv_id);
        if ( act_cntl.trace )  Trc.TCpicNativeEnd("CMDEAL", act_cntl.hrfc, conv_id, rc);
        return rc;
    }

    private native static int nativeCMDEAL(byte[] conv_id);

    //get SNC information from native layer
    private native static int nativeSncMode(byte[] conv_id);
    private native static String nativeSncPartnerName(byte[] conv_id);
    private native static int nativeSncPartnerAclKey(byte[] conv_id, byte[] buffer);

    public static String CpicGetVersion()
    {
        // Formats the two ints filled by the native call as major.minor, e.g. {3, 1} gives "3.1";
        // the native return code is not checked.
        int[] versions = new int[2];
        nativeCpicGetVersion(versions);
        return versions[0] + "." + versions[1];
    }

    private native static int nativeCpicGetVersion(int[] versions);

    @Override
    public boolean isSncMode()
    {
        if ( act_cntl.trace )  Trc.TCpicNativeBegin("sncMode", act_cntl.hrfc, conv_id);
        // Native value 1 means SNC is on; any other value gives false.
        boolean sncMode = nativeSncMode(conv_id) == 1;
        if ( act_cntl.trace )  Trc.TCpicNativeEnd("sncMode", act_cntl.hrfc, conv_id, "returns sncMode=" + sncMode);
        return sncMode;
    }

    @Override
    public byte[] getSncPartnerAclKey()
    {
        if ( act_cntl.trace )  Trc.TCpicNativeBegin("sncPartnerAclKey", act_cntl.hrfc, conv_id);
        // The native call writes into a 2048-byte scratch buffer and returns the key length; only
        // that many bytes are copied out, and a length of zero or less returns null.
        byte[] buffer = new byte[2048];
        int keyLength = nativeSncPartnerAclKey(conv_id, buffer);
        if ( act_cntl.trace )  Trc.TCpicNativeEnd("sncPartnerAclKey", act_cntl.hrfc, conv_id, keyLength);
        byte[] aclKey = null;
        if(keyLength > 0)
        {
            aclKey = new byte[keyLength];
            System.arraycopy(buffer, 0, aclKey, 0, keyLength);
        }
        return aclKey;
    }

    @Override
    public String getSncPartnerName()
    {
        if ( act_cntl.trace )  Trc.TCpicNativeBegin("sncPartnerName", act_cntl.hrfc, conv_id);
        // The native result is returned as is, and with tracing on it is also written to the
        // trace.
        String partnerName = nativeSncPartnerName(conv_id);
        if ( act_cntl.trace )  Trc.TCpicNativeEnd("sncPartnerName", act_cntl.hrfc, conv_id, "returns " + partnerName);
        return partnerName;
    }

    static int SAP_CMNOREGTP(String tpname, String gwhost, String gwserv, int[] numberRegTPs)
    {
        return nativeSAP_CMNOREGTP(tpname, gwhost, gwserv, numberRegTPs);
    }

    private native static int nativeSAP_CMNOREGTP(String tpname, String gwhost, String gwserv, int[] numberRegTPs);

    public static void setCpicMaxConv(int no_elem) throws RfcException
    {
        // Any code other than CM_OK becomes an RfcException carrying the native error text under
        // group 108, after a critical trace.
        int cpicRc = nativeSAP_CMMAXCONV(no_elem);
        if (cpicRc != CM_OK)
        {
            String message = SAP_CMPERR();
            int group = 108;
            Trc.criticalTrace("[JCoAPI] JNI call SAP_CMMAXCONV returns " + cpicRc + " with message:" + message, (Exception)null);
            throw new RfcException(1, message, group, 0L, false, null);
        }
    }

    private native static int nativeSAP_CMMAXCONV(int no_elem);

    public static void setupRegKeepAlive(boolean pingActivate, boolean pingReply, int ping_period_in_sec, int ping_write_timeout_in_ms) throws RfcException
    {
        try
        {
            // Booleans are passed as 1 or 0. A native layer without this entry point throws
            // UnsatisfiedLinkError, which is only logged, so the call returns normally; an
            // RfcException from a failing code still propagates.
            int cpicRc = nativeSAP_CMSETPING(pingActivate ? 1 : 0, pingReply ? 1 : 0, ping_period_in_sec, ping_write_timeout_in_ms);
            if (cpicRc != CM_OK)
            {
                String message = SAP_CMPERR();
                int group = 108;
                Trc.criticalTrace("JNI call SAP_CMSETPING returns " + cpicRc + " with message:" + message, (Exception)null);
                throw new RfcException(1, message, group, 0L, false, null);
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            Trc.generalInfo(null, "SAP_CMSETPING is not avaialble");
        }
    }

    private native static int nativeSAP_CMSETPING(int ping_activate, int ping_reply, int ping_period_in_sec, int ping_write_timeout_in_ms);

    public String[] launchSapGui(String startCommand, String sapGuiId, String systemID, int systemNr)
    {
    	// Returns the native result array unchanged; the trace treats a non-null element 0 as
    	// success and element 1 as the failure text, so with tracing on the array needs both
    	// elements.
    	if (act_cntl.trace) {
    	  Trc.ab_rfctrc("Starting SAP GUI with \'" + startCommand + "\' GUI ID=\'" + sapGuiId + "\' for " + systemID + '[' + systemNr + "]\n");
    	  Trc.nativeBegin("nativeLaunchSapGui");
    	}
    	
    	String[] launchResults = nativeLaunchSapGui(startCommand, sapGuiId, systemID, systemNr);

    	if (act_cntl.trace) {
    	  Trc.nativeEnd("nativeLaunchSapGui");
    	  Trc.ab_rfctrc("Starting SAP GUI " + ((launchResults[0] != null) ? "successfully finished." : "failed: " + launchResults[1]) + '\n');
    	}

    	return launchResults;
    }

    private native static String[] nativeLaunchSapGui(String startCommand, String sapGuiId, String systemID, int systemNr);

    public static byte[] createUUID()
    {
		if (RfcIoOpenCntl.isGeneralTraceOn()) {
			Trc.nativeBegin("createUUID");
		}
		
    	// Returns the 16 bytes from the native generator, or null on any code other than CM_OK;
    	// tracing follows the global flag because no control block exists here.
    	byte[] uuID = new byte[16];
        int rc = nativeCreateUUID(uuID);
		if (RfcIoOpenCntl.isGeneralTraceOn()) {
			Trc.nativeEnd("createUUID");
			Trc.ab_rfctrc("createUUID " + ((rc == CM_OK) ? "successfully finished" : ("failed with rc=" + rc)) + ".\n");
		}
		
    	return (rc != CM_OK) ? null : uuID; 
    }
    
    private native static int nativeCreateUUID(byte[] uuID);

    private native static int nativeSAP_CMCANCEL(byte[] conv_id, int cancel_type);

    protected int cancel()
    {
        // Hard-cancels the conversation in the native layer. The message, with the control block's
        // cancel stack trace, is set first and stays unless the cancel fails. Returns 0 on CM_OK
        // or CM_DEALLOCATED_NORMAL, and 3 with the native error text otherwise; it also returns 3
        // when the native entry point is missing.
        int rc = 0;

        this.setMessage( "connection with handle "+ act_cntl.hrfc + " [" + Trc.convIDToString(conv_id) + "] closed after cancel" +'\n'+ "Stack trace: \n"+act_cntl.getCancelStackTrace());

        try
        {
            if ( act_cntl.trace )  Trc.TCpicNativeBegin("SAP_CMCANCEL", act_cntl.hrfc, conv_id );
            rc = nativeSAP_CMCANCEL(conv_id, SAP_CM_CANCEL_HARD);
            if ( rc != CM_OK  &&  rc != CM_DEALLOCATED_NORMAL )
            {
                String message = SAP_CMPERR();
                String errorText = "Connection with handle " + act_cntl.hrfc + " [" + Trc.convIDToString( conv_id ) + "] is closed, but cancel was not possible. CPIC layer returns (" + rc + ") " + message;
                this.setMessage( errorText );
                Trc.criticalTrace(null, errorText);
                return 3;
            }
            if ( act_cntl.trace )  Trc.TCpicNativeEnd("SAP_CMCANCEL", act_cntl.hrfc, conv_id, rc);
        }
        catch (UnsatisfiedLinkError le)
        {
            Trc.generalInfo(null, "SAP_CMCANCEL is not avaialble");
            if (act_cntl.trace)
                Trc.TCpicNativeEnd("ERROR: SAP_CMCANCEL is not available in the CPIC layer. Check for update", act_cntl.hrfc, conv_id, rc);

            String errorText = "Cancel is not available in the native layer. Update is required. Connection with handle " + act_cntl.hrfc + " [" + Trc.convIDToString( conv_id ) + "] is closed, but cancel was not possible.";
            this.setMessage( errorText );
            return 3;
        }

        tOfLastIO = System.currentTimeMillis();
        return 0;
    }

    @Override
    public RfcDriverState getRfcDriverState() {
        // Snapshots this driver via CpicDriverState; restoreState reads conv_id and server_mode
        // back from it.
        return new CpicDriverState(this);
    }

    @Override
    public void restoreState(RfcDriverState driverState) {
        try {
            // Takes over the saved conversation id and server mode and resets every other flag.
            // The restored driver is then neither broken nor deallocated, and all_received is
            // true, so rflush returns 0 at once. A different state type becomes
            // IllegalArgumentException; a null state passes the cast and fails with
            // NullPointerException on reading conv_id.
            CpicDriverState cpicDriverState = (CpicDriverState) driverState;
            System.arraycopy(cpicDriverState.conv_id, 0, conv_id, 0, SAP_CONV_ID_LN);
            server_mode = cpicDriverState.server_mode;
            //reset other variables
            cm_retcode = 0;
            cm_data_received = 0;
            cm_status_received = 0;
            tOfLastIO = 0;
            all_received = true;
            broken = false;
            deallocated = false;
            accepted = false;
        }
        catch (ClassCastException cce) {
            throw new IllegalArgumentException("A CpicDriver can only be restored with a CpicDriverState, not with a " + driverState.getClass().getName());
        }
    }
}
