package com.calvodor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Host;
import testkit.Peer;

@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {
	@Test
	public void invitesKicksTransfersAndQuits() throws Exception {
		Kit kit = new Kit();
		RKCloudChatMessageManager chat = Kit.start("alice", "alice123", kit);
		Peer bob = new Peer(Host.server, "bob", "bob123");
		Peer carol = new Peer(Host.server, "carol", "carol123");
		chat.applyGroup(Arrays.asList("bob", "carol"), "trip", kit);
		String gid = kit.result().substring(3);
		Kit.await(bob, "JMG", 1);

		chat.inviteUsers(gid, Arrays.asList("Alice"), kit);
		assertEquals("fail 2006", kit.result());
		chat.inviteUsers(gid, Arrays.asList("dave"), kit);
		assertEquals("ok", kit.result());
		assertEquals(Arrays.asList("alice", "bob", "carol", "dave"), chat.queryGroupUsers(gid));
		assertEquals(4, chat.queryChat(gid).getUserCounts());
		assertEquals("dave", Kit.await(bob, "JMG", 1).get(0).getString("join"));

		chat.kickUser(gid, "carol", kit);
		assertEquals("ok", kit.result());
		assertEquals(Arrays.asList("alice", "bob", "dave"), chat.queryGroupUsers(gid));
		List<RKCloudChatBaseMessage> tips = chat.queryLocalChatMsgs(gid, 10);
		assertEquals(TipMessage.FLAG_LEAVE_GROUP, tips.get(tips.size() - 1).getExtension());
		JSONObject kicked = Kit.await(carol, "LMG", 1).get(0);
		assertEquals(2, kicked.getInt("ltype"));
		assertEquals("carol", kicked.getString("leave"));

		// a target who is not a member is a parameter error, and the group stays
		chat.kickUser(gid, "yann", kit);
		assertEquals("fail 3", kit.result());
		chat.transferGroup(gid, "yann", kit);
		assertEquals("fail 3", kit.result());
		assertEquals(Arrays.asList("alice", "bob", "dave"), chat.queryGroupUsers(gid));

		chat.transferGroup(gid, "bob", kit);
		assertEquals("ok", kit.result());
		assertEquals("bob", ((GroupChat) chat.queryChat(gid)).getGroupCreater());
		assertEquals("bob", Kit.await(bob, "TRG", 1).get(0).getString("owner"));
		assertEquals(Arrays.asList("alice", "bob", "dave"), chat.queryGroupUsers(gid));
		// no longer the owner: neither kick nor transfer
		chat.kickUser(gid, "dave", kit);
		assertEquals("fail 2027", kit.result());
		chat.transferGroup(gid, "dave", kit);
		assertEquals("fail 2028", kit.result());

		// the new owner removes dave: alice's list follows
		bob.call("kickFromGroup", "gid", gid, "member", "dave");
		kit.event("users " + gid);
		assertEquals(Arrays.asList("alice", "bob"), chat.queryGroupUsers(gid));
		assertEquals(2, chat.queryChat(gid).getUserCounts());

		chat.quitGroup(gid, kit);
		assertEquals("ok", kit.result());
		assertNull(chat.queryChat(gid));
		JSONObject left = Kit.await(bob, "LMG", 1).get(0);
		assertEquals("alice", left.getString("leave"));
		assertEquals(1, left.getInt("ltype"));

		// removed by the owner of another group
		String his = bob.call("createGroup", "gname", "band", "members", "alice,carol").getString("gid");
		kit.event("created " + his);
		bob.call("kickFromGroup", "gid", his, "member", "alice");
		kit.event("removed " + his + " " + RKCloudChatBaseChat.LEAVE_PASSIVE_TYPE);
		assertNull(chat.queryChat(his));

		// an app without a group callback: the owner change is applied and later messages still come
		String crew = bob.call("createGroup", "gname", "crew", "members", "alice,carol").getString("gid");
		kit.event("created " + crew);
		chat.registerRKCloudChatGroupCallBack(null);
		bob.call("transferGroup", "gid", crew, "toname", "carol");
		Kit.until(() -> "carol".equals(((GroupChat) chat.queryChat(crew)).getGroupCreater()));
		String after = Kit.text(bob, "alice", "still there?");
		Kit.until(() -> chat.queryChatMsg(after) != null);
	}
}
