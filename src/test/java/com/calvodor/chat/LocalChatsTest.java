/*
 * Checks the local chat list of a logged-in user. Texts from two peers build chats with unread
 * counts, and then pinning, drafts, marking read, deleting one chat and clearing everything are
 * checked through queryAllChats, getAllUnReadMsgsCount and queryLocalChatMsgs. Each assertion
 * reads the state that the earlier calls left, so the steps must stay in this order.
 */
package com.calvodor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Host;
import testkit.Peer;

@RunWith(RobolectricTestRunner.class)
public class LocalChatsTest {
	@Test
	public void keepsTheChatList() throws Exception {
		Kit kit = new Kit();
		RKCloudChatMessageManager chat = Kit.start("alice", "alice123", kit);
		Peer bob = new Peer(Host.server, "bob", "bob123");
		Peer carol = new Peer(Host.server, "carol", "carol123");
		Kit.text(bob, "alice", "b1");
		Kit.text(bob, "alice", "b2");
		Kit.until(() -> chat.getAllUnReadMsgsCount() == 2);
		// Gives carol's message a later time than bob's, so the newest-first order asserted below
		// does not depend on two messages sharing a timestamp.
		Thread.sleep(5);
		Kit.text(carol, "alice", "c1");
		Kit.until(() -> chat.getAllUnReadMsgsCount() == 3);

		List<RKCloudChatBaseChat> chats = chat.queryAllChats();
		assertEquals(2, chats.size());
		assertEquals("carol", chats.get(0).getChatId());
		assertEquals(2, chats.get(1).getUnReadMsgCnt());
		// The id "Bob" still pins the chat "bob", and the pinned chat moves ahead of carol's newer
		// chat.
		chat.setChatIsTop("Bob", true);
		chats = chat.queryAllChats();
		assertEquals("bob", chats.get(0).getChatId());
		assertTrue(chats.get(0).isTop());

		chat.saveDraft("dave", "half a thought");
		// A draft for an unknown id creates a chat entry. It sorts second, behind the pinned bob
		// chat.
		RKCloudChatBaseChat dave = chat.queryAllChats().get(1);
		assertEquals("dave", dave.getChatId());
		assertTrue(((TextMessage) dave.getLastMsgObj()).isDraftMsg());
		assertEquals("half a thought", chat.getDraft("dave"));
		// Reading the draft once consumes it, so the second read gives null.
		assertNull(chat.getDraft("dave"));

		chat.updateMsgsReadedInChat("bob");
		// Bob's two unread messages are cleared, which leaves carol's one.
		assertEquals(1, chat.getAllUnReadMsgsCount());
		chat.deleteChat("carol", false);
		assertEquals(0, chat.getAllUnReadMsgsCount());
		assertEquals(0, chat.queryLocalChatMsgs("carol", 10).size());
		chat.clearChatsAndMsgs(false);
		// The pinned chat and the draft chat are removed too.
		assertEquals(0, chat.queryAllChats().size());
		assertEquals(0, chat.queryLocalChatMsgs("bob", 10).size());
	}
}
