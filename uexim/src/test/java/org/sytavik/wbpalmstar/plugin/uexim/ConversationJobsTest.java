/*
 * Drives the plug-in as alice through the host, while other users act as peer connections that
 * send her chats and room posts. Each test then calls the conversation methods and checks the JSON
 * of their callbacks and the rows stored in the DAOs. Message ids in the bodies let a test wait
 * for a particular arrival before it queries. The timestamps in the bodies decide the order of
 * conversations and which message is a conversation's last.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupMsgDao;

/** The jobs on the stored conversations: lists, unread counts, search, deleting, the blacklist. */
public class ConversationJobsTest extends ImTestBase {

	/** Logs alice in and waits until the login has joined carol's room. */
	private void loginIntoCarolsRoom() throws Exception {
		// Callers set up carol's room before this, because the wait below expects carol's roster
		// status after the login.
		loginOk("alice");
		where("uexIM.cbRosterStatus", "memberId", "carol");
	}

	/**
	 * msgId and text are put into the JSON body unescaped, so they must not contain quotes or
	 * backslashes.
	 */
	private static void post(MultiUserChat room, String msgId, String text, long time) throws Exception {
		room.sendMessage("{\"msgType\":1,\"msgId\":\"" + msgId + "\",\"content\":\"" + text + "\",\"timestamp\":" + time + "}");
	}

	/**
	 * Calls an unread-count method with empty arguments and returns the unreadCount field of its
	 * callback.
	 */
	private int unread(String method, String callback) throws Exception {
		host.call(method, "{}");
		return host.await(callback).getInt("unreadCount");
	}

	@Test
	public void theConversationListCountsUnreadAndMarkingReadClearsThem() throws Exception {
		XMPPConnection bob = peer("bob");
		XMPPConnection carol = peer("carol");
		loginOk("alice");
		say(bob, "alice", "b1", "one", 1000);
		say(bob, "alice", "b2", "two", 2000);
		about("uexIM.onReceiveMsg", "b2");
		say(carol, "alice", "c1", "three", 3000);
		about("uexIM.onReceiveMsg", "c1");

		host.call("getChatListWithLastMsg", "{}");
		JSONArray list = host.await("uexIM.cbGetChatListWithLastMsg").getJSONArray("dataList");
		// carol's conversation comes first because its last message, stamped 3000, is newer than
		// bob's at 2000.
		assertEquals("carol", list.getJSONObject(0).getString("imId"));
		assertEquals("bob", list.getJSONObject(1).getString("imId"));
		assertEquals(2, list.getJSONObject(1).getInt("unreadCount"));
		// bob's two unread messages plus carol's one give 3.
		assertEquals(3, unread("getAllMsgUnreadCount", "uexIM.cbGetAllMsgUnreadCount"));

		host.call("setMarkMsgRead", "{\"imId\":\"bob\",\"msgId\":\"b1\"}");
		// Marking only b1 leaves b2 unread, so bob's count drops from 2 to 1. Leaving out msgId on
		// the next call marks all of bob's messages as read.
		assertEquals(1, host.await("uexIM.cbSetMarkMsgRead").getInt("unreadCount"));
		host.call("setMarkMsgRead", "{\"imId\":\"bob\"}");
		assertEquals(0, host.await("uexIM.cbSetMarkMsgRead").getInt("unreadCount"));
		// Only carol's message is still unread and there are no room messages, so the combined
		// count is 1.
		assertEquals(1, unread("getUserAndGroupAllMsgUnreadCount", "uexIM.cbGetUserAndGroupAllMsgUnreadCount"));
		// The same call is also expected to answer under the callback name with a lower-case get.
		assertTrue(host.saw("uexIM.cbgetUserAndGroupAllMsgUnreadCount"));
	}

	@Test
	public void roomMessagesCountAsGroupUnreadUntilMarkedRead() throws Exception {
		MultiUserChat room = carolsRoom(peer("carol"), "news");
		loginIntoCarolsRoom();
		post(room, "n1", "first", 1000);
		post(room, "n2", "second", 2000);
		about("uexIM.onReceiveGroupMsg", "n2");

		assertEquals(2, unread("getAllGroupMsgUnreadCount", "uexIM.cbGetAllGroupMsgUnreadCount"));
		host.call("setMarkGroupMsgRead", "{\"groupName\":\"news\",\"msgId\":\"n1\"}");
		// Two posts minus the one marked read leaves 1. That is also the combined count, since
		// alice has no unread chats.
		assertEquals(1, host.await("uexIM.cbSetMarkGroupMsgRead").getInt("unreadCount"));
		assertEquals(1, unread("getUserAndGroupAllMsgUnreadCount", "uexIM.cbGetUserAndGroupAllMsgUnreadCount"));
	}

	@Test
	public void searchesMatchWildcardsLiterally() throws Exception {
		XMPPConnection bob = peer("bob");
		MultiUserChat room = carolsRoom(peer("carol"), "deals");
		loginIntoCarolsRoom();
		say(bob, "alice", "s1", "50% off", 1000);
		say(bob, "alice", "s2", "500 offers", 2000);
		about("uexIM.onReceiveMsg", "s2");
		post(room, "s3", "50% more", 3000);
		about("uexIM.onReceiveGroupMsg", "s3");

		host.call("searchMessage", "{\"imId\":\"bob\",\"content\":\"50%\",\"msgCount\":10,\"msgType\":1}");
		JSONArray hits = host.await("uexIM.cbSearchMessage").getJSONArray("dataList");
		// s2's text has 50 followed by another character, so it would match if the % in the search
		// text acted as a wildcard. Only s1 holds a literal "50%".
		assertEquals(1, hits.length());
		assertEquals("s1", hits.getJSONObject(0).getString("msgId"));
		// Search callbacks are also expected under their lower-case spellings.
		assertTrue(host.saw("uexIM.cbsearchMessage"));

		host.call("searchGroupMessage", "{\"groupName\":\"deals\",\"content\":\"50%\",\"msgCount\":10,\"msgType\":1}");
		assertEquals("s3", host.await("uexIM.cbSearchGroupMessage").getJSONArray("dataList").getJSONObject(0).getString("msgId"));
		assertTrue(host.saw("uexIM.cbsearchGroupMessage"));

		host.call("searchAllMessage", "{\"content\":\"50%\",\"msgCount\":10,\"msgType\":1}");
		String all = host.await("uexIM.cbSearchAllMessage").getJSONArray("dataList").toString();
		// The search over all conversations must find both the chat hit and the room hit, s1 and
		// s3, and still leave out s2.
		assertTrue(all, all.contains("\"s1\"") && all.contains("\"s3\"") && !all.contains("\"s2\""));
	}

	@Test
	public void aRoomFileMissingFromDiskIsListedAsNotDownloaded() throws Exception {
		loginOk("alice");
		GroupMsg file = new GroupMsg();
		file.setMsgId("g1");
		file.setReceiver("files");
		file.setSender("carol");
		file.setType(7);
		file.setContent("gone.txt");
		file.setFileDownloadStatus(2);
		file.setCreateTime(1000);
		// The row is written straight through the DAO with download status 2, and no file named
		// gone.txt exists on disk.
		new GroupMsgDao(host.app, "files").addGroupMsg(file);

		host.call("searchGroupMessage", "{\"groupName\":\"files\",\"content\":\"gone\",\"msgType\":7}");
		// The search reports dlstatus 0 for this row, not the stored 2, because the file is
		// absent.
		assertEquals(0, host.await("uexIM.cbSearchGroupMessage").getJSONArray("dataList").getJSONObject(0).getInt("dlstatus"));
	}

	@Test
	public void deletingTheNewestMessageRecountsTheConversation() throws Exception {
		XMPPConnection bob = peer("bob");
		loginOk("alice");
		say(bob, "alice", "d1", "old", 1000);
		say(bob, "alice", "d2", "new", 2000);
		about("uexIM.onReceiveMsg", "d2");
		// After d1 is marked read only d2 is unread, so deleting d2 must bring bob's count to 0
		// and make d1 ("old") the last message.
		host.call("setMarkMsgRead", "{\"imId\":\"bob\",\"msgId\":\"d1\"}");
		host.await("uexIM.cbSetMarkMsgRead");

		host.call("deleteOnlyChatRecord", "{\"imId\":\"bob\",\"msgId\":\"d2\"}");
		assertEquals(0, host.await("uexIM.cbDeleteOnlyChatRecord").getInt("errorCode"));

		host.call("getChatListWithLastMsg", "{}");
		JSONObject bobs = host.await("uexIM.cbGetChatListWithLastMsg").getJSONArray("dataList").getJSONObject(0);
		assertEquals(0, bobs.getInt("unreadCount"));
		assertEquals("old", bobs.getString("content"));
		host.call("deleteOnlyUserChatRecord", "{\"imId\":\"bob\",\"msgId\":\"d1\"}");
		assertEquals(0, host.await("uexIM.cbDeleteOnlyUserChatRecord").getInt("errorCode"));
		host.call("getChatListWithLastMsg", "{}");
		// Deleting bob's only remaining message removes his conversation from the list.
		assertEquals(0, host.await("uexIM.cbGetChatListWithLastMsg").getJSONArray("dataList").length());
	}

	@Test
	public void conversationsAndEverythingCanBeDeleted() throws Exception {
		XMPPConnection bob = peer("bob");
		MultiUserChat room = carolsRoom(peer("carol"), "trash");
		loginIntoCarolsRoom();
		// Each method gets a fresh message whose id is the method's name, so the DAO lookup checks
		// that exactly that message was removed.
		for (String method : new String[] { "deleteChatRecord", "deleteUserChatRecord", "deleteRecord" }) {
			say(bob, "alice", method, "hello", 1000);
			about("uexIM.onReceiveMsg", method);
			host.call(method, "{\"imId\":\"bob\"}");
			// The callback name capitalises the method, e.g. deleteChatRecord answers on
			// uexIM.cbDeleteChatRecord. The exception is deleteRecord, which answers on
			// uexIM.cbdeleteRecord.
			String name = "deleteRecord".equals(method) ? "uexIM.cbdeleteRecord" : "uexIM.cb" + Character.toUpperCase(method.charAt(0))
					+ method.substring(1);
			assertEquals(0, host.await(name).getInt("errorCode"));
			assertNull(new ChatMsgDao(host.app, "bob").getChatMsgById(method));
		}
		post(room, "t1", "one", 1000);
		post(room, "t2", "two", 2000);
		about("uexIM.onReceiveGroupMsg", "t2");
		host.call("deleteOnlyChatGroupRecord", "{\"groupName\":\"trash\",\"msgId\":\"t2\"}");
		assertEquals(0, host.await("uexIM.cbDeleteOnlyChatGroupRecord").getInt("errorCode"));
		host.call("deleteChatGroupRecord", "{\"groupName\":\"trash\"}");
		assertEquals(0, host.await("uexIM.cbDeleteChatGroupRecord").getInt("errorCode"));
		host.call("getChatListWithLastMsg", "{}");
		// t2 was deleted alone and then the whole room record went, and bob's chat was already
		// deleted in the loop, so no conversation is left.
		assertEquals(0, host.await("uexIM.cbGetChatListWithLastMsg").getJSONArray("dataList").length());

		say(bob, "alice", "last", "hello", 1000);
		about("uexIM.onReceiveMsg", "last");
		host.call("deleteAllRecord", "{}");
		assertEquals(0, host.await("uexIM.cbDeleteAllRecord").getInt("errorCode"));
		// deleteAllRecord must also remove a chat message that arrived after the earlier
		// deletions.
		assertNull(new ChatMsgDao(host.app, "bob").getChatMsgById("last"));
		host.call("deleteAllIMCache", "{}");
		assertEquals(0, host.await("uexIM.cbDeleteAllIMCache").getInt("errorCode"));
	}

	@Test
	public void aBlacklistedSendersMessagesAreNotStored() throws Exception {
		XMPPConnection bob = peer("bob");
		XMPPConnection carol = peer("carol");
		loginOk("alice");
		host.call("addToBlackList", "{\"imId\":\"bob\"}");
		assertEquals(0, host.await("uexIM.cbAddToBlackList").getInt("errorCode"));
		host.call("getBlackList", "{}");
		assertEquals("[\"bob\"]", host.await("uexIM.cbGetBlackList").getJSONArray("blackList").toString());

		say(bob, "alice", "x1", "let me in", 1000);
		host.idle(1000);
		say(carol, "alice", "x2", "hi", 2000);
		about("uexIM.onReceiveMsg", "x2");
		// bob's x1 is followed by a one-second idle and by carol's x2. Once x2 has arrived, x1
		// must be neither stored nor present in any script the view ran.
		assertNull(new ChatMsgDao(host.app, "bob").getChatMsgById("x1"));
		assertFalse(host.view.getScripts().toString().contains("x1"));

		// Blacklisting carol while unblocking bob shows that removal works per user: bob's x3 gets
		// through.
		host.call("addToBlackList", "{\"imId\":\"carol\"}");
		host.await("uexIM.cbAddToBlackList");
		host.call("removeFromBlackList", "{\"imId\":\"bob\"}");
		assertEquals(0, host.await("uexIM.cbRemoveFromBlackList").getInt("errorCode"));
		say(bob, "alice", "x3", "now?", 3000);
		about("uexIM.onReceiveMsg", "x3");
		host.call("removeFromBlackList", "{\"imId\":\"carol\"}");
		assertEquals(0, host.await("uexIM.cbRemoveFromBlackList").getInt("errorCode"));
		host.call("getBlackList", "{}");
		// With both users removed the list is empty, and carol's x4 is delivered again.
		assertEquals("[]", host.await("uexIM.cbGetBlackList").getJSONArray("blackList").toString());
		say(carol, "alice", "x4", "and me?", 4000);
		about("uexIM.onReceiveMsg", "x4");
	}
}
