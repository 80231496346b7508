/*
 * Runs a registered server program on a gateway over CPIC. registerConnection registers the
 * program ID, with an optional router prefix. accept then stores the registration handle in the
 * shared niHandles table and waits for a conversation through cosaccepttp. listen fetches the
 * conversation ID when needed, reads the first request, strips a login block or a leading trace
 * flag, and moves the payload to the start of the buffer. After a reply, wflush either keeps the
 * conversation through SAP_CMLISTEN3 or deallocates it and accepts the next one; close undoes
 * registration, and static helpers let a dispatcher wait for requests and map ready handles back
 * to control blocks.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.util.IntHashTable;
import com.sap.conn.rfc.api.GatewayRegInfo;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;

public final class RfcTypeRegisterCpic extends CpicDriver {

    /**
     * Shared by all instances and keyed by registration handle. Every access locks the table
     * itself, because the static getNextListener runs without any instance lock. Entries are added
     * in accept and removed in close, or in receiveConversationID once registration is lost.
     */
    protected static final IntHashTable<RfcIoOpenCntl> niHandles = new IntHashTable<RfcIoOpenCntl>(89, 5);

    /**
     * Set after a successful SAP_CMLISTEN3 and cleared by every write, so wflush listens at most
     * once between writes.
     */
    private boolean flushed = false;
    /**
     * True once receiveConversationID succeeded; cosaccepttp and close clear it, so the next
     * listen first fetches a fresh conversation ID.
     */
    private boolean readConvid = false;
    protected boolean registered;
    /**
     * One-element array used as an out-parameter that SAP_CMREGTP3 fills with the handle.
     */
    protected int[] reg_handle = new int[1];
    /**
     * While true, cosaccepttp does nothing unless it is called with -2.
     */
    protected boolean tp_accepted;
    private RfcRegisterInfo register_info;
    
    public synchronized int listen(byte[] buffer, int bufsize, int[] bytes_read, int timeout) {
      int rc = 0;
      if (act_cntl.close_pending) {
        String text = "listen(RfcTypeRegisterCpic) :: Error : (close_pending)";
        if (act_cntl.trace) {
          Trc.ab_rfctrc(text);
        }
        Trc.criticalTrace(act_cntl, text);
        return 1;
      }
      int cm_org_data_received = 0;
      int input_size = 0;
      int input_ptr = 0;
      int received_leng = 0;
      if (broken)
      {
        if (act_cntl.trace)
        {
        	Trc.ab_rfctrc("listen :: Error : " + Integer.toString(10) + '\n');
        }
        return 10;
      }
  
      // Fetched lazily on the first listen after an accept; its error codes are passed to the
      // caller unchanged.
      if (! readConvid) {
        rc = receiveConversationID(timeout);
        if (rc != 0) {
          return rc;
        }
      }
      
      // cmData receives the data-received indicator, the status and the received length in slots
      // 0, 1 and 2.
      rc = cpic_coxread(0, buffer, cmData);
      switch (rc) {
        case -1 :
        {
          return rc;
        }
        case CM_SAP_PING_RECEIVED :
        {
          return 17;
        }
  
        default :
        {
          cm_data_received = cmData[0];
          cm_status_received = cmData[1];
          received_leng = cmData[2];
          cm_org_data_received = cm_data_received;
          all_received = (cm_status_received == 1);
          cm_retcode = rc;
          // The stored indicators are shifted up by one, while the raw data indicator stays in
          // cm_org_data_received for deallocated_normal_ext.
          cm_data_received ++;
          cm_status_received ++;
        }
      }
      // Any nonzero rc ends the conversation; a normal deallocation still carries data that is
      // handled below, other codes end with 5.
      if (rc != 0) {
        deallocated = true;
      }
      if(rc != 0 && rc != CM_DEALLOCATED_NORMAL) {
          get_cpic_error("CMRCV");
          return 5;
      } 
      
      if(rc == CM_DEALLOCATED_NORMAL){
        int d_rc = deallocated_normal_ext(cm_org_data_received, buffer, received_leng);
        if (d_rc != 0)
        {
          // A d_rc of 2 maps to 33, and every other failure maps to 10.
          int ret = (d_rc == 2) ? 33 : 10;
          if (act_cntl.trace)
          {
          	Trc.ab_rfctrc("listen :: Error : " + Integer.toString(ret) + '\n');
          }
          return ret;
        }
      }
          
      // Clamping to the buffer length keeps a larger reported length from running past the array.
      input_size = Math.min(buffer.length, received_leng);
      input_ptr = 0;
  
      // check if the first parameter of the rfc is the login data 
      if (accepted) {
        accepted = false;
        // Compares the full ebcdic_conncpic marker, or only as many bytes as were received if
        // fewer arrived.
        if (RfcUtilities.memcmp(buffer, input_ptr, ebcdic_conncpic, 0, Math.min(ebcdic_conncpic.length, input_size)) == 0) {
          // Now we have 'login' - must receive something more
          if (input_size < sizeOfSAP_LOGON) {
              broken = true;
            setMessageTRC("CPIC-CALL: 'CMRCV'\n no login data received\n");
            if (act_cntl.trace) {
              Trc.ab_rfctrc("listen :: Error : " + Integer.toString(8) + '\n');
            }
            return 8;
          }
          // Five bytes at offset 45 inside the login block are compared with ebcdic_trace; a match
          // turns tracing on.
          if (RfcUtilities.memcmp(buffer, 45, ebcdic_trace, 0, 5) == 0) {
            act_cntl.trace = true;
          }
          input_size -= sizeOfSAP_LOGON;
          input_ptr += sizeOfSAP_LOGON;
        }
        else {
          // Without a login block, a leading 'T' (ASCII or EBCDIC) is a trace flag and is consumed
          // as one byte. Otherwise tracing is switched off, but only if a partner had turned it on
          // before.
          if (buffer[input_ptr] != 'T' && buffer[input_ptr] != -29 /*'T' in ebcdic*/) {
            if (act_cntl.trace && act_cntl.traceSetByPartner) {
              Trc.generalInfo(act_cntl, "trace is turned off by the connection from " + act_cntl.destination);
              act_cntl.trace = false;
            }
          }
          else {
            if (!act_cntl.trace) {
              String text = new StringBuilder("trace is turned on by the connection from ").append(act_cntl.destination).toString();
              Trc.generalInfo(act_cntl, text);
              Trc.ab_rfctrc(text);
            }
            act_cntl.traceSetByPartner = true;
            act_cntl.trace = true;
            input_size--;
            input_ptr ++;
          }
        }
      }
      bytes_read[0] = input_size;
      // If nothing is left after stripping, the request counts as empty and the connection is
      // marked broken.
      if (input_size <= 0) {
        broken = true;
        setMessage("CPIC-CALL: 'CMRCV'\n" + getMessage() + '\n');
        if (act_cntl.trace)
        {
        	Trc.ab_rfctrc("listen :: Error : " + Integer.toString(8) + '\n');
        }
        return 8;
      }
      // Moves the payload to index 0. For example, with a trace byte input_ptr is 1, and
      // input_size bytes starting at index 1 move down to index 0.
      if (input_ptr > 0) {
        System.arraycopy(buffer, input_ptr, buffer, 0, input_size);
      }
      tOfLastIO = System.currentTimeMillis();
      return 0;
    }
    
    /**
     * Returns 1 unconditionally; this channel only gets connections through accept.
     */
    public int open(RfcOptions options) {
      return 1;
    }

    public RfcTypeRegisterCpic(RfcIoOpenCntl iocntl) {
      super(iocntl);
    }
    
    /**
     * Registration must succeed before the handle is put in niHandles. The handle is published
     * before cosaccepttp, so getNextListener can resolve it. If accepting fails, close unregisters
     * and removes the entry again, and 5 is returned with the gateway error as the message.
     */
    public synchronized int accept(RfcAcceptInfo acceptInfo) {
      int rc = registerConnection(acceptInfo);
      if (rc != 0) {
        return rc;
      }
      
      accepted = false;

      tOfLastIO  = System.currentTimeMillis();

      synchronized (niHandles) {
        niHandles.put(reg_handle[0], act_cntl);
      }
      
      rc = cosaccepttp(-2);
      if (rc != 0) {
        close();
        if (act_cntl.trace) {
          Trc.ab_rfctrc("accept(RfcTypeRegisterCpic) :: Error : " + rc);
        }
        get_rg_info("Connect to SAP gateway failed", register_info);
        return 5;
      }
      return 0;
    }
    
    /**
     * Registers only to prove the gateway parameters work and closes right away on success. On
     * failure registerConnection has already cleared registered, so nothing is unregistered.
     */
    public int check(RfcAcceptInfo acceptInfo) {
      int rc = registerConnection(acceptInfo);
      if (rc == 0) {
        close();
      }
      return rc;
    }
    
    /**
     * The cast fails with ClassCastException for any other accept info type. The flags are reset
     * so the connection counts as registered and deallocated but not yet accepted.
     */
    private int registerConnection(RfcAcceptInfo acceptInfo) {
      register_info = (RfcRegisterInfo) acceptInfo;
      int rc = 0;
      accepted = false;
      deallocated = true;
      registered = true;
      tp_accepted = false;
      act_cntl.snc = register_info.usesSNC();
      StringBuilder gwhost = new StringBuilder(256);
      String sapRouter = register_info.getSAPRouter();
      // With router "/H/r1" and gateway host "gw" the result is "/H/r1/H/gw"; a router that
      // already ends in "/H/" gets no extra separator.
      if (sapRouter != null && sapRouter.length() > 0) {
        gwhost.append(sapRouter);
        if (! sapRouter.endsWith("/H/")) {
          gwhost.append("/H/");
        }
      }
      gwhost.append(register_info.getGatewayHost());
      rc = SAP_CMREGTP3(register_info.getProgramID(),
                        gwhost.toString(),
                        register_info.getGatewayService(),
                        reg_handle,
                        register_info.getSNCMyName(),
                        register_info.getSNCLibrary(),
                        register_info.getSNCQuality(),
                        register_info.usesSNC());
      // Clearing registered keeps close from calling SAP_CMUNREGTP3 for a registration that never
      // happened.
      if (rc != 0) {
        registered = false;
        if (act_cntl.trace) {
          Trc.ab_rfctrc("accept(RfcTypeRegisterCpic) :: Error : " + rc);
        }
        get_rg_info("Connect to SAP gateway failed", register_info);
        return 5;
      }
      return 0;
    }

    /**
     * Returns 1 while a close is pending, and otherwise delegates to coxread with 0 as the last
     * argument.
     */
    public synchronized int read(byte[] buffer, int bufsize, int[] bytes_read) {
      int rc = 0;

      if (act_cntl.close_pending) {
        if (act_cntl.trace) {
          Trc.ab_rfctrc("wflush(RFCTypeRegisterCpic) :: read : (close_pending)");
        }
        return 1;
      }
      if (rc != 0){
        return rc;
      }
      return coxread(buffer, bufsize, bytes_read, 0);
    }

    /**
     * Clearing flushed lets the next wflush call SAP_CMLISTEN3 again after new data has been
     * written.
     */
    public synchronized int write(byte[] buffer, int buffersize, boolean last) {
      flushed = false;
      return super.write(buffer, buffersize, last);
    }
    
    public synchronized int wflush() {
      int rc = 0;

      // Does nothing when no conversation is open or the channel has not yet accepted one in
      // server mode.
      if (deallocated || !server_mode ) {
        return 0;
      }

      // The conversation is kept for stateful use, an exclusive registration or a pending
      // unresponded call, as long as no close is pending. Every other case deallocates it and
      // waits for the next one.
      if ((act_cntl.isStateful() || act_cntl.reg_exclusiv || act_cntl.unresp_call != 0) && ! act_cntl.close_pending) {
        if (act_cntl.inCallback) {
          return 0;
        }

        if (flushed) { /* avoids 2x SAP_CMLISTEN3 */
          return 0;
        }

        rc = SAP_CMLISTEN3();

        if (rc != 0) {
          if (act_cntl.trace) {
            Trc.ab_rfctrc("wflush(RFCTypeRegisterCpic) in SAP_CMLISTEN3:: Error : " + Integer.toString(rc));
          } 
          return rc;
        }

        flushed = true;
        return 0;
      }
      else {
        // Stateless path: deallocate, drop the partner's identity and accept anew. cosaccepttp
        // also clears readConvid, so the next listen fetches a new conversation ID.
        rc = CMDEAL();
        if (rc != 0) {
          if (act_cntl.trace) {
            Trc.ab_rfctrc("wflush(RFCTypeRegisterCpic) in CMDEAL:: Error : " + rc);
          }
          return rc;
        }
        deallocated = true;
  
        tp_accepted = false;
        accepted = false;

        act_cntl.identified = false;
  
        rc = cosaccepttp(-2);
        if (rc != 0) {
          if (act_cntl.trace) {
            Trc.ab_rfctrc("wflush(RFCTypeRegisterCpic) in cosaccepttp:: Error : " + rc);
          }
          return rc;
        }
      }
      return 0;
    }
    
    /**
     * Retries while the call reports CM_SAP_TIMEOUT_RETRY; because loops++ < 100 is checked after
     * each call, there are at most 101 calls.
     */
    int receiveConversationID(int waitTime) {
      int loops = 0, rc = 0;
      do {
        rc = SAP_CMACCPTP3(reg_handle[0], waitTime);
        if (act_cntl.trace) {
          Trc.ab_rfctrc(new StringBuilder(200).
          append("receiveConversationID: SAP_CMACCPTP3(waitTime=").append(waitTime).
          append(", conv_id=").append(Trc.convIDToString(conv_id)).
          append(", reg_handle=").append(reg_handle[0]).
          append(") returns: ").append(String.valueOf(rc)).
          append("\n").toString());
        } 
      } while (rc == CM_SAP_TIMEOUT_RETRY && loops++ < 100);
      
      // Result codes: security failure 35, normal deallocation 23, product-specific error 5, ping
      // 17, anything else 3. Only normal deallocation and the product-specific error count as lost
      // registration, and those two drop the handle from niHandles.
      if (rc != 0) {
        deallocated = true;
        switch (rc) {
          
          case CM_SECURITY_NOT_VALID : {
            registered = true;
            get_cpic_error("SAP_CMACCPTP3");
            rc = 35;
            break;
          }
          case CM_DEALLOCATED_NORMAL : {
            registered = false;
            rc = 23;
            break;
          }
          case CM_PRODUCT_SPECIFIC_ERROR : {
            registered = false;
            get_cpic_error("SAP_CMACCPTP3");
            rc = 5;
            break;
          }
          case CM_SAP_PING_RECEIVED : {
            registered = true;
            rc = 17;
            break;
          }
          default : {
            registered = true;
            get_cpic_error("SAP_CMACCPTP3");
            // The lookup only feeds the diagnostic trace with the owning rfc handle.
            RfcIoOpenCntl cntl;
            synchronized (niHandles) {
              cntl = niHandles.get(reg_handle[0]);
            }
            Trc.criticalTrace(act_cntl.hrfc, "ERROR: receiveConversationID: SAP_CMACCPTP3(waitTime=" +
                    waitTime + ", reg_handle=" + reg_handle[0] + ") returns: " + String.valueOf(rc) +
                    " after " + loops + " attempts: rfc handle is [" + (cntl == null ? "null" : String.valueOf(cntl.hrfc)) + "]");
            rc = 3;
            break;
          }
        }
        if (! registered) {
          synchronized (niHandles) {
            niHandles.remove(reg_handle[0]);
          }
        }
      }
      else {
        // On success the conversation is open and listen will not fetch the ID again.
        deallocated = false;
        readConvid = true;
        act_cntl.updateConvID();
      }
      return rc;
    }

    /**
     * Called with -2 or when nothing is accepted yet, it clears partner and user data left from
     * the last conversation before waiting. Otherwise it returns 0 and changes nothing. Timeout
     * retries here loop without a limit.
     */
    int cosaccepttp(int wtime) {
      int rc = 0;
      if (wtime == -2 || !tp_accepted) {
        act_cntl.systnr = null;
        act_cntl.sysid = null;
        act_cntl.target = null;
        act_cntl.kernel_rel = null;
        act_cntl.partner_rel = null;
        act_cntl.partner_type = '\0';
        
        act_cntl.userid = null;
        act_cntl.cuserid = null;
        act_cntl.lang = null;
        act_cntl.mandt = null;
        act_cntl.th_client_id = null;
        act_cntl.rfc_uuid_set = false;
        act_cntl.rfc_uuid = null;

        deallocated = true;
        readConvid = false;
        
        do {
          rc = SAP_CMACCPTP3(reg_handle[0], wtime);

          if (act_cntl.trace) {
            Trc.ab_rfctrc("cosaccepttp: SAP_CMACCPTP3(waitTime=" + wtime + ", conv_id=" + Trc.convIDToString(conv_id) + ", reg_handle="+reg_handle[0]+") returns: " + String.valueOf(rc) + "\n");
          }
        }
        while (rc == CM_SAP_TIMEOUT_RETRY);

        // Any failure marks the program unregistered, so close skips SAP_CMUNREGTP3. The result is
        // 23 for normal deallocation and 5 for everything else.
        if (rc != 0){
          registered = false;
          if (rc == CM_DEALLOCATED_NORMAL) {
            get_cpic_error("SAP_CMACCPTP3");

            return 23;
          }

          get_cpic_error("SAP_CMACCPTP3");

          return 5;
        }

        tOfLastIO  = System.currentTimeMillis();

        // server_mode enables wflush, and accepted makes the next listen check for a login block
        // or trace flag.
        server_mode = true;

        accepted = true;
        tp_accepted = true;
      }
      return 0;
    }

    /**
     * Builds the message text, then the connect parameters and a newline, then the CPIC error text
     * or a fallback. It replaces the current message and also returns it.
     */
    private String get_rg_info(String text, RfcRegisterInfo register_info) {
        StringBuilder errbuf = new StringBuilder(128);
        String cpicError = SAP_CMPERR();
        String msg = null;
        clearMessage();

        errbuf.append(text).
        append(register_info.errMsgConnectParams()).append("\n");
        if (cpicError != null) {
          errbuf.append(cpicError);
        }
        else {
          errbuf.append("No specific error info available");
        }
        msg = errbuf.toString();

        setMessage(msg);

        return msg;
    }
    
    /**
     * Asks the native layer which registration has pending work and maps it to its control block.
     * Returns null for CM_INVALID_HDL, for an unknown handle, or for an error; the last two are
     * traced.
     */
    public static RfcIoOpenCntl getNextListener() { 
      int[] regHandle = new int[1];
      int rc = SAP_CMGETNEXTHDL(regHandle);
      if (rc == 0) {
        RfcIoOpenCntl cntl = null;
        if (regHandle[0] != CM_INVALID_HDL) {
          synchronized (niHandles) {
            cntl = niHandles.get(regHandle[0]);
          }
          if (cntl == null) {
            Trc.criticalTrace(null, "handle null for SAP_CMGETNEXTHDL("+regHandle[0]+")");
          }
        }
        return cntl;
      }
      Trc.criticalTrace(null,"rc " + rc + " from SAP_CMGETNEXTHDL");
      return null;
    }
    
    /**
     * Maps SAP_CMLISTEN results: 0 gives 4, a timeout retry gives 7, anything else gives 1. The
     * long timeout is narrowed to int.
     */
    public static int waitForRequest(long timeout) {
      int rc = SAP_CMLISTEN((int)timeout);
      switch (rc) {
        case 0 : {
          return 4;
        }
        case CM_SAP_TIMEOUT_RETRY : {
          return 7;
        }
        default : {
          return 1;
        }
      }
    }

    /**
     * Deallocates, unregisters and removes the handle in that order, tracing errors without
     * stopping. A repeated call skips CMDEAL and SAP_CMUNREGTP3 because their flags are already
     * reset.
     */
    public synchronized void close() {
      int rc = 0;
      if (! deallocated) {
        rc = CMDEAL();
        if (rc != 0) {
          Trc.criticalTrace(act_cntl, "Returned " + rc + " from CMDEAL");
        }
        deallocated = true;
      }
      readConvid = false;
      if (registered) {
        rc = SAP_CMUNREGTP3(reg_handle[0]);
        if (rc != 0) {
          Trc.criticalTrace(act_cntl, "Returned " + rc + " from SAP_CMUNREGTP3");
        }
        registered = false;
      }
      synchronized (niHandles) {
        niHandles.remove(reg_handle[0]);
      }
      tOfLastIO = System.currentTimeMillis();
    }
    
    public synchronized void abort() {
      close();
    }
    
    /**
     * Parameters are validated first, and only the first count slot is returned.
     */
    public static int getNumServerConnections(RfcAcceptInfo acceptInfo) throws RfcException {
      RfcRegisterInfo register_info = (RfcRegisterInfo) acceptInfo;
      register_info.checkParameters();
      
      int[] numberRegTPs = execute_SAP_CMNOREGTP(register_info);
      return numberRegTPs[0];
    }
    
    /**
     * Returns null when the channel of cntl is not this class; otherwise all four counts go into
     * GatewayRegInfo.
     */
    public static GatewayRegInfo getGatewayRegInfo(RfcIoOpenCntl cntl) throws RfcException {
      GatewayRegInfo gwInfo = null;
      try {
        RfcTypeRegisterCpic rfcRegistered = (RfcTypeRegisterCpic) cntl.getChannel();
        int[] numberRegTPs = execute_SAP_CMNOREGTP(rfcRegistered.register_info);
        gwInfo = new GatewayRegInfo(numberRegTPs[0], numberRegTPs[1], numberRegTPs[2], numberRegTPs[3]);
      }
      catch (ClassCastException e) { // channel may not always be a RfcTypeRegisterCpic channel (server mode)
        gwInfo = null;
      }
      return gwInfo;
    }
    
    /**
     * Builds the gateway host the same way registerConnection does. rc 1 throws with a JNI message
     * and group 108; any other nonzero rc throws with the SAP_CMPERR text and group 102.
     */
    private static int[] execute_SAP_CMNOREGTP(RfcRegisterInfo regInfo) throws RfcException {
      int[] numberRegTPs = new int[4];
      String gwhost = regInfo.getGatewayHost();
      String sapRouter = regInfo.getSAPRouter();
      if (sapRouter != null && sapRouter.length() > 0) {
        StringBuilder gwhostBuf = new StringBuilder(256);
        gwhostBuf.append(sapRouter);
        if (! sapRouter.endsWith("/H/")) {
          gwhostBuf.append("/H/");
        }
        gwhostBuf.append(regInfo.getGatewayHost());
        gwhost = gwhostBuf.toString();
      }

      int rc = SAP_CMNOREGTP(regInfo.getProgramID(),
                                             gwhost,
                                             regInfo.getGatewayService(),
                                             numberRegTPs);
      if (rc != 0) {
        String message = null;
        int group = 0;
        if (rc == 1) {
          message = "Error in JNI operation. See default error log";
          group = 108;
        }
        else {
          message = SAP_CMPERR();
          group = 102;
        }
        throw new RfcException(1, message, group, 0L, false, null);
      }
      return numberRegTPs;
    }
}
