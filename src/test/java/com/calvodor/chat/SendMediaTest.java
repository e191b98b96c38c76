/*
 * Builds image, audio, video and file messages from generated files and sends them to bob. It
 * checks that buildMsg reads their sizes and makes thumbnails, and that bob receives four MMS
 * messages in send order carrying the right width, height, name, duration and size. A file over
 * the server's mmsmax limit fails with 2003 and is kept as SEND_FAILED.
 */
package com.calvodor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Host;
import testkit.Peer;

@RunWith(RobolectricTestRunner.class)
public class SendMediaTest {
	@Test
	public void sendsImageAudioVideoAndFile() throws Exception {
		Kit kit = new Kit();
		RKCloudChatMessageManager chat = Kit.start("alice", "alice123", kit);
		Peer bob = new Peer(Host.server, "bob", "bob123");

		ImageMessage image = ImageMessage.buildMsg("bob", Kit.png("photo.png", 640, 480).getPath());
		assertEquals(640, image.getImageWidth());
		assertEquals(480, image.getImageHeight());
		// buildMsg reads the image size itself and writes a thumbnail file.
		assertTrue(new File(image.getThumbPath()).isFile());
		AudioMessage audio = AudioMessage.buildMsg("Bob", Kit.audio("voice.amr", 5).getPath());
		// The chat id given as "Bob" is stored as "bob".
		assertEquals("bob", audio.getChatId());
		VideoMessage video = VideoMessage.buildMsg("bob", Kit.video("clip.mp4", 3).getPath());
		assertEquals(200, video.getImageWidth());
		assertTrue(new File(video.getThumbPath()).isFile());
		FileMessage file = FileMessage.buildMsg("bob", Kit.file("notes.txt", new byte[5000]).getPath());
		for (RKCloudChatBaseMessage message : new RKCloudChatBaseMessage[] { image, audio, video, file }) {
			chat.sendChatMsg(message, kit);
			assertEquals("ok", kit.result());
		}
		// At least one upload progress callback arrived while the media was sent.
		assertFalse(kit.progress.isEmpty());

		List<JSONObject> got = Kit.await(bob, "MMS", 4);
		// The image's width and height travel inside the JSON string "ext", not as top-level
		// fields.
		JSONObject ext = new JSONObject(got.get(0).getString("ext"));
		assertEquals(640, ext.getInt("width"));
		assertEquals(480, ext.getInt("height"));
		assertEquals("photo.png", got.get(0).getString("filename"));
		assertEquals(5, got.get(1).getInt("duration"));
		assertEquals(3, got.get(2).getInt("duration"));
		assertTrue(got.get(2).getLong("ftid") > 0);
		assertEquals("notes.txt", got.get(3).getString("filename"));
		assertEquals(5000, got.get(3).getLong("size"));
		// The fid bob receives equals the file id the SDK stored after the upload.
		assertEquals(chat.queryChatMsg(file.getMsgSerialNum()).mFileId, got.get(3).getLong("fid"));

		// over the server's size limit: the SDK reports 2003 and keeps the message as failed
		Host.server.config.setProperty("mmsmax", "4000");
		// 4001 bytes is one byte over the 4000 limit just set.
		FileMessage big = FileMessage.buildMsg("bob", Kit.file("big.bin", new byte[4001]).getPath());
		chat.sendChatMsg(big, kit);
		assertEquals("fail 2003", kit.result());
		assertEquals(RKCloudChatBaseMessage.MSG_STATUS.SEND_FAILED, chat.queryChatMsg(big.getMsgSerialNum()).getStatus());
	}
}
