/*
 * As creator, alice changes a group's name, description and invite authority. Each change answers
 * "ok gid", is stored locally and reaches bob as CMG or GUP. On bob's group, his changes reach
 * her, and she may not change invite authority.
 */
package com.calvodor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Host;
import testkit.Peer;

@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest {
	@Test
	public void changesNameDescriptionAndInviteAuthority() throws Exception {
		Kit kit = new Kit();
		RKCloudChatMessageManager chat = Kit.start("alice", "alice123", kit);
		Peer bob = new Peer(Host.server, "bob", "bob123");
		chat.applyGroup(Arrays.asList("bob", "carol"), "trip", kit);
		// substring(3) strips the "ok " prefix.
		String gid = kit.result().substring(3);

		chat.modifyGroupName(gid, "summer trip", kit);
		assertEquals("ok " + gid, kit.result());
		assertEquals("summer trip", ((GroupChat) chat.queryChat(gid)).getGroupName());
		// A name change reaches bob as a CMG with gname.
		assertEquals("summer trip", Kit.await(bob, "CMG", 1).get(0).getString("gname"));
		chat.modifyGroupDescription(gid, "bring boots", kit);
		assertEquals("ok " + gid, kit.result());
		assertEquals("bring boots", ((GroupChat) chat.queryChat(gid)).getGroupDescription());
		// A description change reaches bob as a CMG with descri.
		assertEquals("bring boots", Kit.await(bob, "CMG", 1).get(0).getString("descri"));
		chat.modifyGroupInviteAuth(gid, false, kit);
		assertEquals("ok " + gid, kit.result());
		assertFalse(((GroupChat) chat.queryChat(gid)).getInviteAuth());
		// An invite authority change reaches bob as GUP, not CMG.
		assertEquals(gid, Kit.await(bob, "GUP", 1).get(0).getString("group"));

		// bob's group: his changes reach alice, and she may not change who invites
		String his = bob.call("createGroup", "gname", "band", "members", "alice").getString("gid");
		kit.event("created " + his);
		bob.call("updateGroupInfo", "gid", his, "gname", "the band");
		// A name change by bob comes with CHANGE_TYPE_GROUP_NAME and is stored before the
		// callback.
		kit.event("info " + his + " " + RKCloudChatBaseChat.CHANGE_TYPE_GROUP_NAME);
		assertEquals("the band", ((GroupChat) chat.queryChat(his)).getGroupName());
		// Status "0" turns invite authority off for bob's group.
		bob.call("operatorGroupAuthority", "gid", his, "status", "0");
		// the notice makes alice read the group again (its callback is CHANGE_TYPE_GROUP_INFO)
		Kit.until(() -> !((GroupChat) chat.queryChat(his)).getInviteAuth());
		// alice did not create this group, so changing invite authority fails with 2025.
		chat.modifyGroupInviteAuth(his, true, kit);
		assertEquals("fail 2025", kit.result());
	}
}
