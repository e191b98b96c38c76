package com.calvodor.chat;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Host;
import testkit.Peer;

@RunWith(RobolectricTestRunner.class)
public class GroupMessagesTest {
	@Test
	public void everyMemberGetsGroupMessages() throws Exception {
		Kit kit = new Kit();
		RKCloudChatMessageManager chat = Kit.start("alice", "alice123", kit);
		Peer bob = new Peer(Host.server, "bob", "bob123");
		Peer carol = new Peer(Host.server, "carol", "carol123");
		chat.applyGroup(Arrays.asList("bob", "carol"), "trip", kit);
		String gid = kit.result().substring(3);

		TextMessage text = TextMessage.buildMsg(gid, "@bob bring the map");
		text.setAtUser("[\"bob\"]");
		chat.sendChatMsg(text, kit);
		assertEquals("ok", kit.result());
		ImageMessage image = ImageMessage.buildMsg(gid, Kit.png("map.png", 30, 20).getPath());
		chat.sendChatMsg(image, kit);
		assertEquals("ok", kit.result());
		for (Peer member : new Peer[] { bob, carol }) {
			List<JSONObject> got = Kit.await(member, "GMG", 2);
			assertEquals(gid, got.get(0).getString("group"));
			assertEquals("@bob bring the map", got.get(0).getString("text"));
			assertEquals("[\"bob\"]", got.get(0).getString("remind"));
			assertEquals("image", got.get(1).getString("mime"));
			assertEquals(30, new JSONObject(got.get(1).getString("ext")).getInt("width"));
		}

		// bob's message to all reaches alice in the group
		String id = bob.uid + "-5-000";
		bob.call("sendGroupMessage", "gid", gid, "mime", "text", "id", id, "ext", "", "msgsum", "", "text", "on my way", "remind", "all");
		TextMessage received = (TextMessage) Host.take(kit.received);
		assertEquals(id, received.getMsgSerialNum());
		assertEquals(gid, received.getChatId());
		assertEquals("bob", received.getSender());
		assertEquals("all", received.getAtUser());
		assertEquals(4, chat.queryLocalChatMsgs(gid, 10).size());
	}
}
