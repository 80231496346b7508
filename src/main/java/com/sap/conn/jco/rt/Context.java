package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.JCoSessionReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 *  Class to manage RFC server and client contexts.
 */
public class Context extends JCoContext {

	enum ContextState
	{
		STATEFUL,
		STATELESS
	}

	/* Monitor object used to synchronize the access to the context state
	 * (stateful counters and the busy flag).
	 */
	private Object monitor = new Object();

	private String currentThreadName;
	private long currentThreadId;
	/**
	 * The stateBusy is set to true when {@link #getConnection(InternalDestination, boolean)} hands out a stateful
	 * connection and reset by {@link #releaseConnection(InternalDestination, ClientConnection)} or {@link #reset()}.
	 * While it is set, an access from another thread is reported as a concurrent call.
	 */
	private boolean stateBusy = false;

	/** Contains all mappings between destinations and the connection used by each one */
	protected Map<String, DestinationEntry> connToDest = null;

	/** Counter of stateful begins without a specific destination.
	 * If it is > 0, all destinations are handled as stateful.
	 */
	protected int allDestionationsStatefulMode = 0;
	protected List<ClientConnection> usedClients;

	protected JCoSessionReference sessionRef;

	/** context scope type */
	protected String scopeType;

	/** context session id - may differ from session ref id if session ref was already deleted! */
	String sessionID;

	/** Timeout support - time of first access to this context instance */
	long firstAccess;
	/** Timeout support - time of last access to this context instance */
	long lastAccess;

	private ServerConnection serverConnection;

	protected Context() {
		super();
		connToDest = new HashMap<String, DestinationEntry>();
		// usedClients is changed outside the monitor in getConnection and releaseConnection, so
		// the list itself is synchronized.
		usedClients = Collections.synchronizedList(new ArrayList<ClientConnection>(3));
		firstAccess = lastAccess = System.currentTimeMillis();
	}

	/**
	 * Sets the corresponding session reference and the scope type for the given context.
	 */
	void setSessionReference(JCoSessionReference sessionRef, String scopeType) {

		// sessionRef must not be null, because its ID is read below. Switching to a different
		// session ID only traces a warning.
		if(this.sessionRef != null && !this.sessionRef.getID().equals(sessionRef.getID()) && Trace.isOn(Trace.WARNING, true)){

			StringBuilder sb = new StringBuilder(100);
			sb.append("[JCoAPI] JCoContext: Switching session from session id [")
			.append(this.sessionRef.getID()).append("] scopeType [").append(this.scopeType)
			.append("] to session id [")
			.append(sessionRef.getID()).append("] scopeType [").append(scopeType).append("]");

			Trace.fireTrace(Trace.WARNING, sb.toString());
		}
		this.sessionRef = sessionRef;
		// sessionID is kept after removeSessionReference, so it can outlive the reference.
		this.sessionID = sessionRef.getID();
		this.scopeType = scopeType;
	}

	JCoSessionReference getSessionReference()
	{
		return sessionRef;
	}

	String getSessionID() {
		return sessionID;
	}

	void removeSessionReference() {
		sessionRef = null;
 	}

	void setLastAccess(long timestamp) {
		lastAccess = timestamp;
	}

	/**
	 * getConnection and releaseConnection use this for destinations that have no entry while
	 * general mode is off.
	 */
	ContextState getDefaultState() {
		return ContextState.STATELESS;
	}

	ClientConnection getConnection(InternalDestination destination, boolean forChangePassword) throws JCoException {

		// This stays STATEFUL whenever general stateful mode is active, whether or not the
		// destination has an entry.
		ContextState state = ContextState.STATEFUL;
		DestinationEntry destEntry = connToDest.get(destination.getDestinationID());
		ClientConnection client = null;

		// determine the state of the current context for this destination and get the client from somewhere
		if(allDestionationsStatefulMode <= 0) { // no generall stateful mode
			state = getDefaultState();
			if( ( state == ContextState.STATELESS ) &&
					( destEntry != null ) ) { // but destination stateful mode
				state = ContextState.STATEFUL;
			}
		}

		if(Trace.isOn(Trace.PATH)) { // don't trace the whole context info
			ContextState destState = null;
			ContextState generalState = null;
			if(destEntry != null)
				destState = ContextState.STATEFUL;
			else if(allDestionationsStatefulMode > 0)
				generalState = ContextState.STATEFUL; 

			Trace.fireTrace(Trace.PATH, "[JCoAPI] Context.getConnection on destination " + destination.getDestinationName() + " (state: destination = " + ((destState == null) ? "null" : destState.toString()) + ", general = " + ((generalState == null) ? "null" : generalState.toString()) + ", default = " + getDefaultState().toString() + ")");
		}

		if(state == ContextState.STATEFUL) {
			// The busy flag is cleared again only when handing out the client fails; on success it
			// stays set until releaseConnection or reset, so any other thread calling
			// getConnection in between gets a concurrent-call error.
			boolean exceptionThrown = true;
			synchronized (monitor){
				// This either throws because another thread holds the context, or marks the
				// context busy for the current thread. A repeated call from the holding thread
				// passes.
				checkBusy(true, true);
			}

			try {
				// In general stateful mode a destination may have no entry yet. The entry created
				// here starts with stateCounter 1, so isInTx(destination) reports it from now on.
				if(destEntry == null) {
					destEntry = new DestinationEntry();
					synchronized (monitor){
						connToDest.put(destination.getDestinationID(), destEntry);
					}
				}

				if(destEntry.conn == null) {
					client = ConnectionManager.getConnectionManager().getClient(destination, false, forChangePassword);
					// Without a session reference the client gets a descriptive placeholder as its
					// session id.
					client.sessionId = (sessionRef != null ? sessionRef.getID() : "Invalid session ID [no session reference provider]");
					destEntry.conn = client;

					// set client state
					client.setStateful(true);
					if(Trace.isOn(Trace.PATH)) {
						StringBuilder sb = new StringBuilder(100);
						sb.append("[JCoAPI] Context.getConnection on destination ").append(destination.getDestinationName());
						sb.append(" nothing found in the context - got client from ConnectionManager [").append(client.getConnectionHandle());
						if(client.attributes != null) // exists only if already connected (stream is present)
							sb.append("|").append(client.getConversationID());
						sb.append("]");
						Trace.fireTrace(Trace.PATH, sb.toString());
					}
				}
				else {
					client = destEntry.conn;
					if(Trace.isOn(Trace.PATH)) {
						StringBuilder sb = new StringBuilder(100);
						sb.append("[JCoAPI] Context.getConnection on destination ").append(destination.getDestinationName());
						sb.append(" found client in the context connections [").append(client.getConnectionHandle());
						if(client.attributes != null) // exists only if already connected (stream is present)
							sb.append("|").append(client.getConversationID());
						sb.append("]");
						Trace.fireTrace(Trace.PATH, sb.toString());
					}
				}

				exceptionThrown = false;
			}
			finally {
				if(exceptionThrown){
					synchronized (monitor){
						stateBusy = false;
					}
				}
			}
		}
		else
			client = ConnectionManager.getConnectionManager().getClient(destination, false, forChangePassword);

		// This is set on every handout and cleared in releaseConnection.
		client.throughput = destination.getThroughput();

		// Every handed-out client is recorded; releaseConnection and closeConnections depend on
		// this list.
		usedClients.add(client);
		return client;
	}

	void releaseConnection(InternalDestination destination, ClientConnection client) throws JCoException {

		ContextState state = null;

		if(Trace.isOn(Trace.PATH)) {
			StringBuilder sb = new StringBuilder(100);
			sb.append("[JCoAPI] Context.releaseConnection on destination ").append((destination == null) ? "null" : destination.getDestinationName()).append(" [");
			if(client != null) {
				sb.append(client.getConnectionHandle());
				if(client.attributes != null) // exists only if already connected (stream is present)
					sb.append("|").append(client.getConversationID());
			}
			else {
				sb.append("not allocated");
			}

			sb.append("]");
			Trace.fireTrace(Trace.PATH, sb.toString());
		}

		// The busy flag is cleared before the null checks, so even a call with no client ends the
		// busy phase.
		synchronized (monitor){
			stateBusy = false;
		}


		if(client == null)
			return;

		// A client that is not in usedClients was already released or never handed out by this
		// context. Returning here keeps it from going back to the pool twice.
		if(!usedClients.remove(client))
			return;

		client.throughput = null;

		// With no destination there is no entry to keep the client in, so it is released right
		// away.
		if(destination == null) {
			// no destination provided - the given client is not added to the list of stateful client's and must be released
			ConnectionManager.getConnectionManager().releaseClient(client);
			return;
		}

		// get the destination entry containing the client from the list
		DestinationEntry destEntry = connToDest.get(destination.getDestinationID());

		// determine the state of the current context for this destination and relase the client correspondingly
		if(destEntry != null)
			state = ContextState.STATEFUL; // contains a destination specific statefull state
		else if(allDestionationsStatefulMode > 0)
			state = ContextState.STATEFUL;
		else
			state = getDefaultState();

		// determine whether the client stays in the context or goes back to the connection manager pool
		char partnerType = destination.getAttributes().getPartnerType();
		// Partner type 'E' or 'R' counts as external. Such clients, and dead ones, never stay in
		// the context. Clearing conn makes the next getConnection fetch a fresh client while the
		// state counter continues.
		boolean isExtern = ( (partnerType == 'E') || (partnerType == 'R') ); 
		if(isExtern || !client.isAlive()) {
			// external or dead clients are always removed from the destination entry and released,
			// the destination state counters stay untouched
			if(destEntry != null) {
				destEntry.conn = null;
			}
			ConnectionManager.getConnectionManager().releaseClient(client);
		}
		else {
			// A stateful client stays in destEntry.conn and is not returned to the pool.
			if(state == ContextState.STATELESS) {
				// stateless: return the client to the ConnectionManager, stateful clients stay in the context
				ConnectionManager.getConnectionManager().releaseClient(client);
			}
		}
	}

	/**
	 * Close all the open connections, release them to the connection manager and release the destination states.
	 * If there were open connections, they will be canceled.
	 * @throws JCoException
	 */
	protected void closeConnections() throws JCoException {

		if(Trace.isOn(Trace.PATH)) {
			if(Trace.isOn(Trace.INFO3))
				Trace.fireTrace(Trace.INFO3, "[JCoCallStack] reset context -> close connections/remove destination states", true);
			else
				Trace.fireTrace(Trace.PATH, "[JCoAPI] reset context -> close connections/remove destination states");
		}
		JCoException exception = null;
		ConnectionManager connManager = ConnectionManager.getConnectionManager();
		String destKey = null;
		DestinationEntry destEntry = null;
		// release all the connections for this context
		Iterator<String> it = connToDest.keySet().iterator();
		while(it.hasNext()) {
			destKey = it.next();
			try {
				destEntry = connToDest.get(destKey);
				if(destEntry.conn != null) {
					destEntry.conn.setStateful(false);
					// A client still in use is released with cancel. An idle stateful client is
					// released normally.
					if(usedClients.remove(destEntry.conn))
						connManager.releaseWithCancel(destEntry.conn);
					else
						connManager.releaseClient(destEntry.conn);
					destEntry.conn = null;
				}
			}
			catch(JCoException ex) {
				Trace.fireTraceCritical("Exception while releasing connections for destination " + destKey, ex);
				// keep the first JCoException thrown, but add textual dump of all the further exceptions to it
				if(exception != null) {
					// Group and key are taken from the latest exception, while the messages pile
					// up in order, joined by CRLF.
					exception = new JCoException(ex.getGroup(), ex.getKey(), exception.getMessage() + JCoRuntime.CRLF + ex.getMessage());
				}
				else {
					exception = ex;
				}
			}
		}
		// Clearing the map makes isInTx false with respect to destination states.
		connToDest.clear(); // release all the stored keys in the map (destination IDs), we don't need them
		// release all used clients
		if(!usedClients.isEmpty()) {
			for(int i = 0; i < usedClients.size(); i++) {
				ClientConnection c = usedClients.get(i);
				try {
					connManager.releaseWithCancel(c);
				}
				catch(JCoException ex) {
					Trace.fireTraceCritical("Exception while releasing connection " + c.getConnectionHandle(), ex);
					// cancel still used connections and keep the first JCoException thrown, but add textual dump of all the further exceptions to it
					if(exception != null) {
						exception = new JCoException(ex.getGroup(), ex.getKey(), exception.getMessage() + JCoRuntime.CRLF + ex.getMessage());
					}
					else {
						exception = ex;
					}
				}
			}
			usedClients.clear();
		}
		// This is thrown only after every client has been released, so one failure does not leave
		// the others held.
		if(exception != null)
			throw exception;
	}

	void reset() {

		synchronized (monitor){
			stateBusy = false;
			allDestionationsStatefulMode = 0;

			// no clients are expected to be held when this method is called
			if(!usedClients.isEmpty() && Trace.isOn(Trace.WARNING, true)) {
				int traceLevel = 4;
				String msg = "[JCoAPI] [JCoAPI] reset context -> context [session ID=" + sessionID + "] is being released, however " + usedClients.size() + " connections are still used and will be canceled";

				if(Trace.isOn(Trace.INFO3)) {
					StringBuilder buf = new StringBuilder(msg);
					traceLevel = 32;
					for(int i = 0; i < usedClients.size(); i++) {
						ClientConnection c = usedClients.get(i);
						// append information on each used client
						buf.append(JCoRuntime.CRLF).append("   ").append(i+1).append(" connection with handle ");
						buf.append(c.getConnectionHandle()).append(" [conv id ").append(c.getConversationID()).append("] ");
						buf.append(c.getHashKey(true));
					}
					msg = buf.toString();
				}

				Trace.fireTrace(traceLevel, msg);
			}

			// An empty map and an empty used list mean there are no connections to close.
			if(connToDest.isEmpty() && usedClients.isEmpty()) // nothing to close
				return;
			try {
				closeConnections();
			}
			catch(Exception ex) {
				Trace.fireTraceCritical(ex.toString());
			}
		}
	}

	/** Counts up the internal stateful counter	for the given destination. If no destination is given all destinations
	* are in stateful mode until end is called the same number as begin has been called.
	*/
	protected void beginSequence(InternalDestination destination)
	{
		DestinationEntry destEntry = null;
		boolean shouldCallContextStarted = false;

		synchronized (monitor){
			// contextStarted is called only on the first begin, when no general or
			// destination-specific state exists yet. If it throws, the counters are left
			// unchanged.
			if( !isInTx() && sessionRef != null)
				shouldCallContextStarted = true;

			if(shouldCallContextStarted)
				try {
					if(Trace.isOn(Trace.PATH))
						Trace.fireTrace(Trace.PATH, "[JCoAPI] Started context for session " + sessionRef.getID());
					sessionRef.contextStarted();
				} catch(RuntimeException re) {
					Trace.fireTrace(Trace.ERROR, "Exception in contextStarted()", re);
					throw re;
				} catch(Error e) {
					Trace.fireTrace(Trace.ERROR, "Error in contextStarted()", e);
					throw e;
				}

			if(destination == null)
				allDestionationsStatefulMode++;
			else {
				destEntry = connToDest.get(destination.getDestinationID());

				// A new entry starts at 1 and later begins add to it. For example, begin, begin,
				// end, end gives 1, 2, 1, 0, and at 0 the entry is removed.
				if(destEntry == null) {
					// client was not allowed to connect yet
					destEntry = new DestinationEntry();
					connToDest.put(destination.getDestinationID(), destEntry);
				}
				else
					destEntry.stateCounter++;
			}

			if(Trace.isOn(Trace.PATH)) {
				StringBuilder sb = new StringBuilder(200);
				sb.append("[JCoAPI] JCoContext.begin/beginSequence on ");
				if(destination == null) {
					sb.append("all destinations");
				}
				else
					sb.append(destination.getDestinationName()).append(" (").append(destination.getDestinationID()).append(")  destination");
				if(sessionRef != null)
					sb.append(" on the context with id ").append(sessionRef.getID());
				else
					sb.append(" on context without id");
				sb.append(" current state counter ");
				if(destination == null) {
					sb.append(allDestionationsStatefulMode);
				}
				else {
					if(destEntry != null)
						sb.append(destEntry.stateCounter);
					else
						sb.append(" error (destination entry was not found)");
				}

				Trace.fireTrace(Trace.PATH, sb.toString());
			}

			// This only traces when another thread holds the context. It never sets the busy flag
			// and never throws.
			checkBusy(false, false);
		}
	}

	/** Counts down the internal stateful coutner. If the counter reaches 0 the states are reset.
	 * @throws JCoException Is cumpolated from closing the connections and deregistering the destination states.
	 */
	protected void endSequence(InternalDestination destination) throws JCoException {

		DestinationEntry destEntry = null;
		// This is captured before any counter changes, so contextFinished fires only when this
		// call moves the context from in-Tx to not in-Tx.
		boolean wasInTx = isInTx();
		JCoException closeException = null;

		synchronized (monitor){
			if(destination == null) {
				// An end without a matching begin drives the counter to -1. That still closes all
				// connections and is then clamped to 0.
				allDestionationsStatefulMode--;

				if(allDestionationsStatefulMode <= 0) {
					// it appears that the counter was not explicitly in stateful mode,
					// because it has been decremented to 0 or below

					try {
						// closeConnections also clears connToDest, so ending general mode ends all
						// destination-specific states as well.
						closeConnections();
					}
					catch(JCoException ex) {
						// This is thrown only after the counter is reset and contextFinished has
						// run.
						closeException = ex; // thrown after the state is reset and the session reference is notified
					}

					allDestionationsStatefulMode = 0; // just a precaution in case of allDestionationsStatefulMode < 0
				}
			}
			else {
				destEntry = connToDest.get(destination.getDestinationID());
				if(destEntry != null) {
					destEntry.stateCounter--;

					// At 0 or below, the held client loses its stateful flag and goes back to the
					// pool, and the entry is dropped.
					if(destEntry.stateCounter <= 0) {
						if(destEntry.conn != null) {
							destEntry.conn.setStateful(false);
							ConnectionManager.getConnectionManager().releaseClient(destEntry.conn);
						}
						connToDest.remove(destination.getDestinationID());
					}
				}
			}

			if(wasInTx && !isInTx() && sessionRef != null){
				if(Trace.isOn(Trace.PATH))
					Trace.fireTrace(Trace.PATH, "[JCoAPI] Finished context for session " + sessionRef.getID());
				sessionRef.contextFinished();
			}

			if(Trace.isOn(Trace.PATH)) {
				StringBuilder sb = new StringBuilder(200);
				sb.append("[JCoAPI] JCoContext.end/endSequence on ");
				if(destination == null) {
					sb.append("all destinations");
				}
				else
					sb.append(destination.getDestinationName()).append(" (").append(destination.getDestinationID());
				sb.append(") destination");
				if(sessionRef != null)
					sb.append(" on the context with id ").append(sessionRef.getID());
				else
					sb.append(" on context without id");
				sb.append(" current state counter ");
				if(destination == null) {
					sb.append(allDestionationsStatefulMode);
				}
				else {
					if(destEntry != null)
						sb.append(destEntry.stateCounter);
					else
						sb.append("error - destination wasn't stateful");
				}

				Trace.fireTrace(Trace.PATH, sb.toString());
			}

			checkBusy(false, false);
			if(closeException != null)
				throw closeException;
		}
	}

	/** Returns whether any destination specific or general stateful mode is active. */
	boolean isInTx() {
		// Any map entry counts, including one created by getConnection in general mode without a
		// begin for that destination.
		boolean inTx = !connToDest.isEmpty() || allDestionationsStatefulMode > 0;
		if(Trace.isOn(Trace.INFO3)) {
			StringBuilder sb = new StringBuilder(200);
			sb.append("[JCoAPI] Context.isInTx() returns ").append(inTx).append(" conn map is");
			if(!connToDest.isEmpty()) {
				sb.append(" not");
			}
			sb.append(" empty and general state counter is ").append(allDestionationsStatefulMode);
			Trace.fireTrace(Trace.INFO3, sb.toString());
		}
		return inTx;
	}

	boolean isInTx(InternalDestination destination) {
		return connToDest.containsKey(destination.getDestinationID());
	}

	private  void checkBusy(boolean setBusy, boolean throwException) throws JCoRuntimeException {
		// Callers hold monitor, which guards stateBusy and the recorded thread.
		if(stateBusy && currentThreadId != Thread.currentThread().getId()) {
			StringBuilder sb = new StringBuilder(200);
			sb.append("The context ");

			if(sessionRef == null){
				sb.append("[thread-local without session id]");
			}
			else {
				sb.append("with the session id [").append(sessionRef.getID()).append("] scope type [").append(scopeType);
			}
			sb.append("] is currently used in thread ").append(currentThreadName);
			sb.append(" [0x").append(Long.toHexString(currentThreadId)).append("].");
			Thread thread = Thread.currentThread();

			sb.append("Current thread is ").append(thread.getName());
			sb.append(" [0x").append(Long.toHexString(thread.getId())).append("].");

			if(Trace.isOn(Trace.ERROR, true)) {
				Trace.fireTrace(Trace.ERROR, "[JCoAPI] " + sb.toString(), true);
			}
			if(throwException) {
				throw new JCoRuntimeException(132, "JCO_ERROR_CONCURRENT_CALL", sb.toString());
			}
		}
		else if(setBusy) {
			stateBusy = true;
			currentThreadName = Thread.currentThread().getName();
			currentThreadId = Thread.currentThread().getId();
		}
	}

	void setServerConnection(ServerConnection serverConnection)
	{
		this.serverConnection = serverConnection;
	}

	void clearServerConnection()
	{
		if(serverConnection != null)
		{
			try
			{
				serverConnection.disconnect();
				// The reference is dropped only after a successful disconnect; on failure it is
				// kept and the error is traced.
				serverConnection = null;
			}
			catch (Exception ex)
			{
				Trace.fireTraceCritical(ex.toString());
			}
		}
	}

	/**
	 * Value object to hold reference to a client and a usage counter for each destination.
	 */
	static class DestinationEntry
	{
		ClientConnection conn;
		/**
		 * Both constructors start the counter at 1, since creating an entry counts as the first
		 * begin.
		 */
		int stateCounter;

		DestinationEntry()
		{
			this.stateCounter = 1;
		}

		DestinationEntry( ClientConnection conn )
		{
			this.conn = conn;
			this.stateCounter = 1;
		}
	}
}
