/*
 * Keeps a bounded list of idle connections to one destination and hands connections out to
 * callers. It opens new connections by cloning a master connection until a peak limit of
 * connections in use is reached. The master connection's monitor guards the idle list, the
 * waiting-thread list and the allocation counts; getClient, releaseClient, clear and isTimedOut
 * all synchronize on it and use wait/notifyAll to pass freed slots to blocked callers. init has to
 * run before connections are handed out, because it connects the master once, takes the backend
 * attributes from it and may put it into the idle list. releaseClient either resets a connection
 * and keeps it idle or closes it, and isTimedOut later closes idle connections older than the
 * expiration time.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.util.LimitedList;
import com.sap.conn.jco.util.ObjectList;

import java.util.List;

public class PoolingFactory extends ClientFactory {

	/**
	 * Upper bound on connections in use at once. setCapacity and setPeakLimit keep it at or above
	 * capacity.
	 */
	private int peakLimit;
	/**
	 * Maximum number of idle connections kept in available; with zero, released connections are
	 * closed instead of kept.
	 */
	private int capacity;
	/**
	 * Time in milliseconds before which isTimedOut skips its scan; each scan moves it forward by
	 * the check period.
	 */
	protected long nextExpirationCheck;

	/**
	 * Idle connections ready for reuse, limited to capacity; every access other than size reads is
	 * made while holding the master monitor.
	 */
	private LimitedList<ClientConnection> available;
	/**
	 * Threads blocked in getClient, in arrival order. The list is created lazily and set back to
	 * null whenever it empties.
	 */
	private ObjectList<Thread> waitingThreads = null;

	private boolean isInitialized = false;

	protected PoolingFactory(InternalDestination destination, boolean repositoryFactory) {
		super(destination, repositoryFactory);
		setDestinationProperties(destination);
	}

	/**
	 * Builds a new master on each call, so updateDestination also replaces the template that
	 * getClient clones. The settings are then reconciled: an expiration time of zero forces
	 * capacity to zero, and a capacity of zero forces the expiration time to zero, so idle
	 * connections are only kept when both are non-zero. Example: capacity 5 with expiration 0
	 * gives capacity 0, and capacity 0 with expiration 60000 gives expiration 0.
	 */
	private void setDestinationProperties(JCoDestination destination) {
		master = (repositoryFactory ? new RepositoryConnection(destination) : new ClientConnection(destination));
		master.pool = this;
		expirationCheckPeriod = destination.getExpirationCheckPeriod();
		expirationTime = destination.getExpirationTime();
		maxGetClientTime = destination.getMaxGetClientTime();
		capacity = destination.getPoolCapacity();
		// setPeakLimit runs first, so a peak limit below the configured capacity trims capacity
		// before setCapacity reads the field. Example: capacity 10 and peak 4 give setCapacity(4)
		// inside setPeakLimit, then setCapacity(4) again below.
		setPeakLimit(destination.getPeakLimit());
		if (expirationTime == 0) {
			setCapacity(0);
		} else {
			setCapacity(capacity);
		}
		if (capacity == 0 && expirationTime != 0) {
			setExpirationTime(0);
		}
	}

	/**
	 * Re-reads all pool settings after the base class has taken the new destination.
	 */
	final void updateDestination(InternalDestination destination) {
		super.updateDestination(destination);
		setDestinationProperties(destination);
	}

	/**
	 * Connects the master once per factory. Later calls return at once, because isInitialized is
	 * checked under the factory's own monitor.
	 */
	protected void init(InternalDestination destination) throws JCoException {
		synchronized (this) {
			if (isInitialized) {
				return;
			}
			master.connect();
			// For client type "E", a ping fetches the partner's codepage, which is written into
			// the master's properties; the middleware is then re-initialized with them.
			boolean toExtern = master.properties.getProperty("jco.client.type", "3").equals("E");
			if (toExtern) {
				try {
					master.ping();
					String partnerCP = master.getAttributes().getPartnerCodepage();
					master.properties.put("jco.client.codepage", partnerCP);
				} catch (JCoException ex) {
					if (ex.getGroup() != 104) {
						throw ex;
					}
					master.properties.put("jco.client.codepage", "4102");
					master.middleware.initialize(master.properties);
					master.connect();
					master.ping();
				}
				master.middleware.initialize(master.properties);
			}
			setAttributes(master.getAttributes());
			attributes.cpicConnection = destination;
			// The connected master becomes the first idle connection unless the pool keeps no idle
			// connections or the type is "E". In those cases it is closed and only serves as the
			// template for clones.
			if (available.getLimit() > 0 && !toExtern) {
				available.push(master.hide());
			} else {
				master.disconnect(true);
			}
			// The runtime-wide idle timeout can only shorten the expiration time. Example: a
			// setting of 30 gives 30000 ms, which replaces an expiration time of 60000 but leaves
			// one of 10000 unchanged.
			if (JCoRuntime.properties.getProperty("jco.client.idle_timeout", null) != null) {
				// idle timeout is configured in seconds
				int idle_timeout = Integer.parseInt(JCoRuntime.properties.getProperty("jco.client.idle_timeout")) * 1000;
				if (getExpirationTime() > idle_timeout) {
					setExpirationTime(idle_timeout);
				}
			}
			isInitialized = true;
		}
		
		lastActiveTimestamp = System.currentTimeMillis();
	}

	public final int getCapacity() {
		return capacity;
	}

	/**
	 * Rejects negative values, then disconnects idle connections taken from the front of the list
	 * until they fit the new limit, and applies that limit. Example: with 6 idle connections and
	 * capacity 4, two are removed and closed. A capacity above the peak limit raises the peak
	 * limit to match.
	 */
	final void setCapacity(int capacity) {
		if (Trace.isOn(Trace.PATH)) {
			Trace.fireTrace(Trace.PATH, new StringBuilder(100).append("[JCoAPI] Pool.setMaxPoolSize(").append(capacity).append(") on pool ").append(destinationId).toString());
		}
		if (capacity < 0) {
			throw new IllegalArgumentException(new StringBuilder(100).append("capacity [").append(capacity).append("] is less than zero").toString());
		}
		synchronized (master) {
			int availableSize = available == null ? 0 : available.size();
			if (capacity < availableSize) {
				int to = availableSize - capacity;
				for (int i = 0; i < to; i++) {
					ClientConnection to_close = available.remove(0);
					try {
						to_close.disconnect(true);
					} catch (JCoException je) { // if not successfully terminated
						// connection is
						// closed anyway
					}
				}
			}
			// allocate new pool with "real" capacity, (limit)!
			if (available == null) {
				available = new LimitedList<ClientConnection>(capacity);
			} else {
				available.setLimit(capacity);
			}
		}
		this.capacity = capacity;
		if (this.capacity > peakLimit) {
			setPeakLimit(this.capacity);
		}
	}

	public final int getPeakLimit() {
		return peakLimit;
	}

	/**
	 * Lowering the peak limit below capacity also lowers capacity, which closes surplus idle
	 * connections. The two setters call each other only to restore peakLimit >= capacity, so the
	 * recursion ends after one step.
	 */
	final void setPeakLimit(int peakLimit) {
		if (Trace.isOn(Trace.PATH)) {
			Trace.fireTrace(Trace.PATH, new StringBuilder(100).append("[JCoAPI] Pool.setPeakLimit(").append(peakLimit).append(") on pool ").append(destinationId).toString());
		}
		this.peakLimit = peakLimit;
		if (this.peakLimit < capacity) {
			setCapacity(this.peakLimit);
		}
	}

	/**
	 * Sums the connections handed out and the idle ones. It reads without the master lock, so the
	 * value can be stale.
	 */
	public final int getCurrentPoolSize() {
		return getNumUsed() + available.size();
	}

	public final int getPooledConnectionCount() {
		return available.size();
	}

	public final int getNumWaitingThreads() {
		return waitingThreads != null ? waitingThreads.size() : 0;
	}

	protected final void clear() {
		// This method closes all idle connections.
		synchronized (master) {
			while (!available.isEmpty()) {
				try {
					available.pop().disconnect(true);
				} catch (JCoException je) {
				}
			}
			lastActiveTimestamp = System.currentTimeMillis();
			// Wakes threads blocked in getClient so they re-check the pool state. A warning is
			// traced because clear frees no connection that is in use.
			if (waitingThreads != null && waitingThreads.size() > 0) {
				if (Trace.isOn(Trace.WARNING)) {
					Trace.fireTrace(Trace.WARNING, new StringBuilder(120).append("[JCoAPI] Warning: Pool.clear() was called, although ").append(waitingThreads.size()).append(" threads are still waiting in getClient().").toString());
				}
				master.notifyAll();
			}
		}
	}

	/**
	 * Hands out a connection in three tiers under the master lock: reuse an idle one if capacity
	 * allows, clone the master while fewer than peakLimit are in use, or wait up to
	 * maxGetClientTime milliseconds for a slot. The liveness check and connect happen after the
	 * lock is dropped, so network calls do not block other callers. If they fail, the slot is
	 * given back.
	 */
	protected ClientConnection getClient() throws JCoException {
		ClientConnection client = null;
		if (Trace.isOn(Trace.PATH)) {
			Trace.fireTrace(Trace.PATH, new StringBuilder(100).append("[JCoAPI] Pool.getClient() on pool ").append(destinationId).append("                 [enter]").toString());
		}
		synchronized (master) {
			if (capacity > 0 && !available.isEmpty()) {
				client = available.pop();
				allocate(client);
			} else if (getNumUsed() < peakLimit) {
				client = master.clone();
				client.pool = this;
				allocate(client);
			} else if (maxGetClientTime > 0) {
				if (Trace.isOn(Trace.INFO)) {
					Trace.fireTrace(Trace.INFO, new StringBuilder("[JCoAPI] Pool.getClient() no connections available ").append("[pool size ").append(getCurrentPoolSize()).append(", max conns ").append(getPeakLimit()).append(", waiting threads ").append(getNumWaitingThreads()).append(", currently used ").append(getNumUsed()).append("]").toString());
				}
				long duration = maxGetClientTime;
				try {
					if (waitingThreads == null) {
						waitingThreads = new ObjectList<Thread>();
					}
					waitingThreads.add(Thread.currentThread());
					long t0;
					while (client == null && duration > 0) {
						t0 = System.currentTimeMillis();
						master.wait(duration);
						// After a wake-up, only the first N waiters in arrival order may claim a
						// slot, where N is the number of free slots. Example: peakLimit 10, 9 in
						// use and 3 waiters give N = 1, so only the head of the list proceeds.
						int num_available = Math.min(peakLimit - getNumUsed(), waitingThreads.size());
						for (int i = 0; i < num_available; i++) {
							if (waitingThreads.get(i) == Thread.currentThread()) {
								waitingThreads.remove(Thread.currentThread());
								if (waitingThreads.size() == 0) { // all threads done => for GC
									waitingThreads = null;
								}
								if (capacity > 0 && !available.isEmpty()) {
									client = available.pop();
									allocate(client);
								} else if (getNumUsed() < peakLimit) {
									client = master.clone();
									client.pool = this;
									allocate(client);
								}
								break;
							}
						}
						// Subtracts the time actually spent, so repeated wake-ups cannot stretch
						// the total wait beyond maxGetClientTime.
						duration -= System.currentTimeMillis() - t0;
					}
					if (client == null) { // timed out => leave the waiting list
						waitingThreads.remove(Thread.currentThread());
						if (waitingThreads.size() == 0) { // all threads done => for GC
							waitingThreads = null;
						}
					}
				} catch (InterruptedException ex) {
					// An interrupt removes this thread from the wait list before failing, so later
					// waiters move up; the interruption is reported as a resource error that
					// carries the cause.
					waitingThreads.remove(Thread.currentThread());
					if (waitingThreads.size() == 0) { // all threads done => for GC
						waitingThreads = null;
					}
					if (Trace.isOn(Trace.WARNING)) {
						Trace.fireTrace(Trace.WARNING, new StringBuilder(100).append("[JCoAPI] Pool.getClient(): wait(").append(duration).append(") caused ").append(ex.toString()).toString());
					}
					throw new JCoException(106, "JCO_ERROR_RESOURCE", ex.toString(), ex);
				}
			}
			if (client == null) {
				lastActiveTimestamp = System.currentTimeMillis();
				JCoException ex = new JCoException(106, "JCO_ERROR_RESOURCE", new StringBuffer("Connection pool ").append(destinationId).append(" is exhausted. The current pool size limit is ").append(peakLimit).append(" connections.").append(JCoRuntime.CRLF).append(describeAllocatedClients(allocated)).toString());

				if (Trace.isOn(Trace.WARNING)) {
					Trace.fireTrace(Trace.WARNING, new StringBuilder(100).append("[JCoAPI] Pool.getClient(): No clients available. ").append(ex.toString()).toString());
				}
				throw ex;
			}
			// Records the highest number of connections in use so far.
			setMaxUsed(getNumUsed());
		}
		try {
			if (client.isValid() && !client.middleware.isAlive(client)) { // no pure ping via ping(), which updates the last used timestamp
				client.disconnect(true);
			}
			if ((client.state & 2) == 0) {
				client.connect();
			}
		} catch (JCoException ex) {
			// A failed liveness check or connect frees the allocated slot and wakes waiters so
			// they can claim it; the exception is then rethrown.
			synchronized (master) {
				deallocate(client);
				master.notifyAll();
			}
			if (Trace.isOn(Trace.WARNING)) {
				Trace.fireTrace(Trace.WARNING, new StringBuilder(100).append("[JCoAPI] Pool.getClient(): ").append(ex.toString()).toString());
			}
			throw ex;
		}
		// Marks the connection as handed out. releaseClient and detachFromPool use this flag to
		// tell an allocated connection from an idle or already released one.
		client.state |= ClientConnection.STATE_USED;
		if (Trace.isOn(Trace.PATH)) {
			Trace.fireTrace(Trace.PATH, new StringBuilder("[JCoAPI] Pool.getClient() returns [").append(client.getConnectionHandle()).append("|").append(client.getConversationID()).append("]     [leave]").toString(),Trace.isOn(Trace.INFO3));
		}
		return client;
	}

	/**
	 * Returns a connection to the pool. A null client is ignored, and a detached one (pool null)
	 * is only disconnected. STATE_USED is cleared under the connection's own lock, so a second
	 * release of the same connection returns early.
	 */
	protected final void releaseClient(ClientConnection client) throws JCoException {
		if (client != null && Trace.isOn(Trace.PATH)) {
			Trace.fireTrace(Trace.PATH, new StringBuilder(100).append("[JCoAPI] Pool.releaseClient([").append(client.getConnectionHandle()).append("]) in pool ").append(destinationId).append(" [pool size ").append(getCurrentPoolSize()).append(", max connections ").append(getPeakLimit()).append(", waiting threads ").append(getNumWaitingThreads()).append(", currently used ").append(getNumUsed()).append("]").toString());
		}
		if (client == null) {
			return;
		} 
		if (client.pool == null) {
			client.disconnect(false);
			return;
		}
		// Check connection state; return if already released or closed.
		synchronized (client) {
			if ((client.state & ClientConnection.STATE_USED) == 0) {
				return;
			}
			client.acquireBusyState("release");
			client.state &= ~ClientConnection.STATE_USED;
		}
		try {
			char partnerType = getAttributes().getPartnerType();
			// A connection is reset for reuse only when the pool keeps idle connections, the
			// partner type is neither 'E' nor 'R', and the connection is alive. Otherwise bit
			// value 2 is cleared and the connection is disconnected. A failed reset disconnects
			// and rethrows, but the finally block still frees the slot.
			if (capacity > 0 && partnerType != 'E' && partnerType != 'R' && client.isAlive()) {
				try {
					client.internalReset();
				} catch (JCoException ex) {
					if (Trace.isOn(Trace.WARNING)) {
						Trace.fireTrace(Trace.WARNING, new StringBuilder(100).append("[JCoAPI] Pool.releaseClient [").append(client.getConnectionHandle()).append("] failed with ").append(ex.toString()).toString());
					}
					client.middleware.disconnect(client);
					throw ex;
				}
			} else {
				client.state &= ~2;
				client.middleware.disconnect(client);
			}
		} finally {
			client.releaseBusyState();
			// Freeing the slot and pushing into available happen in one locked step. Whatever
			// connection push hands back is closed. When the limit is zero, the released
			// connection itself stays in client and is disconnected.
			synchronized (master) {
				deallocate(client);
				if (client.isValid()) {
					if (available.getLimit() > 0) {
						client = available.push(client);
					} // else available pool has been "paused"
					if (client != null) { // even if available.getLimit() > 0:
						// most oldest was displaced
						try {
							client.middleware.disconnect(client);
						} catch (Exception ex) {
						}
					}
				}
				master.notifyAll(); // always notify, because removing from
				// 'allocated' brings at least +1 to capacity.
			}
		}
	}

	/**
	 * Takes an in-use connection out of this pool's accounting without closing it. Afterwards its
	 * pool is null, so a later releaseClient only disconnects it. Connections not marked as used,
	 * or belonging to another pool, are rejected.
	 */
	public void detachFromPool(ClientConnection client) throws JCoException {
		if (client == null || client.pool == null) {
			return;
		}
		if ((client.state & ClientConnection.STATE_USED) == 0) {
			JCoException ex = new JCoException(106, "JCO_ERROR_RESOURCE", new StringBuilder(100).append("A client that is not allocated from pool cannot be detached.").append(JCoRuntime.CRLF).append("Please, use JCO.getClient(String pool) first.").toString());
			if (Trace.isOn(Trace.WARNING)) {
				Trace.fireTrace(Trace.WARNING, new StringBuilder(100).append("[JCoAPI] PoolManager.detachFromPool(): ").append(ex.toString()).toString());
			}
			throw ex;
		}
		if (client.pool != this) {
			JCoException ex = new JCoException(106, "JCO_ERROR_RESOURCE", "A client allocated from pool " + client.pool.getName() + " cannot be detached from " + getName() + '.');
			if (Trace.isOn(Trace.WARNING)) {
				Trace.fireTrace(Trace.WARNING, new StringBuilder(100).append("[JCoAPI] PoolManager.detachFromPool(): ").append(ex.toString()).toString());
			}
			throw ex;
		}
		synchronized (master) {
			deallocate(client);
			client.pool = null;
			client.state &= ~ClientConnection.STATE_USED;
		}
	}

	/**
	 * Adopts a connection into this pool. With allocate true it counts as in use; otherwise it
	 * goes through releaseClient, which returns at once unless its STATE_USED flag is set.
	 */
	protected void attachToPool(ClientConnection client, boolean allocate) throws JCoException {
		client.pool = this;
		synchronized (master) {
			if (allocate) {
				allocate(client);
			} else {
				releaseClient(client);
			}
		}
	}

	// timed out test
	protected final boolean isTimedOut(long now) {
		// Scans at most once per expiration check period; between scans it reports not timed out.
		if (now < nextExpirationCheck) {
			return false;
		}
		boolean isTimedOut = super.isTimedOut(now);
		synchronized (master) {
			int availableSize = available.size();
			if (availableSize > 0) {
				// Removes and closes each idle connection that has been idle longer than
				// expirationTime. Example: with 60000, one last active 70000 ms ago goes and one
				// at 50000 ms stays. The index only advances when nothing was removed, because a
				// removal shifts the later entries down.
				for (int i = 0; i < availableSize;) {
					ClientConnection conn = available.get(i);
					if ((now - conn.last_active_timestamp) > expirationTime) {
						available.remove(i);
						availableSize--;
						try {
							conn.disconnect(true);
						} catch (Exception ex) {
							if (Trace.isOn(Trace.WARNING)) {
								Trace.fireTrace(Trace.WARNING, new StringBuilder(100).append("[JCoAPI] Pool.CheckforTimeout: disconnect caused ").append(ex.toString()).toString());
							}
						}
					} else {
						i++;
					}
				}
				// If any idle connections existed at the scan, the factory is reported as not
				// timed out, whatever the base class returned.
				isTimedOut = false;
			}
		}
		nextExpirationCheck = now + getExpirationCheckPeriod();
		return isTimedOut;
	}
	
	/**
	 * Adds data for idle connections after the base class's data. The idle list is cloned under
	 * the lock and drained outside it, so collecting per-connection data does not hold the pool;
	 * pop returning null ends the loop.
	 */
	void getMonitoredData(List<MonitoredConnectionData> monitoredData) {
		super.getMonitoredData(monitoredData);
		if (available.size() <= 0) {
			return;
		}
		LimitedList<ClientConnection> availableCopy;
		synchronized (master) {
			availableCopy = available.clone();
		}
		ClientConnection conn = availableCopy.pop();
		while (conn != null) {
			MonitoredConnectionData md = conn.getMonitoredData();
			monitoredData.add(md);
			conn = availableCopy.pop();
		}
	}
}
