/*
 * Checks how the file agent's privilege answer affects the plug-in. For dave the answer has
 * enableLogin false: his first login succeeds while his privileges are still unknown, and a login
 * after fetching them fails with errorCode 1. getUserPrivilege reports errorCode 1 both when the
 * agent refuses and when it cannot be reached.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;

public class PrivilegeLoginTest extends ImTestBase {

	@Test
	public void aUserWhosePrivilegesForbidLoginIsRefusedOnceTheyAreKnown() throws Exception {
		loginOk("dave");
		host.call("getUserPrivilege", "{}");
		JSONObject privilege = host.await("uexIM.cbGetUserPrivilege");
		assertEquals(0, privilege.getInt("errorCode"));
		assertFalse(privilege.getJSONObject("privilege").getJSONObject("priviSetting").getJSONObject("loginPrivilege")
				.getBoolean("enableLogin"));
		host.call("logout", "{}");
		host.await("uexIM.cbLogout");

		// Same user and password as the first login; only the fetched privileges differ.
		assertEquals(1, login("dave").getInt("errorCode"));
	}

	@Test
	public void privilegesTheServerRefusesAreAFailure() throws Exception {
		// no user logged in yet: the file agent knows no such user and answers 404
		host.call("getUserPrivilege", "{}");
		assertEquals(1, host.await("uexIM.cbGetUserPrivilege").getInt("errorCode"));

		// and a file agent that can't be reached
		int closed;
		// Binding port 0 takes a free port, and closing the socket frees it again, so nothing
		// should be listening there when the plug-in connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// Only HTTPServer is changed; the XMPP settings from the base class stay in place.
		host.call("setServerConfig", "{\"HTTPServer\":\"http://127.0.0.1:" + closed + "\"}");
		host.await("uexIM.cbSetServerConfig");
		host.call("getUserPrivilege", "{}");
		assertEquals(1, host.await("uexIM.cbGetUserPrivilege").getInt("errorCode"));
	}
}
