/*
 * Drives sendMessage and downloader end to end against the local IM server, with alice logged into
 * the plug-in and bob on a plain Smack connection. Each test connects bob first, then logs alice
 * in through the base class. Outgoing messages are checked in three places: the onSendStatus
 * callback, the body bob's collector receives, and, for files and images, the bytes served back at
 * /im/FileDownload. Incoming messages are checked through onReceiveMsg and ChatMsgDao. The
 * stored() helper polls the DAO because send and download states are written after their callbacks
 * fire.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatMsgDao;

public class MessageJobsTest extends ImTestBase {

	/**
	 * Builds a bare chat packet to user@localhost with a raw body. No packet ID is set here, so
	 * the msgId the tests look for travels only inside the JSON body.
	 */
	private static Message chat(String to, String body) {
		Message m = new Message(to + "@localhost", Message.Type.chat);
		m.setBody(body);
		return m;
	}

	/**
	 * The message as stored in alice's conversation with bob, read again for up to 5 seconds until
	 * it meets the condition: ChatService stores send and download states on the working thread,
	 * after their callbacks.
	 */
	private ChatMsg stored(String msgId, Predicate<ChatMsg> done) throws Exception {
		// The DAO is keyed by the peer name "bob", so only alice's conversation with bob is
		// searched.
		ChatMsgDao dao = new ChatMsgDao(host.app, "bob");
		long end = System.currentTimeMillis() + 5000;
		ChatMsg msg = dao.getChatMsgById(msgId);
		// Stops once the predicate holds or after 5 seconds. On timeout the last read is returned
		// as it is, and the caller's asserts then show the stale state.
		while (!done.test(msg) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			msg = dao.getChatMsgById(msgId);
		}
		return msg;
	}

	@Test
	public void aTextMessageReachesThePeerAndIsStoredAsSent() throws Exception {
		// The collector is made right after bob logs in, so bob's incoming packets queue up before
		// next() starts polling.
		PacketCollector bobIn = messages(peer("bob"));
		loginOk("alice");

		// msgType 1 is text. The caller picks msgId t1, which later shows up both in bob's body
		// and as the packet ID.
		host.call("sendMessage", "{\"imId\":\"bob\",\"msgType\":1,\"content\":\"hello bob\",\"msgId\":\"t1\"}");

		// Intermediate status-1 callbacks are skipped; only a final one for t1 comes back here.
		JSONObject status = sendResult("t1");
		assertEquals(2, status.getInt("status"));
		assertEquals(0, status.getInt("errorCode"));
		Message got = next(bobIn);
		assertEquals("hello bob", new JSONObject(got.getBody()).getString("content"));
		// The plug-in reuses the caller's msgId as the XMPP packet ID.
		assertEquals("t1", got.getPacketID());
		// Send state 2 in storage matches status 2 in the callback.
		ChatMsg stored = stored("t1", msg -> msg.getSendState() == 2);
		assertEquals("hello bob", stored.getContent());
		assertEquals(2, stored.getSendState());
	}

	@Test
	public void aReceivedMessageIsReportedAndStored() throws Exception {
		XMPPConnection bob = peer("bob");
		// Logs in directly instead of through loginOk, so the login can carry notify_type 2. The
		// notification check below runs under that setting.
		host.call("login", "{\"imId\":\"alice\",\"imPassword\":\"alice-pw\",\"notify_type\":2}");
		assertEquals(0, host.await("uexIM.cbLogin").getInt("errorCode"));

		// Bob sends the same JSON shape the plug-in writes for text. The timestamp 1000 is only a
		// value to carry.
		bob.sendPacket(chat("alice", "{\"msgType\":1,\"msgId\":\"r1\",\"content\":\"hi alice\",\"timestamp\":1000}"));

		// Any onReceiveMsg callbacks for other IDs are passed over until r1 arrives.
		JSONObject json = about("uexIM.onReceiveMsg", "r1");
		assertEquals("hi alice", json.getString("content"));
		assertEquals("bob", json.getString("msgSender"));
		// Read once, without polling: the stored message is expected to be there as soon as its
		// callback is seen.
		assertEquals("hi alice", new ChatMsgDao(host.app, "bob").getChatMsgById("r1").getContent());
		// in the foreground a message is told by a vibration alone, which still needs its small icon
		Notification alert = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(12121);
		assertNotNull(alert.getSmallIcon());
		// the message came through the service's receiver, which only apps signed like this one reach
		for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
			// Each receiver registered for the send action must carry the message permission.
			// Receivers for other actions are ignored.
			if (receiver.getIntentFilter().hasAction(ChatService.INTENT_ACTION_MESSAGE_SEND)) {
				assertEquals(ChatService.PERMISSION_MESSAGE, receiver.broadcastPermission);
			}
		}
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
				host.app.getPackageManager().getPermissionInfo(ChatService.PERMISSION_MESSAGE, 0).getProtection());
	}

	@Test
	public void aFileGoesUpToTheAgentAndComesBackThroughTheDownloader() throws Exception {
		XMPPConnection bob = peer("bob");
		PacketCollector bobIn = messages(bob);
		loginOk("alice");
		File file = File.createTempFile("notes", ".txt");
		byte[] bytes = "the file content".getBytes("UTF-8");
		Files.write(file.toPath(), bytes);

		// msgType 7 is a file. Here fileUrl is a local path, but bob receives a key instead, which
		// the HTTP agent serves.
		host.call("sendMessage", "{\"imId\":\"bob\",\"msgType\":7,\"fileUrl\":\"" + file.getPath() + "\",\"msgId\":\"f1\"}");

		assertEquals(2, sendResult("f1").getInt("status"));
		JSONObject body = new JSONObject(next(bobIn).getBody());
		assertEquals(7, body.getInt("msgType"));
		String key = body.getString("fileUrl");
		// Fetches the upload straight from the server's HTTP port, to check its bytes arrived
		// unchanged.
		try (InputStream in = new URL("http://127.0.0.1:" + server.getHttpPort() + "/im/FileDownload?filename=" + key).openStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}

		// The same body goes back to alice under a new ID, so she receives a file message that
		// points at the uploaded key.
		body.put("msgId", "f2");
		bob.sendPacket(chat("alice", body.toString()));
		assertEquals(7, about("uexIM.onReceiveMsg", "f2").getInt("msgType"));
		host.call("downloader", "{\"imId\":\"bob\",\"msgId\":\"f2\"}");
		JSONObject done = host.await("uexIM.cbDownloader");
		// Reads progress callbacks until percent reaches 100. Every intermediate report must be
		// above 0.
		while (done.getInt("percent") != 100) {
			assertTrue(done.getInt("percent") > 0);
			done = host.await("uexIM.cbDownloader");
		}
		assertEquals(0, done.getInt("errorCode"));
		// resPath is the local file the download wrote; its bytes must equal the upload.
		assertArrayEquals(bytes, Files.readAllBytes(new File(done.getString("resPath")).toPath()));
		// A second callback, spelled in lower case, is also fired. saw() waits up to 5 seconds for
		// it.
		assertTrue(host.saw("uexIM.cbdownloader"));

		// a file that already lies in the chat folder is sent as it is
		File inCache = new File(new File(done.getString("resPath")).getParentFile(), "kept.txt");
		byte[] kept = "kept where it is".getBytes("UTF-8");
		Files.write(inCache.toPath(), kept);
		host.call("sendMessage", "{\"imId\":\"bob\",\"msgType\":7,\"fileUrl\":\"" + inCache.getPath() + "\",\"msgId\":\"f3\"}");
		assertEquals(2, sendResult("f3").getInt("status"));
		// The file that stayed in place must still hold its own bytes after the send.
		assertArrayEquals(kept, Files.readAllBytes(inCache.toPath()));
	}

	@Test
	public void imageVoiceLocationAndCustomMessagesReachThePeerWithTheirType() throws Exception {
		XMPPConnection bob = peer("bob");
		PacketCollector bobIn = messages(bob);
		loginOk("alice");
		// not the original: scaled to 640 wide before the upload, or sent as it is when narrower
		JSONObject image = null;
		// Width 1000 must arrive at 640, and width 8 at 8, as the Math.min below expects. Height
		// is 20 both times.
		for (int width : new int[] { 1000, 8 }) {
			File photo = File.createTempFile("photo", ".png");
			try (FileOutputStream out = new FileOutputStream(photo)) {
				Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// msgType 2 is an image, sent with compressRatio 80. The msgId becomes p1000 or p8
			// from the width.
			host.call("sendMessage", "{\"imId\":\"bob\",\"msgType\":2,\"imageUrl\":\"" + photo.getPath()
					+ "\",\"compressRatio\":80,\"msgId\":\"p" + width + "\"}");
			assertEquals(2, sendResult("p" + width).getInt("status"));
			image = new JSONObject(next(bobIn).getBody());
			assertEquals(2, image.getInt("msgType"));
			try (InputStream in = new URL("http://127.0.0.1:" + server.getHttpPort() + "/im/FileDownload?filename="
					+ image.getString("fileUrl")).openStream()) {
				// Decodes the uploaded image: min(1000, 640) = 640 and min(8, 640) = 8.
				assertEquals(Math.min(width, 640), BitmapFactory.decodeStream(in).getWidth());
			}
		}
		// A three-byte voice file. Only the type and voiceTime are checked on bob's side, not the
		// content.
		File voice = File.createTempFile("voice", ".amr");
		Files.write(voice.toPath(), new byte[] { 1, 2, 3 });

		host.call("sendMessage", "{\"imId\":\"bob\",\"msgType\":3,\"voiceUrl\":\"" + voice.getPath()
				+ "\",\"voiceTime\":3,\"msgId\":\"v1\"}");
		assertEquals(2, sendResult("v1").getInt("status"));
		JSONObject body = new JSONObject(next(bobIn).getBody());
		assertEquals(3, body.getInt("msgType"));
		assertEquals(3, body.getInt("voiceTime"));

		// Type 4 is a location. The latitude comes back as a double, so it is compared within
		// 0.0001.
		host.call("sendMessage", "{\"imId\":\"bob\",\"msgType\":4,\"latitude\":31.2,\"longitude\":121.5,\"msgId\":\"l1\"}");
		assertEquals(2, sendResult("l1").getInt("status"));
		body = new JSONObject(next(bobIn).getBody());
		assertEquals(4, body.getInt("msgType"));
		assertEquals(31.2, body.getDouble("latitude"), 0.0001);

		// Type 11 is custom. Its content is itself JSON, escaped so that it travels as a string.
		host.call("sendMessage", "{\"imId\":\"bob\",\"msgType\":11,\"content\":\"{\\\"card\\\":1}\",\"msgId\":\"c1\"}");
		assertEquals(2, sendResult("c1").getInt("status"));
		assertEquals(11, new JSONObject(next(bobIn).getBody()).getInt("msgType"));

		// the image back under its link and a new name, which nothing here has cached: the download
		// stores the file and makes its thumbnail
		image.put("msgId", "p2").put("fileName", "back.png").put("fileUrl", "http://127.0.0.1:"
				+ server.getHttpPort() + "/im/FileDownload?filename=" + image.getString("fileUrl"));
		bob.sendPacket(chat("alice", image.toString()));
		// thumbnailPath is reported on receipt, before any download. The file only has to exist
		// once the download is done.
		String thumbnail = about("uexIM.onReceiveMsg", "p2").getString("thumbnailPath");
		host.call("downloader", "{\"imId\":\"bob\",\"msgId\":\"p2\"}");
		// Waits until the download status reaches at least 2, then requires it to be exactly 2.
		assertEquals(2, stored("p2", msg -> msg.getFileDownloadStatus() >= 2).getFileDownloadStatus());
		assertTrue(new File(thumbnail).exists());
	}
}
