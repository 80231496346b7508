/*
 * Manages one client connection to an ABAP backend and runs remote function calls over a
 * middleware client interface. It tracks its life cycle in the bit flags of the inherited `state`
 * byte. Bit 2 marks the connection as connected. Bit 4 marks a call in progress and is guarded by
 * `semaphore`. Bit 8 records a pending cancel. Each public operation takes the busy bit through
 * acquireBusyState and releases it in a finally block, and every remote call goes through the
 * private execute, which can connect on demand. Around each call it optionally runs jDSR passport
 * and Jarm/DSR monitoring hooks. It also keeps authorization-trace state, whose cached backend
 * status can be shared with a pool's master connection.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoRequestUnit;
import com.sap.conn.jco.JCoResponse;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.ClientPassportManager;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.Jarm;
import com.sap.jdsr.writer.DsrIPassport;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

/**
 * The low bits of the inherited `state` byte are used as flags: 2 for connected, 4 for busy, 8 for
 * cancel requested. Every change to bits 4 and 8 happens while holding `semaphore`.
 */
public class ClientConnection extends AbstractConnection
{
	/**
	 * Bit 16 lies above the low nibble, so the `~0xf` mask applied in connect() leaves it
	 * untouched.
	 */
	public static final byte	STATE_USED	= 16;
	/**
	 * Every connection operation is delegated to this interface. free() sets it to null, so
	 * nothing may use the connection after free().
	 */
	protected JCoMiddleware.Client middleware;
	/** id by the AUTH_TRACE_SET_SERVICE function */
	private String authorizationTraceID = null;
	/** cached status of the AUTH_TRACE_GET_STATUS function */
	private boolean authorizationTracingEnabled = false;
	/** timestamp for the cached status of the AUTH_TRACE_GET_STATUS function */
	private long lastCheck = -1;
	/** interval for refreshing the status of the AUTH_TRACE_GET_STATUS function */
	private static long checkInterval = 1800000; //30 minutes

	/**
	 * Import list for AUTH_TRACE_SET_SERVICE. startAuthorizationTracing fills it by position:
	 * index 0 gets the service type and index 1 gets the trace ID.
	 */
	static final DefaultListMetaData auth_trace_set = new DefaultListMetaData("AUTHTRACESET", 2);
	/**
	 * One-field record whose first field holds the status flag returned by AUTH_TRACE_GET_STATUS.
	 */
	static final DefaultRecordMetaData auth_trace_status_rc = new DefaultRecordMetaData("AUTHTRACESTATUSRC", 1);
	/**
	 * Export list with the status record as its only field, which isAuthorizationTracingEnabled
	 * reads back with getStructure(0).
	 */
	static final DefaultListMetaData auth_trace_status = new DefaultListMetaData("AUTHTRACESTATUS", 1);
	static {
		// Fields must be added in this order because callers address them by index, not by name.
		// All fields are added before lock() is called.
		auth_trace_set.add("SERVICE_TYPE", 0, 16, 32, 2);
		auth_trace_set.add("SERVICE", 29, 0, 0, 2);
		auth_trace_set.lock();
		//
		auth_trace_status_rc.add("BOOLE", 0, 1, 0, 2, 0);
		auth_trace_status_rc.setRecordLength(1, 2);
		auth_trace_status_rc.lock();
		//
		auth_trace_status.add("RC", 17, auth_trace_status_rc, 4);
		auth_trace_status.lock();
	}
	/**
	 * Import list for SUSR_USER_CHANGE_PASSWORD_RFC. Index 0 is BNAME, 1 is NEW_PASSWORD and 2 is
	 * PASSWORD, which is the order changeBackendPassword fills it in.
	 */
	static DefaultListMetaData susrUserChangePasswordRfcImports =
		new DefaultListMetaData("IMPORTS", 3);
	static {
		susrUserChangePasswordRfcImports.add("BNAME", 0, 12, 24, 3);
		susrUserChangePasswordRfcImports.add("NEW_PASSWORD", 0, 40, 80, 3);
		susrUserChangePasswordRfcImports.add("PASSWORD", 0, 40, 80, 2);
		susrUserChangePasswordRfcImports.lock();
	}

	/**
	 * Non-null when the connection was handed out by a factory. In that case disconnect() is
	 * refused, free() returns the connection here, and the monitoring data reports the factory's
	 * destinationId as its group.
	 */
	protected ClientFactory pool;
	/**
	 * Lock object for the busy bit (4) and the cancel bit (8), shared by acquireBusyState,
	 * releaseBusyState and cancel.
	 */
	Object semaphore = new Object();

	/**
	 * Stores the properties as given and fetches the middleware client. getClientInterface returns
	 * null on failure, so `middleware` can be null here.
	 */
	ClientConnection(Properties prop) {
		properties = prop;
		middleware = getClientInterface();
	}

	/**
	 * Rebuilds a connection from a saved state. restore() runs under the busy state and hands the
	 * middleware its part of the state.
	 */
	protected ClientConnection(ClientConnectionState state) throws JCoException {
		if (state == null)
			throw new NullPointerException("null passed as stored connection state");
		middleware = getClientInterface();
		restore(state);
	}

	protected ClientConnection(JCoDestination dest) {
		// RfcDestination supplies its full property set through getAllProperties; any other
		// destination falls back to getProperties.
		this( dest instanceof RfcDestination ? ((RfcDestination)dest).getAllProperties() : dest.getProperties() );
	}

	/**
	 * Returns null instead of throwing when the runtime or middleware cannot be obtained, after
	 * firing a critical trace.
	 */
	protected static JCoMiddleware.Client getClientInterface() {
		try {
			return JCoRuntimeFactory.getRuntime().getMiddlewareInstance().getClientInterface();
		} catch (Exception ex) {
			Trace.fireTraceCritical("[JCoAPI] JCoClient(): could not get middleware interface");
			return null;
		}
	}

	/**
	 * Marks a client as busy.
	 * Calling this method on a busy client throws an exception.
	 */
	final void acquireBusyState(String action) throws JCoException {
		// The test and the set of bit 4 happen under one lock, so of two threads entering together
		// only one passes. The other gets error 132, with a message naming the holding thread, its
		// action and how long it has held the connection (s - start_time, in ms).
		synchronized(semaphore) {
			if( (state & 4) != 0 ) {
				long s = System.currentTimeMillis();
				Thread t = Thread.currentThread();
				StringBuilder buf = new StringBuilder("Concurrent call in detected. Connection [");
				buf.append(getConnectionHandle())
					 .append("] currently used in another thread:").append(threadName).append(" [").append(threadId)
					 .append("] in ").append(threadAction).append(" since ").append(s-start_time).append(" ms.")
					 .append("Current thread:").append(t.getName())
				   .append(" [").append(t.getId()).append("], action: ").append(action).append(".");
				throw new JCoException(132,
					                                "JCO_ERROR_CONCURRENT_CALL",
					                                 buf.toString());
			}
			state |= 4;
		}
		// Only the thread that just set bit 4 gets here, so writing the owner details outside the
		// lock does not race with another acquirer. The next concurrent-call message reads these
		// fields.
		start_time = System.currentTimeMillis();
		Thread t = Thread.currentThread();
		threadId = t.getId();
		threadName = t.getName();
		threadAction = action;
	}

	/**
	 * Clears the busy bit and refreshes the activity time. If cancel() ran during the call (bit
	 * 8), the deferred disconnect is done now. A disconnect failure is only traced, and bit 8 is
	 * cleared in any case.
	 */
	final void releaseBusyState() {
		synchronized(semaphore) {
			state &= ~4;
			last_active_timestamp = System.currentTimeMillis();
			if( (state & 8) != 0) {
				try {
					disconnectInternal();
				} catch (JCoException ex) {
					if(Trace.isOn(Trace.WARNING, true))
						Trace.fireTrace(Trace.WARNING, "[JCoAPI]  Exception during connection canceling", ex);
				} finally {
					state &= ~8;
				}
			}
		}
	}

	/**
	 * Sets bit 8 first. If the connection is idle it is disconnected at once. If a call is
	 * running, the middleware is asked to cancel it, and releaseBusyState performs the disconnect
	 * when the busy thread finishes.
	 */
	protected void cancel() throws JCoException {
		synchronized(semaphore) {
			state |= 8;
			last_active_timestamp = System.currentTimeMillis();
			if( (state & 4) == 0) {
				disconnectInternal();
			} else {
				middleware.cancel(this);
			}
			if(Trace.isOn(Trace.PATH, true))
				Trace.fireTrace(Trace.PATH, "[JCoAPI] Cancel client with handle ["
																				+getConnectionHandle()+"|"+getConversationID()+"]"+
																				((state & 4) == 0 ?" disconnect now" :"asynchronous cancelling"));
		}
	}

	/**
	 * Sets up per-call monitoring before an RFC. It requests a jDSR passport from the passport
	 * manager, starts a Jarm component if MONITOR_JARM is set, and opens a DSR record if
	 * MONITOR_JDSR is set and a passport exists. execute() calls it only when MONITOR_ON is set.
	 */
	protected void beginCall() {
		int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
		try {
			ClientPassportManager pm = RuntimeEnvironment.getClientPassportManager();
			if ( pm != null ) {
				//call jDSR service
				try {
					// The identity hash of this object keys the call, so endCall's callFinished is
					// matched to the same call.
					DsrIPassport passport = pm.callStarted(System.identityHashCode(this),
																		attributes.getSystemID(), rfm_name);
	        // Counts calls on this connection and is copied into the passport. disconnect and
	        // abort reset it to 0.
	        callCounter++;
					if ( passport != null ) {
						if(Trace.isOn(Trace.INFO2))
							Trace.fireTrace(Trace.INFO2, "[JCoAPI] JCoClient.beginCall() for '" + rfm_name + "' - Root context ID: "+
																passport.getRootContextIdHex());
						passport.setConnectionCounter(callCounter);
						// The connection UUID goes into the passport only once the handle reports
						// it has been set.
						if( rfcHandle.rfc_uuid_set ) {
							passport.setConnectionIdBytes(rfcHandle.rfc_uuid);
							if(Trace.isOn(Trace.INFO2)) {
								Trace.fireTrace(Trace.INFO3, "[JCoAPI] JCoClient.beginCall() for '"+rfm_name+"' - Connection ID set by JCo: "+
																	Codecs.Hex.encode(rfcHandle.rfc_uuid) );
		                Trace.fireTrace(Trace.INFO2, "[JCoAPI] JCoClient.beginCall() for '"+rfm_name+"' - Connection ID in passport: "+
																		passport.getConnectionIdHex());
	            }
						}
					}
					// A null or invalid passport leaves passport_bytes null, which turns off the
					// DSR record and the callFinished notification for this call.
					setDsrPassport(passport);
				} catch (Throwable t) {
					if (Trace.isOn(Trace.WARNING)) {
						String theText = "[JCoAPI] JCoClient.beginCall(): cannot get jDSR passport for call '" + rfm_name + "', because of " + t.toString();
						if(Trace.isOn(Trace.INFO2))
							Trace.fireTrace(Trace.WARNING, theText);
						else
							Trace.fireTrace(Trace.WARNING, theText, t);
					}
					// Unless JCO_IGNORE_JDSR_ERROR is set, a failure in the passport service
					// aborts the call. Errors and RuntimeExceptions are rethrown as they are, and
					// checked exceptions are wrapped in RuntimeException.
					if ( (mode & JCoRuntime.JCO_IGNORE_JDSR_ERROR) == 0) {
						if (t instanceof RuntimeException)
							throw (RuntimeException)t;
	  				if (t instanceof Error)
	  					throw (Error)t;
	  				throw new RuntimeException(t);
	        }
	      }
			}
	 		//monitoring specific
			if ( (mode & JCoRuntime.MONITOR_JARM) != 0) {
				// The monitor is kept in a field so endCall can end the component and request,
				// then clear it.
				jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.JCoClient");
				if (jarm_monitor != null) {
					jarm_monitor.startComponent("com.sap.conn.jco.JCoClient");
				}
			}

			if ( (mode & JCoRuntime.MONITOR_JDSR) != 0) {
				// The DSR monitor is created lazily on the first call that carries a passport and
				// reused for later calls.
				if (dsr_monitor == null && passport_bytes != null) {
					dsr_monitor = Dsr.createMonitor();
				}
				if(dsr_monitor != null && passport_bytes != null) {
					dsr_monitor.openDsrRecord(getConnectionHandle(), 0, passport_bytes, start_time);
				}
			}
		} catch (RuntimeException e) {
			PrintWriter writer = null;
      StringWriter wr = new StringWriter();
      e.printStackTrace(writer = new PrintWriter(wr));
      writer.flush();
	    Trace.fireTraceCritical(new StringBuffer("[JCoAPI] JCoClient.beginCall() throws exception ")
	                                      .append(Trace.CRLF)
	                                      .append(wr.getBuffer()).toString());
			throw e;
		}

	}

	/**
	 * Closes the monitoring opened by beginCall. It notifies the passport manager with the byte
	 * counts, ends the Jarm component and request, and closes the DSR record. The passport steps
	 * run only if passport_bytes is non-null.
	 */
	protected void endCall() {
		int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
		try {
			//inform jDSR, if we have active passport (monitoring enabled)
	    ClientPassportManager pm = RuntimeEnvironment.getClientPassportManager();
			if ( pm != null && passport_bytes != null) {
				try {
					pm.callFinished(System.identityHashCode(this),
							num_sent_bytes,  num_received_bytes);
				} catch (Throwable t) {
	        if (Trace.isOn(Trace.WARNING)) {
	        	Trace.fireTrace(Trace.WARNING,
	        									new FastStringBuffer().append("[JCoAPI] JCoClient.endCall(): exception within jDSR service: ").append(t.toString()).toString());
	        }
	        // The same policy as in beginCall: jDSR failures propagate unless
	        // JCO_IGNORE_JDSR_ERROR is set in the internal mode.
	        if ( (mode & JCoRuntime.JCO_IGNORE_JDSR_ERROR) == 0) {
		    		if (t instanceof RuntimeException)
		    			throw (RuntimeException)t;
		    		if (t instanceof Error)
		    			throw (Error)t;
		    		throw new RuntimeException(t);
	        }
				}
			}

			//finish measured component and add records to driver and component scope
			if( (mode & JCoRuntime.MONITOR_JARM) != 0 && jarm_monitor != null) {
	      try {
	        jarm_monitor.setUser( (attributes != null) ? attributes.getUser() : null);
	        // Both Jarm end calls receive the total traffic. For example, 100 bytes sent and 400
	        // received report 500.
	        long sum = num_sent_bytes + num_received_bytes;
		      jarm_monitor.endComponent( sum );
		      jarm_monitor.endRequest( sum );
		      // Cleared so the next beginCall fetches a fresh request monitor. A Jarm failure is
		      // only traced at warning level and does not fail the call.
		      jarm_monitor = null;
	      } catch(Exception e) {
					if (Trace.isOn(Trace.WARNING)) {
						StringWriter writer = new StringWriter();
		        e.printStackTrace(new PrintWriter(writer));
		        writer.flush();
		        Trace.fireTrace(Trace.WARNING, new FastStringBuffer().append("[JcoAPI] JCoClient.endCall() throws exception ")
		                                                           .append(Trace.CRLF)
		                                                           .append(writer.getBuffer().toString()).toString());
					}
	      }
			}

			if ( (mode & JCoRuntime.MONITOR_JDSR) != 0 && dsr_monitor != null && passport_bytes != null) {
				// Records the call using the timing and byte counters kept in the inherited
				// fields, with -1 in the remaining slot.
				dsr_monitor.closeDsrRecord(getConnectionHandle(), 0, rfm_name,
	  									time_total, time_middleware, -1, num_sent_bytes, num_received_bytes);
			}
		} catch (RuntimeException e) {
			if (Trace.isOn(Trace.WARNING)) {
      	StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        writer.flush();
        Trace.fireTrace(Trace.WARNING, new FastStringBuffer().append("[JcoAPI] JCoClient.endCall() throws exception ")
                                                           .append(Trace.CRLF)
                                                           .append(writer.getBuffer().toString()).toString());
			}
			throw e;
		}
	}

	public void setDsrPassport(DsrIPassport passport)
	throws Exception { //jDSR can throw Exceptions
	  // Reset first, so a null or invalid passport always leaves no passport bytes from an earlier
	  // call.
	  passport_bytes = null;

		if (passport != null && passport.isValid()) {
    	passport_bytes = passport.getNetPassport();

    	if(Trace.isOn(Trace.INFO2)) {
      	String passportStr = Codecs.Hex.encode(passport_bytes);
  	  	Trace.fireTrace(Trace.INFO2, new FastStringBuffer().append("[JCoAPI] setDsrPassport for connection with handle ")
    	   																								.append(getConnectionHandle())
    	   																								.append(" passport=[")
    	   																								.append(passportStr)
    	   																								.append("]").toString());
    	}
    }
    else if(Trace.isOn(Trace.INFO2) ) {
    	StringBuilder logText = new StringBuilder("[JCoAPI] setDsrPassport: ");
    	if(passport == null)
    		logText.append("Dsr passport equals null.");
    	else
    		logText.append("Dsr passport is not valid.");
    	Trace.fireTrace(Trace.INFO2, logText.toString());
    }
	}

	/**
	 * The copy starts unconnected: no RFC handle, state 0 and its own middleware copy. It shares
	 * the attributes object with the original.
	 */
	public ClientConnection clone() {
		ClientConnection conn = (ClientConnection)super.clone();
		conn.rfcHandle = null;
		conn.state = 0;
		conn.middleware = middleware.createCopy();
		conn.attributes = attributes;
		return conn;
	}

	/**
	 * Creates a new connection object through hideConnection with its own middleware copy and the
	 * shared attributes. It clears the connected bit on this instance.
	 */
	final ClientConnection hide() {
		ClientConnection conn = (ClientConnection)super.hideConnection();
		conn.middleware = middleware.createCopy();
		state &= ~2;

		conn.attributes = attributes;
		return conn;
	}

	/**
	 * Runs internalReset while holding the busy state, so a reset cannot overlap a running call on
	 * another thread.
	 */
	public void reset() throws JCoException {
		acquireBusyState("reset");
		try {
			internalReset();
		} finally {
			releaseBusyState();
		}
	}

	/**
	 * Only a live connection is reset. When the task monitor is on, the task is labelled with
	 * system ID, partner host and conversation ID, and it is ended in finally even if the
	 * middleware reset throws.
	 */
	void internalReset() throws JCoException {
		if (isAlive()) {
			JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
	    boolean isTaskMonitorOn = runtime.isTaskMonitorOn();
      if (isTaskMonitorOn) {
      	StringBuilder monitorText = new StringBuilder();
      	monitorText.append("JCo resetting context [")
	  			.append(attributes.sysid)
	  			.append('|')
	  			.append(attributes.getPartnerHost())
	  			.append('|')
	  			.append( getConversationID() )
	  			.append(']');
      	runtime.startTask(monitorText.toString());
      }
			try {
				middleware.reset(this);
			} finally {
				if (isTaskMonitorOn)
					runtime.endTask();
			}
		}
	}

	public final String[][] getPropertyInfo() {
		return middleware.getPropertyInfo();
	}

	public byte getState() {
		return super.getState();
	}

	/**
	 * Refreshes the activity time on each access. Attributes still in their initial state cause an
	 * error: 121 when the handle is not valid, 108 when the handle is valid but the attributes are
	 * empty.
	 */
	public final ConnectionAttributes getAttributes() throws JCoException {
	 last_active_timestamp = System.currentTimeMillis();
		if (attributes.isInitial()) {
			if (!isValid())
				throw new JCoException(121,
					                                "JCO_ERROR_NULL_HANDLE",
					                                "Invalid rfc_handle = NULL encountered" );
			else
				throw new JCoException(108,
									                      "JCO_ERROR_INTERNAL",
									                      "empty attributes on a valid/alive handle" );
		}
		return attributes;
	}

	/**
	 * Builds a key from the logon and addressing properties, for example to group equivalent
	 * connections. With personalized set, user U1, client 100, language EN, ashost h and sysnr 00,
	 * the key is "U1|100|EN|AS=[h|00]". A missing value becomes an empty string, so separators
	 * keep their positions.
	 */
	public String getHashKey(boolean personalized) {
		FastStringBuffer sb = new FastStringBuffer();
		String value;

		if (personalized) {
			value = RfcDestination.getProperty(properties, "jco.client.user");
			sb.append( value != null ? value : "" );
			sb.append('|');
		}

		value = RfcDestination.getProperty(properties, "jco.client.client", "");
		sb.append(value);
		sb.append('|');
		value = RfcDestination.getProperty(properties, "jco.client.lang", "");
		sb.append(value);
		sb.append('|');

		// Application-server addressing takes precedence: the message-server block is added only
		// when no ashost is set.
		if(RfcDestination.getProperty(properties, "jco.client.ashost") != null) {
			sb.append("AS=[");
			value = RfcDestination.getProperty(properties, "jco.client.ashost", "");
			sb.append(value);
			sb.append('|');
			value = RfcDestination.getProperty(properties, "jco.client.sysnr", "");
			sb.append(value);
			sb.append("]");
  	}
		else if(RfcDestination.getProperty(properties, "jco.client.mshost") != null)	{
			sb.append("MS=[");
			value = RfcDestination.getProperty(properties, "jco.client.r3name", "");
			sb.append(value);
			sb.append('|');
			value = RfcDestination.getProperty(properties, "jco.client.mshost", "");
			sb.append(value);
			sb.append('|');
			value = RfcDestination.getProperty(properties, "jco.client.group", "");
			sb.append(value);
			sb.append("]");
		}

		// The gateway block is added independently of the AS/MS choice.
		if(RfcDestination.getProperty(properties, "jco.client.gwhost") != null)	{
			sb.append("GW=[");
			value = RfcDestination.getProperty(properties, "jco.client.gwhost", "");
			sb.append(value);
			sb.append('|');
			value = RfcDestination.getProperty(properties, "jco.client.gwserv", "");
			sb.append(value);
			sb.append('|');
			value = RfcDestination.getProperty(properties, "jco.client.tpname", "");
			sb.append(value);
			sb.append("]");
		}
		// The G and D prefixes keep a GUI setting and a debug setting with the same value from
		// producing the same key.
		value = RfcDestination.getProperty(properties, "jco.client.use_sapgui");
		if(value != null) {
			sb.append('G');
			sb.append(value);
			sb.append('|');
		}

		value = RfcDestination.getProperty(properties, "jco.client.abap_debug");
		if(value != null) {
			sb.append('D');
			sb.append(value);
			sb.append('|');
		}
		return sb.toString();
	}

	public boolean isAlive() {
		return middleware.isAlive(this);
	}

	public void connect() throws JCoException {
		// Returns at once if the handle is already valid, so connect() is idempotent. The busy bit
		// is taken only for the actual middleware connect.
		if (isValid())
			return;
		acquireBusyState("connect");
		try {
			middleware.connect(this);
		} catch (JCoException ex) {
			if(Trace.isOn(Trace.WARNING, true)) {
				// The trace formats a copy of the properties, so the live Properties object is not
				// handed to the trace formatter.
				Properties p = (Properties)properties.clone();
				Trace.fireTrace(Trace.WARNING,
											new StringBuilder("[JCoAPI] JCoClient.connect {")
													.append(Trace.bufferForConnectionProperties(p))
													.append("} failed with ").append(ex.toString()).toString());
			}
			throw ex;
		} finally {
			releaseBusyState();
		}

		//update state
		state = (byte)((state & ~0xf) | 2);

		if(Trace.isOn(Trace.PATH2, true))
			Trace.fireTrace(Trace.PATH2, new StringBuilder("[JCoAPI] JCoClient.connect success with handle [")
	                                      .append(getConnectionHandle())
	                                      .append("]").toString());
	}

	public void disconnect() throws JCoException {
		disconnect(false);
	}

	public void setStateful(boolean statefulMode) {
		rfcHandle.setStateful(statefulMode);
	}

/** @param is_pooled can be set by the factory*/
	protected void disconnect(boolean is_pooled) throws JCoException {
			if(Trace.isOn(Trace.PATH2))
				Trace.fireTrace(Trace.PATH2, new StringBuilder("[JCoAPI] JCoClient.disconnect on handle [")
	                                      .append(getConnectionHandle())
	                                      .append("]").toString());
			authorizationTraceID = null;
			callCounter = 0; //reset call counter

			if (!is_pooled && pool != null) {	//check if a pooled client is to be disconnected directly
				throw new JCoException(106,
                            			"JCO_ERROR_RESOURCE",
                            			new StringBuilder("A client allocated from pool ").append(pool.getName())
                            								.append(" cannot be disconnected directly.").append(JCoRuntime.CRLF)
                            								.append("Use JCo.releaseClient(JCoClient) instead.").toString());
			}
			acquireBusyState("disconnect");			
			try {
				disconnectInternal();
			} finally {
				releaseBusyState();
			}
	}
	
	/**
	 * Calls the middleware only when the handle is valid, but clears the connected bit in finally
	 * even if the middleware disconnect throws.
	 */
	private void disconnectInternal() throws JCoException {
			try {
				if (isValid())
					middleware.disconnect(this);
			} finally {
				state &= ~2;
			}
	}

	/**
	 * Frees the middleware resources and drops the reference. A pooled connection is then passed
	 * back to its factory.
	 */
	protected void free() throws JCoException {
			middleware.free(this);
			middleware = null;
			if (pool != null)
				pool.releaseClient(this);
	}

	/**
	 * Aborts the backend session with a message and resets the call counter. The connected bit is
	 * cleared after releasing the busy state, whether or not the abort succeeded.
	 */
	public void abort(String message) throws JCoException {
		acquireBusyState("abort");
		callCounter = 0; //reset call counter
		try {
			if (isValid())
				middleware.abort(this, message);
		} finally {
			releaseBusyState();
			state &= ~2;
		}
	}

	/**
	 * Obtains a transaction ID from the middleware under the busy state. The ID is returned only
	 * if no exception was thrown.
	 */
	public String createTID() throws JCoException {
		String tid = null;
		acquireBusyState("createTID");
		try {
			tid = middleware.createTID(this);
		} finally {
			releaseBusyState();
		}
		return tid;
	}

	public void confirmUnitID(JCoUnitIdentifier identifier) throws JCoException {
		acquireBusyState("confirmUnitID");
		try {
			middleware.confirmUnitID(this, identifier);
		} finally {
			releaseBusyState();
		}
	}

	public void confirmTID(String tid) throws JCoException {
		acquireBusyState("confirmTID");
		try {
			middleware.confirmTID(this, tid);
		} finally {
			releaseBusyState();
		}
	}

	public void ping() throws JCoException {
		// Runs RFC_PING with no parameter lists through the private execute, so an unconnected
		// client is connected first.
		execute("RFC_PING", null, null, null, null, false, AbapClassException.Mode.OFF );
	}

	public void execute(JCoFunction function, JCoRepository repository) throws JCoException {
		execute(function, (String)null, (String)null, repository);
	}

	/**
	 * A non-null tid starts a tRFC/qRFC call in the call context, with queue_name for qRFC. The
	 * context is reset in finally on every path. The casts require the function and its parameter
	 * lists to be the runtime's own implementation types.
	 */
	public void execute(JCoFunction function, String tid, String queue_name, JCoRepository repository)
	throws JCoException {
			if ( function == null)
				throw new JCoRuntimeException(131,
					                                           "JCO_ERROR_ILLEGAL_ARGUMENT",
					                                           "function is null" );
			JCoMiddleware.CallContext cx = middleware.getCallContext(this);
			try {
				cx.repository = repository;
				//start tRFC/qRFC only if a tid was passed
				if (tid != null) {
					cx.startQRfc(tid, queue_name);
				}
				execute( function.getName(), (DefaultParameterList)function.getImportParameterList(),
									(DefaultParameterList)function.getTableParameterList(),
									(DefaultParameterList)function.getChangingParameterList(),
									(DefaultParameterList)function.getExportParameterList(),
									((AbapFunction)function).supportsASXML(),
									((AbapFunction)function).getAbapClassExceptionMode() );
			} finally {
				cx.reset(this);
			}
	}

	/**
	 * Runs every function of a bgRFC unit in list order within one call context, then commits. If
	 * any function throws, commit is skipped, but the context is still reset. The connection must
	 * already be alive; it is not connected on demand here.
	 */
	protected void execute(AbapFunctionUnit unit, JCoRepository repository) throws JCoException {
			if( !isAlive())
				 throw new JCoException( 133,
					                              "JCO_ERROR_INVALID_HANDLE",
					                              "Connection is not valid" );
			JCoMiddleware.CallContext cx = middleware.getCallContext(this);
			try {
				cx.repository = repository;
				cx.startBgRfcUnit(unit);
				for( JCoFunction function : unit.functionList ) {
					execute( function.getName(), (DefaultParameterList)function.getImportParameterList(),
										(DefaultParameterList)function.getTableParameterList(),
										(DefaultParameterList)function.getChangingParameterList(),
										(DefaultParameterList)function.getExportParameterList(),
										((AbapFunction)function).supportsASXML(),
										((AbapFunction)function).getAbapClassExceptionMode() );
				}
				cx.commit();
			} finally {
				cx.reset(this);
			}
	}

	public JCoResponse execute(JCoRequest request,
	                           String tid,
	                           String queue_name,
	                           JCoRepository repository) throws JCoException {
		   if ( request == null)
   				throw new JCoRuntimeException(131,
	                                        "JCO_ERROR_ILLEGAL_ARGUMENT",
	                                        "request is null" );
			// A request of a foreign type surfaces as ClassCastException and is mapped to
			// illegal-argument error 131. The response is fetched from the same request after the
			// call.
			try {
				execute(((DefaultRequest) request).function, tid, queue_name, repository );
				return((DefaultRequest)request).getResponse();
			}catch (ClassCastException ce) {
				throw new JCoRuntimeException(131,
	                                        "JCO_ERROR_ILLEGAL_ARGUMENT",
	                                        "Unexpected type detected " + request.getClass().getName() );
	    }
	}

	protected void execute(JCoRequestUnit unit, JCoRepository repository) throws JCoException {
			try {
				// Only request units produced by the runtime can be converted into a function
				// unit. Other types produce error 131.
				execute( ((AbapRequestUnit)unit).toAbapFunctionUnit(), repository );
				return;
			}catch (ClassCastException ce) {
				throw new JCoRuntimeException(131,
	                                        "JCO_ERROR_ILLEGAL_ARGUMENT",
	                                        new StringBuilder( "Only instances created by the JCo runtime are allowed. " )
	                                              .append("The passed instance has type ").append( unit.getClass().getName() ).toString() );
	    }
	}

	/**
	 * Core RFC path used by every public execute, ping and the auth-trace and password calls. It
	 * connects if needed, takes the busy state, marks fields to skip, calls the middleware,
	 * classifies failures and always undoes the marks and monitoring in finally blocks.
	 */
	private void execute(String rfmName,
			                 DefaultParameterList input,
			                 DefaultParameterList inputTables,
			                 DefaultParameterList changing,
			                 DefaultParameterList output,
			                 boolean supportsASXML,
			                 AbapClassException.Mode classExceptionMode) throws JCoException {

		final JCoRuntime runtime = JCoRuntimeFactory.getRuntime();

		// connect() is called before acquireBusyState because connect takes and releases the busy
		// bit itself.
		if (!isValid())
			connect();

		acquireBusyState("execute");
		boolean isTaskMonitorOn = runtime.isTaskMonitorOn();
		try {
			// Set before beginCall because the passport request and the DSR record use the
			// function name.
			rfm_name = rfmName;

			//start measuring totals
			if( (runtime.getInternalMode() & JCoRuntime.MONITOR_ON) != 0 )
				beginCall();
			if (isTaskMonitorOn) {
      	StringBuilder monitorText = new StringBuilder();
      	monitorText.append("JCo executing ").append(rfmName).append(" [")
	  			.append(attributes.sysid)
	  			.append('|')
	  			.append(attributes.getPartnerHost())
	  			.append('|')
	  			.append( getConversationID() )
	  			.append(']');
      	runtime.startTask(monitorText.toString());
      }

	    //check the import/changing parameter lists for Strings with null values
	    if (input != null) {
	    	input.checkIfInitialized();
		    for(int ix=0, limit=input.getMetaData().getFieldCount(); ix < limit; ix++) {
		    	//only inactive fields or fields with null value, will not be sent
		    	if(!input.isActive(ix) || !input.isInitialized(ix))
		    		input.flags[ix] |= 8;
		    }
	    }
	    // For tables, changing and export lists, only the active flag decides.
	    if (inputTables != null)
		    for(int ix=0, limit=inputTables.getMetaData().getFieldCount(); ix < limit; ix++) {
		    	//only inactive fields will not be sent
		    	if(!inputTables.isActive(ix))
		    		inputTables.flags[ix] |= 8;
		    }
	    if (changing != null) {
	    	changing.checkIfInitialized();
		    for(int ix=0, limit=changing.getMetaData().getFieldCount(); ix < limit; ix++) {
		    	//only inactive fields will not be sent
		    	if(!changing.isActive(ix))
		    		changing.flags[ix] |= 8;
		    }
	    }
	    if (output != null)
		    for(int ix=0, limit=output.getMetaData().getFieldCount(); ix < limit; ix++) {
		    	//only inactive fields will not be sent
		    	if(!output.isActive(ix))
		    		output.flags[ix] |= 8;
		    }
			try {
				//call RFC_ENGINE
				if(Trace.isOn(Trace.PATH2)) {
					StringBuilder buf = new StringBuilder(120).append("[JCoAPI] JCoClient before execute (")
																						.append(rfmName)
																						.append(") on handle [")
																						.append(getConnectionHandle())
																						.append("]");
					if (Trace.isOn(Trace.INFO2))
						Trace.dumpFunction(buf, Trace.isOn(Trace.PATH3), true, false,
										 rfmName, input, changing, output, inputTables, inputTables, supportsASXML);
					Trace.fireTrace(Trace.PATH2, buf.toString());
				}
				middleware.execute(this, rfmName, input, inputTables, changing, output, supportsASXML, classExceptionMode);
				if(Trace.isOn(Trace.PATH2)) {
					StringBuilder buf = new StringBuilder(200).append("[JCoAPI] JCoClient after execute (")
																						.append(rfmName);
					buf.append(") on handle [")
						 .append(getConnectionHandle())
						 .append("] returns after ")
						 .append( System.currentTimeMillis() - start_time )
						 .append(" ms");
					if (Trace.isOn(Trace.INFO2))
						Trace.dumpFunction(buf, false, false, true,
										 rfmName, input, changing, output, inputTables, inputTables, supportsASXML);
					Trace.fireTrace(Trace.PATH2, buf.toString());
				}
			} catch (AbapException ex) {
				if(Trace.isOn(Trace.INFO))
					Trace.fireTrace(Trace.INFO, new FastStringBuffer(120)
                .append("[JCoAPI] JCoClient.execute (")
                .append(rfmName)
                .append(") threw an ABAP exception: ")
                .append(ex.toString()).toString());
				throw ex;
			} catch (JCoException ex) {
				if(Trace.isOn(Trace.WARNING))
					Trace.fireTrace(Trace.WARNING, new FastStringBuffer(120)
                .append("[JCoAPI] JCoClient.execute (")
                .append(rfmName)
                .append(") threw a NON-ABAP exception: ")
                .append( ex.toString()).toString() );

				state &=  ~2;
				middleware.disconnect(this); //call disconnect to be sure that the handle is reset in any case
				throw ex;
			} catch (Exception ex) {
				if(Trace.isOn(Trace.WARNING))
					Trace.fireTrace(Trace.WARNING, new FastStringBuffer(120)
                .append("[JCoAPI] JCoClient.execute (")
                .append(rfmName)
                .append(") threw a NON-ABAP exception: ")
                .append( ex.toString()).toString() );

				//prevent that the disconnect state is forgotten when JCoRuntimeException is caught
				//e.g. by using JCoClient directly
				state &=  ~2;
				middleware.disconnect(this); //call disconnect to be sure that the handle is reset in any case
				throw new JCoException( 108,
                            			"JCO_ERROR_INTERNAL",
                            			 ex.toString(), ex );
			} finally {
				//remove the "not sent" marks on fields
		    if (input != null)
			    for(int ix=0, limit=input.getMetaData().getFieldCount(); ix < limit; ix++ )
							input.flags[ix] &= ~8;
		    if (inputTables != null)
			    for(int ix=0, limit=inputTables.getMetaData().getFieldCount(); ix < limit; ix++ )
							inputTables.flags[ix] &= ~8;
		    if (changing != null)
			    for(int ix=0, limit=changing.getMetaData().getFieldCount(); ix < limit; ix++ )
							changing.flags[ix] &= ~8;
		    if (output != null)
			    for(int ix=0, limit=output.getMetaData().getFieldCount(); ix < limit; ix++ )
							output.flags[ix] &= ~8;
			}
		} finally {
			// Order matters: the busy bit is released before endCall, so a monitoring failure in
			// endCall cannot leave the connection marked busy.
			releaseBusyState();
			if (isTaskMonitorOn)
				runtime.endTask();
			if( (runtime.getInternalMode() & JCoRuntime.MONITOR_ON) != 0 )
				endCall();
		}
	}

	/**
	 * Restores the inherited state, then the auth trace ID, then the middleware's own connection
	 * state, all under the busy state.
	 */
	void restore(ClientConnectionState state) throws JCoException {
		acquireBusyState("restore");
		try {
			super.restore(state);
			authorizationTraceID = state.getAuthorizationTraceID();
			middleware.restoreConnection(this, state.getMwConnectionState());
		} finally {
			releaseBusyState();
		}
	}

	/**
	 * Mirror of restore: writes the inherited state, the auth trace ID and the middleware state
	 * into the given object and returns it.
	 */
	ClientConnectionState store(ClientConnectionState state) throws JCoException {
		acquireBusyState("store");
		try {
			super.store(state);
			state.setAuthorizationTraceID(authorizationTraceID);
			state.setMwConnectionState(middleware.getConnectionState(this));
		} finally {
			releaseBusyState();
		}
		return state;
	 }

 // ---------------------- support for auth trace

	/**
	 * Starts authorization tracing for the this client.
	 * Calls RFC function module AUTH_TRACE_SET_SERVICE if authorization tracing is switched on in JCo.
	 *
	 * @throws JCoException if the client is not connected
	 */
	public void startAuthorizationTracing(String traceID, String serviceType) throws JCoException {
		if(Trace.isOn(Trace.PATH2))
			Trace.fireTrace(Trace.PATH2, new FastStringBuffer(120)
																						.append("[JCoAPI] startAuthorizationTracing (")
																						.append(traceID)
																						.append(", ")
																						.append(serviceType)
																						.append(") for client with handle ")
																						.append(getConnectionHandle())
																						.append(" auth trace is ")
																						.append( (isAuthorizationTracingEnabled() ? "enabled ":"disabled "))
																						.append("  [enter]").toString());
		// When tracing is disabled, this returns quietly, even on an unconnected client. The
		// connection check below applies only when tracing is enabled.
		if(!isAuthorizationTracingEnabled())
			return;
		if( !isValid() )
			throw new JCoException(102,
				                                "JCO_ERROR_COMMUNICATION",
				                                "JCoClient not connected, which is required for enabling authorization tracing" );
		try {
			if(this.attributes.isInitial())
				getAttributes();
			// Backends with a release number below 620 are skipped silently, leaving
			// authorizationTraceID null. The ID is stored only after the call returns without an
			// exception. Backend and other failures are traced, not thrown.
			if(this.attributes.getPartnerReleaseNumber() >= 620) {
				DefaultParameterList imports = new DefaultParameterList( auth_trace_set );
				imports.setValue(0, serviceType);
				imports.setValue(1, traceID);
				execute("AUTH_TRACE_SET_SERVICE", imports, null, null, null, false, AbapClassException.Mode.OFF); //no export/table/changing param
				authorizationTraceID = traceID;
			}
		} catch(AbapException jae) {
			if(Trace.isOn(Trace.WARNING))
				Trace.fireTrace(Trace.WARNING, new FastStringBuffer(120)
                .append("[JCoAPI] startAuthorizationTracing (")
                .append(traceID)
                .append(", ")
                .append(serviceType)
                .append(") for client with handle ")
                .append( getConnectionHandle() )
                .append("  failed in backend: ")
                .append( jae.getMessage()).toString() );
		} catch(Exception ex) {
			if(Trace.isOn(Trace.WARNING))
				Trace.fireTrace(Trace.WARNING, new FastStringBuffer(120)
                .append("[JCoAPI] startAuthorizationTracing (")
                .append(traceID)
                .append(", ")
                .append(serviceType)
                .append(") for client with handle ")
                .append( getConnectionHandle() )
                .append("  failed: ")
                .append( ex.getMessage()).toString() );
		}
		if(Trace.isOn(Trace.PATH2))
			Trace.fireTrace(Trace.PATH2, new FastStringBuffer(120)
																						.append("[JCoAPI] startAuthorizationTracing for client with handle ")
																						.append( getConnectionHandle() )
																						.append("  [leave]").toString());
	}

	/**
	 * Checks weather authorization tracing is globaly switched on in the backend.
	 * Reads the status via the RFC function module AUTH_TRACE_GET_STATUS if authorization tracing is switched on in JCo.
	 * The value is cached for a period of 30 min so all further calls return the cached value.
	 *
	 * @return true, weather authorization tracing is globaly switched on in the backend, otherwise false
	 * @throws JCoException if the status has to be read and the client is not connected
	 */
	public boolean isAuthorizationTracingEnabled() throws JCoException {
		// Returns false without contacting the backend unless the global runtime flag is set.
		// Otherwise it uses a status cached for checkInterval ms, and refreshes it with
		// AUTH_TRACE_GET_STATUS once that has expired.
		boolean ret = false;
		ClientConnection masterClient = null;
		// For a connection from a PoolingFactory, the cache lives on the pool's master connection,
		// so all its pooled connections share one status and one refresh time.
		if( pool instanceof PoolingFactory) {
			masterClient = ((PoolingFactory)pool).master;
		}
		//check JCoRuntime state
		if(JCoRuntime.authorizationTracingEnabled) {
			if(Trace.isOn(Trace.PATH2))
				Trace.fireTrace(Trace.PATH2, new FastStringBuffer(200)
																							.append("[JCoAPI] isAuthorizationTracingEnabled for client with handle ")
																							.append( getConnectionHandle() )
																							.append("  [enter]").toString());

			//check cache
			boolean check = false;
			long now = System.currentTimeMillis();
			if(masterClient != null) {
				// lastCheck starts at -1, so now - (-1) exceeds 1800000 at any real clock time and
				// the first call always queries the backend.
				check = (now - masterClient.lastCheck > checkInterval);
				if(!check)
					ret = masterClient.authorizationTracingEnabled;
			} else {
				check = (now - lastCheck > checkInterval);
				if(!check)
					ret = authorizationTracingEnabled;
			}

			if(check) {
				if( !isValid() )
					throw new JCoException(102,
						                                "JCO_ERROR_COMMUNICATION",
						                                "Client not connected, which is required for setting authorization tracing" );
				try {
					if(this.attributes.isInitial())
						getAttributes();
					if(this.attributes.getPartnerReleaseNumber() >= 620) {
						DefaultParameterList exports = new DefaultParameterList( auth_trace_status );
						execute("AUTH_TRACE_GET_STATUS", null, null, null, exports, false, AbapClassException.Mode.OFF);
						JCoStructure rc = exports.getStructure(0);
						// Only the value "X" means enabled; any other value, including blank,
						// counts as disabled.
						ret = "X".equals(rc.getString(0));
						if(masterClient != null) {
							masterClient.lastCheck = now;
							masterClient.authorizationTracingEnabled = ret;
						}
						lastCheck = now;
						authorizationTracingEnabled = ret;
					} else { //no need to check again, function not available
						if(masterClient != null) {
							// Long.MAX_VALUE makes now - lastCheck negative, so the check never
							// runs again on a backend older than release 620.
							masterClient.lastCheck = Long.MAX_VALUE;
							masterClient.authorizationTracingEnabled = false;
						}
						lastCheck = Long.MAX_VALUE;
						authorizationTracingEnabled = false;
					}

				} catch(Exception ex) {
					// A failed query caches false with the current time, so the backend is not
					// retried until a full interval has passed.
					if(masterClient != null) {
						masterClient.lastCheck = now;
						masterClient.authorizationTracingEnabled = false;
					}
					lastCheck = now;
					authorizationTracingEnabled = false;
					if(Trace.isOn(Trace.WARNING))
						Trace.fireTrace(Trace.WARNING, new FastStringBuffer(200)
																									.append("[JCoAPI] isAuthorizationTracingEnabled for client with handle ")
																									.append( getConnectionHandle() )
																									.append("  failed: ")
																									.append( ex.getMessage()).toString() );
				}
			}//if check

			if(Trace.isOn(Trace.PATH2))
				Trace.fireTrace(Trace.PATH2, new FastStringBuffer(200)
					.append("[JCoAPI] isAuthorizationTracingEnabled for client with handle ")
					.append( getConnectionHandle() )
					.append("  [leave]").toString());
		} //if JCoRuntime.authorizationTracingEnabled
		return ret;
	}

	/**
	 * Returns the authorization trace ID.
	 *
	 * @return the trace ID passed to {@link #startAuthorizationTracing}
	 */
	public String getAuthorizationTraceID() {
		return authorizationTraceID;
	}

	/**
	 * Ends authorization tracing for this client, if it was started.
	 * Calls RFC function module AUTH_TRACE_RESET for releases >= 620.
	 */
	public void endAuthorizationTracing() {
		if(Trace.isOn(Trace.PATH2))
			Trace.fireTrace(Trace.PATH2, new FastStringBuffer(120)
																						.append("[JCoAPI] endAuthorizationTracing() for client with handle ")
																						.append( getConnectionHandle() )
																						.append(" authorizationTraceID =")
																						.append(authorizationTraceID == null ? " null " : authorizationTraceID)
																						.append("  [enter]").toString());

		if(authorizationTraceID != null) {	//authorization tracing is ON and was activated
			// The ID is cleared before the reset call, so tracing counts as ended even if
			// AUTH_TRACE_RESET fails or the client is no longer valid.
			authorizationTraceID = null;
			if(isValid()) {
				try {
					if(this.attributes.isInitial())
						getAttributes();
					if(this.attributes.getPartnerReleaseNumber() >= 620) {
						execute("AUTH_TRACE_RESET", null, null, null, null, false, AbapClassException.Mode.OFF);
					}
				} catch(Exception ex) {
					if(Trace.isOn(Trace.WARNING))
						Trace.fireTrace(Trace.WARNING, new FastStringBuffer(120)
                  .append("[JCoAPI] endAuthorizationTracing() for client with handle ")
                  .append( getConnectionHandle() )
                  .append("  failed with ")
                  .append(ex.toString()).toString() );
				}
			}// if valid

			if(Trace.isOn(Trace.PATH2))
				Trace.fireTrace(Trace.PATH2, new FastStringBuffer(120)
                           .append("[JCoAPI] endAuthorizationTracing() for client with handle ")
                           .append( getConnectionHandle() )
                           .append("  [leave]").toString() );
		}//(authorizationTraceID != null)
	}


	/**
	 * Changes the backend password of the given user via SUSR_USER_CHANGE_PASSWORD_RFC.
	 * Nothing is done if the connection is not valid.
	 *
	 * @param userName           name of the user
	 * @param oldPassword        old users password
	 * @param newPassword        new users password
	 * @throws JCoException if the backend release is too old or the call fails
	 */
	public void changeBackendPassword(String userName, String oldPassword, String newPassword) throws JCoException {
		//Change password for the user
		if(Trace.isOn(Trace.PATH2))
  		Trace.fireTrace(Trace.PATH2, new StringBuilder(120)
		      .append("[JCoAPI] changeBackendPassword(")
		      .append(userName)
		      .append(") for client with handle ")
		      .append(getConnectionHandle())
		      .append("  [enter]") .toString() );

		// A connection that is not valid skips the change without an error. Backends with a
		// release number below 462 get error 136.
		if( isValid() ) { //do not change the password if connection failed
			if( this.attributes.isInitial() )
				getAttributes();
			//Only available for partners with release >= 462
			if(this.attributes.getPartnerReleaseNumber() < 462)
				throw new JCoException(136,
															"Password change not possible --> Backend is too old");
			//call change passwort for the user
			DefaultParameterList passwordChangeImports =
				new DefaultParameterList( susrUserChangePasswordRfcImports );
			// Positions follow the metadata order: 0 user name, 1 new password, 2 old password.
			passwordChangeImports.setValue(0, userName);
			passwordChangeImports.setValue(1, newPassword);
			passwordChangeImports.setValue(2, oldPassword);
			try {
				// Parameter scrambling is switched on only for this call and switched off in
				// finally, so later calls on the handle are not affected even if the change fails.
				rfcHandle.setScrambleParamters(true);
				execute("SUSR_USER_CHANGE_PASSWORD_RFC",
								passwordChangeImports, null, null, null, false, AbapClassException.Mode.OFF);
			} finally {
				rfcHandle.setScrambleParamters(false);
			}
		}
		if(Trace.isOn(Trace.PATH2))
    	Trace.fireTrace(Trace.PATH2, new StringBuilder(120)
		      .append("[JCoAPI] changeBackendPassword(")
		      .append(userName)
		      .append(") for client with handle ")
		      .append(getConnectionHandle())
		      .append("  [leave]").toString() );
	}

	MonitoredConnectionData getMonitoredData() {
		final MonitoredConnectionData md = super.getMonitoredData();
		// The application name comes from jco.client.application and defaults to an empty string.
		// The group is the pool's destination ID, or an empty string for an unpooled connection.
		md.application = JCoRuntime.findProperty("jco.client.application", properties);
		if (md.application == null)
			md.application = "";
		md.connType = "CLIENT (conn)";
		md.group = pool != null ?  pool.destinationId : "";

		return md;
	}

	protected String getProperty(String key) {
		// A direct Properties lookup, without going through the RfcDestination.getProperty helper
		// used in getHashKey.
		return properties.getProperty(key);
	}

}
