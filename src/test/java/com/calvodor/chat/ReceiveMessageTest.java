/*
 * Checks incoming delivery in two forms. One message comes through the received callback as a
 * single message. Three messages sent while alice's push connection is down come, once the
 * keep-alive alarm reconnects, as one map from chat to message list. The stored chat then counts
 * all four messages as unread and shows the latest one as its last message.
 */
package com.calvodor.chat;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Host;
import testkit.Peer;

@RunWith(RobolectricTestRunner.class)
public class ReceiveMessageTest {
	@Test
	public void receivesOneThenSeveralMessages() throws Exception {
		Kit kit = new Kit();
		RKCloudChatMessageManager chat = Kit.start("alice", "alice123", kit);
		Peer bob = new Peer(Host.server, "bob", "bob123");

		String first = Kit.text(bob, "alice", "one");
		// A single delivery arrives as a message object, while the batch below arrives as a map,
		// which is why the two takes use different casts.
		RKCloudChatBaseMessage message = (RKCloudChatBaseMessage) Host.take(kit.received);
		assertEquals(first, message.getMsgSerialNum());
		assertEquals("bob", message.getChatId());
		assertEquals("one", message.getContent());

		// while the push connection is down three messages queue up; the keep-alive alarm
		// reconnects, and they come in one fetch
		Host.dropPush(Host.server.user("alice"));
		for (String text : new String[] { "two", "three", "four" }) {
			Kit.text(bob, "alice", text);
		}
		Host.fireKeepAliveAlarm();
		@SuppressWarnings("unchecked")
		Map<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> batch = (Map<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>) Host.take(kit.received);
		// The batch holds one chat, bob's, whose list keeps send order, so index 2 is "four".
		List<RKCloudChatBaseMessage> three = batch.values().iterator().next();
		assertEquals("bob", batch.keySet().iterator().next().getChatId());
		assertEquals("four", three.get(2).getContent());

		RKCloudChatBaseChat stored = chat.queryAllChats().get(0);
		assertEquals("bob", stored.getChatId());
		// The one earlier message plus the three in the batch give 4 unread.
		assertEquals(4, stored.getUnReadMsgCnt());
		assertEquals("four", stored.getLastMsgObj().getContent());
		assertEquals(4, chat.queryLocalChatMsgs("bob", 10).size());
		assertEquals(4, chat.getAllUnReadMsgsCount());
	}
}
