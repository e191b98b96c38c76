/*
 * Checks receipts in both directions. Alice's arrived, read and custom receipts for bob's message
 * reach bob as MRV, MRD and MCS messages. Bob's pushed MRV, MRD and MCS messages change the status
 * and custom receipt of alice's sent message. It also checks that the unread count clears through
 * clearOtherPlatformNewMMSCounts.
 */
package com.calvodor.chat;

import static org.junit.Assert.assertEquals;

import com.calvodor.chat.RKCloudChatBaseMessage.MSG_STATUS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Host;
import testkit.Peer;

@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {
	@Test
	public void receiptsReachTheOtherSide() throws Exception {
		Kit kit = new Kit();
		RKCloudChatMessageManager chat = Kit.start("alice", "alice123", kit);
		Peer bob = new Peer(Host.server, "bob", "bob123");

		// alice's receipts for bob's message reach bob
		Kit.text(bob, "alice", "hi");
		// Taking from the received queue waits for the incoming message, so the receipts below
		// refer to a stored message.
		RKCloudChatBaseMessage his = (RKCloudChatBaseMessage) Host.take(kit.received);
		chat.sendArrivedReceipt(his);
		assertEquals(his.getMsgSerialNum(), Kit.await(bob, "MRV", 1).get(0).getString("id"));
		chat.sendReadedReceipt(his);
		assertEquals(his.getMsgSerialNum(), Kit.await(bob, "MRD", 1).get(0).getString("id"));
		// Sending the read receipt also marks the local copy READED.
		assertEquals(MSG_STATUS.READED, chat.queryChatMsg(his.getMsgSerialNum()).getStatus());
		chat.sendCustomReceipt(his, "burned");
		assertEquals("burned", Kit.await(bob, "MCS", 1).get(0).getString("value"));
		// the read mark for alice's other devices comes back to this one too: the chat is read
		assertEquals(1, chat.getAllUnReadMsgsCount());
		// The unread count stays at 1 after the read receipt. It drops to 0 only once this call's
		// echo arrives and the changed callback reports bob's message id.
		chat.clearOtherPlatformNewMMSCounts("bob");
		assertEquals(his.getMsgSerialNum(), Host.take(kit.changed));
		assertEquals(0, chat.getAllUnReadMsgsCount());

		// bob's receipts for alice's message change its status here
		TextMessage mine = TextMessage.buildMsg("bob", "yo");
		chat.sendChatMsg(mine, kit);
		assertEquals("ok", kit.result());
		// Drops earlier change events, so each take below sees only the change caused by bob's
		// next receipt.
		kit.changed.clear();
		String id = mine.getMsgSerialNum();
		// Bob pushes a receipt whose JSON text names alice's message id. The arrived receipt moves
		// the message to RECEIVE_RECEIVED.
		bob.call("pushMessage", "dest", "alice", "type", "MRV", "ptype", "1", "text", "{\"type\":\"MRV\",\"id\":\"" + id + "\"}");
		assertEquals(id, Host.take(kit.changed));
		assertEquals(MSG_STATUS.RECEIVE_RECEIVED, chat.queryChatMsg(id).getStatus());
		// A read receipt then moves the same message to READED.
		bob.call("pushMessage", "dest", "alice", "type", "MRD", "ptype", "1", "text", "{\"type\":\"MRD\",\"id\":\"" + id + "\"}");
		assertEquals(id, Host.take(kit.changed));
		assertEquals(MSG_STATUS.READED, chat.queryChatMsg(id).getStatus());
		bob.call("pushMessage", "dest", "alice", "type", "MCS", "ptype", "1", "text", "{\"type\":\"MCS\",\"id\":\"" + id + "\",\"value\":\"seen\"}");
		// The custom value is polled from the stored message until it reads "seen".
		Kit.until(() -> "seen".equals(chat.queryChatMsg(id).getCustomReceipt()));
	}
}
