package com.sap.mw.jco.util;

import com.sap.mw.jco.JCO;

import java.util.Hashtable;

/**
 * Maps threads to the server instance assigned to them.
 */
public class ServerThreadMap {
	/**
	 * Static and keyed by Thread, so all instances share one map. An entry stays until the same
	 * thread calls removeServerThread.
	 */
	private static Hashtable serverThreads = new Hashtable();

	public ServerThreadMap() {
	}

	/**
	 * Assigns the server instance to the current thread.
	 */
	public static void addServerThread(JCO.Server server) {
		// Each thread may hold one server. A second one requires removing the first.
		if (serverThreads.get(Thread.currentThread()) != null) {
			throw new JCO.Exception(106,
			                        "JCO_ERROR_RESOURCE",
			                        "An other server instance already set for the current thread");
		}
		serverThreads.put(Thread.currentThread(), server);
	}

	/**
	 * Removes the server instance assigned to the current thread.
	 */
	public static void removeServerThread() {
		// Removing with no server set is an error, not a no-op.
		if (serverThreads.get(Thread.currentThread()) == null) {
			throw new JCO.Exception(106, "JCO_ERROR_RESOURCE", "No server instance set for the current thread");
		}
		serverThreads.remove(Thread.currentThread());
	}

	/**
	 * Returns the server instance assigned to the current thread.
	 */
	public static JCO.Server getServerObject() {
		JCO.Server server = null;

		// Throws instead of returning null, so callers need not check the result.
		if ((server = (JCO.Server) serverThreads.get(Thread.currentThread())) == null) {
			throw new JCO.Exception(106, "JCO_ERROR_RESOURCE", "No server instance set for the current thread");
		}
		return server;
	}
}
