/*
 * Turns accept or option data into RfcIoOpenCntl connection handles for the server and client
 * sides of RFC. RfcAccept checks the accept info, lets RfcIoControl accept a partner, then stamps
 * release and type data on the new handle. RfcOpen picks a connection type from the options' type
 * character and opens the connection. It then sends the connect data and, for some types, runs an
 * RFCPING logon check that polls for a reply until a timeout. If a step fails after the handle
 * exists, the handle is closed and released before the error is thrown. The remaining methods
 * forward to an RfcRuntime fetched once from the JCo runtime, plus a static delta-management flag.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.rfc.engine.RfcGetName;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoException;

/*************************************************************************
 * RfcApi class provides static functions for reading meta data or opening
 * RFC connections. It is also contains service functions.
 * This class is only used internally and should not be used by users of RFC engine.
 *************************************************************************/
public abstract class RfcApi
{
    public static final long SERIAL_VERSION_UID = 300012082005L;
    /**
     * Static initializers run in textual order, so jcoRuntime is set before the next line reads it
     * to obtain the shared RfcRuntime.
     */
    public static final JCoRuntime jcoRuntime = JCoRuntimeFactory.getRuntime();
    public static final RfcRuntime runtime = jcoRuntime.getRfcRuntimeInstance();
    /**
     * Starts as true and is shared by every caller of this class; only setDeltaManagementState
     * changes it.
     */
    private static boolean deltaManagementActive = true;

    // static methods

    /**
     *  Locally installs a function module.
     */
    public static void RfcInstallFunction(IRfcFunction fce)
    {
        RfcGetName.installFunction(fce);
    }

    /**
     *  Starts a RFC listener (server).<br>
     *  The server is ready to receive a request from an ABAP system when the
     *  connection has the state GDR_IDLE_RECEIVE.
     *  @param acceptInfo is a  accept structure.
     *  @throws RfcException if RfcAccept fails
     *  @return connection handle of new connection or null if an unrecoverable error
     *  occurred
     */
    public static RfcIoOpenCntl RfcAccept(RfcAcceptInfo acceptInfo, Object externalRegisteredServer) throws RfcException
    {
        RfcIoOpenCntl act_cntl = null;

        // Validation runs before any tracing or accept work, so bad accept info fails before a
        // connection is attempted.
        acceptInfo.checkParameters();
        if(acceptInfo.isTraceOn() || RfcIoOpenCntl.isGeneralTraceOn())
            Trc.TRfcApiStart("RfcAccept\n" + acceptInfo.toString());

        // A null result means no connection was accepted; the caller receives that null unchanged.
        act_cntl = RfcIoControl.ab_rfcaccept(acceptInfo, externalRegisteredServer);

        if(act_cntl != null)
        {
            // The count is reset to zero, and the own type is '3' when running inside JTS and 'R'
            // otherwise.
            act_cntl.ab_rfccount(0);
            act_cntl.own_type = Environment.inJTS() ? '3' : 'R';
            act_cntl.own_rel = "720";
            act_cntl.setAcceptInfo(acceptInfo);
            if(act_cntl.trace)
                {
                Trc.ab_rfctrc("<* RfcAccept successful\n");
                Trc.ab_rfctrc("    handle = " + act_cntl.hrfc + "*>\n\n");
                }
        }
        else
        {
            // The failure end-trace depends only on the accept info's own trace flag, not on the
            // general trace switch checked above.
            if(acceptInfo.isTraceOn())
                Trc.TRfcApiEnd("RfcAccept", false);
        }
        return act_cntl;
    }
    /**
     *  Starts a RFC client (open a new connection).<br>
     *  The connection is ready send a request to an ABAP system when the
     *  connection has the state GDR_IDLE_SEND.
     *  @param options destination attributes (R3Name)
     *  @return connection handle of new connection or null if an unrecoverable error
     *  occurred
     *  @throws RfcException if the connect data could not be sent or the partner system could not be pinged
     */
    public static RfcIoOpenCntl RfcOpen(RfcOptions options) throws RfcException
    {
        RfcIoOpenCntl handle = null;
        String name = "<unknown>";
        String key = options.getDestination();

        if(0 != options.isTrace())
            Trc.TRfcOpen(options);

        // 'A' and 'B' open an external R3 type, 'V' the VMC-internal type, and every other
        // character, 'E' and 'R' included, the direct CPIC type.
        switch(options.getType())
            {
            case 'A':
            case 'B':
                handle = RfcIoControl.ab_rfcopen (name,key,RfcIoOpenCntl.RFC_TYPE_EXTERNAL_R3,options);
                break;
            case 'V':
                handle = RfcIoControl.ab_rfcopen (name,key,RfcIoOpenCntl.RFC_TYPE_VMC_INTERNAL,options);
                break;
            default:
                handle = RfcIoControl.ab_rfcopen (name,key,RfcIoOpenCntl.RFC_TYPE_DIRECT_CPIC,options);
            }

        if(handle != null)
        {
            handle.own_rel = "720";
            handle.kernel_rel = "720";
            handle.allocationType = options.getAllocationType();
            // If sending the connect data fails, the handle is closed and released before the
            // exception is wrapped, so no half-opened handle is returned.
            try {
                handle.ab_rfccon();
                handle.ab_rfccount(0);
            } catch(RfcIoException ioEx) {
                handle.RfcClose();
                RfcIoControl.release(handle);
                handle = null;
                if(0 != options.isTrace())
                {
                    Trc.ab_rfctrc("Error> RfcOpen failed. Could not send connect data.\n  ");
                    Trc.ab_rfctrc(ioEx.getMessage());
                    Trc.ab_rfctrc("\n\n");
                }
                throw new RfcException(ioEx);
            }

            try {
                // Types 'E' and 'R' never ping; the other types ping only when a logon check is
                // requested or the SAP GUI option is nonzero.
                switch(options.getType())
                {
                    case 'E':
                    case 'R':
                        break;
                    default:
                    {
                    if(!options.executeLogonCheck() && options.getUseSAPGui()==0)
                        break;
                    JCoRuntime rt = JCoRuntimeFactory.getRuntime();
                    boolean isTaskMonitorOn = rt.isTaskMonitorOn();
                    if(isTaskMonitorOn)
                    {
                        // The monitor task name is built from the R3 name or "<empty>", the target
                        // and the CPIC conversation ID, for example "JCo executing logon
                        // [<empty>|target|id]".
                        StringBuilder monitorText = new StringBuilder();
                        String r3name = options.getR3name();
                        monitorText.append("JCo executing logon [").append(null == r3name ? "<empty>" : r3name).append('|').append(handle.target).append('|').append(handle.getCPICConversationID()).append(']');
                        rt.startTask(monitorText.toString());
                    }
                    try
                    {
                        // The handle stays stateful from the RFCPING call until its reply is
                        // received, and is reset to stateless afterwards.
                        handle.setStateful(true);
                        handle.RfcCall("RFCPING", null, null, null, null, false, AbapClassException.Mode.OFF);
                        try
                        {
                            int iorc = handle.ab_rfclisten (0);
                            // 17: the partner has not replied yet, keep polling until the connect timeout
                            if(iorc==17)
                                {
                                    // With a client connect timeout of 60 seconds, timeout_ms is
                                    // 60000 and the deadline is now plus 60000 ms. Each listen may
                                    // wait up to timeout_ms, with a 10 ms sleep between polls. The
                                    // loop throws rc 23 in group 102 once the deadline has passed
                                    // while the result is still 17.
                                    int timeout_ms = RfcIoOpenCntl.getClientConnectTimeout()*1000;
                                    long timeout_time = System.currentTimeMillis() + timeout_ms;

                                    do
                                    {
                                        iorc = handle.ab_rfclisten (timeout_ms);
                                        if(iorc==17)
                                        {
                                            if(System.currentTimeMillis()>=timeout_time)
                                            {
                                                throw new RfcException(23, "Timeout during connect ping occurred. Remote system ["+(options.getR3name()==null?"<empty>":options.getR3name())+"|"+handle.target+"|"+handle.getCPICConversationID()+"] did not replied during "+(timeout_ms/1000)+" seconds.", 102, 0, false);
                                            }
                                            else
                                            {
                                                try
                                                {
                                                    Thread.sleep(10);
                                                } catch (InterruptedException ie) {
                                                    // The interrupt flag is set again before throwing,
                                                    // so code further up can still see that the thread
                                                    // was interrupted.
                                                    Thread.currentThread().interrupt();
                                                    throw new RfcException(1, "Connect ping interrupted. Remote system ["+(options.getR3name()==null?"<empty>":options.getR3name())+"|"+handle.target+"|"+handle.getCPICConversationID()+"] did not reply before the waiting thread was interrupted.", 102, 0, false);
                                                }
                                            }
                                        }
                                    } while(iorc==17);
                                }
                        } catch(RfcIoException ioEx) {
                            // I/O errors are converted to RfcException so the outer catch closes
                            // and releases the handle.
                            throw new RfcException(ioEx);
                        }

                        // Reads the RFCPING reply, which completes the logon check.
                        handle.RfcReceive(null,null,null,null);
                        handle.setStateful(false);
                    }
                    finally
                    {
                        // endTask runs only when startTask ran, and the finally block pairs the
                        // two even when the ping throws.
                        if(isTaskMonitorOn)
                            rt.endTask();
                    }
                    break;
                    }
                }
            }
            catch (RfcException ex)
            {
                // Reached for ping failures, timeouts and interrupts alike. The handle is closed,
                // released and cleared before the error propagates.
                handle.RfcClose();
                RfcIoControl.release(handle);
                handle = null;
                if(0 != options.isTrace())
                {
                    Trc.ab_rfctrc("Error> RfcOpen failed. Could not ping the partner system.\n  ");
                    Trc.ab_rfctrc(ex.getMessage());
                    Trc.ab_rfctrc("\n\n");
                }

                // rethrow with the target host appended to the message
                if(ex.getErrorGroup() == 104)
                {
                    // Group 104 errors get the target appended and are rethrown as group 103, with
                    // the original exception as the cause. For type 'A' the added text is " on
                    // <ashost> sysnr <sysnr>", and for 'B' it is " on <r3name> mshost <mshost>".
                    // Other types get no suffix.
                    StringBuilder sb = new StringBuilder(100);
                    sb.append(ex.getMessage());

                    if(options.getType() == 'A')
                    {
                        sb.append(" on ").append(options.getAshost()).append(" sysnr ").append(options.getSysnr());
                    }
                    else if(options.getType() == 'B')
                    {
                        sb.append(" on ").append(options.getR3name()).append(" mshost ").append(options.getMshost());
                    }

                    throw new RfcException(ex.getRc(), sb.toString(), 103, 0, false, ex);
                }
                else
                {
                    // Errors in any other group reach the caller unchanged.
                    throw ex;
                }
            }
            if(0 != options.isTrace())
                {
                Trc.ab_rfctrc("<* RfcOpen successful\n");
                Trc.ab_rfctrc("    handle = " + handle.hrfc + "*>\n\n");
                }
        }
        // Returns null only when ab_rfcopen returned null; every failure after the handle was
        // created throws instead.
        return handle;
    }

    /**
     * Forwards the timeout to the shared runtime and returns its result unchanged.
     */
    public static int RfcWaitForCpicRequest (int timeOut)
    {
        return runtime.waitForCpicRequest(timeOut);
    }

    public static RfcIoOpenCntl RfcGetNextListener ()
    {
        // The next listener comes from the shared runtime obtained at class initialization.
        return runtime.getNextListener ();
    }

    public static String RfcGetVersion ()
    {
        // The version string is taken from the shared runtime rather than from this class.
        return runtime.getVersion();
    }

    /**
     * The static field is changed for every user of this class, not per connection.
     */
    public static void setDeltaManagementState(boolean deltaManagementActive) {
        RfcApi.deltaManagementActive = deltaManagementActive;
    }

    public static boolean isDeltaManagementActive() {
        return deltaManagementActive;
    }
}
