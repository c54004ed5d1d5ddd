package net.syralia.dbrepl;

import java.io.Serializable;

/**
 * Status change notification for a replication target
 *
 */
class Notification implements Serializable {

	String targetName;
	int status;
	String url;
	
	/**
	 * All fields are package-private and stored as given, including null.
	 */
	public Notification(String targetName, int status, String url) {
		this.targetName = targetName;
		this.status = status;
		this.url = url;
	}

}
