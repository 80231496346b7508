/*
 * Shares repository objects among destinations through a map from key to a counted reference,
 * guarded by the map's own monitor. getRepository creates one repository per system ID on first
 * use and adds further destinations to an existing AbapRepository's destination list.
 * releaseRepository drops one count and, at zero, removes the entry and destroys the repository.
 * registerRepository adds a repository built elsewhere under its name and refuses duplicates.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.util.CounterReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RepositoryManager {

	private HashMap<String, CounterReference<BasicRepository>> repositories = new HashMap<String, CounterReference<BasicRepository>>(29);

	/**
	 * Uses a double-checked lookup. The first read under the lock skips creation in the common
	 * case, and the second read inside the creating block stops two threads from both adding a
	 * repository for the same system ID.
	 */
	public BasicRepository getRepository(InternalDestination destination) throws JCoException {
		BasicRepository repository = null;
		// Repositories are shared per backend system.
		String key = destination.getSystemID(); 
		CounterReference<BasicRepository> ref = null;
		synchronized (repositories) {
			ref = repositories.get(key);
		}
		if (ref == null) {
			synchronized (repositories) {
				ref = repositories.get(key);
				if (ref == null) {
					Trace.fireTrace(Trace.INFO2, "[JCoAPI] Adding a repository for " + key);
					repository = new AbapRepository(key, destination);
					ref = new CounterReference<BasicRepository>(repository);
					repositories.put(key, ref);
				} else {
					repository = ref.get();
					if (repository instanceof AbapRepository) {
						((AbapRepository) repository).destinationList.addDestination(destination);
					}
				}
			}
		} else {
			repository = ref.get();
			if (repository instanceof AbapRepository) {
				((AbapRepository) repository).destinationList.addDestination(destination);
			}
		}
		return repository;
	}

	public BasicRepository registerRepository(BasicRepository repository) {
		synchronized (repositories) {
			CounterReference<BasicRepository> ref = repositories.get(repository.getName());
			if (ref != null) {
				throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", "Repository "+ repository.getName() + " already registered");
			}
			ref = new CounterReference<BasicRepository>(repository);
			repositories.put(repository.getName(), ref);
			if (Trace.isOn(Trace.INFO)) {
				Trace.fireTrace(Trace.INFO, "[JCoAPI] Registering repository "+repository.getName()); 
			}
			return ref.get();
		}
	}

	public void releaseRepository(RfcDestination destination) {
		if (destination.repository != null) {
			// Besides dropping a count, this removes the destination from an AbapRepository's
			// destination list. The repository is destroyed only when no counts remain.
			String key = destination.repository.getName();
			synchronized (repositories) {
				CounterReference<BasicRepository> ref = repositories.get(key);
				if (ref != null) {
					ref.release();
					if (destination.repository instanceof AbapRepository) {
						((AbapRepository) destination.repository).destinationList.removeDestination(destination);
					}
					if (ref.getCount() == 0) {
						repositories.remove(key);
						destination.repository.destroy();
					}
				}
			}
		}
	}

	public List<String> getRepositoryIDs() {
		synchronized (repositories) {
			// Returns a copy of the keys, so callers iterate without holding the lock.
			return new ArrayList<String>(repositories.keySet());
		}
	}


	/**
	 * Returns null when nothing is stored under the ID.
	 */
	public BasicRepository getRepository(String repositoryID) {
		BasicRepository repository = null;
		CounterReference<BasicRepository> ref = null;
		synchronized (repositories) {
			ref = repositories.get(repositoryID);
		}
		if (ref != null) {
			repository = ref.get(); // lock reference 
			ref.release(); // release local reference
		}
		return repository; // might be null
	}

}
