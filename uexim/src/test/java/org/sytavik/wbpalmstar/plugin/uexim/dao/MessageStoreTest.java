/*
 * Exercises the message beans and DAOs against Robolectric's application context. It checks that a
 * GroupMsg survives a Parcel round trip, that one search returns matches from both a chat table
 * and a room table, and that the DAOs can write into tables created by hand with an older column
 * set. Messages are built by the message helper, which fills the common ChatMsg fields and returns
 * the same object, so a GroupMsg keeps its own type.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Sets type 1 on every message, and takes and returns the same generic type so that callers
	 * can go on to set GroupMsg fields.
	 */
	private static <T extends ChatMsg> T message(T msg, String id, String receiver, String content, long time) {
		msg.setMsgId(id);
		msg.setReceiver(receiver);
		msg.setContent(content);
		msg.setCreateTime(time);
		msg.setType(1);
		return msg;
	}

	@Test
	public void aGroupMessageKeepsSenderAndRoomNameThroughAParcel() {
		GroupMsg msg = message(new GroupMsg(), "m1", "room1", "hi", 1000L);
		msg.setSender("alice");
		msg.setRoomName("Team");
		Parcel parcel = Parcel.obtain();
		// The message is written with writeParcelable so its class is recorded. The position is
		// rewound to 0 before reading, and the class loader lets readParcelable find GroupMsg.
		parcel.writeParcelable(msg, 0);
		parcel.setDataPosition(0);
		ChatMsg copy = parcel.readParcelable(GroupMsg.class.getClassLoader());
		parcel.recycle();

		// The copy must come back as a GroupMsg, not a plain ChatMsg, with its sender and room
		// name intact.
		assertTrue(copy instanceof GroupMsg);
		assertEquals("alice", ((GroupMsg) copy).getSender());
		assertEquals("Team", ((GroupMsg) copy).getRoomName());
		assertEquals("hi", copy.getContent());
	}

	@Test
	public void searchAllMessageFindsChatAndGroupMessagesInOneQuery() {
		new ChatMsgDao(context, "bob").addMsgRecord(message(new ChatMsg(), "c1", "bob", "lunch at noon", 1000L));
		GroupMsg groupMsg = message(new GroupMsg(), "g1", "room1", "lunch for all", 2000L);
		groupMsg.setSender("carol");
		new GroupMsgDao(context, "room1").addGroupMsg(groupMsg);

		// Both messages contain "lunch". Results come newest first, so g1 at 2000 comes before c1
		// at 1000.
		List<ChatMsg> found = new ChatMsgDao(context, "bob").searchAllMessage(5000L, "lunch", 10, 1);

		assertEquals(2, found.size());
		GroupMsg newest = (GroupMsg) found.get(0);
		assertEquals("g1", newest.getMsgId());
		// A group hit comes back as a GroupMsg whose receiver is the room id and whose sender is
		// the poster.
		assertEquals("carol", newest.getSender());
		assertEquals("room1", newest.getReceiver());
		assertEquals("bob", found.get(1).getReceiver());
		assertEquals("lunch at noon", found.get(1).getContent());
	}

	@Test
	public void aMessageGoesIntoATableMadeBeforeTheLaterColumns() {
		// The tables msg_bob and group_room1 are made by hand with only the listed columns, the
		// group table with sender before content. The DAOs must still insert into them and read
		// from them.
		SQLiteDatabase db = context.openOrCreateDatabase(BaseMsgDbHelper.DB_NAME, Context.MODE_PRIVATE, null);
		String columns = "(_id PRIMARY KEY, content, create_time, longitude, latitude, duration, type, bizcard_uid,"
				+ " is_send_message, msgStatus, voiceStatus, send_state, serverUrl, fileStatus, chatName)";
		db.execSQL("CREATE TABLE msg_bob" + columns);
		db.execSQL("CREATE TABLE group_room1" + columns.replace("content,", "sender, content,"));
		// The database is closed before the DAOs open the same file.
		db.close();
		GroupMsg groupMsg = message(new GroupMsg(), "g1", "room1", "hello all", 2000L);
		groupMsg.setSender("carol");

		// A non-null result from each add marks a successful insert, and c1 must then read back
		// with its content.
		assertNotNull(new ChatMsgDao(context, "bob").addMsgRecord(message(new ChatMsg(), "c1", "bob", "hello", 1000L)));
		assertNotNull(new GroupMsgDao(context, "room1").addGroupMsg(groupMsg));
		assertEquals("hello", new ChatMsgDao(context, "bob").getChatMsgById("c1").getContent());
	}
}
