/*
 * Checks session handling through the plug-in's calls and callbacks: login and logout moving the
 * connection status between 1 and 0, a custom alert sound copied from the assets, a second login
 * of the same account reported as a conflict, a rejected password, and the configured HTTP host
 * URL.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.json.JSONObject;
import org.junit.Test;

public class SessionJobsTest extends ImTestBase {

	@Test
	public void loginGoesOnlineAndLogoutGoesOffline() throws Exception {
		loginOk("alice");
		host.call("getConnectionStatus", "{}");
		assertEquals(1, host.await("uexIM.cbGetConnectionStatus").getInt("status"));

		host.call("logout", "{}");
		assertEquals(0, host.await("uexIM.cbLogout").getInt("errorCode"));
		// Logout answers errorCode 0 and also fires offLine, and the status reads 0 only after
		// that.
		host.await("uexIM.offLine");
		host.call("getConnectionStatus", "{}");
		assertEquals(0, host.await("uexIM.cbGetConnectionStatus").getInt("status"));
	}

	@Test
	public void aCustomSoundFromTheAssetsIsCopiedForTheAlerts() throws Exception {
		host.call("login", "{\"imId\":\"alice\",\"imPassword\":\"alice-pw\",\"customSound\":\"ding.mp3\"}");
		host.await("uexIM.cbLogin");
		SharedPreferences info = host.app.getSharedPreferences(IMConfig.SP_NAME, Context.MODE_PRIVATE);
		// The sound is copied after cbLogin has fired, so the test polls the preference in 50 ms
		// steps for up to five seconds.
		long end = System.currentTimeMillis() + 5000;
		while (info.getString(IMConfig.KEY_NOTIFY_CUSTOMSOUND, null) == null && System.currentTimeMillis() < end) {
			host.idle(50);
		}
		// With the default "none", a missing preference fails the name check instead of throwing.
		// The copy must keep the asset's file name and its bytes.
		File copy = new File(info.getString(IMConfig.KEY_NOTIFY_CUSTOMSOUND, "none"));
		assertEquals("ding.mp3", copy.getName());
		assertEquals("a notification sound for the tests\n", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
	}

	@Test
	public void loggingInElsewhereIsReportedAsAConflict() throws Exception {
		loginOk("alice");
		host.await("uexIM.onLine");

		// A second connection for the same account must make the plug-in report errorCode 3 and
		// then go offline.
		XMPPConnection elsewhere = peer("alice");

		assertEquals(3, host.await("uexIM.cbloginConflictOfflineNotify").getInt("errorCode"));
		host.await("uexIM.offLine");
		// a later call does not log the plug-in in again, which would end the other login
		host.call("getRosters", "{}");
		host.await("uexIM.cbGetRostersJson");
		// The other connection must still answer a discovery query, which shows that its login
		// survived.
		ServiceDiscoveryManager.getInstanceFor(elsewhere).discoverItems("localhost");
	}

	@Test
	public void aWrongPasswordIsAFailedLogin() throws Exception {
		host.call("login", "{\"imId\":\"alice\",\"imPassword\":\"nope\"}");
		assertEquals(1, host.await("uexIM.cbLogin").getInt("errorCode"));
	}

	@Test
	public void getIMHostUrlAnswersTheConfiguredHttpServer() throws Exception {
		host.call("getIMHostUrl", "{}");
		JSONObject json = host.await("uexIM.cbGetIMHostUrl");
		// The expected URL is built from the test server's HTTP port on 127.0.0.1.
		assertEquals("http://127.0.0.1:" + server.getHttpPort(), json.getString("url"));
	}
}
