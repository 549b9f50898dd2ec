/*
 * Round-trips a MeetingRoomVo with name, password and auto-join set through Java serialization
 * into a byte array and back, and checks that all three values are restored.
 */
package org.sytavik.wbpalmstar.plugin.uexYunTongXunIM.VO;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class SerializationTest {

	@Test
	public void meetingRoomKeepsItsValuesThroughSerialization() throws Exception {
		MeetingRoomVo room = new MeetingRoomVo();
		room.setName("weekly");
		room.setPassword("secret");
		room.setAutoJoin("1");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the object stream at the end of this block flushes its buffered data into the
		// byte array before that array is read.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(room);
		}
		MeetingRoomVo copy;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			copy = (MeetingRoomVo) in.readObject();
		}
		assertEquals("weekly", copy.getName());
		assertEquals("secret", copy.getPassword());
		assertEquals("1", copy.getAutoJoin());
	}
}
