package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;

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
		host.await("uexIM.offLine");
		host.call("getConnectionStatus", "{}");
		assertEquals(0, host.await("uexIM.cbGetConnectionStatus").getInt("status"));
	}

	@Test
	public void loggingInElsewhereIsReportedAsAConflict() throws Exception {
		loginOk("alice");
		host.await("uexIM.onLine");

		peer("alice");

		assertEquals(3, host.await("uexIM.cbloginConflictOfflineNotify").getInt("errorCode"));
		host.await("uexIM.offLine");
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
		assertEquals("http://127.0.0.1:" + server.getHttpPort(), json.getString("url"));
	}
}
