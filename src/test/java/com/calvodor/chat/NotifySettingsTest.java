package com.calvodor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifySettingsTest {
	@Test
	public void settingsGoToTheServerAndComeBack() throws Exception {
		Kit.start("alice", "alice123", new Kit());
		RKCloudChatConfigManager config = RKCloudChatConfigManager.getInstance(RuntimeEnvironment.getApplication());
		// init's own fetch of the settings has been stored (the sound name is then set, if empty)
		Kit.until(() -> config.getCustomStringValue(RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND_URI) != null);
		assertTrue(config.getBoolean(RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND));

		config.setBoolean(RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND, false);
		Kit.until(() -> !config.getBoolean(RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND));
		config.setString(RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND_URI, "ding.ogg");
		Kit.until(() -> "ding.ogg".equals(config.getString(RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND_URI)));
		config.setBoolean(RKCloudChatConfigManager.NEWMSG_NOTICE_VIBRATION, false);
		Kit.until(() -> !config.getBoolean(RKCloudChatConfigManager.NEWMSG_NOTICE_VIBRATION));

		// chat stopped drops the local copy; started again it reads the settings from the server (the
		// last setting's reply may still store its values, the same ones, after the drop: all are awaited)
		RKCloudChat.unInit();
		RKCloudChat.init();
		RKCloudChatConfigManager again = RKCloudChatConfigManager.getInstance(RuntimeEnvironment.getApplication());
		Kit.until(() -> "ding.ogg".equals(again.getString(RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND_URI))
				&& !again.getBoolean(RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND)
				&& !again.getBoolean(RKCloudChatConfigManager.NEWMSG_NOTICE_VIBRATION));
		assertEquals(true, again.getBoolean(RKCloudChatConfigManager.NEWMSG_SHOW_IN_NOTIFICATIONBAR));
	}
}
