/*
 * Fills bob's chat with one received text, two sent messages (a text and a file) and one local
 * note. It then checks queries by chat, type, keyword and serial number, and deleting one message,
 * several messages and all messages in the chat. A second chat with carol checks that the chat
 * list's last message falls back to the newest one still kept after deletions.
 */
package com.calvodor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Host;
import testkit.Peer;

@RunWith(RobolectricTestRunner.class)
public class LocalMessagesTest {
	@Test
	public void queriesAndDeletesMessages() throws Exception {
		Kit kit = new Kit();
		RKCloudChatMessageManager chat = Kit.start("alice", "alice123", kit);
		Peer bob = new Peer(Host.server, "bob", "bob123");
		String pie = Kit.text(bob, "alice", "apple pie");
		// Waits until bob's text is delivered, so it is stored before the messages sent next and
		// stays first in the query order.
		Host.take(kit.received);
		TextMessage tart = TextMessage.buildMsg("bob", "apple tart?");
		FileMessage file = FileMessage.buildMsg("bob", Kit.file("recipe.txt", new byte[100]).getPath());
		for (RKCloudChatBaseMessage message : new RKCloudChatBaseMessage[] { tart, file }) {
			chat.sendChatMsg(message, kit);
			assertEquals("ok", kit.result());
		}
		// The note is only stored locally and never sent. A positive return means it was added.
		assertTrue(chat.addLocalMsg(LocalMessage.buildSendMsg("bob", "a note to self", "alice"), SingleChat.class) > 0);

		List<RKCloudChatBaseMessage> all = chat.queryLocalChatMsgs("bob", 10);
		assertEquals(4, all.size());
		// Messages come oldest first, so the note added last is at index 3.
		assertEquals("LOCAL_TEXT", all.get(3).getType());
		// Only "apple pie" and "apple tart?" count as text. The LOCAL_TEXT note is not included.
		assertEquals(2, chat.queryAllMsgsByType("bob", "text").size());
		assertEquals(file.getMsgSerialNum(), chat.queryAllMsgsByType("bob", "FILE").get(0).getMsgSerialNum());
		// Both hits for "apple" are in bob's chat, so the result is one map whose single list
		// holds two messages.
		List<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>> found = chat.queryMessageKeyWord("apple");
		assertEquals(1, found.size());
		assertEquals(2, found.get(0).values().iterator().next().size());
		assertEquals("apple pie", chat.queryChatMsg(pie).getContent());

		chat.deleteChatMsg("bob", pie, false);
		assertEquals(3, chat.queryLocalChatMsgs("bob", 10).size());
		// The path comes from the stored copy of the file message, which is the one whose file
		// must be removed below.
		String stored = chat.queryChatMsg(file.getMsgSerialNum()).mFilePath;
		assertTrue(new File(stored).isFile());
		// With true, the files on disk are deleted along with the messages, as the assertion that
		// follows checks.
		chat.deleteChatMsgs("bob", Arrays.asList(tart.getMsgSerialNum(), file.getMsgSerialNum()), true);
		assertEquals(1, chat.queryLocalChatMsgs("bob", 10).size());
		assertFalse(new File(stored).exists());
		chat.deleteAllMsgsInChat("bob", false);
		assertEquals(0, chat.queryLocalChatMsgs("bob", 10).size());

		// the chat's last message is the newest one not deleted
		String[] notes = new String[4];
		for (int i = 0; i < notes.length; i++) {
			LocalMessage note = LocalMessage.buildSendMsg("carol", "note " + i, "alice");
			assertTrue(chat.addLocalMsg(note, SingleChat.class) > 0);
			notes[i] = note.getMsgSerialNum();
		}
		// Deleting the newest note makes notes[2] the last message. Deleting notes[1] and notes[2]
		// after that leaves notes[0].
		chat.deleteChatMsgs("carol", Arrays.asList(notes[3]), false);
		assertEquals(notes[2], lastMsg(chat, "carol"));
		chat.deleteChatMsg("carol", notes[1], false);
		chat.deleteChatMsg("carol", notes[2], false);
		assertEquals(notes[0], lastMsg(chat, "carol"));
	}

	/** The serial number of the chat's last message as the chat list shows it. */
	private static String lastMsg(RKCloudChatMessageManager chat, String chatId) {
		// Scans the whole chat list for the id and returns null when no chat matches.
		for (RKCloudChatBaseChat item : chat.queryAllChats()) {
			if (chatId.equals(item.getChatId())) {
				return item.getLastMsgObj().getMsgSerialNum();
			}
		}
		return null;
	}
}
