/*
 * alice creates a group and checks its name, creator, members, join tip and bob's JMG. A group bob
 * creates then reaches her, and empty or null accounts are refused.
 */
package com.calvodor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Host;
import testkit.Peer;

@RunWith(RobolectricTestRunner.class)
public class GroupCreateTest {
	@Test
	public void createsGroups() throws Exception {
		Kit kit = new Kit();
		RKCloudChatMessageManager chat = Kit.start("alice", "alice123", kit);
		Peer bob = new Peer(Host.server, "bob", "bob123");

		// "Bob" comes out as bob, and alice's own account is not counted twice: members alice,
		// bob, carol, count 3.
		chat.applyGroup(Arrays.asList("Bob", "carol", "alice"), "trip", kit);
		String result = kit.result();
		// The result reads "ok " followed by the group id.
		String gid = result.substring("ok ".length());
		GroupChat group = (GroupChat) chat.queryChat(gid);
		assertEquals("trip", group.getGroupName());
		assertEquals("alice", group.getGroupCreater());
		assertEquals(3, group.getUserCounts());
		assertEquals(Arrays.asList("alice", "bob", "carol"), chat.queryGroupUsers(gid));
		RKCloudChatBaseMessage tip = chat.queryLocalChatMsgs(gid, 10).get(0);
		assertEquals(TipMessage.FLAG_JOIN_GROUP, tip.getExtension());
		JSONObject jmg = Kit.await(bob, "JMG", 1).get(0);
		assertEquals(gid, jmg.getString("group"));
		// The JMG join list omits alice, the creator.
		assertEquals("bob,carol", jmg.getString("join"));

		// a group bob makes with alice reaches her
		String his = bob.call("createGroup", "gname", "bob's", "members", "alice,carol").getString("gid");
		// Waits for the group-created callback of bob's group.
		kit.event("created " + his);
		assertEquals("bob", ((GroupChat) chat.queryChat(his)).getGroupCreater());
		assertEquals("TIP", chat.queryLocalChatMsgs(his, 10).get(0).getType());

		// an empty account fails once with 3
		chat.applyGroup(Arrays.asList("bob", ""), "x", kit);
		assertEquals("fail 3", kit.result());
		chat.applyGroup(Arrays.asList("bob", null), "x", kit);
		assertEquals("fail 3", kit.result());
		// Nothing more arrives within 500 ms, so each failed call reported once.
		assertNull(kit.results.poll(500, TimeUnit.MILLISECONDS));
	}
}
