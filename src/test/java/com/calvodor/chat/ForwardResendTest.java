/*
 * Sends a text and a file to bob. The file fails under a small server limit and is resent once the
 * limit rises, while a resend of a sent text is refused. Both messages are then forwarded to
 * carol.
 */
package com.calvodor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Host;
import testkit.Peer;

@RunWith(RobolectricTestRunner.class)
public class ForwardResendTest {
	@Test
	public void forwardsAndResendsAFailedMessage() throws Exception {
		Kit kit = new Kit();
		RKCloudChatMessageManager chat = Kit.start("alice", "alice123", kit);
		Peer bob = new Peer(Host.server, "bob", "bob123");
		Peer carol = new Peer(Host.server, "carol", "carol123");

		TextMessage text = TextMessage.buildMsg("bob", "pass it on");
		chat.sendChatMsg(text, kit);
		assertEquals("ok", kit.result());
		// a file sent while the server allows less fails, and is sent again once it allows it
		Host.server.config.setProperty("mmsmax", "4000");
		FileMessage file = FileMessage.buildMsg("bob", Kit.file("notes.txt", new byte[5000]).getPath());
		chat.sendChatMsg(file, kit);
		assertEquals("fail 2003", kit.result());
		// The raised limit lets the resend succeed, so the limit is read at send time.
		Host.server.config.setProperty("mmsmax", "1048576");
		chat.reSendChatMsg(file.getMsgSerialNum(), kit);
		assertEquals("ok", kit.result());
		assertEquals(RKCloudChatBaseMessage.MSG_STATUS.SEND_SENDED, chat.queryChatMsg(file.getMsgSerialNum()).getStatus());
		// bob gets two MMS, the text and then the file; the resent file keeps its serial number.
		List<JSONObject> toBob = Kit.await(bob, "MMS", 2);
		assertEquals(file.getMsgSerialNum(), toBob.get(1).getString("id"));
		// only a failed message of mine can be sent again
		chat.reSendChatMsg(text.getMsgSerialNum(), kit);
		// The text was sent, not failed, so the resend fails with 3.
		assertEquals("fail 3", kit.result());

		// "Carol" reaches carol and lands in the same local chat as "carol": 2 messages there.
		chat.forwardChatMsg(text.getMsgSerialNum(), "Carol", kit);
		assertEquals("ok", kit.result());
		chat.forwardChatMsg(file.getMsgSerialNum(), "carol", kit);
		assertEquals("ok", kit.result());
		List<JSONObject> toCarol = Kit.await(carol, "MMS", 2);
		assertEquals("pass it on", toCarol.get(0).getString("text"));
		// A forwarded copy gets a new serial number.
		assertNotEquals(text.getMsgSerialNum(), toCarol.get(0).getString("id"));
		assertEquals("notes.txt", toCarol.get(1).getString("filename"));
		// The forwarded file keeps its name and 5000-byte size.
		assertEquals(5000, toCarol.get(1).getLong("size"));
		assertEquals(2, chat.queryLocalChatMsgs("carol", 10).size());
	}
}
