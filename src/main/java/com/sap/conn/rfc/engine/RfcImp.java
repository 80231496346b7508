/*
 * Reads single containers from an RFC input stream and stores their contents in the connection
 * state (RfcIoOpenCntl) or in the per-call receive state (RfcGetInfo). Most routines bind a fresh
 * byte buffer to a scalar RfcValInfo and fill it through RfcGetImp.ab_rfcvalue. They then convert
 * the bytes with the connection charset, store fields, or throw RfcGetException with a numeric
 * code. ab_rfchead sets act_cntl.charset, which the later text conversions use. Table routines
 * depend on ab_rfctinfo binding tab_tabh and tab_fill before rows arrive. XML and bASXML
 * parameters are received through state kept in getinfo: complexParameterState with
 * complexParameter, or basXmlParser, which an init call creates and a finish call clears.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.XMLParserException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.BasXMLParser;
import com.sap.conn.jco.rt.DefaultRemoteContext;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.api.BasXMLAware;
import com.sap.conn.rfc.api.IRfcComplexParameter;
import com.sap.conn.rfc.data.ItStream;
import com.sap.conn.rfc.data.LZTable;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.i18n.cp.ConvertXToC;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.zip.DataFormatException;

/**
 * Pure holder for receive routines. Every member is static and either package-private or private,
 * so the class keeps no instance state.
 */
public abstract class RfcImp {

  /**
   * The container must start with 'Y' to select system debugging. Any other first character is
   * treated as the S variant. An empty container only produces a trace line.
   */
  static void rfc_debug_stop(RfcIoOpenCntl act_cntl, int readleng )
  throws RfcGetException {

    RfcValInfo valinfo = new RfcValInfo();

    
    byte[] buffer = new byte[readleng];
    char[] tmp = null;

    // Only the valinfo.imp_leng bytes reported after the read are converted, not necessarily all
    // readleng bytes.
    valinfo.RfcSetValInfoScalar(buffer, readleng);
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, readleng);
    try {
      ConvertXToC converter = I18NConverters.getConvertXToC(act_cntl.charset);
      tmp = converter.ConvertArr(buffer, 0, valinfo.imp_leng);
    }
    catch(Exception ex) {
      String msg = "Could not convert RFCID.Debug container: " + ex.getMessage();
      throw new RfcGetException(14, msg, ex);
    }

    // Both checks are needed: a non-empty container can still convert to zero characters, and then
    // it is handled like the empty case.
    if (readleng >= 1 && tmp.length >= 1) {
      
      boolean systemDebugging = false; 
      // Only an uppercase 'Y' sets systemDebugging. Every other value reaches the JTS call with
      // false.
      if (tmp[0] == 'Y') {
        
        if (act_cntl.trace)
          Trc.ab_rfctrc("Received DebugStop = Y" + '\n');

        systemDebugging = true; 
      }
      else {
        
        if (act_cntl.trace)
          Trc.ab_rfctrc("Received DebugStop = S" + '\n');
      }
      

      // Outside JTS the flag is only traced and has no further effect.
      if (Environment.inJTS()) {
        RfcSys.ThVmcActivateDebugging(act_cntl, systemDebugging);
      }
    }
    else {
      
      if (act_cntl.trace)
        Trc.ab_rfctrc("Received DebugStop = 0" + '\n');
    }
  }

  

  

  /**
   * The raw bytes are passed on without charset conversion. The container is read before the JTS
   * check, so it is consumed even when nobody uses it.
   */
  static void receiveTermIoData(RfcIoOpenCntl act_cntl, int readleng ) throws RfcGetException {

    RfcValInfo valinfo = new RfcValInfo();
    byte[] buffer = new byte[readleng];
    valinfo.RfcSetValInfoScalar (buffer, readleng);
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, readleng);

    if (readleng >= 1 && Environment.inJTS()) {
      RfcSys.DiagSetGuiConnectData(act_cntl, buffer, readleng);
    }
  }


  /**
   * The first UUID received on a connection is adopted as the connection's own. Every later UUID
   * must match it byte for byte, otherwise code 2 is thrown.
   */
  static void ab_rfccheck_uuid(RfcIoOpenCntl act_cntl, int readleng ) throws RfcGetException {

    
    // The target buffer is fixed at 16 bytes, while ab_rfcvalue is given the announced container
    // length readleng.
    byte[] uuid = new byte[16];
    RfcValInfo valinfo = new RfcValInfo();

    valinfo.RfcSetValInfoScalar(uuid, uuid.length);
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, readleng);

    // rfc_uuid_set switches the method from adopting to comparing, so it stays true for the rest
    // of the connection.
    if (act_cntl.rfc_uuid_set == false) {
      
      act_cntl.rfc_uuid = uuid;
      act_cntl.rfc_uuid_set = true;

      if (act_cntl.trace == true)
        Trc.ab_rfctrc("UUID: ab_rfccheck_uuid take uuid over " +
                          GUID.toString(act_cntl.rfc_uuid) + '\n');
      
    }
    else {
      // we have received an UUID, it must be the same as our own UUID
      if (act_cntl.trace == true)
        Trc.ab_rfctrc("UUID: ab_rfccheck_uuid compare uuid's " +
                          GUID.toString(uuid) + '\n');

      // GUID.equals compares the received bytes with the stored ones, not the object identities.
      if (GUID.equals(uuid, act_cntl.rfc_uuid) == false) {

        // The detailed report goes to the critical trace whether or not tracing is on. The
        // exception itself carries only the two UUIDs.
        StringBuilder buf = new StringBuilder(512);
        buf.append("Mismatch between rfc uuid's detected:");
        buf.append("\n own      uuid: ").append(GUID.toString(act_cntl.rfc_uuid));
        buf.append("\n received uuid: ").append(GUID.toString(uuid));
        buf.append("\nInvalid Conversation Id ?");
        buf.append("\nConnection Data:");
        buf.append("\n  ip:  ").append(AbSysInfo.ipAddress);
        // The IPv6 line is added only when AbSysInfo.ipv6Address is set.
        if(AbSysInfo.ipv6Address != null)
            buf.append("\n  ipv6:  " + AbSysInfo.ipv6Address);
        
        buf.append("\n  rip: ").append(act_cntl.target);
        buf.append("\n  dest: ").append(act_cntl.destination);
        buf.append("\n  rfc_role: ").append(act_cntl.rfc_role);

        Trc.criticalTrace(act_cntl, buf.toString());
        throw new RfcGetException(2, new StringBuilder(
            "Invalid uuid detected own: ").append(GUID.toString(act_cntl.rfc_uuid)).append(
            " given: ").append(GUID.toString(uuid)).toString());
      }
    }
  }

  /**
   * Receives LZ-compressed table data in pieces. Each non-last call stores one chunk of leng bytes
   * as a row of an LZTable. The call with last set reads no data: it decompresses the collected
   * rows into tab_tabh, using remote_tab_leng as the row length, and then drops the compressed
   * copy.
   */
  static void ab_rfctcontLZ(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo,
          int leng, boolean last) throws RfcGetException {

    byte[] newline;
    RfcValInfo valinfo;
    int rc = 0;

    if (last) { 
      // If either table is missing at the end, the compressed rows are discarded and the method
      // returns without an exception. Nothing is decompressed in that case.
      if ((null == getinfo.tab_tabh) || (null == getinfo.tab_tabh_compr)) {
        // error
        if (null != getinfo.tab_tabh_compr)
          getinfo.tab_tabh_compr = null;

        if (act_cntl.trace)
          Trc.ab_rfctrc("ab_rfctcontLZ :: Error : getinfo.tab_tabh(_compr)=NULL (p="
                            + getinfo.name + "')\n");
        return;
      }
      
      // Only a positive return code counts as a failure, reported as code 14. Zero lets the method
      // continue.
      rc = ItStream.decompress(getinfo.tab_tabh, getinfo.tab_tabh_compr,
                               getinfo.remote_tab_leng);

      if (rc > 0) { 
        throw new RfcGetException(14,
                "Error when decompressing LZ compressed table: " + rc);
      }

      // free the compressed source
      getinfo.tab_tabh_compr = null;
    }
    else {
      // With no target table, each chunk is still read so the following containers are found at
      // the right place. Nothing is stored.
      if (null == getinfo.tab_tabh) {
        // error: skip the data and return

        valinfo = new RfcValInfo();
        valinfo.RfcSetValInfoScalar(null, 0);
        RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);

        if (act_cntl.trace)
          Trc.ab_rfctrc("ab_rfctcontLZ :: Error : getinfo.tab_tabh(_compr)=NULL (p="
                            + getinfo.name + "')\n");
        return;
      }

      if (null == getinfo.tab_tabh_compr) { // create the compressed table if this has not been done yet
        // Created lazily on the first chunk of a table. It is reset to null after decompression,
        // so the next compressed table starts with a new LZTable.
        getinfo.tab_tabh_compr = new LZTable("*LZ*");
      }

      // normal data handling --> copy a compressed line
      valinfo = new RfcValInfo();
      // Each received chunk gets its own array of exactly leng bytes and becomes one row of the
      // compressed table.
      newline = new byte[leng];

      valinfo.RfcSetValInfoScalar(newline, leng);
      RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);

      getinfo.tab_tabh_compr.appendRow(newline);
    }
  }

  //parse remote id object
  static int receiveDeltaId(RfcIoOpenCntl act_cntl, int leng) throws RfcGetException  {
    // The 4 received bytes are turned into an int by RfcUtilities.ICM15, the same helper that
    // ab_rfctinfo uses for row length and count.
    byte[] deltaInt = new byte[4];
    RfcValInfo valinfo = new RfcValInfo();
    valinfo.RfcSetValInfoScalar(deltaInt, deltaInt.length);
    RfcGetImp.ab_rfcvalue (act_cntl, valinfo, leng);
    return RfcUtilities.ICM15( deltaInt );
  }

  //parse remote deltamanager logs
  static void receiveDeltaLog(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int leng) throws RfcGetException {
    
    // getinfo.dmLogEntry must exist before this call. Its preallocated deltaLogBuffer is the read
    // target, and readFromBuffer then parses what was read.
    RfcValInfo valinfo = new RfcValInfo();
    byte[] buffer = getinfo.dmLogEntry.deltaLogBuffer;
    valinfo.RfcSetValInfoScalar(buffer, buffer.length);
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);
    getinfo.dmLogEntry.readFromBuffer();
  }


  /**
   * Returns true when it consumed the container, which happens in states 1 and 2. In any other
   * state it reads nothing and returns false. State 1 takes the opening chunk and selects the
   * parameter. State 2 appends further chunks to the selected parameter.
   */
  static boolean receiveXMLData (RfcIoOpenCntl act_cntl, RfcGetInfo getinfo,
          int leng) throws RfcGetException {

    switch (getinfo.complexParameterState) {
      case 1: { // expecting the parameter name
        RfcValInfo valinfo = new RfcValInfo();
        byte[] buffer = new byte[leng];
        valinfo.RfcSetValInfoScalar(buffer, leng);
        RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);

        String parameterName = null;
        // starting at 1 to skip '<' of XML tag and stop at first '>' --> parameter name
        try{
            // At most 150 bytes after the leading '<' are decoded. For example, a chunk starting
            // with "<MYPARAM>" yields "MYPARAM" after the cut at the first '>'. A longer name
            // without '>' in range keeps all 150 bytes.
            parameterName = new String(buffer, 1, Math.min(150, buffer.length - 1), "UTF-8");
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new Error(ex); //UTF must be supported in a correct Java
        }
        int where = parameterName.indexOf('>');

        if (where > -1)
          parameterName = parameterName.substring(0, where);

        // unescape special characters introduced by escapeFieldName
        // during serialization (if necessary)
        parameterName = unescapeName(parameterName);

        // Import descriptors are searched first and changing descriptors only if no import
        // matched. Only type 42 entries qualify, names are compared case-insensitively, and the
        // first match wins.
        boolean found = false;
        if (null != getinfo.ddescr_imp)
        {
            for (int i = 0; i < getinfo.ddescr_imp.length; ++i)
            {
                if ((getinfo.ddescr_imp[i].getType() == 42)
                        && parameterName.equalsIgnoreCase(getinfo.ddescr_imp[i].getName()))
                {
                    getinfo.complexParameter = (IRfcComplexParameter) getinfo.ddescr_imp[i];
                    found = true;
                    break;
                }
            }
        }

        if (!found && null != getinfo.ddescr_chn)
        {
            for (int i = 0; i < getinfo.ddescr_chn.length; ++i)
            {
                if ((getinfo.ddescr_chn[i].getType() == 42)
                        && parameterName.equalsIgnoreCase(getinfo.ddescr_chn[i].getName()))
                {
                    getinfo.complexParameter = (IRfcComplexParameter) getinfo.ddescr_chn[i];
                    found = true;
                    break;
                }
            }
        }

        if (found)
        {
            // State 2 routes every following chunk into this parameter until receiveXMLParameter
            // closes it.
            getinfo.complexParameterState = 2;
            getinfo.complexParameter.receiveXmlDataStarted();
            // the first chunk (with the opening tag) is part of the xml data too
            getinfo.complexParameter.setXmlBytes(buffer);

            if (act_cntl.trace)
            Trc.ab_rfctrc("Receiving XML Parameter: " + parameterName + '\n');
        }
        else
        {
            // State 3 discards the parameter: later calls return false without reading, until
            // receiveXMLParameter resets the state to 0.
            getinfo.complexParameterState = 3;

            if (act_cntl.trace)
            Trc.ab_rfctrc("***Discarding unrequested XML Parameter: "
            + parameterName + '\n');
        }

        // Returns true even for a discarded parameter, because its opening chunk has already been
        // read.
        return true;
      }

      case 2: { // receiving xml data
        RfcValInfo valinfo = new RfcValInfo();
        byte[] buffer = new byte[leng];
        valinfo.RfcSetValInfoScalar(buffer, leng);
        RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);

        getinfo.complexParameter.setXmlBytes(buffer);
        return true;
      }

      // States 0 and 3 leave the container unread for the caller.
      default:
        return false;
    }
  }

  // complexParameter state machine for receiving xml data and fields and tables
  // containing xml data
  static void receiveXMLParameter(RfcGetInfo getinfo) throws RfcGetException {

    // Advances the state machine at parameter boundaries. A typical sequence is: state 0 becomes
    // 1; receiveXMLData reads the name chunk and moves to 2; data chunks follow; the next call
    // here finishes the parameter and returns to 0. States 1 and 3 also return to 0.
    switch (getinfo.complexParameterState) {
      case 0: {
        // expect parameter name on next call
        getinfo.complexParameterState = 1;
        break;
      }
      // Only state 2 notifies the parameter. A parameter in state 1 or 3 was never started, so it
      // is just reset.
      case 2: {
        // end of xml data of the current parameter
        getinfo.complexParameter.receiveXmlDataFinished();

        // falls through
      }

      default: {
        // discarding was active or the parameter is complete
        getinfo.complexParameterState = 0;
        // no need to keep anything referenced
        getinfo.complexParameter = null;
        break;
      }
    }
  }

  /**
   * receiveBasXMLInit must have created the parser. The reference is cleared only after
   * setFinished succeeds. A parse error leaves it set and is reported as code 14.
   */
  static void receiveBasXMLFinish(RfcGetInfo getInfo)
          throws RfcGetException {
    try {
      getInfo.basXmlParser.setFinished();
      getInfo.basXmlParser = null;
    }
    catch (XMLParserException xpe) {
      throw new RfcGetException(14, xpe);
    }
  }


  /**
   * Header byte 0 must be 1 or 2, otherwise code 2 is thrown. Byte 1 equal to 1 selects compressed
   * data. The header is read at indexes 0 and 1, so leng must be at least 2.
   */
  static RfcGet.RfcGetState receiveBasXMLInit(RfcIoOpenCntl act_cntl,
          RfcGetInfo getInfo, int leng) throws RfcGetException {
    RfcValInfo valinfo = new RfcValInfo();
    byte[] basXMLHeader = new byte[leng];
    valinfo.RfcSetValInfoScalar(basXMLHeader, leng);
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);

    if ((basXMLHeader[0] == 2) || (basXMLHeader[0] == 1)) {
      RfcGet.RfcGetState rfcstate = (basXMLHeader[1] == 1) ? RfcGet.RfcGetState.BASXML_COMPRESSED_DATA
              : RfcGet.RfcGetState.BASXML_DATA;
      // Import, changing and table descriptors are keyed by their exact name in that order. A
      // later entry with the same name replaces an earlier one, so a table wins over a changing
      // parameter of the same name. Descriptors that are not BasXMLAware are skipped, with a
      // warning when tracing.
      HashMap<String, BasXMLAware> parameters = new HashMap<String, BasXMLAware>();
      if (null != getInfo.ddescr_imp) {
        for (int i = 0; i < getInfo.ddescr_imp.length; ++i) {
          if (getInfo.ddescr_imp[i] instanceof BasXMLAware) {
            parameters.put(getInfo.ddescr_imp[i].getName(),
                    (BasXMLAware) getInfo.ddescr_imp[i]);
          }
          else if (act_cntl.trace) {
            Trc.ab_rfctrc("WARNING bASXML Parser: Ignoring import/export parameter "
                                  + getInfo.ddescr_imp[i].getName()
                                  + " as it is not bASXML aware ("
                                  + getInfo.ddescr_imp[i].getClass().getName()
                                  + ")\n");
          }
        }
      }
      if (null != getInfo.ddescr_chn) {
        for (int i = 0; i < getInfo.ddescr_chn.length; ++i) {
          if (getInfo.ddescr_chn[i] instanceof BasXMLAware) {
            parameters.put(getInfo.ddescr_chn[i].getName(),
                    (BasXMLAware) getInfo.ddescr_chn[i]);
          }
          else if (act_cntl.trace) {
            Trc.ab_rfctrc("WARNING bASXML Parser: Ignoring changing parameter "
                                  + getInfo.ddescr_chn[i].getName()
                                  + " as it is not bASXML aware ("
                                  + getInfo.ddescr_chn[i].getClass().getName()
                                  + ")\n");
          }
        }
      }
      if (null != getInfo.tdescr) {
        for (int i = 0; i < getInfo.tdescr.length; ++i) {
          if (getInfo.tdescr[i] instanceof BasXMLAware) {
            parameters.put(getInfo.tdescr[i].getName(),
                    (BasXMLAware) getInfo.tdescr[i]);
          }
          else if (act_cntl.trace) {
            Trc.ab_rfctrc("WARNING bASXML Parser: Ignoring table parameter "
                                  + getInfo.tdescr[i].getName()
                                  + " as it is not bASXML aware ("
                                  + getInfo.tdescr[i].getClass().getName()
                                  + ")\n");
          }
        }
      }
      // The parser gets the name map and the full table descriptor array, plus the trace flag and
      // the compression flag taken from header byte 1.
      getInfo.basXmlParser = new BasXMLParser(parameters, getInfo.tdescr,
              act_cntl.trace, basXMLHeader[1] == 1);
      // The connection's usebASXML flag is set only on an accepted connection. Otherwise it is
      // left as it was.
      if (act_cntl.accepted) {
        act_cntl.usebASXML = true;
      }
      return rfcstate;
    }
    else {
      throw new RfcGetException(2,
              "Unknown binary XML format: " + basXMLHeader[0]);
    }
  }

  /**
   * Every chunk is handed to the parser and parsed right away, so the document is processed
   * incrementally across calls. Parse errors become code 14.
   */
  static void receiveBasXMLData(RfcIoOpenCntl act_cntl, RfcGetInfo getInfo,
          int leng) throws RfcGetException {
    RfcValInfo valinfo = new RfcValInfo();
    byte[] buffer = new byte[leng];
    valinfo.RfcSetValInfoScalar(buffer, leng);
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);

    getInfo.basXmlParser.setBytes(buffer);
    try {
        getInfo.basXmlParser.parse();
    }
    catch (XMLParserException xpe) {
       throw new RfcGetException(14,
               "Error while parsing bASXML document", xpe);
    }
  }

  /**
   * Unlike the uncompressed path there is no separate parse call here: setCompressedBytes
   * decompresses and parses in one step. Decompression errors become code 2 and parse errors code
   * 14.
   */
  static void receiveBasXMLCompressedData(RfcIoOpenCntl act_cntl,
          RfcGetInfo getInfo, int leng) throws RfcGetException {
    RfcValInfo valinfo = new RfcValInfo();
    byte[] buffer = new byte[leng];
    valinfo.RfcSetValInfoScalar(buffer, leng);
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);

    try {
      getInfo.basXmlParser.setCompressedBytes(buffer);
    }
    catch (DataFormatException dfe) {
      throw new RfcGetException(2,
              "Error while decompressing compressed bASXML document", dfe);
    }
    catch (XMLParserException xpe) {
      throw new RfcGetException(14,
              "Error while parsing bASXML document", xpe);
    }

  }

  /**
   * Checks the same two header bytes as receiveBasXMLInit. The parser is built from the repository
   * instead of a parameter map, and usebASXML is not touched.
   */
  static RfcGet.RfcGetState receiveClassExceptionInit(RfcIoOpenCntl act_cntl,
          RfcGetInfo getInfo, int leng) throws RfcGetException {
    RfcValInfo valinfo = new RfcValInfo();
    byte[] basXMLHeader = new byte[leng];
    valinfo.RfcSetValInfoScalar(basXMLHeader, leng);
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);

    if ((basXMLHeader[0] == 2) || (basXMLHeader[0] == 1)) {
      RfcGet.RfcGetState rfcstate = (basXMLHeader[1] == 1) ? RfcGet.RfcGetState.BASXML_COMPRESSED_DATA
              : RfcGet.RfcGetState.BASXML_DATA;
      getInfo.basXmlParser = new BasXMLParser(act_cntl.trace,
              basXMLHeader[1] == 1,
              getInfo.repository);
      return rfcstate;
    }
    else {
      throw new RfcGetException(2,
              "Unknown binary XML format: " + basXMLHeader[0]);
    }
  }

  /**
   * Never returns normally. It throws either the exception built from the parser's class exception
   * info, or code 14 if finishing the parser fails.
   */
  static void receiveClassExceptionEnd(RfcIoOpenCntl act_cntl, RfcGetInfo getInfo)
          throws RfcGetException {

    // The remote context, filled earlier by receiveCallStack or receiveClassExceptionInfo, gets
    // the destination and target before it is attached.
    if(getInfo.remoteContext != null) {
      getInfo.remoteContext.setDestination(act_cntl.destination);
      getInfo.remoteContext.setServerInstance(act_cntl.target);
    }

    try {
        getInfo.basXmlParser.setFinished();
        RfcGetException getException = new RfcGetException(getInfo.basXmlParser.getAbapClassExceptionInfo());
        getException.setRemoteContext(getInfo.remoteContext);
        getInfo.basXmlParser = null;
        throw getException;
    }
    catch (XMLParserException xpe) {
       throw new RfcGetException(14, xpe);
    }
  }

  /**
   * Creates the shared remote context on first use. The call stack text is then scanned into that
   * same object, so call stack and class exception info end up together.
   */
  static void receiveCallStack(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int len) throws RfcGetException {
    if(getinfo.remoteContext == null) {
      getinfo.remoteContext = new DefaultRemoteContext();
    }
    getinfo.remoteContext.scanCallStack(valInfoForRemoteContext(act_cntl, len).convertToString(act_cntl.charset));
  }

  /**
   * Uses the same lazily created context as receiveCallStack, in whichever order the two
   * containers arrive.
   */
  static void receiveClassExceptionInfo(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int len) throws RfcGetException {
    if(getinfo.remoteContext == null) {
      getinfo.remoteContext = new DefaultRemoteContext();
    }
    getinfo.remoteContext.scanClassExceptionInfo(valInfoForRemoteContext(act_cntl, len).convertToString(
      act_cntl.charset));
  }

  /**
   * Reads len bytes into a new buffer. Callers convert the result with the connection charset.
   */
  private static RfcValInfo valInfoForRemoteContext(RfcIoOpenCntl act_cntl, int len) throws RfcGetException {
    RfcValInfo valinfo = new RfcValInfo();
    valinfo.RfcSetValInfoScalar(new byte[len], len);
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, len);
    return valinfo;
  }

  //parse a compressed line
  static boolean ab_rfctcompr(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int leng)
  throws RfcGetException {
    //parse record
    //senderLeng is set to receive only the expected # of fixed characters,
    //not more.
    // Note: remote_tab_leng is taken here, as it may differ from tab_leng.
    RfcValInfo valinfo = new RfcValInfo();

    // fill stays 0 when the line is skipped. The completion test then relies only on the
    // decremented tab_fill.
    int fill = 0;

    // The row is sized to remote_tab_leng, and senderLeng limits rfc_getdata to that many bytes.
    if (null != getinfo.tab_tabh) { // function's table or structure
      byte[] newline = new byte[getinfo.remote_tab_leng];
      RfcGetData_Input input = new RfcGetData_Input();

      valinfo.RfcSetValInfoScalar(newline, getinfo.remote_tab_leng);

      input.handle = act_cntl;
      input.addr = null;
      input.senderLeng = getinfo.remote_tab_leng;

      RfcGetImp.rfc_getdata(input, valinfo, leng, 2);

      getinfo.tab_tabh.appendRow(newline);
      fill = getinfo.tab_tabh.getNumRows();
    }
    else {// skip line

      valinfo.RfcSetValInfoScalar(null, leng);
      // Each skipped line lowers the expected count by one. For example, with tab_fill 3 and no
      // target table, three skipped lines bring it to 0, and 0 >= 0 reports the table as complete.
      getinfo.tab_fill--;
      RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);
    }

    // For a bound table, completion means the appended row count has reached the announced count.
    // For example, with tab_fill 2 the result is true after the second row.
    return (fill >= getinfo.tab_fill);
  }

  //parse a completed line
  static boolean ab_rfctcontent(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int leng)
  throws RfcGetException {
    //parse record
    byte[] newline; //new interface row
    RfcValInfo valinfo;
    // fill stays 0 for a skipped container, so completion again depends on tab_fill reaching 0.
    int fill = 0;

    if (null != getinfo.tab_tabh) //function's table
    {
      newline = new byte[leng];

      valinfo = new RfcValInfo();
      valinfo.RfcSetValInfoScalar(newline, leng);
      RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);

      getinfo.tab_tabh.appendRow(newline);
      fill = getinfo.tab_tabh.getNumRows();
    }
    else {// skip line

      // A skipped container may hold several rows. For example, leng 300 with tab_leng 100 counts
      // as 3 rows, while a container shorter than one row still counts as 1.
      int count = leng / getinfo.tab_leng;
      valinfo = new RfcValInfo();

      valinfo.RfcSetValInfoScalar(null, leng);
      if (count < 1)
        count = 1;
      getinfo.tab_fill -= count;

      RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);
    }

    return (fill >= getinfo.tab_fill);
  }

  //Copy table info from communication buffer.
  //If error, throw exception.
  //Returns true, if no table rows follow.
  static boolean ab_rfctinfo(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int leng)
  throws RfcGetException {

    //copy description
    RfcValInfo valinfo = new RfcValInfo();
    // The 8 bytes hold two integers: the row length in bytes 0 to 3 and the row count in bytes 4
    // to 7.
    byte[] buffer = new byte[8];
    int tabfill = 0;
    int tableng = 0;
    int i = 0;

    valinfo.RfcSetValInfoScalar(buffer, buffer.length);
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);

    tableng = RfcUtilities.ICM15(buffer);
    tabfill = RfcUtilities.ICM15(buffer, 4);

    // Resets all per-table state. remote_tab_leng starts equal to tab_leng, and tab_tabh stays
    // null, meaning the rows are skipped, unless a descriptor matches.
    getinfo.tab_fill = tabfill;
    getinfo.tab_leng = tableng;
    getinfo.tab_real_leng = 0;
    getinfo.remote_tab_leng = tableng;
    getinfo.tab_tabh = null;

    // table import and export parameters
    boolean found = false;
    if (null != getinfo.tdescr) {
      // getinfo.name, set by ab_rfcname, selects the descriptor by case-insensitive comparison.
      // The first match wins.
      for (i = 0; i < getinfo.tdescr.length; i++) {
        String tmpName = getinfo.tdescr[i].getName();
        if (tmpName.equalsIgnoreCase(getinfo.name)) {
          getinfo.tab_tabh = getinfo.tdescr[i];
          // The table is marked active and emptied before rows arrive, so content from an earlier
          // call is dropped.
          getinfo.tab_tabh.setActive();
          getinfo.tab_tabh.clear();
          found = true;
          //preallocate room for the announced rows
          if (tabfill > 1)
            getinfo.tab_tabh.ensureBufferCapacity(tabfill);
          break;
        }
      }
    }

    if (act_cntl.trace) {
      if (found)
        Trc.ab_rfctrc("Received Table: " + getinfo.name + '\n');
      else
        Trc.ab_rfctrc("***Discarding unrequested Table: " + getinfo.name + '\n');
    }

    // if the table fill is 0 no table follows !
    return tabfill == 0 ? true : false;
  }

  /**
   * The name is converted with the connection charset and kept as is, without trimming.
   * ab_rfctinfo later uses it to find the table.
   */
  static void ab_rfcname(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int leng)
  throws RfcGetException {

    RfcValInfo valinfo = new RfcValInfo();
    byte[] buffer = new byte[leng];
    char[] tmp = null;

    valinfo.RfcSetValInfoScalar(buffer, buffer.length);
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);

    try {
      ConvertXToC converter = I18NConverters.getConvertXToC(act_cntl.charset);
      tmp = converter.ConvertArr(buffer, 0, valinfo.imp_leng);
    }
    catch(Exception ex) {
      String msg = "ab_rfcname converter trouble: " + ex.getMessage();
      throw new RfcGetException(14, msg, ex);
    }

    getinfo.name = new String(tmp);
  }

  // read handshake. If any errors, throw an exception,
  // otherwise store the header information in act_cntl

  static void ab_rfchead(RfcIoOpenCntl act_cntl, int readleng) throws RfcGetException {
    // The 8 header bytes are protocol version, integer format, float format, compression and four
    // codepage digits.
    byte[] rfcHeader = new byte[8];
    RfcValInfo valinfo = new RfcValInfo();
    String msg = null;

    valinfo.RfcSetValInfoScalar(rfcHeader, rfcHeader.length);
    // The header is always consumed, but it is evaluated only when read_conn_header_info is set.
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, readleng);

    // only continue when rfc header container is requested
    if (act_cntl.read_conn_header_info == false)
      return;

    //Check of handshake
    act_cntl.version = rfcHeader[0]; // Protocol version
    act_cntl.intformat = rfcHeader[1]; // Integer format
    act_cntl.floatformat = rfcHeader[2]; // Float point format
    act_cntl.compression = rfcHeader[3]; // Compression

    // The codepage digits arrive as numeric values, and adding 0x30 turns each into its ASCII
    // digit. For example, values 1,1,0,0 give the charset "1100".
    rfcHeader[4] += 0x30; // 1. codepage digit
    rfcHeader[5] += 0x30; // 2. codepage digit
    rfcHeader[6] += 0x30; // 3. codepage digit
    rfcHeader[7] += 0x30; // 4. codepage digit

    try {
      act_cntl.charset = new String(rfcHeader, 4, 4, "US-ASCII"); //convert the codepage
    }
    catch (UnsupportedEncodingException ex) {
      throw new RfcGetException(14,
                                "Could not convert codepage info of rfc header from binary to String");
    }

    if (act_cntl.trace) {
      StringBuilder buf = new StringBuilder();
      buf.append("Received RFCHEADER [").append(act_cntl.hrfc).append("]: ");
      buf.append(Codecs.Hex.encode(act_cntl.version)).append('/');
      buf.append(AbSysInfo.intFormats[act_cntl.intformat]).append('/');
      buf.append(AbSysInfo.floatFormats[act_cntl.floatformat]).append('/');
      buf.append(AbSysInfo.compressionFormats[act_cntl.compression]).append('/');
      buf.append(act_cntl.charset).append('\n');
      Trc.ab_rfctrc(buf.toString());
    }

    // The version is stored in act_cntl before the check, so a rejected header still leaves it
    // set. Versions above 4 become code 19.
    if (act_cntl.version > 4) {
      msg = "Error: unsupported protocol version received [" + act_cntl.version
            + ']';
      if (act_cntl.trace)
        Trc.ab_rfctrc(msg + '\n' + '\n');
      throw new RfcGetException(19, msg);
    }

    // map the received compression onto the used encoding
    switch (act_cntl.compression) {
      // Compression 1, 5 and 6 map to pcs 1, 2 and 4. Any other value is rejected with code 19.
      case 1:
        act_cntl.pcs = 1;
        break;

      case 5:
        act_cntl.pcs = 2;
        break;

      case 6:
        act_cntl.pcs = 4;
        break;

      default:
        msg = "Error invalid compression value " + act_cntl.compression
              + " received";
        if (act_cntl.trace)
          Trc.ab_rfctrc(msg + '\n' + '\n');
        throw new RfcGetException(19, msg);
    }

    // On a non-Unicode host the server role is checked first. A server therefore always uses the
    // kernel codepage, even with pcs 2. A client takes the received charset with pcs 2, and
    // otherwise only flags changeComm_cp when the charsets differ.
    if (AbSysInfo.nonUnicodePlatform) { // non-unicode host
      if (act_cntl.rfc_role == 'S') {
        act_cntl.setCommunicationCodepage(RfcSys.getKernelEnvironment()[1]); // kernel
                                                                             // set
                                                                             // codepage
      }
      else if (act_cntl.pcs != 2) {
        if (act_cntl.getCommunicationCodepage().equals(act_cntl.charset)==false) {
          act_cntl.changeComm_cp = true;
        }
      }
      else {
        act_cntl.setCommunicationCodepage(act_cntl.charset);
      }
    }
    else {
      // On a Unicode host pcs 2 always adopts the received charset. Otherwise a server adopts it,
      // and a client only flags a mismatch.
      if (act_cntl.pcs != 2) {
        if (act_cntl.rfc_role == 'S')
          act_cntl.setCommunicationCodepage(act_cntl.charset);
        else if (act_cntl.getCommunicationCodepage().equals(act_cntl.charset)==false)
          act_cntl.changeComm_cp = true;
      }
      else
        act_cntl.setCommunicationCodepage(act_cntl.charset); // UTF16 given,
                                                             // take it
    }

    // remember actually used compression (to get the real behaviour in traces)
    act_cntl.real_pcs = act_cntl.pcs;
  }

  /**
   * The 11 bytes are four codepage digits, the conversion error behaviour, a byte traced as "et",
   * the encoding in byte 6 and four bytes traced in hex. The codepage digits are only used in the
   * trace here.
   */
  static void ab_rfcUnicodeHeader(RfcIoOpenCntl act_cntl, int readleng)
          throws RfcGetException {
    byte[] rfcUnicodeHeader = new byte[11];
    RfcValInfo valinfo = new RfcValInfo();

    valinfo.RfcSetValInfoScalar(rfcUnicodeHeader, rfcUnicodeHeader.length);
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, readleng);
    // only continue when rfc header container is requested
    if (act_cntl.read_conn_header_info == false)
      return;

    // Same digit-to-ASCII shift as in ab_rfchead, done in place.
    rfcUnicodeHeader[0] += 0x30; // 1.Codepage digit
    rfcUnicodeHeader[1] += 0x30; // 2.
    rfcUnicodeHeader[2] += 0x30; // 3.
    rfcUnicodeHeader[3] += 0x30; // 4.Codepage digit

    // compression / encoding
    act_cntl.real_pcs = (byte) (0xf & rfcUnicodeHeader[6]);

    // The raw byte is stored. The trace uses it as an index into
    // AbSysInfo.conversionErrorBehavior.
    act_cntl.ignoreConvErr = rfcUnicodeHeader[4]; // conversion error
                                                         // behaviour

    if ((act_cntl.real_pcs == 2) && (act_cntl.pcs == 1))
      act_cntl.unicodeHeader = rfcUnicodeHeader;

    if (act_cntl.trace) {
      StringBuilder buf = new StringBuilder();
      buf.append("Received UNICODE-RFCHEADER [").append(act_cntl.hrfc).append("]: cp:");
      buf.append((char) rfcUnicodeHeader[0]).append((char) rfcUnicodeHeader[1]).append(
          (char) rfcUnicodeHeader[2]).append((char) rfcUnicodeHeader[3]).append("/ce:");
      buf.append(AbSysInfo.conversionErrorBehavior[act_cntl.ignoreConvErr]).append("/et:");
      buf.append(rfcUnicodeHeader[5]).append("/cs:");
      buf.append(act_cntl.real_pcs).append("/rc:0x");
      buf.append(Codecs.Hex.encode(rfcUnicodeHeader[7])).append(
          Codecs.Hex.encode(rfcUnicodeHeader[8])).append(
          Codecs.Hex.encode(rfcUnicodeHeader[9])).append(
          Codecs.Hex.encode(rfcUnicodeHeader[10])).append('\n');
      Trc.ab_rfctrc(buf.toString());     
    }
  }

  /**
   * Reads one remote-info container, creates one converter for the connection charset, and stores
   * the value selected by rfcid. Ids without a case are read and discarded.
   */
  static void rfcSetRemoteInfo (RfcIoOpenCntl act_cntl, int rfcid,
          int rfcleng) throws RfcGetException {
    byte[] tmp = new byte[rfcleng];
    RfcValInfo valinfo = new RfcValInfo();
    ConvertXToC converter = null;
    char[] ptr = null;

    valinfo.RfcSetValInfoScalar(tmp, tmp.length);
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, rfcleng);

    try {
      converter = I18NConverters.getConvertXToC(act_cntl.charset);
    }
    catch(Exception ex) {
      throw new RfcGetException(14,
                                "Could not instantiate converter: " + ex.getMessage(), ex);
    }

    switch (rfcid) {
      case 6: // destination
        try {
          int lastNonZeroByte;
          // Trailing zero bytes are trimmed. For example, "AB" followed by two zero bytes with
          // imp_leng 4 ends at index 1, so 2 bytes are converted, or 3 when the charset is "4103".
          // An all-zero value leaves destination unchanged.
          for(lastNonZeroByte = valinfo.imp_leng - 1; lastNonZeroByte >= 0 && tmp[lastNonZeroByte] == 0; --lastNonZeroByte){
          }
          if(lastNonZeroByte >= 0){
            // for codepage 4103 the second byte of the last character is included
            ptr = converter.ConvertArr(tmp, 0, lastNonZeroByte + ("4103".equals(act_cntl.charset) ? 2 : 1));
            act_cntl.destination = new String (ptr);
          }
        }
        catch(Exception ex) {
          throw new RfcGetException(14,
                                    "Error during conversion of Destination");
        }
        break;

      case 8: // partner destination
        try {
          ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);

          int lastNonWhitespace;
          // Trailing spaces are trimmed before the value is examined.
          for(lastNonWhitespace = ptr.length - 1; lastNonWhitespace >= 0 && ptr[lastNonWhitespace] == ' '; --lastNonWhitespace){
          }
          String partnerDestination = new String (ptr, 0, lastNonWhitespace + 1);

          // The value is split only if the third-last character is '_'. For example,
          // "my_host_ABC_00" gives 4 tokens: target "my_host", sysid "ABC" and systnr "00". A
          // value with fewer than 3 tokens becomes the target as a whole.
          if((lastNonWhitespace > 1) && (ptr[lastNonWhitespace - 2] == '_')){
            // the destination has the form: host_sysid_sysnr, where the host part
            // may itself contain underscores
            StringTokenizer partnerSystemInfos = new StringTokenizer (partnerDestination, "_");
            int tokenCount = partnerSystemInfos.countTokens();
            if(tokenCount > 2){
              act_cntl.target = partnerSystemInfos.nextToken();
              for(--tokenCount; tokenCount > 2; --tokenCount){
                act_cntl.target += '_' + partnerSystemInfos.nextToken();
              }
              act_cntl.sysid  = partnerSystemInfos.nextToken();
              act_cntl.systnr = partnerSystemInfos.nextToken();
              // partner_type defaults to '3' only when no type was received before.
              if(act_cntl.partner_type == '\0'){
                act_cntl.partner_type = '3';
              }
            }
            else{
              act_cntl.target = partnerDestination;
            }
          }
          else{
            act_cntl.target = partnerDestination;
          }

          break;
        }
        catch(Exception ex) {
          throw new RfcGetException(14,
                                    "Error during conversion of CDestination");
        }

      case 9:
        try {
            ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
            act_cntl.cuserid = new String (ptr);
            break;
        }
        catch(Exception ex) {
            throw new RfcGetException(14,
                                      "Error during conversion of CUserID");
        }
      case 17:
        try {
          ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
          // Only the first character is kept. An empty value stores '\0'.
          act_cntl.partner_type = ptr.length > 0 ? ptr[0] : '\0';
          break;
        }
        catch (Exception ex) {
          throw new RfcGetException(14, "Error during conversion of OwnType");
        }

      case 18:
        try {
          ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
          act_cntl.partner_rel = new String(ptr);
          
          // own_rel is set to "720" every time a partner release arrives.
          act_cntl.own_rel = "720";
          // A client below version 4 switches to version 4 for partner releases such as "710" or
          // "800", but not for "700". A release too short for these character checks fails inside
          // the try and becomes code 14.
          if((act_cntl.version < 4) && (act_cntl.rfc_role == 'C')
             && ((((act_cntl.partner_rel.charAt(0) == '7') && (act_cntl.partner_rel.charAt(1) > '0'))) ||
                 (act_cntl.partner_rel.charAt(0) > '7'))) {
            // newer partner: switch to protocol version 4
            act_cntl.version = 4;
            act_cntl.identified = false; // do the reidentification with new version
          }
          break;
        }
      catch(Exception ex) {
        throw new RfcGetException(14,
                                  "Error during conversion of OwnRel");
      }

      case 19:
        try {
          ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
          act_cntl.kernel_rel = new String (ptr);
          break;
        }
      catch(Exception ex) {
        throw new RfcGetException(14,
                                  "Error during conversion of KernelRel");
      }

      case 273:
        try {
          ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
          act_cntl.userid = new String(ptr);
          break;
        }
      catch(Exception ex) {
        throw new RfcGetException(14,
                                  "Error during conversion of UserID");
      }
      case 276:
        try {
          ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
          act_cntl.mandt = new String(ptr);
          break;
        }
      catch(Exception ex) {
        throw new RfcGetException(14,
                                  "Error during conversion of UserID");
      }
      case 277:
        try {
          ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
          act_cntl.lang = new String(ptr);
          break;
        }
      catch(Exception ex) {
        throw new RfcGetException(14,
                                  "Error during conversion of UserID");
      }
      case 305:
        if (tmp.length > 0) {
          // The raw bytes are kept without charset conversion. An empty container leaves the
          // previous value in place.
          act_cntl.th_client_id = tmp;
        }
      break;

      default:
        // unknown RFC id -> read into buffer and discard
        break;
    }
  }

  //Read ERROR information into error buffer;
  //ABAP exceptions and messages are thrown
  static void ab_rfcerror(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int type,
          int leng) throws RfcGetException {
    // Message parts are collected in getinfo as they arrive. Types 1025 and 1026 throw codes 8 and
    // 7, built from the parts received so far, so those must come first to be included. Unknown
    // types are ignored after the read.
    byte[] tmp = new byte[leng];
    RfcValInfo valinfo = new RfcValInfo();
    String content = null;
    ConvertXToC converter = null;
    char[] ptr = null;

    valinfo.RfcSetValInfoScalar(tmp, tmp.length);
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);

    try {
      converter = I18NConverters.getConvertXToC(act_cntl.charset);
      ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
    }
    catch(Exception ex) {
      String msg = "ab_rfcerror converter trouble: " + ex.getMessage();
      throw new RfcGetException(14, msg, ex);
    }

    content = new String(ptr);

    //Copy into ab_rfc_msg buffer strings
    switch (type) {
      case 1044:
        getinfo.msgv4 = content;
        break;

      case 1043:
        getinfo.msgv3 = content;
        break;

      case 1042:
        getinfo.msgv2 = content;
        break;

      case 1041:
        getinfo.msgv1 = content;
        break;

      case 1047:
        getinfo.msgNo = content;
        break;

      case 1046:
        // Only the first character is kept, or '\0' for an empty value.
        getinfo.msgTy = ptr.length > 0 ? ptr[0] : '\0';
        break;

      case 1045:
        getinfo.msgId = content;
        break;

      case 1025:
        throw new RfcGetException(8, content, getinfo.msgId, getinfo.msgTy,
                                  getinfo.msgNo, getinfo.msgv1, getinfo.msgv2, getinfo.msgv3, getinfo.msgv4);

      case 1026:
        throw new RfcGetException(7, content, getinfo.msgId, getinfo.msgTy,
                                  getinfo.msgNo, getinfo.msgv1, getinfo.msgv2, getinfo.msgv3, getinfo.msgv4);
      case 1027:
      case 1028:
        getinfo.errId = content;
        break;
    }
  }

  /**
   * The caller must have prepared info_p.fbInfo, because the name is read straight into that value
   * info and nothing is converted here.
   */
  static void ab_rfcFunctionName(RfcIoOpenCntl act_cntl, RfcGetInfo info_p, int leng)
  throws RfcGetException {

    //the name is the value in info_p->fbInfo
    RfcGetImp.ab_rfcvalue(act_cntl, info_p.fbInfo, leng);
  }

  // Receives the sso2 ticket as string
  static void receiveSso2String(RfcIoOpenCntl act_cntl, int leng)
          throws RfcGetException {
    // The container is converted with the connection charset and stored whole in mysapsso2.
    byte[] tmp = new byte[leng];
    RfcValInfo valinfo = new RfcValInfo();
    ConvertXToC converter = null;
    char[] ptr = null;

    valinfo.RfcSetValInfoScalar(tmp, tmp.length);
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);

    try {
      converter = I18NConverters.getConvertXToC(act_cntl.charset);
      ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
    }
    catch (Exception ex) {
      String msg = "ab_rfcerror converter trouble: " + ex.getMessage();
      throw new RfcGetException(14, msg, ex);
    }

    act_cntl.mysapsso2 = new String(ptr);
  }

  // unescape special characters introduced by escapeFieldName
  // during serialization: "_--XY" is a hex coded char, "_-" is '/'
  private static String unescapeName(String parameterName) throws RfcGetException
  {
    // Names without "_-" are returned unchanged without copying.
    if (parameterName.indexOf("_-") >= 0)
    {
      int end = parameterName.length();
      StringBuilder unescapedNameBuffer = new StringBuilder(end);

      int i = 0;
      while (i < end)
      {
        // After an underscore, i already points past it. If no '-' follows, a single '_' is
        // written and the next character is processed normally; for example, "A_B" stays "A_B".
        if (parameterName.charAt(i) == '_')
        {
          i++;
          if (parameterName.charAt(i) == '-')
          {
            i++;
            if (parameterName.charAt(i) == '-')
            {
              try
              {
                // The two characters after "_--" are hex-decoded into one character, and i then
                // skips them.
                unescapedNameBuffer.append((char) Codecs.Hex.decode(parameterName.charAt(i+1), parameterName.charAt(i+2)));
              }
              catch (Exception e)
              {
                throw new RfcGetException(14,
                  "Illegal escape sequence _--"+parameterName.charAt(i+1)+parameterName.charAt(i+2)+" in parameterName encountered");
              }
              i+=3;
              continue;
            }
            // A lone "_-" becomes '/'; for example, "X_-Y" becomes "X/Y".
            unescapedNameBuffer.append('/');
            continue;
          }
          unescapedNameBuffer.append('_');
          continue;
        }
        else
        {
          unescapedNameBuffer.append(parameterName.charAt(i));
          i++;
        }
      }

      return unescapedNameBuffer.toString();
    }
    else
    {
      return parameterName;
    }
  }

  // reads password state from socket
  static void receivePasswordState (RfcIoOpenCntl act_cntl, int length) throws RfcGetException {
    // The container must be exactly 4 bytes, otherwise code 2 is thrown before anything is read.
    if (length != 4)
      throw new RfcGetException(2,
                                "Password state container should have length of 4 , not " + length);

    byte[] pwStateBuffer = new byte[4];
    try {
      // Reads straight from the connection with ab_rfcread instead of ab_rfcvalue. I/O failures
      // are wrapped in RfcGetException.
      act_cntl.ab_rfcread(pwStateBuffer, 4, 0);
    }
    catch (RfcIoException rie) {
      throw new RfcGetException(rie);
    }

    // With integer format 1 the four bytes are reversed before ICM15 reads them.
    if (1 == act_cntl.intformat) {
      // reverse order of bytes
      byte save = pwStateBuffer[0];
      pwStateBuffer[0] = pwStateBuffer[3];
      pwStateBuffer[3] = save;

      save = pwStateBuffer[1];
      pwStateBuffer[1] = pwStateBuffer[2];
      pwStateBuffer[2] = save;
    }

    int value = RfcUtilities.ICM15(pwStateBuffer);
    // Values -2 to 3 map to a PasswordState. Any other value leaves pwdState unchanged.
    switch (value) {
      case -2:
        act_cntl.pwdState = PasswordState.CHANGE_NOT_ALLOWED;
        break;

      case -1:
        act_cntl.pwdState = PasswordState.CHANGE_NOT_TODAY;
        break;

      case 0:
        act_cntl.pwdState = PasswordState.CHANGE_NOT_REQUIRED;
        break;

      case 1:
        act_cntl.pwdState = PasswordState.INITIAL;
        break;

      case 2:
        act_cntl.pwdState = PasswordState.EXPIRED;
        break;

      case 3:
        act_cntl.pwdState = PasswordState.RULES_ENFORCED;
        break;
    }
  }
};
