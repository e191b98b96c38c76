/*
 * Sends a text and a custom message to bob. It checks what bob receives (text, sender name, mime
 * "text" or "custom", and the serial number as id) and that the local copies are stored as
 * SEND_SENDED in one chat. It then checks that buildMsg returns null for empty or over-long
 * content.
 */
package com.calvodor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Host;
import testkit.Peer;

@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {
	@Test
	public void sendsTextAndCustomMessages() throws Exception {
		Kit kit = new Kit();
		RKCloudChatMessageManager chat = Kit.start("alice", "alice123", kit);
		Peer bob = new Peer(Host.server, "bob", "bob123");

		// Sent to "Bob", the message still lands in chat "bob", where the count of 2 below finds
		// it.
		TextMessage text = TextMessage.buildMsg("Bob", "hello bob");
		chat.sendChatMsg(text, kit);
		assertEquals("ok", kit.result());
		CustomMessage custom = CustomMessage.buildMsg("bob", "{\"card\":1}");
		chat.sendChatMsg(custom, kit);
		assertEquals("ok", kit.result());

		// Waits until bob has two MMS messages, which arrive in send order.
		List<JSONObject> got = Kit.await(bob, "MMS", 2);
		assertEquals("hello bob", got.get(0).getString("text"));
		assertEquals("alice", got.get(0).getString("srcname"));
		assertEquals("text", got.get(0).getString("mime"));
		assertEquals(text.getMsgSerialNum(), got.get(0).getString("id"));
		assertEquals("custom", got.get(1).getString("mime"));
		assertEquals("{\"card\":1}", got.get(1).getString("text"));
		assertEquals(RKCloudChatBaseMessage.MSG_STATUS.SEND_SENDED, chat.queryChatMsg(text.getMsgSerialNum()).getStatus());
		assertEquals(2, chat.queryLocalChatMsgs("bob", 10).size());

		// buildMsg refuses an empty or over-long text
		assertNull(TextMessage.buildMsg("bob", ""));
		// A text of 1025 characters is refused.
		assertNull(TextMessage.buildMsg("bob", new String(new char[1025]).replace('\0', 'x')));
		assertNull(CustomMessage.buildMsg("bob", ""));
	}
}
