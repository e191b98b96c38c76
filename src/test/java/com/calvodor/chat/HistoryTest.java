package com.calvodor.chat;

import static org.junit.Assert.assertEquals;

import com.calvodor.chat.interfaces.RKCloudChatResult;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testkit.Host;
import testkit.Peer;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	@Test
	public void pagesOlderMessagesFromTheServer() throws Exception {
		// the conversation took place on alice's other device, which took all its messages
		StandInServer server = Host.server();
		Peer otherDevice = new Peer(server, "alice", "alice123");
		Peer bob = new Peer(server, "bob", "bob123");
		for (int i = 1; i <= 8; i++) {
			Kit.text(i % 4 == 0 ? otherDevice : bob, i % 4 == 0 ? "bob" : "alice", "m" + i);
		}
		otherDevice.fetch();

		Kit kit = new Kit();
		RKCloudChatMessageManager chat = Kit.start("alice", "alice123", kit);
		final BlockingQueue<List<RKCloudChatBaseMessage>> pages = new LinkedBlockingQueue<List<RKCloudChatBaseMessage>>();
		RKCloudChatResult<List<RKCloudChatBaseMessage>> result = new RKCloudChatResult<List<RKCloudChatBaseMessage>>() {
			@Override
			public void onResult(List<RKCloudChatBaseMessage> list) {
				pages.add(list);
			}
		};
		chat.queryChatMsgs("bob", "SINGLE", 0, 5, result);
		List<RKCloudChatBaseMessage> newest = Host.take(pages);
		assertEquals(5, newest.size());
		assertEquals("m4", newest.get(0).getContent());
		assertEquals("m8", newest.get(4).getContent());
		assertEquals(RKCloudChatBaseMessage.MSG_DIRECTION.SEND, newest.get(4).getDirection());
		assertEquals("bob", newest.get(4).getChatId());

		chat.queryChatMsgs("bob", "SINGLE", newest.get(0).getMsgCreasingId(), 5, result);
		List<RKCloudChatBaseMessage> older = Host.take(pages);
		assertEquals(3, older.size());
		assertEquals("m1", older.get(0).getContent());
		assertEquals("m3", older.get(2).getContent());
		// nothing older is left, here or on the server
		chat.queryChatMsgs("bob", "SINGLE", older.get(0).getMsgCreasingId(), 5, result);
		assertEquals(0, Host.take(pages).size());
		assertEquals(8, chat.queryLocalChatMsgs("bob", 20).size());
	}
}
