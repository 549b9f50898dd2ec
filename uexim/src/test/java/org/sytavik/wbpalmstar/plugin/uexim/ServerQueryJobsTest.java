/*
 * Drives the plug-in through host.call and waits for its uexIM callbacks while peer connections
 * play the other users, checking the features whose answers come from the server: stored chat and
 * room history, revoking one-to-one and room messages, user and room masks, and the room trouble,
 * do-not-disturb and shield lists. Each test logs alice in through loginOk before calling the
 * plug-in, and awaits each callback before making the next call. Peers send through say or a
 * MultiUserChat, and their incoming traffic is read with next on a PacketCollector.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatMsgDao;

/** The jobs the server answers: history, revoke, masks and the room do-not-disturb lists. */
public class ServerQueryJobsTest extends ImTestBase {

	@Test
	public void historyComesFromTheServer() throws Exception {
		XMPPConnection bob = peer("bob");
		PacketCollector bobIn = messages(bob);
		MultiUserChat room = new MultiUserChat(bob, "past@muc.localhost");
		room.create("bob");
		// Bob sends three one-to-one messages and three room messages before alice logs in, so
		// alice can only see them through the server's history.
		for (int i = 1; i <= 3; i++) {
			say(bob, "alice", "h" + i, "earlier " + i, System.currentTimeMillis());
			room.sendMessage("{\"msgType\":1,\"msgId\":\"r" + i + "\",\"content\":\"room " + i + "\",\"timestamp\":"
					+ System.currentTimeMillis() + "}");
			// Bob gets his own room message back, and waiting for it keeps the rounds in step, so
			// r1, r2 and r3 go out in order.
			next(bobIn);
		}
		Thread.sleep(50);
		loginOk("alice");

		host.call("getChatList", "{\"imId\":\"bob\"}");
		JSONArray chat = host.await("uexIM.cbGetChatList").getJSONArray("dataList");
		// History comes oldest first: three messages with h1 at index 0 here, and r3 last at index
		// 2 of the room list below.
		assertEquals(3, chat.length());
		assertEquals("h1", chat.getJSONObject(0).getString("msgId"));

		host.call("getGroupChatList", "{\"groupName\":\"past\"}");
		JSONArray group = host.await("uexIM.cbGetGroupChatList").getJSONArray("dataList");
		assertEquals(3, group.length());
		assertEquals("r3", group.getJSONObject(2).getString("msgId"));
	}

	@Test
	public void aRevokedMessageIsSeenByThePeerAndRevokeErrorsAreTold() throws Exception {
		XMPPConnection bob = peer("bob");
		PacketCollector bobIn = messages(bob);
		loginOk("alice");
		host.call("sendMessage", "{\"imId\":\"bob\",\"msgType\":1,\"content\":\"oops\",\"msgId\":\"o1\"}");
		// The send must report status 2, and bob must receive o1, before it is revoked.
		assertEquals(2, sendResult("o1").getInt("status"));
		next(bobIn);

		host.call("revokeChatMessage", "{\"imId\":\"bob\",\"msgId\":\"o1\"}");
		assertEquals(0, host.await("uexIM.cbRevokeChatMessage").getInt("errorCode"));
		// The revoke notice reaches bob as a message whose packet id is the revoked message's id
		// and whose XML carries the urn:xmpp:revoke namespace.
		Message notice = next(bobIn);
		assertEquals("o1", notice.getPacketID());
		assertTrue(notice.toXML().contains("urn:xmpp:revoke"));

		// Revoking the same id a second time must answer errorCode 3, and revoking an id that was
		// never sent must answer errorCode 4.
		host.call("revokeChatMessage", "{\"imId\":\"bob\",\"msgId\":\"o1\"}");
		assertEquals(3, host.await("uexIM.cbRevokeChatMessage").getInt("errorCode"));
		host.call("revokeChatMessage", "{\"imId\":\"bob\",\"msgId\":\"never\"}");
		assertEquals(4, host.await("uexIM.cbRevokeChatMessage").getInt("errorCode"));
	}

	@Test
	public void aRevokeSeenByTheUserMarksTheStoredMessage() throws Exception {
		XMPPConnection bob = peer("bob");
		loginOk("alice");
		say(bob, "alice", "w1", "wrong", System.currentTimeMillis());
		about("uexIM.onReceiveMsg", "w1");

		// Bob revokes w1 with a bare IQ whose only child is the urn:uexim:chat:revoke query,
		// naming the id in its revokeid attribute.
		IQ revoke = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns=\"urn:uexim:chat:revoke\"><item revokeid=\"w1\"/></query>";
			}
		};
		// Sent as a set; the plug-in must report it as an onReceiveMsg with msgType -1 and store
		// type -1 for w1 in bob's chat table.
		revoke.setType(IQ.Type.SET);
		bob.sendPacket(revoke);

		assertEquals("w1", where("uexIM.onReceiveMsg", "msgType", "-1").getString("msgId"));
		assertEquals(-1, new ChatMsgDao(host.app, "bob").getChatMsgById("w1").getType());
	}

	@Test
	public void aRoomMessageCanBeRevoked() throws Exception {
		loginOk("alice");
		host.call("createChatGroup", "{\"groupName\":\"undo\",\"groupDes\":\"Undo\"}");
		host.await("uexIM.cbCreateChatGroup");
		host.call("joinChatGroup", "{\"groupName\":\"undo\"}");
		host.await("uexIM.cbJoinChatGroup");
		XMPPConnection bob = peer("bob");
		PacketCollector bobIn = messages(bob);
		// Bob joins the room, waiting up to 5000 ms, before alice sends, so that his collector
		// receives u1.
		new MultiUserChat(bob, "undo@muc.localhost").join("bob", null, null, 5000);
		host.call("sendGroupMessage", "{\"groupName\":\"undo\",\"msgType\":1,\"content\":\"typo\",\"msgId\":\"u1\"}");
		assertEquals(2, sendResult("u1").getInt("status"));
		next(bobIn);

		host.call("revokeGroupMessage", "{\"groupName\":\"undo\",\"msgId\":\"u1\"}");

		// The answer repeats the revoked msgId next to errorCode 0.
		JSONObject answer = host.await("uexIM.cbRevokeGroupMessage");
		assertEquals(0, answer.getInt("errorCode"));
		assertEquals("u1", answer.getString("msgId"));
		assertTrue(next(bobIn).toXML().contains("urn:xmpp:revoke"));
	}

	/** Both mask lists, as the two methods answer them. */
	private String masks() throws Exception {
		host.call("queryMaskList", "{}");
		String masks = host.await("uexIM.cbQueryMaskList").getJSONArray("maskList").toString();
		host.call("queryGroupMaskList", "{}");
		// The two arrays are joined as strings, so two empty lists read "[][]".
		return masks + host.await("uexIM.cbQueryGroupMaskList").getJSONArray("maskList");
	}

	@Test
	public void aMaskedUserOrRoomIsListedAndItsMessagesStop() throws Exception {
		XMPPConnection bob = peer("bob");
		XMPPConnection carol = peer("carol");
		loginOk("alice");
		assertEquals("[][]", masks());

		// A user is masked by imId and a room by groupName, and both names must then appear in the
		// joined lists.
		host.call("messageMask", "{\"imId\":\"bob\",\"isMask\":true}");
		assertEquals(0, host.await("uexIM.cbMessageMask").getInt("errorCode"));
		host.call("messageMask", "{\"groupName\":\"noisy\",\"isMask\":true}");
		assertEquals(0, host.await("uexIM.cbMessageMask").getInt("errorCode"));
		String masks = masks();
		assertTrue(masks, masks.contains("\"bob\"") && masks.contains("\"noisy\""));
		host.call("isGroupMessageMask", "{\"groupName\":\"noisy\"}");
		assertTrue(host.await("uexIM.cbisGroupMessageMask").getBoolean("isMask"));

		// Bob's m1 is masked. After a second of idling, carol's unmasked m2 still arrives, which
		// shows that delivery works, and no script run in the view may mention m1.
		say(bob, "alice", "m1", "masked", System.currentTimeMillis());
		host.idle(1000);
		say(carol, "alice", "m2", "not masked", System.currentTimeMillis());
		about("uexIM.onReceiveMsg", "m2");
		assertFalse(host.view.getScripts().toString().contains("m1"));

		// Unmasking bob lets m3 through again, and unmasking the room empties both lists back to
		// "[][]".
		host.call("messageMask", "{\"imId\":\"bob\",\"isMask\":false}");
		assertEquals(0, host.await("uexIM.cbMessageMask").getInt("errorCode"));
		say(bob, "alice", "m3", "unmasked", System.currentTimeMillis());
		about("uexIM.onReceiveMsg", "m3");
		host.call("messageMask", "{\"groupName\":\"noisy\",\"isMask\":false}");
		host.await("uexIM.cbMessageMask");
		assertEquals("[][]", masks());
	}

	@Test
	public void theServersDoNotDisturbListSeedsTheLocalOne() throws Exception {
		loginOk("alice");
		// Idles after login so that what the plug-in gets from the server at login is in place
		// before the lists are queried.
		host.idle(1000);

		host.call("queryGroupTroubleList", "{}");
		// Before any local change, the trouble list holds exactly teamroom.
		assertEquals("[\"teamroom\"]", host.await("uexIM.cbQueryGroupTroubleList").getJSONArray("troubleList").toString());
		// Turning quiet on and then off must be reflected by isGroupTrouble after each call.
		host.call("groupTrouble", "{\"groupName\":\"quiet\",\"isTrouble\":true}");
		assertEquals(0, host.await("uexIM.cbgroupTrouble").getInt("errorCode"));
		host.call("isGroupTrouble", "{\"groupName\":\"quiet\"}");
		assertTrue(host.await("uexIM.cbisGroupTrouble").getBoolean("isTrouble"));
		host.call("groupTrouble", "{\"groupName\":\"quiet\",\"isTrouble\":false}");
		host.await("uexIM.cbgroupTrouble");
		host.call("isGroupTrouble", "{\"groupName\":\"quiet\"}");
		assertFalse(host.await("uexIM.cbisGroupTrouble").getBoolean("isTrouble"));

		host.call("queryGroupDontDisturbList", "{}");
		assertEquals("teamroom", host.await("uexIM.cbQueryGroupDontDisturbList").getJSONArray("dontDisturbGroupList")
				.getJSONObject(0).getString("groupName"));
		// The shield list answers under the same dontDisturbGroupList key, with noisyroom first.
		host.call("queryGroupShieldList", "{}");
		assertEquals("noisyroom", host.await("uexIM.cbQueryGroupShieldList").getJSONArray("dontDisturbGroupList")
				.getJSONObject(0).getString("groupName"));
	}
}
