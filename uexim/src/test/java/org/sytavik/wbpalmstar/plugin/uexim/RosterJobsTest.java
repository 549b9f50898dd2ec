/*
 * Exercises addRoster, deleteRoster, getRosters and isExistsBothRoster between alice and peers on
 * plain connections, plus the subscription event alice gets when someone adds her. The roster
 * changes arrive on other threads. The helpers therefore ask again and idle the main looper for
 * 200 ms between tries, giving up after 5 or 10 seconds.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RosterJobsTest extends ImTestBase {

	/**
	 * Every getRosters call must succeed. Each dataList entry holds a full "user" address and a
	 * subscription "type".
	 */
	private JSONArray rosters() throws Exception {
		host.call("getRosters", "{}");
		JSONObject json = host.await("uexIM.cbGetRostersJson");
		assertEquals(0, json.getInt("errorCode"));
		return json.getJSONArray("dataList");
	}

	/**
	 * The subscription type getRosters shows for the user (null: not listed), asking again for up
	 * to 5 seconds while it is not the expected one (Smack applies the server's roster push on
	 * another thread).
	 */
	private String type(String user, String expected) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			String found = null;
			JSONArray list = rosters();
			for (int i = 0; i < list.length(); i++) {
				// Compares full addresses, so user "" looks for "@localhost". If that address is
				// listed twice, the last entry wins.
				if ((user + "@localhost").equals(list.getJSONObject(i).getString("user"))) {
					found = list.getJSONObject(i).getString("type");
				}
			}
			// Returns on a match, or after 5 seconds with whatever was found, leaving the check to
			// the caller's assert.
			if ((expected == null ? found == null : expected.equals(found)) || System.currentTimeMillis() > end) {
				return found;
			}
			host.idle(200);
		}
	}

	/** Asks until both users have each other, for up to 10 seconds. */
	private boolean both(String user) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			host.call("isExistsBothRoster", "{\"imId\":\"" + user + "\"}");
			if (host.await("uexIM.cbIsExistsBothRosterJson").getBoolean("result") || System.currentTimeMillis() > end) {
				// Gives false whenever the deadline has passed, even if this last answer was true.
				return System.currentTimeMillis() <= end;
			}
			host.idle(200);
		}
	}

	@Test
	public void addingAContactThatAddsBackMakesBothAndDeletingRemovesIt() throws Exception {
		XMPPConnection bob = peer("bob");
		loginOk("alice");
		// no name: the server refuses the address "@localhost"
		host.call("addRoster", "{\"imId\":\"\",\"nickName\":\"\"}");
		assertEquals(1, host.await("uexIM.cbAddRosterJson").getInt("errorCode"));
		// No entry may exist for "@localhost" after the refused add.
		assertNull(type("", null));

		host.call("addRoster", "{\"imId\":\"bob\",\"nickName\":\"Bob\"}");
		assertEquals(0, host.await("uexIM.cbAddRosterJson").getInt("errorCode"));
		// bob, online, accepts the request
		assertEquals("to", type("bob", "to"));
		host.call("isExistsBothRoster", "{\"imId\":\"bob\"}");
		// Bob has not added alice yet, so the contact is not "both".
		assertFalse(host.await("uexIM.cbIsExistsBothRosterJson").getBoolean("result"));

		// Bob adds alice back, which should move alice's entry for bob from "to" to "both".
		bob.getRoster().createEntry("alice@localhost", "Alice", null);
		assertTrue(both("bob"));
		assertEquals("both", type("bob", "both"));

		host.call("deleteRoster", "{\"imId\":\"bob\"}");
		assertEquals(0, host.await("uexIM.cbDeleteRosterJson").getInt("errorCode"));
		// After the delete, bob must no longer be listed at all.
		assertNull(type("bob", null));
	}

	@Test
	public void beingAddedByAnotherUserIsReported() throws Exception {
		XMPPConnection carol = peer("carol");
		loginOk("alice");

		carol.getRoster().createEntry("alice@localhost", "Alice", null);

		JSONObject event = host.await("uexIM.onReceiveChatSubscriptionJson");
		JSONObject entry = event.getJSONArray("dataList").getJSONObject(0);
		assertEquals("carol@localhost", entry.getString("user"));
		// Carol subscribed to alice but not the other way round, so alice's side shows "from".
		assertEquals("from", entry.getString("type"));
	}
}
