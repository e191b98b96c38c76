package com.calvodor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupRemindTest {
	@Test
	public void mutesAGroup() throws Exception {
		Kit kit = new Kit();
		RKCloudChatMessageManager chat = Kit.start("alice", "alice123", kit);
		chat.applyGroup(Arrays.asList("bob", "carol"), "trip", kit);
		String gid = kit.result().substring(3);
		assertTrue(chat.queryChat(gid).getRemindStatus());

		// the implementation takes the flag as "remind" (false: muted)
		chat.maskGroupMsgRemind(gid, false, kit);
		assertEquals("ok " + gid, kit.result());
		assertFalse(chat.queryChat(gid).getRemindStatus());
		// the server keeps it: the group read again from it stays muted
		chat.queryGroupInfo(gid, kit);
		assertTrue(kit.result().startsWith("ok "));
		assertFalse(chat.queryChat(gid).getRemindStatus());

		chat.setRemindStatusInChat(gid, true);
		assertTrue(chat.queryChat(gid).getRemindStatus());
	}
}
