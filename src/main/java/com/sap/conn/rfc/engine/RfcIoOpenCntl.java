/*
 * Holds the state of one RFC connection handle, moves its bytes over an RfcDriver channel, and
 * offers the Rfc* calls built on that traffic. Reading and writing share one packet-sized buffer,
 * m_buffer, tracked by m_buffer_ptr, m_bytes_in_buffer and m_bytes_free. The input and output
 * flags record the current direction, and switching direction flushes first. The first write on a
 * handle sends identification data through ab_rfcid. On a channel failure the handle is torn down
 * with ab_rfcabort2 when accepted is set and with ab_rfcclose otherwise. RfcCallReceive runs
 * RfcCall and then RfcReceive; in the serving direction, RfcListen stores the function name that
 * RfcGetName returns, RfcGetData reads parameters, and RfcSendData followed by
 * flushServerConnection sends the reply.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.BasXMLWriter;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.jco.rt.ServerConnection;
import com.sap.conn.jco.util.BasXMLOutputStream;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcConnectionState;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.data.RfcChars;
import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RfcIoOpenCntl {

  /*
   * rfc-type
   */

  public static final int RFC_TYPE_DIRECT_CPIC = 0;
  public static final int RFC_TYPE_INTERNAL = 3;
  public static final int RFC_TYPE_EXTERNAL_R3 = 4;
  public static final int RFC_TYPE_PLAYBACK = 10;
  public static final int RFC_TYPE_R3_ASYNC = 11;
  public static final int RFC_TYPE_REGISTER_CPIC = 12;
  public static final int RFC_TYPE_VMC_INTERNAL = 18;
  public static final int RFC_TYPE_RECORDER = 21;

  /*
   * how to call ab_rfcproto
   */

  public static final int PROTO_SET = 0;
  public static final int PROTO_GET = 1;
  public static final int PROTO_ASSUME = 3;

  /*
   * bit-ranges of rfc-protocols
   */

  public static final int RFCPROT_TERM_IO = (1 << 4);
  /**
   * Terminal-I/O bits sit in bits 4 to 6: TERM_IO is 16, ASYNC_TERM_IO is 32 and EXTERNAL_GUI is
   * 64, so ASYNC_DIALOG is 16 | 32 = 48.
   */
  public static final int RFCPROT_ASYNC_TERM_IO = (2 << 4);
  public static final int RFCPROT_EXTERNAL_GUI = (4 << 4);
  public static final int RFCPROT_DIALOG = RFCPROT_TERM_IO;
  public static final int RFCPROT_ASYNC_DIALOG = (RFCPROT_TERM_IO | RFCPROT_ASYNC_TERM_IO);

  /**
   * Version bits sit in the second byte (256, 512, 1024); ab_rfcid tests the driver's answer
   * against RFCPROT_VERSION_3 to choose the header version.
   */
  public static final int RFCPROT_VERSION_3 = (0x01 << 8);
  public static final int RFCPROT_SERVER_MODE = (0x02 << 8);
  public static final int RFCPROT_VERSION_4 = (0x04 << 8);


  /*
   * RFC protocols
   */

  public static final int RFCPROT_SIMPLE = 0;
  public static final int RFCPROT_SPACE_COMPRESSION = 1;
  public static final int RFCPROT_LZ_COMPRESSION = 2;
  public static final int RFCPROT_ENCRYPTION = 4;
  public static final int RFCPROT_DEBUGGING = 8;

  /**
   * ab_rfcid passes this value with PROTO_SET to the driver, and the driver's reply becomes
   * max_version.
   */
  public static final int RFCPROT_MAX = 1547;

  /*
   * RFCHEADER Types
   */
  public static final byte RFCHEADER_VERSION_1 = 0x01;
  public static final byte RFCHEADER_VERSION_3 = 0x03;
  public static final byte RFCHEADER_VERSION_4 = 0x04;

  public static final byte RFCHEADER_MAXVERSION = RFCHEADER_VERSION_4;

  /**
   * Stored in byte 3 of the header that ab_rfcid sends: NOCOMPR_NOCRYPT when pcs is 1,
   * NOCOMPR_NOCRYPT_UNICODE_2 otherwise.
   */
  public static final byte RFCHEADER_NOCOMPR_NOCRYPT = 0x01;
  public static final byte RFCHEADER_COMPR_NOCRYPT = 0x02;
  public static final byte RFCHEADER_NOCOMPR_CRYPT = 0x03;
  public static final byte RFCHEADER_COMPR_CRYPT = 0x04;

  public static final byte RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_2 = 0x05;
  public static final byte RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_4 = 0x06;

  public String name;
  public int type;
  public String destination;
  RfcDriver channel;

  private String codepage; // codepage the connection is used for
  private String communication_cp; // codepage for serializing text

  public char rfc_role;
  public char own_type;
  public String own_rel;
  public char partner_type;
  public String partner_rel;
  public String kernel_rel;
  private byte[] conv_id;
  private String convIdAsString = null;
  public byte version;
  public byte intformat; // NUM_LITTLE = 1, NUM_BIG = 2
  public byte floatformat;
  public byte compression;
  public String charset;
  public String sysid;
  public int protocol;
  /**
   * Allocated with channel.getPacketSize() bytes in open_channel and dropped by ab_rfcclose. In
   * read mode m_buffer_ptr is the next unread byte and m_bytes_in_buffer the bytes still unread;
   * in write mode m_buffer_ptr is the fill level and m_bytes_free the room left.
   */
  public byte[] m_buffer;
  public int m_buffer_ptr;
  /**
   * A one-element array, so that channel.read and channel.listen can hand back the number of bytes
   * they stored; ab_rfcreset uses it again to rewind to the start of the last packet.
   */
  public int[] m_bytes_read;
  public int m_bytes_in_buffer;
  public int m_bytes_free;
  public String target;
  public String mandt;
  String auth;
  public String lang;
  public String userid;
  public String alias_user;
  public String cuserid;
  public String systnr;

  public boolean trace;
  public boolean signon;
  public boolean snc;
  public byte allocationType;
  /**
   * Checked by RfcIsValidHandle through isUsed; restoreState sets it to true.
   */
  boolean used;
  public boolean opened;
  public boolean accepted;
  public boolean input;
  public boolean output;
  public boolean closed;
  public boolean close_pending;
  public boolean identified;
  public boolean reg_exclusiv;
  /**
   * Count of calls still awaiting a reply, kept by ab_rfccount: RfcCall raises it and RfcReceive
   * lowers it.
   */
  public int unresp_call;
  public long hrfc;
  public RfcIoOpenCntl htRFC;
  /**
   * Counts ab_rfclisten calls since a listen last returned a non-negative code; the count appears
   * in the trace.
   */
  public int wcount;
  public byte pcs;
  public byte real_pcs;
  public byte ignoreConvErr;
  public byte[] unicodeHeader;
  public boolean changeComm_cp;
  public String mysapsso2;
  public boolean getsso2;
  public String x509cert;
  public String extid_data;
  public String extid_type;
  public byte[] th_client_id;
  public byte[] rfc_uuid;
  public boolean rfc_uuid_set;
  public boolean traceSetByPartner = false;
  public boolean receivedIsSupplied = false;
  public boolean send_conn_header_info;
  public boolean read_conn_header_info;
  /**
   * When this is a ServerConnection, isStateful and isStateless go by its session id instead of
   * the stateless flag.
   */
  Object connRef;
  int access_counter = 0;
  Object access_counter_mutex = new Object();
  public String functionName;

  public boolean inCallback = false;
  public boolean usebASXML = false;
  public boolean useDeltaManament = false;
  public AbapClassException.Mode abapClassExceptionMode = AbapClassException.Mode.OFF;

  /**
   * Set again by each RfcCall and reported by needsReset.
   */
  boolean resetStillNeeded;
  boolean stateless;
  boolean withGUI;

  /**
   * Set by RfcCancel; cancelStackTrace holds the stack of the thread that asked for the cancel.
   */
  boolean canceled = false;
  String cancelStackTrace = null;
  boolean scrambleParameters;
  PasswordState pwdState;

  /**
   * Table ids come from getNextTableId; dmCounter is the last id issued, and dmStartCounter is the
   * id that maps to index 0 of dmTables.
   */
  int dmStartCounter = 1;
  int dmCounter = 0;
  private List<IRfcTable> dmTables;
  /**
   * Shared by all handles and changed only through setClientConnectTimeout.
   */
  private static int m_clientConnectTimeout = 60;
  /**
   * When set, rfcio_setopt and setAcceptInfo turn tracing on for every handle, whatever the
   * per-handle option says.
   */
  private static boolean m_gRfcTrace = false;
  /**
   * Length of conv_id; the driver fills it in updateConvID.
   */
  private static final int SAP_CONV_ID_LN = 8;
  /**
   * Four codepage bytes used in the headers when pcs is not 1; ab_rfcid sends cp4103 on
   * little-endian platforms and cp4102 otherwise.
   */
  private static final byte cp4102[] = { 4, 1, 0, 2 };
  private static final byte cp4103[] = { 4, 1, 0, 3 };


  /**
   * Single-byte value that ab_rfccon sends under id 1281 after the logon data.
   */
  private static final byte[] session = {1};

  /**
   * Leaves m_buffer null; open_channel must run before any read or write, because those methods
   * index m_buffer. own_type is '3' inside JTS and 'E' elsewhere.
   */
  RfcIoOpenCntl() {
    m_bytes_read = new int[1];
    read_conn_header_info = true;
    send_conn_header_info = true;
    own_type = Environment.inJTS() ? '3' : 'E';
    partner_type = 0;
    conv_id = new byte[SAP_CONV_ID_LN];
    inCallback = false;
    usebASXML = false;
    abapClassExceptionMode = AbapClassException.Mode.OFF;
    canceled = false;
    resetStillNeeded = true;
    withGUI = false;
    stateless = true;
    scrambleParameters = false;
    pwdState = null;
  }

  public final String getCodepage() {
    return codepage;
  }

  public final String getCommunicationCodepage() {
    return communication_cp;
  }

  public final void setCodepage(String cp) {
    codepage = cp;
  }

  /**
   * When pcs is 1, ab_rfcid reads the first four characters of this value as decimal digits, so it
   * must hold at least four ASCII digits.
   */
  public final void setCommunicationCodepage(String commCp) {
    communication_cp = commCp;
  }

  public final PasswordState getPasswordState() {
    return pwdState;
  }

  /**
   * Copies length bytes from the connection into e_buffer from e_buffer_ptr on, refilling m_buffer
   * from the channel as often as needed; a null e_buffer skips the bytes instead. Any driver
   * failure throws, so a returned value is always 0.
   */
  public int ab_rfcread(byte[] e_buffer, int length, int e_buffer_ptr)
      throws RfcIoException {
    int ret = 0;

    // Switching from writing to reading pushes out the queued request first; otherwise the partner
    // would never see it and the read would wait.
    if (output) {
      ab_rfcflush();

      output = false;
    }

    if (closed == true) {
      String msg = channel.getMessage();
      if (trace == true) {
        FastStringBuffer text = new FastStringBuffer(64);
        text.append("Error> ab_rfcread[");
        text.append(hrfc);
        text.append("] failed. Connection closed\n");
        Trc.ab_rfctrc(text.toString());
      }
      throw new RfcIoException(10, msg);
    }

    input = true;

    // Drains what is buffered and then refills. Example with 16-byte packets: 10 bytes buffered
    // and length 25 copies 10, reads a new packet of 16, and then takes 15 below, leaving 1 byte
    // for the next call.
    while (length > m_bytes_in_buffer) {
      ret = 0;

      if (e_buffer != null) {
        System.arraycopy(m_buffer, m_buffer_ptr, e_buffer, e_buffer_ptr, m_bytes_in_buffer);
      }
      e_buffer_ptr += m_bytes_in_buffer;
      length -= m_bytes_in_buffer;

      ret = channel.read(m_buffer, m_buffer.length, m_bytes_read);

      // A fresh packet is read from its start, and m_bytes_free is 0 because the buffer is now in
      // read mode.
      m_buffer_ptr = 0;
      m_bytes_in_buffer = m_bytes_read[0];
      m_bytes_free = 0;

      if (trace == true) {
        Trc.rfctrace(this, "READ", m_buffer, m_bytes_in_buffer);
      }
      if (ret != 0 && m_bytes_in_buffer == 0) {
        String message = channel.getMessage();

        if (message != null) {
          try {
            Trc.rfctrace(this, "FREE-Message", message.getBytes("UTF-8"), message.length());
          } catch (UnsupportedEncodingException uee) {
            ;
          }
        }
      }
      if (ret != 0) {
        // For these three driver codes the handle is also torn down before the exception: aborted
        // when accepted is set, closed otherwise.
        if (ret == 23 || ret == 27 || ret == 10) {
          if (accepted == true) {
            ab_rfcabort2();
          } else {
            ab_rfcclose();
          }
        }

        throw new RfcIoException(ret, channel.getMessage(), false);
      } else if (m_bytes_in_buffer == 0) {
        String msg = channel.getMessage();

        if (msg != null) {
          if (trace == true) {
            StringBuilder text = new StringBuilder(64);
            text.append("Error> ab_rfcread [");
            text.append(hrfc);
            text.append("] channel.read failed (");
            text.append(ret);
            text.append(") with message: ");
            text.append(msg);
            text.append("\n");
            Trc.ab_rfctrc(text.toString());
          }
          throw new RfcIoException(5, msg);
        } else {
          if (trace == true) {
            StringBuilder text = new StringBuilder(64);
            text.append("Error> ab_rfcread [");
            text.append(hrfc);
            text.append("] channel.read(");
            text.append(ret);
            text.append(") without message");
            Trc.ab_rfctrc(text.toString());
          }
          throw new RfcIoException(8, "no data received");
        }
      }
    }
    // The rest of the request fits in the current packet, so only the pointers move.
    if (length > 0) {
      if (e_buffer != null) {
        System.arraycopy(m_buffer, m_buffer_ptr, e_buffer, e_buffer_ptr, length);
      }
      m_buffer_ptr += length;
      m_bytes_in_buffer -= length;
    }
    return ret;
  }

  /**
   * Appends length bytes from e_buffer (from e_buffer_ptr on) to the outgoing packet and sends
   * each packet as it fills. Like ab_rfcread, it throws on a driver error, so a returned value is
   * always 0.
   */
  public int ab_rfcwrite(byte[] e_buffer, int length, int e_buffer_ptr) throws RfcIoException {
    int ret = 0;

    // Leaving read mode calls ab_rfcflush while output is still false, which resets the buffer
    // counters and calls channel.rflush before writing starts.
    if (input == true) {
      ab_rfcflush();

      input = false;
    }

    if (closed == true) {
      if (trace == true) {
        StringBuilder text = new StringBuilder(64);
        text.append("Error> ab_rfcwrite [");
        text.append(hrfc);
        text.append("] connection already closed\n");
        Trc.ab_rfctrc(text.toString());
      }
      throw new RfcIoException(10, "connection already closed");
    }

    output = true;
    // identified is set before ab_rfcid runs, so that writes made during identification do not
    // start identification again.
    if (identified == false) {
      identified = true;

      ab_rfcid();
    }

    // Fills the free space, sends the full packet with the final flag false, and starts an empty
    // one. Example with 16-byte packets: 5 bytes free and length 12 sends one full packet, then
    // copies the remaining 7 below, leaving 9 free.
    while (length > m_bytes_free) {
      System.arraycopy(e_buffer, e_buffer_ptr, m_buffer, m_buffer_ptr, m_bytes_free);

      e_buffer_ptr += m_bytes_free;
      length -= m_bytes_free;
      if (trace == true) {
        Trc.rfctrace(this, "WRITE", m_buffer, m_buffer.length);
      }
      ret = channel.write(m_buffer, m_buffer.length, false);
      if (0 != ret) {
        String msg = channel.getMessage();
        if (trace == true) {
          StringBuilder text = new StringBuilder(64);
          text.append("Error> ab_rfcwrite [");
          text.append(hrfc);
          text.append("] channel write failed (");
          text.append(ret);
          text.append(") with message:");
          text.append(msg);
          text.append("\n");
          Trc.ab_rfctrc(text.toString());
        }
        throw new RfcIoException(ret, msg);
      }
      m_buffer_ptr = 0;

      m_bytes_free = m_buffer.length;
      m_bytes_in_buffer = 0;
    }

    if (length > 0) {
      System.arraycopy(e_buffer, e_buffer_ptr, m_buffer, m_buffer_ptr, length);
      m_buffer_ptr += length;
      m_bytes_free -= length;
    }
    return ret;
  }

  /**
   * In write mode, sends the partly filled packet with the final flag true, then resets the buffer
   * counters for a new exchange and calls wflush or rflush depending on the direction. Any bytes
   * still unread in read mode are discarded by the reset.
   */
  public void ab_rfcflush() throws RfcIoException {
    int ret = 0;
    if (output == true && m_buffer_ptr != 0) {
      if (trace == true) {
        Trc.rfctrace(this, "WRITE", m_buffer, m_buffer_ptr);
      }
      ret = channel.write(m_buffer, m_buffer_ptr, true);
      if (0 != ret) {
        String msg = channel.getMessage();
        if (trace == true) {
          StringBuilder text = new StringBuilder(128).append(" Error> ab_rfcflush ");
          text.append("channel.write failed(").append(ret).append(")\n. Message: ").append(msg)
              .append("\n");
          Trc.ab_rfctrc(text.toString());
        }
        // Driver code 34 is passed on unchanged; every other write error is reported as code 5.
        switch (ret) {
          case 34:
            throw new RfcIoException(ret, msg);

          default:
            throw new RfcIoException(5, msg);
        }
      }
    }

    m_buffer_ptr = 0;
    m_bytes_in_buffer = 0;
    // After ab_rfcclose has dropped m_buffer, the free space falls back to the driver's packet
    // size.
    m_bytes_free = (m_buffer == null) ? channel.getPacketSize() : m_buffer.length;
    if (output == true) {
      if (trace == true) {
        Trc.rfctrace(this, "FLUSH(WRITE)", null, 0);
      }
      ret = channel.wflush();
    } else {
      if (trace == true) {
        Trc.rfctrace(this, "FLUSH (READ)", null, 0);
      }
      ret = channel.rflush();
    }
    if (0 != ret) {
      String msg = channel.getMessage();
      if (trace == true) {
        FastStringBuffer text = new FastStringBuffer(64);
        text.append(" Error> ab_rfcflush ");
        if (output) {
          text.append(" channel.wflush failed(");
        } else {
          text.append(" channel.rflush failed(");
        }
        text.append(ret);
        text.append(")\n. Message :\n    ");
        text.append(msg);
        text.append("\n");
        Trc.ab_rfctrc(text.toString());
      }

      // A failed driver flush leaves the connection unusable, so it is aborted or closed before
      // code 5 is thrown.
      if (accepted == true) {
        ab_rfcabort2();
      } else {
        ab_rfcclose();
      }
      throw new RfcIoException(5, msg);
    }
  }

  /**
   * Forwards the mode and protocol value to the driver and returns its answer; without a channel,
   * throws code 18.
   */
  public int ab_rfcproto(int mode, int proto) throws RfcIoException {
    if (channel != null) {
      proto = channel.proto(mode, proto);
      return (proto);
    } else {
      throw new RfcIoException(18, "Driver not intialized");
    }
  }

  /**
   * Sends the unit id under id 1300, but only when rfc_uuid_set is true; rfc_uuid must then be
   * non-null.
   */
  private void send_rfcuuid() throws RfcIoException {
    if (true == rfc_uuid_set) {
      if (trace == true) {
        Trc.ab_rfctrc(
            new FastStringBuffer(128).append("UUID: send_rfcuuid ").append(GUID.toString(rfc_uuid))
                .append("\n").toString());
      }

      RfcPut.ab_rfcput(this, 1300, rfc_uuid, rfc_uuid.length, 0);
    }
  }

  /**
   * Negotiates the protocol with the driver and then queues identification data through RfcPut.
   * When send_conn_header_info is true, it first sends the 8-byte connection header (id 257), the
   * converted protocol value (id 259) and the 11-byte Unicode header (id 262). restoreState clears
   * that flag, so restored handles send only the fields from the IP address on.
   */
  public int ab_rfcid() throws RfcIoException {
    int max_version = ab_rfcproto(PROTO_SET, RFCPROT_MAX);

    if (true == send_conn_header_info) {
      byte[] header = new byte[8];
      byte[] bufferCodepage = null;
      byte[] bufferCodepageUnicodeHeader = null;

      // A version of 0 means none has been fixed yet. Example: a max_version of 0x300 has bit
      // 0x100 set, so header version 3 is sent.
      switch (version) {
        case 0:
          if ((max_version & RFCPROT_VERSION_3) != 0) {
            header[0] = RFCHEADER_VERSION_3;
          } else {
            header[0] = RFCHEADER_VERSION_1;
          }
          break;

        default:
          header[0] = version;
          break;
      }

      // With pcs 1, the communication codepage is sent as four binary digits. Example: "1100"
      // gives the bytes 1, 1, 0, 0.
      if (pcs == 1) {
        header[3] = RFCHEADER_NOCOMPR_NOCRYPT;

        try {
          // codepage digits as binary values
          bufferCodepage = communication_cp.getBytes("US-ASCII");
          bufferCodepage[0] -= 0x30;
          bufferCodepage[1] -= 0x30;
          bufferCodepage[2] -= 0x30;
          bufferCodepage[3] -= 0x30;
        } catch (UnsupportedEncodingException ex) {
          if (trace == true) {
            FastStringBuffer text = new FastStringBuffer(128);
            text.append("Error> ab_rfcid [");
            text.append(hrfc);
            text.append("could not convert communication cp from binary:to string\n");
            Trc.ab_rfctrc(text.toString());
          }
          throw new RfcIoException(25,
              "could not convert communication cp from binary to string");
        }
      } else {
        header[3] = RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_2;
        bufferCodepage = (AbSysInfo.littleEndianPlatform) ? cp4103 : cp4102;
      }
      header[4] = bufferCodepage[0];
      header[5] = bufferCodepage[1];
      header[6] = bufferCodepage[2];
      header[7] = bufferCodepage[3];

      // Integer format byte: 1 on little-endian platforms, 2 otherwise, matching the NUM_LITTLE
      // and NUM_BIG values noted at intformat.
      header[1] =
          (AbSysInfo.littleEndianPlatform) ? (byte) 0x01 : (byte) 0x02;
      header[2] = AbSysInfo.floatformat;
      if (trace == true) {
        StringBuilder buf = new StringBuilder();
        buf.append("Send RFCHEADER [").append(hrfc).append("]: ");
        // The trace looks up names by the raw header bytes, so header[1..3] must stay valid
        // indexes into the AbSysInfo format tables.
        buf.append(Codecs.Hex.encode(header[0])).append('/');
        buf.append(AbSysInfo.intFormats[header[1]]).append('/');
        buf.append(AbSysInfo.floatFormats[header[2]]).append('/');
        buf.append(AbSysInfo.compressionFormats[header[3]])
            .append('/');
        buf.append(bufferCodepage[0]).append(bufferCodepage[1]).append(bufferCodepage[2])
            .append(bufferCodepage[3]).append('\n');
        Trc.ab_rfctrc(buf.toString());
      }

      RfcPut.ab_rfcput(this, 257, header, header.length, 0);

      // The negotiated protocol value, converted by RfcUtilities.STCM15, goes out under id 259.
      byte[] buffer = RfcUtilities.STCM15(max_version);

      RfcPut.ab_rfcput(this, 259, buffer, buffer.length, 0);


      // Layout: bytes 0 to 3 are the codepage, byte 4 is ignoreConvErr, byte 5 is the execution
      // type, byte 6 is 1 or 2 by platform kind, and bytes 7 to 10 are STCM15(35).
      byte[] uHeader = new byte[11];

      // Non-Unicode platforms repeat the codepage of the main header; other platforms send cp4103
      // or cp4102 by byte order.
      if (AbSysInfo.nonUnicodePlatform) {
        bufferCodepageUnicodeHeader = bufferCodepage;
        uHeader[6] = 1;
      } else {
        bufferCodepageUnicodeHeader = (AbSysInfo.littleEndianPlatform) ? cp4103 : cp4102;
        uHeader[6] = 2;
      }

      uHeader[0] = bufferCodepageUnicodeHeader[0];
      uHeader[1] = bufferCodepageUnicodeHeader[1];
      uHeader[2] = bufferCodepageUnicodeHeader[2];
      uHeader[3] = bufferCodepageUnicodeHeader[3];

      uHeader[4] = ignoreConvErr;

      // execution type
      if (Environment.inJTS()) {
        // Execution type is 4 or 7 inside JTS, depending on Environment.inDW(), and 6 or 8
        // outside, depending on Environment.inJStartup().
        uHeader[5] = (byte) (Environment.inDW() ? 4 : 7);
      } else {
        uHeader[5] = (byte) (Environment.inJStartup() ? 6 : 8);
      }

      byte mySub[] = RfcUtilities.STCM15(35);

      uHeader[7] = mySub[0];
      uHeader[8] = mySub[1];
      uHeader[9] = mySub[2];
      uHeader[10] = mySub[3];

      if (trace == true) {
        StringBuilder buf = new StringBuilder();
        buf.append("Send UNICODE-RFCHEADER [").append(hrfc).append("]: cp:");
        buf.append(uHeader[0])
            .append(uHeader[1])
            .append(uHeader[2])
            .append(uHeader[3]).append("/ce:");
        // conversionErrorBehavior is indexed by ignoreConvErr, so the value must be a valid index
        // into that table.
        buf.append(AbSysInfo.conversionErrorBehavior[ignoreConvErr]).append("/et:");
        buf.append(uHeader[5]).append("/cs:");
        buf.append(uHeader[6]).append("/rc:0x");
        buf.append(Codecs.Hex.encode(uHeader[7]))
            .append(Codecs.Hex.encode(uHeader[8]))
            .append(Codecs.Hex.encode(uHeader[9]))
            .append(Codecs.Hex.encode(uHeader[10]))
            .append('\n');
        Trc.ab_rfctrc(buf.toString());
      }
      RfcPut.ab_rfcput(this, 262, uHeader, uHeader.length, 0);
    }

    // These identification fields go out on every call, even when the headers above are skipped;
    // the IPv6 address is sent only when the platform has one.
    RfcPut.ab_rfcput_string(this, 7, AbSysInfo.ipAddress);
    if (AbSysInfo.ipv6Address != null) {
      RfcPut.ab_rfcput_string(this, 24, AbSysInfo.ipv6Address);
    }

    RfcPut.ab_rfcput(this, 17, new char[] {own_type}, 1, 0);
    RfcPut.ab_rfcput_string(this, 18, own_rel);
    RfcPut.ab_rfcput_string(this, 19, kernel_rel);
    RfcPut.ab_rfcput_string(this, 8, AbSysInfo.host);

    // The user key is sent only inside JTS, and never for RFC_TYPE_VMC_INTERNAL handles.
    if (Environment.inJTS() && (type != RFC_TYPE_VMC_INTERNAL)) {
      rfc_userkey(max_version);
    }
    RfcPut.ab_rfcput_string(this, 6, destination);
    send_rfcuuid();
    return 0;
  }

  /**
   * Acts only on handles that are opened and not accepted. Each of the two RfcSys checks fetches a
   * key of up to 512 bytes with ThUserKey and sends it under id 261 or 295; a nonzero result
   * throws code 3 before anything is sent.
   */
  private void rfc_userkey(int proto) throws RfcIoException {
    if ((opened) && (!accepted)) {
      boolean bTermIo = false;

      if (RfcSys.ThSendTermInfo(this, bTermIo)) {
        byte[] buffer = new byte[512];
        int[] len = new int[1];
        int saprc = RfcSys.ThUserKey(this, buffer, len);

        if (saprc != 0) {
          throw new RfcIoException(3, "Could not send ThUserKey");
        }
        RfcPut.ab_rfcput(this, 261, buffer, len[0], 0);
      }
      if (RfcSys.ThSendUserKey(this, bTermIo)) {
        byte[] buffer = new byte[512];
        int[] len = new int[1];
        int saprc = RfcSys.ThUserKey(this, buffer, len);

        if (saprc != 0) {
          throw new RfcIoException(3, "Could not send ThUserKeyExt");
        }
        RfcPut.ab_rfcput(this, 295, buffer, len[0], 0);
      }
    }
  }

  /**
   * 0 resets the unanswered-call count, 1 adds one (RfcCall), and any other value removes one but
   * never goes below zero (RfcReceive passes 2). Example: counts of 2 then 1 leave 1, and a
   * further 2 leaves 0.
   */
  public void ab_rfccount(int count) {
    switch (count) {
      case 0:
        unresp_call = 0;
        break;

      case 1:
        unresp_call++;
        break;

      default:

        if (unresp_call > 0) {
          unresp_call--;
        }
        break;
    }
  }

  /**
   * Copies the logon and trace settings from the options and then hands the handle to the runtime.
   * Using the SAP GUI forces stateful mode, and pcs 1 takes the communication codepage from the
   * options, or "1100" when none is given.
   */
  public void rfcio_setopt(RfcOptions options) {
    this.userid = options.getUser();
    this.alias_user = options.getAlias();
    this.mandt = options.getClient();
    this.lang = options.getLanguage();
    this.auth = options.getPassword();
    this.trace = (0 < options.isTrace()) || m_gRfcTrace;
    this.mysapsso2 = options.getMysapsso2();
    this.getsso2 = options.isGetsso2();
    this.extid_data = options.getExtid_data();
    this.extid_type = options.getExtid_type();
    this.x509cert = options.getX509cert();
    this.pcs = (byte) options.getPcs();
    this.withGUI = options.getUseSAPGui() != 0;
    this.stateless = !withGUI;
    if (this.pcs == 1) {
      if (options.getCommunication_cp() != null) {
        setCommunicationCodepage(options.getCommunication_cp());
      } else {
        setCommunicationCodepage("1100");
      }
    }
    RfcApi.runtime.initializeHandle(this);
  }

  /**
   * Takes the destination, trace and allocation settings from the accept data; the global trace
   * flag can still force tracing on.
   */
  public void setAcceptInfo(RfcAcceptInfo acceptInfo) {
    destination = acceptInfo.getDestination();
    trace = acceptInfo.isTraceOn() || m_gRfcTrace;
    allocationType = acceptInfo.getAllocationType();
    useDeltaManament = false;
  }

  /**
   * Does nothing to the driver if the handle is already closed. closed becomes true only when
   * channel.close returns normally; m_buffer is dropped in every case. The conversation id is read
   * before the close so the task monitor text can name it.
   */
  public void ab_rfcclose() {
    if (!closed) {
      JCoRuntime rt = JCoRuntimeFactory.getRuntime();
      boolean isTaskMonitorOn = rt.isTaskMonitorOn();

      if (isTaskMonitorOn) {
        String convID = getCPICConversationID();
        StringBuilder monitorText = new StringBuilder("JCo closing connection [")
            .append(sysid == null ? "<empty>" : sysid).append('|').append(target).append('|')
            .append(convID).append(']');

        rt.startTask(monitorText.toString());
      }
      Trc.rfctrace(this, "CLOSE", null, 0);

      try {
        channel.close();
        closed = true;
      } finally {
        if (isTaskMonitorOn) {
          rt.endTask();
        }
      }
    }
    m_buffer = null;
  }

  /**
   * Queued output is flushed on a best-effort basis, and its errors are ignored because the
   * connection is being given up anyway. The driver is then aborted and the handle closed.
   */
  public void ab_rfcabort2() {
    if (output) {
      try {
        ab_rfcflush();
      } catch (RfcIoException ex) {
        ;
      }
      output = false;
    }
    if (trace == true) {
      Trc.rfctrace(this, "ABORT", null, 0);
    }
    channel.abort();
    ab_rfcclose();
  }

  /**
   * Returns 1 when the runtime gives no channel, and 0 after allocating an empty packet buffer in
   * write-ready state (full free space).
   */
  public int open_channel() {
    channel = RfcApi.runtime.createChannel(this);

    if (channel == null) {
      return 1;
    }

    m_buffer = new byte[channel.getPacketSize()];
    m_buffer_ptr = 0;
    m_bytes_read[0] = 0;
    m_bytes_in_buffer = 0;
    m_bytes_free = m_buffer.length;
    return 0;
  }

  public RfcDriver getChannel() {
    return channel;
  }

  /**
   * Waits up to timeout for the next request and loads it into m_buffer, so later ab_rfcread calls
   * consume it. Unlike ab_rfcread, some outcomes come back as codes: 10 when already closed, 17
   * and 29 as given, 10 after tearing down the handle, and 17 for any negative driver result.
   * Other positive codes throw.
   */
  public int ab_rfclisten(int timeout) throws RfcIoException {
    int ret = 0;

    if (output == true) {
      ab_rfcflush();
      output = false;
    }
    if (closed == true) {
      if (trace == true) {
        FastStringBuffer text = new FastStringBuffer(96);
        text.append("Error> ab_rfclisten [");
        text.append(hrfc);
        text.append("] failed connection already closed.\n");
        Trc.ab_rfctrc(text.toString());
      }
      return 10;
    }

    input = true;

    if (channel == null) {
      throw new RfcIoException(18, "driver not initialized");
    }

    // Only a non-negative listen result resets the counter, so repeated failing listens keep
    // counting up.
    wcount++;

    ret = channel.listen(m_buffer, m_buffer.length, m_bytes_read, timeout);

    m_buffer_ptr = 0;
    m_bytes_in_buffer = m_bytes_read[0];
    m_bytes_free = 0;

    if (ret >= 0) {

      if (trace == true) {
        Trc.ab_rfctrc("\n>>>> Listen/WaitForRequest (counter = " + wcount + ")\n");

        if (m_bytes_in_buffer > 0) {
          if (trace == true) {
            Trc.rfctrace(this, "LISTEN", m_buffer, m_bytes_in_buffer);
          }
        }
      }

      wcount = 0;
    }
    if (ret > 0) {

      switch (ret) {
        case 17:
        case 29:
          return ret;

        case 10:
          if (accepted == true) {
            ab_rfcabort2();
          } else {
            ab_rfcclose();
          }
          return (ret);

        default:
          String msg = channel.getMessage();
          if (trace == true) {
            FastStringBuffer text = new FastStringBuffer(128);
            text.append("Error> ab_rfclisten [");
            text.append(hrfc);
            text.append("] channel-listen failed with Message: ");
            text.append(msg);
            text.append("\n");
            Trc.ab_rfctrc(text.toString());
          }
          throw new RfcIoException(ret, msg);
      }
    } else if (ret < 0) {
      return 17;
    } else {
      return (ret);
    }
  }

  /**
   * In read mode, rewinds to the start of the last packet read, so that packet can be parsed
   * again; data from earlier packets cannot be recovered this way.
   */
  public void ab_rfcreset() {
    if (input) {
      m_buffer_ptr = 0;
      m_bytes_in_buffer = m_bytes_read[0];
      m_bytes_free = 0;
    }
  }

  /**
   * Empties the buffer for a new outgoing message and restarts table ids at 1; the packet size
   * falls back to the driver's when m_buffer is gone.
   */
  public void ab_rfcreset_send() {
    m_buffer_ptr = 0;
    m_bytes_in_buffer = 0;
    m_bytes_read[0] = 0;
    m_bytes_free = (m_buffer == null) ? channel.getPacketSize() : m_buffer.length;
    this.dmCounter = 0;
    this.dmStartCounter = 1;
  }

  /**
   * Queues logon data. Only one credential kind is sent, checked in this order: SSO2 ticket,
   * external id, X.509 certificate, then user and password. The password is written through
   * ab_rfcscrput_string and only when signon is set. Each ticket, id or certificate, and the
   * getsso2 request, is cleared once sent, so a later logon on this handle will not send it again.
   */
  public void ab_rfccon() throws RfcIoException {
    if (mysapsso2 != null) {
      RfcPut.ab_rfcput_string(this, 1648, mysapsso2);
      mysapsso2 = null;
      if (userid != null) {
        RfcPut.ab_rfcput_string(this, 273, userid);
      }
    } else if (extid_data != null) {
      RfcPut.ab_rfcput_string(this, 1651, extid_data);
      extid_data = null;
      RfcPut.ab_rfcput_string(this, 1652, extid_type);

      if (userid != null) {
        RfcPut.ab_rfcput_string(this, 273, userid);
      }
    } else if (x509cert != null) {
      RfcPut.ab_rfcput_string(this, 1650, x509cert);
      x509cert = null;
      if (userid != null) {
        RfcPut.ab_rfcput_string(this, 273, userid);
      }
    } else {
      if (userid != null) {
        RfcPut.ab_rfcput_string(this, 273, userid);
      }
      if (signon && (auth != null)) {
        RfcPut.ab_rfcscrput_string(this, 279, auth);
      }
    }

    if (getsso2) {
      RfcPut.ab_rfcput(this, 1649);
      getsso2 = false;
    }

    RfcPut.ab_rfcput_string(this, 276, mandt);

    if (alias_user != null) {
      RfcPut.ab_rfcput_string(this, 297, alias_user);
    }
    RfcPut.ab_rfcput_string(this, 277, lang);
    RfcPut.ab_rfcput(this, 1281, session, session.length, 0);
  }

  /**
   * Returns the handle to its constructor state for reuse. conv_id is zero-filled instead of
   * replaced, so its 8-byte array stays in place for copyRawCPICConversationID.
   */
  void reset() {
    name = null;
    type = 0;
    destination = null;
    channel = null;
    codepage = null;
    communication_cp = null;
    rfc_role = 0;
    own_type = Environment.inJTS() ? '3' : 'E';
    own_rel = null;
    partner_type = 0;
    partner_rel = null;
    kernel_rel = null;
    Arrays.fill(conv_id, (byte) 0);
    convIdAsString = null;
    version = 0;
    intformat = 0;
    floatformat = 0;
    compression = 0;
    charset = null;
    sysid = null;
    protocol = 0;
    m_buffer = null;
    m_buffer_ptr = 0;
    m_bytes_in_buffer = 0;
    m_bytes_free = 0;
    m_bytes_read[0] = 0;
    target = null;
    mandt = null;
    auth = null;
    lang = null;
    userid = null;
    alias_user = null;
    cuserid = null;
    systnr = null;
    trace = false;
    traceSetByPartner = false;
    signon = false;
    snc = false;
    opened = false;
    accepted = false;
    input = false;
    output = false;
    closed = false;
    close_pending = false;
    identified = false;
    reg_exclusiv = false;
    unresp_call = 0;
    hrfc = 0L;
    htRFC = null;
    wcount = 0;
    pcs = 0;
    real_pcs = 0;
    ignoreConvErr = 0;
    unicodeHeader = null;
    changeComm_cp = false;
    mysapsso2 = null;
    getsso2 = false;
    x509cert = null;
    extid_data = null;
    extid_type = null;
    th_client_id = null;
    rfc_uuid = null;
    rfc_uuid_set = false;
    access_counter = 0;
    send_conn_header_info = true;
    read_conn_header_info = true;
    connRef = null;
    functionName = null;
    inCallback = false;
    usebASXML = false;
    abapClassExceptionMode = AbapClassException.Mode.OFF;
    dmCounter = 0;
    dmStartCounter = 1;
    useDeltaManament = false;
    canceled = false;
    cancelStackTrace = null;
    resetStillNeeded = true;
    stateless = true;
    withGUI = false;
    scrambleParameters = false;
    pwdState = null;
  }

  /**
   * The driver writes the current id into conv_id; the cached string is dropped so
   * getCPICConversationID rebuilds it.
   */
  public void updateConvID() {
    channel.info(conv_id);
    convIdAsString = null;
  }

  /**
   * Overwrites the target's 8-byte array in place; the target must have a conv_id of at least the
   * same length.
   */
  public void copyRawCPICConversationID(RfcIoOpenCntl targetHandle) {
    System.arraycopy(conv_id, 0, targetHandle.conv_id, 0, conv_id.length);
  }

  /**
   * Builds the string once and caches it until updateConvID runs: "<initial>" when the first byte
   * is 0, otherwise all 8 bytes read as US-ASCII.
   */
  public String getCPICConversationID() {
    if (convIdAsString == null) {
      try {
        convIdAsString = (conv_id[0] == 0) ? "<initial>" : new String(conv_id, "US-ASCII");
      } catch (UnsupportedEncodingException e) {
        ;
      }
    }

    return convIdAsString;
  }

  public Object getConnectionReference() {
    return connRef;
  }

  /**
   * A ServerConnection is stateful exactly when it has a session id; any other handle follows the
   * stateless flag.
   */
  public boolean isStateful() {
    if (connRef instanceof ServerConnection) {
      return ((ServerConnection) connRef).getSessionId() != null;
    }
    return !stateless;
  }

  public boolean isStateless() {
    if (connRef instanceof ServerConnection) {
      return ((ServerConnection) connRef).getSessionId() == null;
    }
    return stateless;
  }

  /**
   * Changing the state of a ServerConnection is refused. With the SAP GUI in use, the request is
   * ignored and the handle stays stateful, as rfcio_setopt left it.
   */
  public void setStateful(boolean stateful) {
    if (connRef instanceof ServerConnection) {
      throw new IllegalStateException(
          "You cannot adjust the state of a ServerConnection with this method.");
    }
    if (!withGUI) {
      this.stateless = !stateful;
    }
  }

  public void setScrambleParamters(boolean scrambleParameters) {
    this.scrambleParameters = scrambleParameters;
  }

  /**
   * These SNC queries ask the driver directly and need an open channel.
   */
  public boolean isSncMode() {
    return channel.isSncMode();
  }

  public byte[] getSncPartnerAclKey() {
    return channel.getSncPartnerAclKey();
  }

  public String getSncPartnerName() {
    return channel.getSncPartnerName();
  }

  public static void setGeneralTrace(boolean useTrace) {
    m_gRfcTrace = useTrace;
  }

  public static boolean isGeneralTraceOn() {
    return m_gRfcTrace;
  }

  public boolean isUsed() {
    return used;
  }

  /**
   * Takes a snapshot of this handle as an RfcClientConnectionState; restoreState rebuilds a handle
   * from such a snapshot.
   */
  public RfcConnectionState getRfcConnectionState() {
    if (trace == true) {
      Trc.rfctrace(this, "STORE", null, 0);
    }
    return new RfcClientConnectionState(this);
  }

  /**
   * Only RfcClientConnectionState snapshots are accepted, because of the cast. Most fields are
   * copied, and some are fixed: role 67, own release "720", signon on, handle opened and not
   * accepted. Credentials are cleared, and the header flags are set to false so ab_rfcid skips the
   * headers. Byte arrays are copied into new arrays. A new channel must exist before the driver
   * state and conversation id are restored, which is why open_channel runs first; it throws code 3
   * when no channel can be created.
   */
  public void restoreState(RfcConnectionState connectionState) throws RfcException {
    RfcClientConnectionState clientState = (RfcClientConnectionState) connectionState;

    name = "<unknown>";
    type = clientState.type;
    this.destination = clientState.destination;
    codepage = AbSysInfo.charset;
    communication_cp = clientState.communication_cp;
    rfc_role = 67;
    own_type = Environment.inJTS() ? '3' : 'E';
    own_rel = "720";
    partner_type = clientState.partner_type;
    partner_rel = clientState.partner_rel;
    kernel_rel = clientState.kernel_rel;
    version = clientState.version;
    intformat = clientState.intformat;
    floatformat = clientState.floatformat;
    compression = clientState.compression;
    charset = clientState.charset;
    sysid = clientState.sysid;
    protocol = clientState.protocol;
    target = clientState.target;
    mandt = clientState.mandt;
    auth = null;
    lang = clientState.lang;
    userid = clientState.userid;
    alias_user = clientState.alias_user;
    cuserid = null;
    systnr = clientState.systnr;
    trace = clientState.trace;
    signon = true;
    snc = clientState.snc;
    allocationType = clientState.allocationType;
    used = true;
    opened = true;
    accepted = false;
    input = clientState.input;
    output = clientState.output;
    closed = false;
    close_pending = false;
    identified = clientState.identified;
    reg_exclusiv = false;
    unresp_call = 0;
    htRFC = null;
    wcount = 0;
    pcs = clientState.pcs;
    real_pcs = clientState.real_pcs;
    ignoreConvErr = clientState.ignoreConvErr;
    unicodeHeader = null;
    changeComm_cp = false;
    mysapsso2 = null;
    getsso2 = false;
    x509cert = null;
    extid_data = null;
    extid_type = null;
    if (clientState.th_client_id != null) {
      th_client_id = new byte[clientState.th_client_id.length];
      System.arraycopy(clientState.th_client_id, 0, th_client_id, 0, th_client_id.length);
    } else {
      th_client_id = null;
    }
    if (clientState.rfc_uuid != null) {
      rfc_uuid = new byte[clientState.rfc_uuid.length];
      System.arraycopy(clientState.rfc_uuid, 0, rfc_uuid, 0, rfc_uuid.length);
    } else {
      rfc_uuid = null;
    }
    rfc_uuid_set = clientState.rfc_uuid_set;
    receivedIsSupplied = false;
    send_conn_header_info = false;
    read_conn_header_info = false;
    connRef = null;
    access_counter = clientState.access_counter;
    functionName = null;
    inCallback = false;
    usebASXML = false;
    abapClassExceptionMode = AbapClassException.Mode.OFF;
    if (open_channel() > 0) {
      throw new RfcException(3, "Could not restore connection of type "
          + Trc.rfctype(type) + '(' + type + ')', 108, hrfc, true);
    }
    channel.restoreState(clientState.driverState);
    updateConvID();
    this.dmCounter = clientState.dmCounter;
    this.dmStartCounter = clientState.dmStartCounter;
  }

  /**
   * Sends the abort code and text, then sets close_pending before ending the message, so
   * RfcIsValidHandle rejects any further call on this handle. The driver is then aborted and the
   * handle closed. I/O errors are mapped to RFC codes through rfcIOtoRC.
   */
  public void rfcAbort(String message) throws RfcException {
    try {
      String errcode = "RFC_EXTERNAL_ABORT";
      RfcPut.ab_rfcput_string(this, 1027, errcode);
      RfcPut.ab_rfcput_string(this, 1026, message);
      close_pending = true;
      RfcPut.ab_rfcend(this);
      ab_rfcabort2();
    } catch (RfcIoException ioEx) {
      int rfc_rc = RfcException.rfcIOtoRC(ioEx.getIoRc());
      throw new RfcException(rfc_rc, ioEx.getMessage(), ioEx.getErrorGroup(), hrfc, true, ioEx);
    }
  }

  /**
   * A null message gets a default text. Playback and recorder handles only trace the call, and
   * nothing is sent for them.
   */
  public void RfcAbort(String message) throws RfcException {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcAbort");
    }

    if (message == null) {
      message = "External server aborted without message";
    }

    RfcIsValidHandle();

    if (trace == true) {
      Trc.TRfcAbort(hrfc, message);
    }

    if (type == RFC_TYPE_PLAYBACK || type == RFC_TYPE_RECORDER) {
      if (trace == true) {
        Trc.ab_rfctrc("<<<< RfcAbort\n\n");
      }
      return;
    }
    rfcAbort(message);
    if (trace == true) {
      Trc.ab_rfctrc("<* RfcAbort *>\n\n");
    }
  }

  public void RfcClose() {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcClose");
    }

    ab_rfcclose();
    if (trace == true) {
      Trc.ab_rfctrc("<* RfcClose*>\n");
    }
  }

  /**
   * Only records the cancel and the caller's stack trace, with the leading "java.lang.Throwable"
   * class name removed; nothing here stops I/O already in progress.
   */
  public void RfcCancel() {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcCancel");
    }

    canceled = true;
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw, true);
    new Throwable().fillInStackTrace().printStackTrace(pw);
    pw.close();
    cancelStackTrace = sw.getBuffer().substring("java.lang.Throwable".length()).toString();
    if (trace == true) {
      Trc.ab_rfctrc("<* RfcCancel*>\n");
    }
  }

  public String getCancelStackTrace() {
    return cancelStackTrace;
  }

  public boolean RfcIsCanceled() {
    return canceled;
  }

  /**
   * Validates the handle, counts one unanswered call and, on an accepted handle, marks the call as
   * a callback before RfcCall.ab_rfccxt2 sends it. I/O errors are rethrown as RfcException.
   */
  public void RfcCall(String function, IRfcParameter[] exporting, IRfcParameter[] importing,
      IRfcParameter[] changing, IRfcTable[] tables, boolean supportsASXML,
      AbapClassException.Mode classExceptionMode) throws RfcException {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcCall");
    }

    RfcIsValidHandle();

    ab_rfccount(1);
    if (accepted) {
      inCallback = true;
    }

    if (trace == true) {
      Trc.TRfcCall(hrfc, function, exporting, changing, tables);
    }
    resetStillNeeded = true;

    try {
      RfcCall.ab_rfccxt2(this, function, exporting, importing, changing, tables, supportsASXML,
          classExceptionMode);
    } catch (RfcIoException ioEx) {
      if (trace == true) {
        Trc.TRfcApiEnd("RfcCall", false);
      }

      throw new RfcException(ioEx);
    }
    if (trace == true) {
      Trc.TRfcApiEnd("RfcCall", true);
    }
  }

  /**
   * Reads the reply to an earlier RfcCall. Receive errors are mapped to RFC codes, and several of
   * them close the handle first. rfc_rc 4 marks a callback from the partner that was served inside
   * this call, and that code is never thrown.
   */
  public void RfcReceive(IRfcParameter[] importing, IRfcParameter[] changing, IRfcTable[] tables,
      JCoRepository repository) throws RfcException {
    int rfc_rc = 0;

    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcReceive");
    }

    try {
      RfcRcv.ab_rfcreceive(this, importing, null, changing, tables, repository);
    } catch (RfcGetException getEx) {
      if (trace == true) {
        Trc.TRfcApiEnd("RfcReceive", false);
      }
      switch (getEx.getRc()) {
        case 0:
          break;

        case 7:
          ab_rfcclose();
          throw new RfcException(getEx, hrfc);

        // For these codes the pending input is flushed before the error is reported; if the flush
        // itself fails, the handle is closed and code 6 is thrown.
        case 8:
        case 22:
          try {
            ab_rfcflush();
          } catch (RfcIoException ioEx) {
            ab_rfcclose();
            throw new RfcException(6, "Flush io buffer failed",
                ioEx.getErrorGroup(), hrfc, true, ioEx);
          }
          throw new RfcException(getEx, hrfc);

        // The partner called back: the callback is served with inCallback forced to true and then
        // restored, and the reply is awaited again by a recursive call. That inner call does its
        // own count decrement, so rfc_rc 4 keeps this frame from decrementing a second time.
        case 9: {
          int rc = 0;
          boolean isInCallback = inCallback;

          rfc_rc = 4;
          inCallback = true;
          try {
            RfcGetName.ab_RfcDispatchLoc(this);
          } finally {
            inCallback = isInCallback;
          }
          if (rc != 0) {
            ab_rfcreset();
          } else {
            RfcReceive(importing, changing, tables, repository);
          }
          break;
        }

        case 11:
          ab_rfcclose();
          rfc_rc = 6;
          break;

        case 12:
          rfc_rc = 11;
          break;

        case 13:
          rfc_rc = 19;
          break;

        case 14:
          rfc_rc = 21;
          break;

        case 24:
          ab_rfcclose();
          rfc_rc = 20;
          break;

        default:
          ab_rfcclose();
          rfc_rc = 3;
      }

      if (rfc_rc != 4) {
        throw new RfcException(rfc_rc, getEx.getMessage(), getEx.getErrorGroup(), hrfc, true, getEx);
      }
    } finally {
      if (trace == true) {
        Trc.TRfcReceive(hrfc, importing, changing, tables);
      }
      if (inCallback) {
        inCallback = false;
      }
      // Table ids continue after the last one issued while the table list is emptied. Example:
      // after ids 1 to 3, dmStartCounter becomes 4, so the next id 4 maps to index 0.
      dmStartCounter = dmCounter + 1;
      resetDmTables();
      if (rfc_rc != 4) {
        ab_rfccount(2);
      }
    }

    if (trace == true) {
      Trc.TRfcApiEnd("RfcReceive", true);
    }
  }

  /**
   * RfcReceive runs only when RfcCall succeeds. Any error is held back until the end trace is
   * written, and the trace file is closed after a SYSTEM_RESET_RFC_SERVER call, then the error is
   * rethrown.
   */
  public final void RfcCallReceive(String function, IRfcParameter[] exporting,
      IRfcParameter[] importing, IRfcParameter[] changing, IRfcTable[] tables,
      AbapClassException.Mode classExceptionMode, JCoRepository repository) throws RfcException {
    RfcException rfcExc = null;

    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcCallReceive");
    }

    RfcIsValidHandle();

    try {
      RfcCall(function, exporting, importing, changing, tables, false, classExceptionMode);

      RfcReceive(importing, changing, tables, repository);
    } catch (RfcException ex) {
      rfcExc = ex;
    }
    if (trace == true) {
      Trc.TRfcApiEnd("RfcCallReceive", rfcExc == null);
      if (function.equals("SYSTEM_RESET_RFC_SERVER")) {
        Trc.closeTrace();
      }
    }
    if (rfcExc != null) {
      throw rfcExc;
    }
  }

  /**
   * Rejects handle 0 and unused handles with code 18, and closed or closing handles with code 6.
   */
  public final void RfcIsValidHandle() throws RfcException {
    if (hrfc == 0L) {
      throw new RfcException(
          18,
          "Invalid RFC handle 0 is encountered", 101, 0L, true);
    }
    if (isUsed() == false) {
      throw new RfcException(
          18,
          "Invalid RFC handle: handle " + hrfc + " is not referenced",
          101, 0L, true);
    }

    if (closed || close_pending) {
      throw new RfcException(6, "Handle close pending",
          109, hrfc, true);
    }
  }

  /**
   * Only drops the channel reference; the driver is not closed here.
   */
  public void clearRfcConnection() {
    if (trace == true) {
      Trc.TRfcApiStart(this, "clearRfcConnection");
      Trc.rfctrace(this, "CLEAR", null, 0);
    }

    channel = null;
    if (trace == true) {
      Trc.ab_rfctrc("<* clearRfcConnection*>\n");
    }
  }

  public final void RfcQueueInsert(String function, IRfcParameter[] exporting,
      IRfcTable[] tables, String qname, String tid, boolean supportsASXML,
      AbapClassException.Mode classExceptionMode) throws RfcException {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcQueueInsert");
    }

    RfcIsValidHandle();

    try {
      TRfc.rfcQueueInsert(this, function, exporting, tables, qname, tid, supportsASXML,
          classExceptionMode);
    } catch (RfcException ex) {
      if (trace == true) {
        Trc.TRfcApiEnd("RfcQueueInsert", false);
      }

      throw ex;
    }
    if (trace == true) {
      Trc.TRfcApiEnd("RfcQueueInsert", true);
    }
  }

  /**
   * Sends marker 1299, then calls API_CLEAR_TID with the id in a 24-character TID field; tid must
   * be non-null.
   */
  public final void RfcConfirmTransId(String tid) throws RfcException {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcConfirmTransId");
    }

    RfcIsValidHandle();

    IRfcParameter[] out = new IRfcParameter[1];
    RfcChars out_tid = new RfcChars(this, "TID", 24);

    out_tid.setChars(tid.toCharArray());
    out[0] = out_tid;
    try {
      RfcPut.ab_rfcput(this, 1299);
    } catch (RfcIoException ioEx) {
      if (trace == true) {
        Trc.TRfcApiEnd("RfcConfirmTransId", false);
      }

      throw new RfcException(ioEx);
    }

    try {
      RfcCallReceive("API_CLEAR_TID", out, null, null, null, AbapClassException.Mode.OFF, null);
    } catch (RfcException ex) {
      if (trace == true) {
        Trc.TRfcApiEnd("RfcConfirmTransId", false);
      }

      throw ex;
    }
    if (trace == true) {
      Trc.TRfcApiEnd("RfcConfirmTransId", true);
    }
  }

  public final BgRfcUnit RfcStartBgRfcUnit(byte unitId[]) {
    return BgRfcUnit.createUnit(this, unitId);
  }

  public final void RfcCommit(BgRfcUnit bgRfcUnit, JCoRepository repository) throws RfcException {
    bgRfcUnit.commit(repository);
  }

  public final BgRfcUnit RfcDispatchUnit(JCoRepository repository) throws RfcException {
    return BgRfcUnit.dispatchUnit(this, repository);
  }

  public final void RfcFinishDispatch(BgRfcUnit bgRfcUnit) throws RfcException {
    bgRfcUnit.finishDispatch();
  }

  /**
   * Calls API_CREATE_TID and returns the 24-character TID field the partner fills in.
   */
  public final String RfcCreateTransID() throws RfcException {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcCreateTransID");
    }

    RfcIsValidHandle();

    IRfcParameter[] in = new IRfcParameter[1];

    RfcChars tid = new RfcChars(this, "TID", 24);

    in[0] = tid;
    try {
      RfcCallReceive("API_CREATE_TID", null, in, null, null, AbapClassException.Mode.OFF, null);
    } catch (RfcException ex) {
      if (trace == true) {
        Trc.TRfcApiEnd("RfcCreateTransID", false);
      }

      throw ex;
    }
    if (trace == true) {
      Trc.TRfcApiEnd("RfcCreateTransID", true);
    }

    return tid.toString();
  }

  /**
   * Clears the stored function name, listens, and maps the I/O code to an RFC code. On success the
   * request is dispatched: a null name means a system function was handled here, so 7 is returned;
   * otherwise the name is stored for RfcGetName and 0 is returned.
   */
  public final int RfcListen(int timeout) throws RfcException {
    int ioRc = 0;
    int ret;
    int rfc_rc = -1;

    functionName = null;
    try {
      ret = ioRc = ab_rfclisten(timeout);
    } catch (RfcIoException ioEx) {
      throw new RfcException(ioEx);
    }

    rfc_rc = RfcException.rfcIOtoRC(ioRc);

    if (rfc_rc == 0) {
      String function = RfcGetName.ab_RfcDispatchLoc(this);

      if (function == null) {
        if (trace == true) {
          Trc.TRfcApiEnd("RfcListen got system function", true);
        }

        ret = 7;
      } else {
        functionName = function;
        ret = 0;
      }
    } else {
      ret = rfc_rc;
    }
    return ret;
  }

  /**
   * Returns the name stored by RfcListen when there is one; otherwise reads it from the
   * connection.
   */
  public final String RfcGetName() throws RfcException {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcGetName");
    }

    String result = null;

    if (functionName != null) {
      result = functionName;
    } else {
      result = RfcGetName.ab_RfcGetName(this);
    }
    if (trace == true) {
      Trc.ab_rfctrc("    Got function name: " + result + "\n");

      Trc.TRfcApiEnd("RfcGetName", true);
    }

    return result;
  }

  /**
   * Queues the reply parameters without flushing; flushServerConnection must follow to send them.
   */
  public final void RfcSendData(IRfcParameter[] exporting, IRfcParameter[] changing,
      IRfcTable[] tables) throws RfcException {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcSendData");
    }

    if (trace == true) {
      Trc.TRfcSendData(hrfc, exporting, changing, tables);
    }
    try {
      RfcCall.ab_rfcbxt_withoutFlush(this, exporting, changing, tables);
    } catch (RfcIoException ioEx) {
      if (trace == true) {
        Trc.TRfcApiEnd("RfcSendData", false);
      }

      throw new RfcException(ioEx);
    }
    if (trace == true) {
      Trc.TRfcApiEnd("RfcSendData", true);
    }
  }

  /**
   * Ends the reply message. The bASXML and class-exception settings are reset even when ending
   * fails, so the next call starts from the defaults.
   */
  public final void flushServerConnection() throws RfcException {
    if (trace == true) {
      Trc.TRfcApiStart(this, "Flush and Listen");
    }
    try {
      RfcPut.ab_rfcend(this);
    } catch (RfcIoException ioEx) {
      if (trace == true) {
        Trc.TRfcApiEnd("Flush and Listen", false);
      }

      throw new RfcException(ioEx);
    } finally {
      usebASXML = false;
      abapClassExceptionMode = AbapClassException.Mode.OFF;
    }
    if (trace == true) {
      Trc.TRfcApiEnd("Flush and Listen", true);
    }
  }

  /**
   * Code 14 from the receive step is reported as 21; any other receive error is reported as 1.
   */
  public final void RfcGetData(IRfcParameter[] importing, IRfcParameter[] exporting,
      IRfcParameter[] changing, IRfcTable[] tables, JCoRepository repository) throws RfcException {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcGetData");
    }

    if (trace == true) {
      Trc.TRfcGetData(hrfc, importing, changing, tables);
    }
    try {
      RfcRcv.ab_rfcreceive(this, importing, exporting, changing, tables, repository);
    } catch (RfcGetException getEx) {
      if (trace == true) {
        Trc.TRfcApiEnd("RfcGetData", false);
      }
      switch (getEx.getRc()) {
        case 14:
          throw new RfcException(21, getEx.getMessage(),
              getEx.getErrorGroup(), hrfc, true, getEx);
        default:
          throw new RfcException(1, getEx.getMessage(),
              getEx.getErrorGroup(), hrfc, true, getEx);
      }
    }

    if (trace == true) {
      Trc.TRfcApiEnd("RfcGetData", true);
    }
  }

  public final byte[] RfcSncPartnerAclKey() throws RfcException {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcSncPartnerAclKey");
    }

    RfcIsValidHandle();

    byte[] aclKey = getSncPartnerAclKey();

    if (aclKey == null) {
      throw new RfcException(1, "Could not get SNC Partner Acl key",
          104, hrfc, true);
    }

    if (trace == true) {
      Trc.TRfcApiEnd("RfcSncPartnerName", true);
    }

    return aclKey;
  }

  public final String RfcSncPartnerName() throws RfcException {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcSncPartnerName");
    }

    RfcIsValidHandle();

    String partnerName = getSncPartnerName();

    if (partnerName == null) {
      throw new RfcException(1, "Could not get SNC PartnerName",
          104, hrfc, true);
    }

    if (trace == true) {
      Trc.TRfcApiEnd("RfcSncPartnerName", true);
    }

    return partnerName;
  }

  public final boolean RfcSncMode() throws RfcException {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcSncMode");
    }

    RfcIsValidHandle();

    boolean sncMode = isSncMode();

    if (trace == true) {
      Trc.TRfcApiEnd("RfcSncMode", true);
    }

    return sncMode;
  }

  /**
   * Returns the stored passport array itself, or null or an empty array when none was received.
   */
  public final byte[] RfcGetClientId() throws RfcException {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcGetClientId");
    }

    RfcIsValidHandle();


    if (trace == true) {
      if ((th_client_id == null) || (th_client_id.length == 0)) {
        Trc.ab_rfctrc("No passport received " + hrfc + "\n");

        Trc.ab_rfctrc("<* RfcGetClientId [" + hrfc + "] *>\n");
      } else {
        Trc.ab_rfctrc("Got passport with length " + th_client_id.length + '\n');

        Trc.TRfcApiEnd("RfcGetClientID", true);
      }
    }

    return th_client_id;
  }

  /**
   * A null passport is refused with code 19, and an empty one keeps the previous passport.
   * identified is cleared either way, so the next write sends the identification data again
   * through ab_rfcid.
   */
  public final void RfcSetClientId(byte[] passport) throws RfcException {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcSetClientId");
    }

    RfcIsValidHandle();

    if (passport == null) {
      throw new RfcException(19, "Passport is null",
          101, hrfc, false);
    }

    if (passport.length > 0) {
      th_client_id = passport;
      if (trace == true) {
        Trc.ab_rfctrc("Set passport with length " + passport.length + '\n');
      }
    }
    identified = false;
    if (trace == true) {
      Trc.TRfcApiEnd("RfcSetClientID", true);
    }
  }

  /**
   * Without a message class and number, a non-blank text that differs from the exception name
   * (ignoring case) is sent as message 00/E/001. Its text is cut into four parts of 50 characters,
   * so anything past 200 characters is dropped. With class and number, a non-null
   * messageParameters needs at least four entries. Either way, RfcRaise then sends the exception.
   */
  public final void RfcRaiseErrorMessage(String exception, String errorMessage,
      String messageClass, char messageType, String messageNumber, String[] messageParameters)
      throws RfcException {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcRaiseErrorMessage");
    }

    RfcIsValidHandle();

    if ((messageClass == null) || (messageNumber == null)) {
      if ((errorMessage != null) && (errorMessage.trim().length() > 0)
          && (!(errorMessage.equalsIgnoreCase(exception)))) {
        // split the text into four message parameters of up to 50 characters
        String[] messageParts = new String[4];
        int erLen = errorMessage.length();

        // Example: a 120-character text gives parts of 50, 50 and 20 characters and one empty
        // part.
        for (int i = 0; i < 4; ++i) {
          if (erLen > 50) {
            messageParts[i] = errorMessage.substring(0, 50);
            errorMessage = errorMessage.substring(50);
            erLen = errorMessage.length();
          } else {
            messageParts[i] = errorMessage;
            errorMessage = "";
            erLen = 0;
          }
        }
        if (trace == true) {
          Trc.TRfcRaiseErrorMessage(hrfc, exception, "00", 'E', "001", messageParts);
        }

        try {
          RfcPut.ab_RfcPutSyMsg(this, "00", 'E', "001", messageParts[0], messageParts[1],
              messageParts[2], messageParts[3]);
        } catch (RfcIoException ioEx) {
          if (trace == true) {
            Trc.TRfcApiEnd("RfcRaiseErrorMessage", false);
          }

          throw new RfcException(ioEx);
        }
      }
    } else {
      if (trace == true) {
        Trc.TRfcRaiseErrorMessage(hrfc, exception, messageClass, messageType, messageNumber,
            messageParameters);
      }

      try {
        if (messageParameters == null) {
          RfcPut.ab_RfcPutSyMsg(this, messageClass, messageType, messageNumber, null, null, null,
              null);
        } else {
          RfcPut.ab_RfcPutSyMsg(this, messageClass, messageType, messageNumber,
              messageParameters[0], messageParameters[1], messageParameters[2],
              messageParameters[3]);
        }
      } catch (RfcIoException ioEx) {
        if (trace == true) {
          Trc.TRfcApiEnd("RfcRaiseErrorMessage", false);
        }

        throw new RfcException(ioEx);
      }
    }
    try {
      RfcRaise(exception);
    } catch (RfcException ex) {
      if (trace == true) {
        Trc.TRfcApiEnd("RfcRaiseErrorMessage", false);
      }

      throw ex;
    }
    if (trace == true) {
      Trc.TRfcApiEnd("RfcRaiseErrorMessage", true);
    }
  }

  /**
   * Sends marker 1280 and the exception name, then ends the message; an I/O error closes the
   * handle before it is rethrown.
   */
  public final void RfcRaise(String text) throws RfcException {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RfcRaise");
    }

    RfcIsValidHandle();

    if (trace == true) {
      Trc.TRfcRaise(hrfc, text);
    }
    try {
      RfcPut.ab_rfcput(this, 1280);
      RfcPut.ab_rfcput_string(this, 1025, text);
      RfcPut.ab_rfcend(this);
    } catch (RfcIoException ioEx) {
      ab_rfcclose();

      if (trace == true) {
        Trc.TRfcApiEnd("RfcRaise", false);
      }

      throw new RfcException(ioEx);
    }
    if (trace == true) {
      Trc.TRfcApiEnd("RfcRaise", true);
    }
  }

  /**
   * Sends the call stack (id 1048) and exception info (id 1058), then streams the exception as a
   * bASXML document, compressed when the connection protocol has the LZ bit. A stream IOException
   * closes the handle and is reported as I/O code 5.
   */
  public final void raiseAbapClassException(AbapClassException ace) throws RfcException {
    if (trace == true) {
      Trc.TRfcApiStart(this, "RaiseAbapClassException");
    }
    RfcIsValidHandle();
    if (trace == true) {
      Trc.TRfcRaiseAbapClassException(hrfc, ace);
    }
    try {
      RfcPut.ab_rfcput_string(this, 1048, ace.createCallStack());
      RfcPut.ab_rfcput_string(this, 1058, ace.createExceptionInfo());
      boolean compressionEnabledForConnection = (this.protocol & RFCPROT_LZ_COMPRESSION) != 0;
      BasXMLWriter writer =
          new BasXMLWriter(new BasXMLOutputStream(this, compressionEnabledForConnection, true));
      writer.encode(ace);
      writer.close();
      RfcPut.ab_rfcend(this);
    } catch (RfcIoException ioEx) {
      ab_rfcclose();
      if (trace == true) {
        Trc.TRfcApiEnd("RaiseAbapClassException", false);
      }
      throw new RfcException(ioEx);
    } catch (IOException e) {
      ab_rfcclose();
      if (trace == true) {
        Trc.TRfcApiEnd("RaiseAbapClassException", false);
      }
      throw new RfcException(
          new RfcIoException(5, "Error while writing bASXML document: " + e.getMessage()));
    }
    if (trace == true) {
      Trc.TRfcApiEnd("RaiseAbapClassException", true);
    }
  }

  /**
   * Creates the list on first use and gives out consecutive ids; with dmStartCounter 1, the first
   * table gets id 1 at index 0.
   */
  int getNextTableId(IRfcTable table) {
    if (dmTables == null) {
      dmTables = new ArrayList<IRfcTable>(10);
    }
    dmCounter++;
    dmTables.add(table);
    return dmCounter;
  }

  /**
   * Turns an id back into a list index by subtracting dmStartCounter; ids outside the current list
   * give null. dmTables is created by getNextTableId, which must have run first.
   */
  IRfcTable getDmTable(int tableId) {
    int idx = tableId - this.dmStartCounter;

    if ((idx >= 0) && (idx < dmTables.size())) {
      return dmTables.get(idx);
    }
    return null;
  }

  public boolean needsReset() {
    return resetStillNeeded;
  }

  void resetDmTables() {
    if (dmTables != null) {
      dmTables.clear();
    }
  }

  public static int getClientConnectTimeout() {
    return m_clientConnectTimeout;
  }

  /**
   * The value is shared by all handles.
   */
  public static void setClientConnectTimeout(int seconds) {
    m_clientConnectTimeout = seconds;
  }
}
