package com.calvodor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testkit.Host;
import testkit.Peer;

@RunWith(RobolectricTestRunner.class)
public class GroupSyncTest {
	@Test
	public void syncsAndQueriesGroups() throws Exception {
		// alice's other device made one group; carol made one with alice in it
		StandInServer server = Host.server();
		Peer otherDevice = new Peer(server, "alice", "alice123");
		Peer carol = new Peer(server, "carol", "carol123");
		String mine = otherDevice.call("createGroup", "gname", "mine", "members", "dave,bob").getString("gid");
		String hers = carol.call("createGroup", "gname", "hers", "members", "bob,alice").getString("gid");
		otherDevice.fetch();

		Kit kit = new Kit();
		RKCloudChatMessageManager chat = Kit.start("alice", "alice123", kit);
		assertEquals(2, chat.queryAllGroups().size());
		assertEquals(mine, chat.queryAllMyCreatedGroups().get(0).getChatId());
		assertEquals(1, chat.queryAllMyCreatedGroups().size());
		assertEquals(hers, chat.queryAllMyAttendedGroups().get(0).getChatId());
		assertEquals(1, chat.queryAllMyAttendedGroups().size());
		assertEquals(Arrays.asList("alice", "carol", "bob"), chat.queryGroupUsers(hers));
		assertEquals(Arrays.asList("alice", "bob", "dave"), chat.queryGroupUsers(mine));

		chat.queryGroupInfo(hers, kit);
		assertTrue(kit.result().startsWith("ok "));
		GroupChat group = (GroupChat) chat.queryChat(hers);
		assertEquals("hers", group.getGroupName());
		assertEquals("carol", group.getGroupCreater());
		assertEquals(3, group.getUserCounts());
		chat.queryGroupInfo("nosuchgroup", kit);
		assertEquals("fail 2021", kit.result());
	}
}
