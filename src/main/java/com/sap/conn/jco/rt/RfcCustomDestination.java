/*
 * Lets a caller adjust logon, SNC and other connection settings of a derived destination by
 * writing "jco.client.*" entries into its properties before first use. The object serves as its
 * own SNC and user-data views. Every setter except setRepositoryDestination first calls
 * checkState, which refuses changes once the destination is initialized. Passing null to the
 * string setters removes the entry.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoCustomDestination;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;

import java.util.Properties;

public final class RfcCustomDestination extends RfcCustomizedDestination implements JCoCustomDestination.SncConfigurationData, JCoCustomDestination.UserData, JCoCustomDestination {
	
	protected RfcCustomDestination(String name, Properties properties, RfcDestination parent) {
		super(name, properties, "custom destination", parent);
	}
	
	/**
	 * Returns this object, so SNC changes made through the view go into the same properties and
	 * meet the same state check.
	 */
	@Override
	public JCoCustomDestination.SncConfigurationData getSNCConfiguration() {
		return this;
	}

	@Override
	public JCoCustomDestination.UserData getUserLogonData() {
		return this;
	}
	
	/**
	 * Throws once isInitialized is set, since a connected destination's parameters must not
	 * change; the message points callers to creating a new instance.
	 */
	private void checkState() {
		if (isInitialized) {
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE", "Destination instance is already connected to a backend, hence changes in the destination parameters are not allowed. " +
					"If you need to change a setting, create a new instance with createCustomDestination().");
		}
	}
	
	@Override
	public void setCodepage(String codepage) {
		checkState();
		if (codepage != null) {
			properties.put("jco.client.codepage", codepage);
		} else {
			properties.remove("jco.client.codepage");
		}
	}
	
	@Override
	public void setTrace(boolean trace) {
		checkState();
		properties.put("jco.client.trace", trace ? "1" : "0");
	}
	
	@Override
	public void setUseSapGui(boolean useSapGui) {
		checkState();
		// Stores true as "2" and false as "0".
		properties.put("jco.client.use_sapgui", useSapGui ? "2" : "0");
	}
	
	@Override
	public void setRepositoryDestination(JCoDestination destination) throws JCoException {
		if (destination == null) {
			properties.remove("jco.destination.repository_destination");
			repositoryDestination = null;
			repository = null;
			return;
		}
		if (!(destination instanceof InternalDestination)) {
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Only destination instances that have been created by the JCo runtime are allowed. Passed destination "+destination.getDestinationName()+" is an instance of class "+destination.getClass().getName());
		}		
		InternalDestination repoDest = ((InternalDestination) destination).getRepositoryDestination();
		if (repoDest == null || repoDest.getType() != '3') {
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Only destinations whose repository destinations refer to an SAP AS ABAP system are allowed. " +
					"Passed destination "+destination.getDestinationName()+(repoDest != null ? " with repository destination "+repoDest.getDestinationName() : "")+" is invalid");
		}
		if (repoDest != repositoryDestination) {
			properties.put("jco.destination.repository_destination", repoDest.getDestinationName());
			repositoryDestination = repoDest;
			repository = null;
		} 
	}

	@Override
	public void setSncLibrary(String sncLibrary) {
		checkState();
		if (sncLibrary != null) {
			properties.put("jco.client.snc_lib", sncLibrary);
		} else {
			properties.remove("jco.client.snc_lib");
		}
	}
	
	@Override
	public void setSncMode(String sncMode) {
		checkState();
		// Accepts only "1" and "0"; any other non-null value throws, and null removes the setting.
		if ("1".equals(sncMode) || "0".equals(sncMode)) {
			properties.put("jco.client.snc_mode", sncMode);
		} else if (sncMode != null) {
			throw new IllegalArgumentException("sncMode must be 1 or 0");
		} else {
			properties.remove("jco.client.snc_mode");
		}
	}
	
	@Override
	public void setSncMyName(String sncMyName) {
		checkState();
		if (sncMyName != null) {
			properties.put("jco.client.snc_myname", sncMyName);
		} else {
			properties.remove("jco.client.snc_myname");
		}
	}
	
	@Override
	public void setSncPartnerName(String sncPartnerName) {
		checkState();
		if (sncPartnerName != null) {
			properties.put("jco.client.snc_partnername", sncPartnerName);
		} else {
			properties.remove("jco.client.snc_partnername");
		}
	}
	
	@Override
	public void setSncQOP(String sncQOP) {
		checkState();
		if (sncQOP == null) {
			properties.remove("jco.client.snc_qop");
		} else {
			// Accepts exactly one digit, such as "8"; values like "10" or "a" throw.
			if (sncQOP.length() != 1 || !Character.isDigit(sncQOP.charAt(0))) {
				throw new IllegalArgumentException("sncQOP must be in range [0..9]");
			}
			properties.put("jco.client.snc_qop", sncQOP);
		}
	}
	
	@Override
	public void setAliasUser(String aliasUser) {
		checkState();
		if (aliasUser != null) {
			properties.put("jco.client.alias_user", aliasUser);
		} else {
			properties.remove("jco.client.alias_user");
		}
	}
	
	@Override
	public void setClient(String client) {
		checkState();
		if (client != null) {
			properties.put("jco.client.client", client);
		} else {
			properties.remove("jco.client.client");
		}
	}
	
	@Override
	public void setLanguage(String lang) {
		checkState();
		if (lang != null) {
			properties.put("jco.client.lang", lang);
		} else {
			properties.remove("jco.client.lang");
		}
	}
	
	@Override
	public void setPassword(String passwd) {
		checkState();
		if (passwd != null) {
			properties.put("jco.client.passwd", passwd);
		} else {
			properties.remove("jco.client.passwd");
		}
	}
	
	@Override
	public void setUser(String user) {
		checkState();
		if (user != null) {
			properties.put("jco.client.user", user);
		} else {
			properties.remove("jco.client.user");
		}
	}
	
	@Override
	public void setSSOTicket(String base64CodedSSOTicket) {
		checkState();
		if (base64CodedSSOTicket != null) {
			properties.put("jco.client.mysapsso2", base64CodedSSOTicket);
		} else {
			properties.remove("jco.client.mysapsso2");
		}
		// The flag is set even when the ticket is removed, recording that the ticket setting
		// changed.
		updateSSOTicket = true;
	}
	
	@Override
	public void setX509Certificate(String base64CodedCertificate) {
		checkState();
		if (base64CodedCertificate != null) {
			properties.put("jco.client.x509cert", base64CodedCertificate);
		} else {
			properties.remove("jco.client.x509cert");
		}
		// Like the ticket flag, this is set on removal as well as on a new value.
		updateX509Certificate = true;
	}
	
	@Override
	public void setLogonCheck(int lcheck) {
		checkState();
		// Only 0 is stored explicitly; any other value removes the entry.
		if (lcheck == 0) {
			properties.put("jco.client.lcheck", "0");
		} else {
			properties.remove("jco.client.lcheck");
		}
	}
	
	@Override
	public void requestSSOTicket(boolean request) {
		checkState();
		// Stores true as "1"; false removes the entry.
		if (request) {
			properties.put("jco.client.getsso2", "1");
		} else {
			properties.remove("jco.client.getsso2");
		}
	}	
}
