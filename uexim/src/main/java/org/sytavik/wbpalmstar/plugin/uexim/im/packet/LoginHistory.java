package org.sytavik.wbpalmstar.plugin.uexim.im.packet;

import java.util.Date;

/**
 * Added to the login presence: the server then delivers the stored messages since a time, or
 * only the newest maxstanzas.
 */
public class LoginHistory extends HistoryElement {

	public static final String NAMESPACE = "urn:uexim:login:history";

	public LoginHistory() {
		super(NAMESPACE);
	}

	public void setSince(Date since) {
		setForward(since);
	}
}
