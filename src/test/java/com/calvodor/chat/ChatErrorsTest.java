package com.calvodor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Host;
import testkit.Peer;

@RunWith(RobolectricTestRunner.class)
public class ChatErrorsTest {
	@Test
	public void reportsUnknownUserMissingFileAndForeignMessage() throws Exception {
		Kit kit = new Kit();
		RKCloudChatMessageManager chat = Kit.start("alice", "alice123", kit);
		Peer bob = new Peer(Host.server, "bob", "bob123");

		// no such user: 5, and the chat made for him is gone
		chat.sendChatMsg(TextMessage.buildMsg("zed", "anyone?"), kit);
		assertEquals("fail 5", kit.result());
		assertNull(chat.queryChat("zed"));

		// a file the server no longer has: 2001
		String id = bob.uid + "-9-000";
		bob.call("pushMessage", "dest", "alice", "type", "MMS", "ptype", "1", "text", "{\"type\":\"MMS\",\"id\":\"" + id
				+ "\",\"mime\":\"file\",\"fid\":987654,\"size\":10,\"filename\":\"gone.txt\",\"time\":1,\"dest\":\"alice\"}");
		RKCloudChatBaseMessage received = (RKCloudChatBaseMessage) Host.take(kit.received);
		chat.downMediaFile(id, kit);
		assertEquals("fail 2001", kit.result());

		// only a message of mine that is being sent can be sent
		chat.sendChatMsg(received, kit);
		assertEquals("fail 3", kit.result());
	}
}
