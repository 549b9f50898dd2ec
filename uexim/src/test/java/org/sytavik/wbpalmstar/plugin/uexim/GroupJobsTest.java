/*
 * Checks the plug-in's room methods. Alice's side goes through the host's calls and callbacks,
 * while bob and carol are Smack peers that join, post, invite, decline, kick or destroy rooms on
 * muc.localhost. Rooms alice owns are made with ownRoom, and rooms of others are created from the
 * peer side. Each test then reads the callback JSON, the packets the peers received and the DAOs.
 * Packet collectors are created before the action whose packet they must catch.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.Test;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupJoinDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupMsgDao;

public class GroupJobsTest extends ImTestBase {

	/** The plug-in (alice) creates the room and joins it. */
	private void ownRoom(String room) throws Exception {
		loginOk("alice");
		host.call("createChatGroup", "{\"groupName\":\"" + room + "\",\"groupDes\":\"Team\"}");
		assertEquals(0, host.await("uexIM.cbCreateChatGroup").getInt("errorCode"));
		host.call("joinChatGroup", "{\"groupName\":\"" + room + "\"}");
		assertEquals(0, host.await("uexIM.cbJoinChatGroup").getInt("errorCode"));
	}

	/**
	 * Joins under the given nick with no password and no history request, and waits up to 5000 ms
	 * for the room to answer.
	 */
	private static MultiUserChat join(XMPPConnection conn, String room, String nick) throws Exception {
		MultiUserChat muc = new MultiUserChat(conn, room + "@muc.localhost");
		muc.join(nick, null, null, 5000);
		return muc;
	}

	/**
	 * A raw groupchat packet addressed to the room, whose body is the plug-in's JSON.
	 */
	private static Message groupchat(String room, String body) {
		Message m = new Message(room + "@muc.localhost", Message.Type.groupchat);
		m.setBody(body);
		return m;
	}

	/**
	 * json holds the fields that follow groupName, without braces, e.g.
	 * "msgType":1,"content":"hi".
	 */
	private void sendGroup(String room, String json) throws Exception {
		host.call("sendGroupMessage", "{\"groupName\":\"" + room + "\"," + json + "}");
	}

	@Test
	public void aCreatedAndJoinedRoomIsListedAndRecorded() throws Exception {
		ownRoom("listed");

		host.call("getGroupList", "{}");
		assertTrue(host.await("uexIM.cbGetGroupList").getJSONArray("groupList").toString().contains("\"groupName\":\"listed\""));
		// The group list is also expected under the lower-case callback name.
		assertTrue(host.saw("uexIM.cbgetGroupList"));
		host.call("queryGroupList", "{}");
		assertEquals(0, host.await("uexIM.cbQueryGroupList").getInt("errorCode"));
		// The joined room is also recorded in GroupJoinDao.
		assertTrue(new GroupJoinDao(host.app).getAllJoinedGroup().contains("listed"));
	}

	@Test
	public void groupMessagesGoBothWaysAndJoinsAreReported() throws Exception {
		ownRoom("chat");
		XMPPConnection bob = peer("bob");
		// bob's collector is made before he joins and before alice sends, so her messages to the
		// room can be read from it.
		PacketCollector bobIn = messages(bob);
		join(bob, "chat", "bob");
		// bob's join reaches alice as a roster-status callback with memberId bob and status
		// available.
		JSONObject joined = host.await("uexIM.cbRosterStatus");
		assertEquals("bob", joined.getString("memberId"));
		assertEquals("available", joined.getString("memberStatus"));

		sendGroup("chat", "\"msgType\":1,\"content\":\"hi all\",\"msgId\":\"g1\"");
		assertEquals(2, sendResult("g1").getInt("status"));
		assertEquals("hi all", new JSONObject(next(bobIn).getBody()).getString("content"));

		File file = File.createTempFile("plan", ".txt");
		Files.write(file.toPath(), "plan".getBytes("UTF-8"));
		// A file message names a local path in fileUrl. The send result is 2, like the text
		// message's, and bob sees msgType 7 in the body.
		sendGroup("chat", "\"msgType\":7,\"fileUrl\":\"" + file.getPath() + "\",\"msgId\":\"g3\"");
		assertEquals(2, sendResult("g3").getInt("status"));
		assertEquals(7, new JSONObject(next(bobIn).getBody()).getInt("msgType"));

		// bob posts as a peer. The callback gives his nick as msgSender and the room's local name
		// as groupName, and the message is stored under the room "chat".
		bob.sendPacket(groupchat("chat", "{\"msgType\":1,\"msgId\":\"g2\",\"content\":\"hi alice\"}"));
		JSONObject got = about("uexIM.onReceiveGroupMsg", "g2");
		assertEquals("hi alice", got.getString("content"));
		assertEquals("bob", got.getString("msgSender"));
		assertEquals("chat", got.getString("groupName"));
		assertEquals("hi alice", new GroupMsgDao(host.app, "chat").getGroupMsgById("g2").getContent());
	}

	@Test
	public void anInviteeMayRefuse() throws Exception {
		ownRoom("invite");
		XMPPConnection bob = peer("bob");
		// The collector is made before the invite so that the invitation message is caught.
		PacketCollector bobIn = bob.createPacketCollector(new PacketTypeFilter(Message.class));

		host.call("invite", "{\"groupName\":\"invite\",\"imIds\":[\"bob\"],\"reason\":\"join us\"}");
		Message invitation = (Message) bobIn.nextResult(10000);
		assertTrue(invitation.toXML().contains("<invite"));
		assertTrue(invitation.toXML().contains("join us"));
		// bob declines as a peer with the reason busy, and alice receives onInviteRefused naming
		// the room, the decliner and the reason.
		MultiUserChat.decline(bob, "invite@muc.localhost", "alice@localhost", "busy");

		JSONObject refused = host.await("uexIM.onInviteRefused");
		assertEquals("invite", refused.getString("groupName"));
		assertEquals("bob", refused.getString("imId"));
		assertEquals("busy", refused.getString("reason"));
	}

	@Test
	public void anInvitationIsReportedAndMayBeRefused() throws Exception {
		XMPPConnection carol = peer("carol");
		MultiUserChat room = new MultiUserChat(carol, "carols@muc.localhost");
		room.create("carol");
		// carol's collector is made before alice's refusal so that the decline is caught.
		PacketCollector carolIn = carol.createPacketCollector(new PacketTypeFilter(Message.class));
		loginOk("alice");

		room.invite("alice@localhost", "come in");
		JSONObject invited = host.await("uexIM.onReceiveInvited");
		assertEquals("carols", invited.getString("groupName"));
		assertEquals("carol", invited.getString("inviter"));
		assertEquals("come in", invited.getString("reason"));

		// refuse sends carol a decline message that carries the reason later.
		host.call("refuse", "{\"groupName\":\"carols\",\"inviter\":\"carol\",\"reason\":\"later\"}");
		Message decline = (Message) carolIn.nextResult(10000);
		assertTrue(decline.toXML().contains("<decline"));
		assertTrue(decline.toXML().contains("later"));
	}

	@Test
	public void theOwnerKicksAMember() throws Exception {
		ownRoom("kick");
		XMPPConnection bob = peer("bob");
		join(bob, "kick", "bob");
		PacketCollector bobPresence = bob.createPacketCollector(new PacketTypeFilter(Presence.class));

		host.call("kickFromChatGroup", "{\"groupName\":\"kick\",\"imId\":\"bob\",\"reason\":\"spam\"}");

		assertEquals(0, host.await("uexIM.cbKickFromChatGroup").getInt("errorCode"));
		// alice, as the owner, also gets onKicked naming bob as the kicked user and herself as the
		// actor.
		JSONObject kicked = host.await("uexIM.onKicked");
		assertEquals("bob", kicked.getString("kickName"));
		assertEquals("alice", kicked.getString("actor"));
		// Presences are read until one carries status code 307, the XEP-0045 code for a kicked
		// occupant; each read waits up to 10 seconds.
		Presence presence;
		do {
			presence = (Presence) bobPresence.nextResult(10000);
		} while (!presence.toXML().contains("307"));
	}

	@Test
	public void aKickedUserLosesTheRoomAndCannotSendToIt() throws Exception {
		MultiUserChat room = carolsRoom(peer("carol"), "strict");
		loginOk("alice");
		// the login joins the rooms alice belongs to
		where("uexIM.cbRosterStatus", "memberId", "carol");

		room.kickParticipant("alice", "bye");
		JSONObject kicked = host.await("uexIM.onKicked");
		assertEquals("alice", kicked.getString("kickName"));
		assertEquals("bye", kicked.getString("reason"));

		sendGroup("strict", "\"msgType\":1,\"content\":\"still here?\",\"msgId\":\"k1\"");
		// A send to the room after the kick reports status 3, not the 2 that the sends in the
		// two-way test get.
		assertEquals(3, sendResult("k1").getInt("status"));
	}

	@Test
	public void renamesAreSentAndSeen() throws Exception {
		ownRoom("rename");
		XMPPConnection bob = peer("bob");
		PacketCollector bobIn = messages(bob);
		MultiUserChat bobRoom = join(bob, "rename", "bob");

		// The new title goes in groupDes, and the callback is spelled cbchangeGroupName with a
		// lower-case c.
		host.call("changeGroupName", "{\"groupName\":\"rename\",\"groupDes\":\"Team A\"}");
		assertEquals(0, host.await("uexIM.cbchangeGroupName").getInt("errorCode"));
		// bob receives a notice body with msgType 8 whose groupName field holds the new title, not
		// the room id.
		JSONObject notice = new JSONObject(next(bobIn).getBody());
		assertEquals(8, notice.getInt("msgType"));
		assertEquals("Team A", notice.getString("groupName"));
		// The hosted-room listing is checked only for this room, and only if the room is listed.
		for (HostedRoom hosted : MultiUserChat.getHostedRooms(bob, "muc.localhost")) {
			if (hosted.getJid().equals("rename@muc.localhost")) {
				assertEquals("Team A", hosted.getName());
			}
		}

		host.call("setChatGroupTitle", "{\"groupName\":\"rename\",\"groupDes\":\"Team B\"}");
		assertEquals(0, host.await("uexIM.cbSetChatGroupTitle").getInt("errorCode"));
		assertEquals("Team B", new JSONObject(next(bobIn).getBody()).getString("groupName"));

		// bob sends the same kind of msgType 8 body. In alice's onChangeGroupName the fields are
		// swapped: groupName is the room id "rename" and groupDes is the title "Team C".
		bobRoom.sendMessage("{\"msgType\":8,\"groupName\":\"Team C\"}");
		JSONObject seen = where("uexIM.onChangeGroupName", "msgSender", "bob");
		assertEquals("rename", seen.getString("groupName"));
		assertEquals("Team C", seen.getString("groupDes"));
		assertEquals("bob", seen.getString("msgSender"));
		assertTrue(host.saw("uexIM.cbonchangeGroupName"));
	}

	@Test
	public void subjectAndNicknameChangesAreAnswered() throws Exception {
		ownRoom("topic");

		host.call("changeGroupSubject", "{\"groupName\":\"topic\",\"subject\":\"release\"}");
		assertEquals(0, host.await("uexIM.cbChangeGroupSubject").getInt("errorCode"));
		assertTrue(host.saw("uexIM.cbchangeGroupSubject"));
		host.call("queryGroupSubject", "{\"groupName\":\"topic\"}");
		// The subject is read back through cbqueryGroupSubject, spelled in lower case.
		assertEquals("release", host.await("uexIM.cbqueryGroupSubject").getString("subject"));

		host.call("setNicknameInGroup", "{\"groupName\":\"topic\",\"nickName\":\"Al\"}");
		assertEquals(0, host.await("uexIM.cbSetNicknameInGroup").getInt("errorCode"));
		host.call("queryGroupSubject", "{\"groupName\":\"topic\"}");
		// Changing the nickname must leave the subject as it was.
		assertEquals("release", host.await("uexIM.cbqueryGroupSubject").getString("subject"));
		List<String> occupants = new ArrayList<String>();
		join(peer("bob"), "topic", "bob").getOccupants().forEachRemaining(occupants::add);
		// bob joins afterwards and sees alice under her new nick Al among the room's occupant
		// JIDs.
		assertTrue(occupants.toString(), occupants.contains("topic@muc.localhost/Al"));
	}

	@Test
	public void membersRolesAndAffiliationsAreQueriedAndChanged() throws Exception {
		ownRoom("members");
		XMPPConnection bob = peer("bob");
		// The invite, with an empty reason, is sent before bob joins, and the list below expects
		// him as a member.
		host.call("invite", "{\"groupName\":\"members\",\"imIds\":[\"bob\"],\"reason\":\"\"}");
		join(bob, "members", "bob");
		host.await("uexIM.cbRosterStatus");

		host.call("getGroupMembers", "{\"groupName\":\"members\"}");
		String list = host.await("uexIM.cbGetGroupMembers").getJSONArray("occupantList").toString();
		// Each entry is an object of imId and affiliation, and alice, who created the room, is the
		// owner.
		assertTrue(list, list.contains("{\"imId\":\"alice\",\"affiliation\":\"owner\"}"));
		assertTrue(list, list.contains("{\"imId\":\"bob\",\"affiliation\":\"member\"}"));
		assertTrue(host.saw("uexIM.cbgetGroupMembers"));
		host.call("queryGroupOccupantList", "{\"groupName\":\"members\",\"affiliation\":\"owner\"}");
		// Only alice is an owner, so the filtered list has one entry.
		assertEquals(1, host.await("uexIM.cbQueryGroupOccupantList").getJSONArray("occupantList").length());

		// Affiliation and role changes answer through the call's return value, here true, rather
		// than through a callback.
		assertEquals(Boolean.TRUE, host.call("changeGroupOccupantAffiliation",
				"{\"groupName\":\"members\",\"imId\":\"bob\",\"affiliation\":\"admin\",\"reason\":\"helps\"}"));
		host.call("getGroupMemberRose", "{\"groupName\":\"members\",\"imId\":\"bob\"}");
		assertEquals("admin", host.await("uexIM.cbGetGroupMemberRose").getString("affiliation"));
		assertTrue(host.saw("uexIM.cbgetGroupMemberRose"));
		assertEquals(Boolean.TRUE, host.call("changeGroupOccupantRole",
				"{\"groupName\":\"members\",\"imId\":\"bob\",\"role\":\"visitor\",\"reason\":\"quiet\"}"));
		host.call("queryGroupOccupantInfo", "{\"groupName\":\"members\",\"imId\":\"carol\"}");
		// carol is not in this room, so the occupant query answers with errorCode 1.
		assertEquals(1, host.await("uexIM.cbQueryGroupOccupantInfo").getInt("errorCode"));

		host.call("getGroupInfo", "{\"groupName\":\"members\"}");
		JSONObject info = host.await("uexIM.cbGetGroupInfo");
		assertTrue(info.getJSONArray("owners").toString().contains("alice@localhost"));
		// bob was raised to admin above, so the room info's member list is empty, while owners
		// holds alice's full JID.
		assertTrue(info.getJSONArray("members").length() == 0);
		host.call("getGroupInfo", "{\"groupName\":\"nowhere\"}");
		// A room that does not exist answers with errorCode 1.
		assertEquals(1, host.await("uexIM.cbGetGroupInfo").getInt("errorCode"));
	}

	@Test
	public void aMemberLeavesAnotherUsersRoom() throws Exception {
		MultiUserChat room = carolsRoom(peer("carol"), "desk");
		loginOk("alice");
		host.call("joinChatGroup", "{\"groupName\":\"desk\"}");
		assertEquals(0, host.await("uexIM.cbJoinChatGroup").getInt("errorCode"));

		host.call("leaveChatGroup", "{\"groupName\":\"desk\"}");

		assertEquals(0, host.await("uexIM.cbLeaveChatGroup").getInt("errorCode"));
		// carol's room reports no members once alice has left.
		assertTrue(room.getMembers().isEmpty());
		host.call("getGroupList", "{}");
		assertFalse(host.await("uexIM.cbGetGroupList").getJSONArray("groupList").toString().contains("desk"));
		// Leaving removes the room both from the group list and from GroupJoinDao.
		assertFalse(new GroupJoinDao(host.app).getAllJoinedGroup().contains("desk"));
	}

	@Test
	public void deletingRoomsIsAnsweredAndSeen() throws Exception {
		MultiUserChat room = carolsRoom(peer("carol"), "carolsown");
		loginOk("alice");
		where("uexIM.cbRosterStatus", "memberId", "carol");

		// A room alice creates herself is deleted through the plug-in and answered on
		// cbDeleteChatGroup.
		host.call("createChatGroup", "{\"groupName\":\"doomed\",\"groupDes\":\"Doomed\"}");
		host.await("uexIM.cbCreateChatGroup");
		host.call("deleteChatGroup", "{\"groupName\":\"doomed\"}");
		assertEquals(0, host.await("uexIM.cbDeleteChatGroup").getInt("errorCode"));

		// carol's room, which alice joined at login, is destroyed from carol's side and reported
		// to alice as onDeleteChatGroup.
		room.destroy("over", null);
		assertEquals("carolsown", host.await("uexIM.onDeleteChatGroup").getString("groupName"));
	}
}
