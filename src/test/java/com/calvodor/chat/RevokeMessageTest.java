/*
 * Checks revoking in both directions. Alice's own revoke marks her message MESSAGE_REVOKE and
 * sends bob an MSR naming it, and a second revoke fails with 3. Bob's revoke turns alice's copy
 * revoked and clears it from the unread count, even with no received-message callback registered.
 * When the server's revoke interval has passed, the revoke fails with 2007 and the message stays
 * sent.
 */
package com.calvodor.chat;

import static org.junit.Assert.assertEquals;

import com.calvodor.chat.RKCloudChatBaseMessage.MSG_STATUS;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Host;
import testkit.Peer;

@RunWith(RobolectricTestRunner.class)
public class RevokeMessageTest {
	@Test
	public void revokesOnBothSides() throws Exception {
		Kit kit = new Kit();
		RKCloudChatMessageManager chat = Kit.start("alice", "alice123", kit);
		Peer bob = new Peer(Host.server, "bob", "bob123");

		TextMessage mine = TextMessage.buildMsg("bob", "oops");
		chat.sendChatMsg(mine, kit);
		assertEquals("ok", kit.result());
		chat.revokeMessage(mine.getMsgSerialNum(), kit);
		// A successful revoke changes the stored status before the result is checked.
		assertEquals("ok", kit.result());
		assertEquals(MSG_STATUS.MESSAGE_REVOKE, chat.queryChatMsg(mine.getMsgSerialNum()).getStatus());
		JSONObject msr = Kit.await(bob, "MSR", 1).get(0);
		assertEquals(mine.getMsgSerialNum(), msr.getString("revokeid"));
		// a revoked message cannot be revoked again
		chat.revokeMessage(mine.getMsgSerialNum(), kit);
		assertEquals("fail 3", kit.result());

		// bob takes back what he sent: alice's copy turns revoked and no longer counts as unread
		String his = Kit.text(bob, "alice", "never mind");
		Host.take(kit.received);
		assertEquals(1, chat.getAllUnReadMsgsCount());
		// Drops earlier change events, so the take below sees only the one caused by the revoke.
		kit.changed.clear();
		// Each revoke notice from bob needs its own message id ("-2-000" here, "-3-000" later),
		// and revokeid names the message being taken back.
		assertEquals(0, bob.call("revokeMessage", "dst", "alice", "id", bob.uid + "-2-000", "revokeid", his).getInt("errcode"));
		assertEquals(his, Host.take(kit.changed));
		assertEquals(MSG_STATUS.MESSAGE_REVOKE, chat.queryChatMsg(his).getStatus());
		// Polled, since the unread count may settle after the change callback has fired.
		Kit.until(() -> chat.getAllUnReadMsgsCount() == 0);

		// an app without a received-message callback: the revoke notice is applied and later messages still come
		chat.registerRKCloudChatReceivedMsgCallBack(null);
		String gone = Kit.text(bob, "alice", "scratch that");
		// With no received callback registered, arrival is seen only by polling the stored
		// message.
		Kit.until(() -> chat.queryChatMsg(gone) != null);
		assertEquals(0, bob.call("revokeMessage", "dst", "alice", "id", bob.uid + "-3-000", "revokeid", gone).getInt("errcode"));
		Kit.until(() -> chat.queryChatMsg(gone).getStatus() == MSG_STATUS.MESSAGE_REVOKE);
		String after = Kit.text(bob, "alice", "read this one");
		Kit.until(() -> chat.queryChatMsg(after) != null);
		// Restores the callback, so later sends report through the kit again.
		chat.registerRKCloudChatReceivedMsgCallBack(kit);

		// past the revoke time the server refuses: 2007
		Host.server.config.setProperty("revinter", "0");
		TextMessage late = TextMessage.buildMsg("bob", "too late");
		chat.sendChatMsg(late, kit);
		assertEquals("ok", kit.result());
		// With revinter at 0, waiting just over a second puts the message outside the allowed
		// revoke time.
		Thread.sleep(1100);
		chat.revokeMessage(late.getMsgSerialNum(), kit);
		assertEquals("fail 2007", kit.result());
		// The refused revoke leaves the message in SEND_SENDED.
		assertEquals(MSG_STATUS.SEND_SENDED, chat.queryChatMsg(late.getMsgSerialNum()).getStatus());
	}
}
