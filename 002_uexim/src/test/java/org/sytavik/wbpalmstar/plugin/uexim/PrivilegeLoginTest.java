package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

		assertEquals(1, login("dave").getInt("errorCode"));
	}
}
