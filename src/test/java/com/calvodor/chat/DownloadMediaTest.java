/*
 * bob uploads a 300000-byte image without a thumbnail part. alice receives it, fetches the
 * thumbnail on her own, then on request, then the full file. The checks cover the bytes, the
 * READED status, the width from ext, and progress callbacks.
 */
package com.calvodor.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Host;
import testkit.Peer;

@RunWith(RobolectricTestRunner.class)
public class DownloadMediaTest {
	@Test
	public void downloadsThumbnailAndFile() throws Exception {
		Kit kit = new Kit();
		RKCloudChatMessageManager chat = Kit.start("alice", "alice123", kit);
		Peer bob = new Peer(Host.server, "bob", "bob123");

		// bob's client uploads an image as the SDK does, without a thumbnail part: the server
		// serves the image itself as its thumbnail
		byte[] image = new byte[300000];
		// A varying pattern makes any misplaced byte fail the comparison; for example, i = 37
		// gives 259, which wraps to 3.
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 7);
		}
		Map<String, File> files = new LinkedHashMap<String, File>();
		files.put("file", Kit.file("photo.jpg", image));
		String id = bob.uid + "-1-001";
		// The ext JSON carries width 8 and height 6, which the stored message later reports.
		assertEquals(0, Kit.upload(Host.server, bob, "sendMms", files, "dest", "alice", "mime", "image", "id", id, "ext",
				"{\"width\":8,\"height\":6}", "msgsum", "", "filename", "photo.jpg", "size", "300000").getInt("errcode"));

		assertEquals(id, ((RKCloudChatBaseMessage) Host.take(kit.received)).getMsgSerialNum());
		// the thumbnail of a received image is fetched at once
		assertEquals(id, Host.take(kit.changed));
		assertArrayEquals(image, Files.readAllBytes(new File(chat.queryChatMsg(id).mThumbPath).toPath()));

		chat.downThumbImage(id, kit);
		assertEquals("ok", kit.result());
		assertArrayEquals(image, Files.readAllBytes(new File(chat.queryChatMsg(id).mThumbPath).toPath()));
		chat.downMediaFile(id, kit);
		assertEquals("ok", kit.result());
		ImageMessage stored = (ImageMessage) chat.queryChatMsg(id);
		assertArrayEquals(image, Files.readAllBytes(new File(stored.getFilePath()).toPath()));
		// Downloading the file marks the message READED.
		assertEquals(RKCloudChatBaseMessage.MSG_STATUS.READED, stored.getStatus());
		assertEquals(8, stored.getImageWidth());
		// The 300000-byte download reported progress at least once.
		assertFalse(kit.progress.isEmpty());
	}
}
