/*
 * Checks refusals and parsing rules. A file too large for the user's privileges ends its send with
 * errorCode 5, and a missing file with 4, both in onSendStatus. A group message sent from the
 * room's own address parses with the room as receiver and an empty sender.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;

public class MessageRulesTest extends ImTestBase {

	@Test
	public void aFileOverThePrivilegeLimitIsRefusedWithError5() throws Exception {
		loginOk("alice");
		// The size limit comes from the privileges, so they are fetched and confirmed before the
		// send.
		host.call("getUserPrivilege", "{}");
		assertEquals(0, host.await("uexIM.cbGetUserPrivilege").getInt("errorCode"));
		File big = File.createTempFile("big", ".bin");
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			// 1024 * 1024 + 1 = 1,048,577 bytes, one past 1 MiB. The length is set without writing
			// any content.
			f.setLength(1024 * 1024 + 1);
		}

		host.call("sendMessage", "{\"imId\":\"bob\",\"msgType\":7,\"fileUrl\":\"" + big.getPath() + "\",\"msgId\":\"b1\"}");

		assertEquals(5, sendResult("b1").getInt("errorCode"));
	}

	@Test
	public void aRoomMessageFromTheRoomItselfHasNoSender() {
		Message notice = new Message("alice@localhost", Message.Type.groupchat);
		notice.setFrom("news@muc.localhost");
		notice.setBody("{\"msgType\":1,\"msgId\":\"n1\",\"content\":\"the room is moving\"}");

		// Parsed directly, with no server or login. The from address has no resource part to take
		// a sender from.
		GroupMsg msg = MessageFactory.parseGroupMsg(notice);

		assertEquals("news", msg.getReceiver());
		assertEquals("", msg.getSender());
		assertEquals("the room is moving", msg.getContent());
	}

	@Test
	public void aMissingFileIsRefusedWithError4() throws Exception {
		loginOk("alice");

		host.call("sendMessage", "{\"imId\":\"bob\",\"msgType\":7,\"fileUrl\":\"/no/such/file.txt\",\"msgId\":\"m1\"}");

		assertEquals(4, sendResult("m1").getInt("errorCode"));
	}
}
