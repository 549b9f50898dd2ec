package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

public class MessageRulesTest extends ImTestBase {

	@Test
	public void aFileOverThePrivilegeLimitIsRefusedWithError5() throws Exception {
		loginOk("alice");
		host.call("getUserPrivilege", "{}");
		assertEquals(0, host.await("uexIM.cbGetUserPrivilege").getInt("errorCode"));
		File big = File.createTempFile("big", ".bin");
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			f.setLength(1024 * 1024 + 1);
		}

		host.call("sendMessage", "{\"imId\":\"bob\",\"msgType\":7,\"fileUrl\":\"" + big.getPath() + "\",\"msgId\":\"b1\"}");

		assertEquals(5, sendResult("b1").getInt("errorCode"));
	}

	@Test
	public void aMissingFileIsRefusedWithError4() throws Exception {
		loginOk("alice");

		host.call("sendMessage", "{\"imId\":\"bob\",\"msgType\":7,\"fileUrl\":\"/no/such/file.txt\",\"msgId\":\"m1\"}");

		assertEquals(4, sendResult("m1").getInt("errorCode"));
	}
}
