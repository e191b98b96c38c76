/*
 * Checks that an outgoing call's ring back plays the SDK's asset rkcloud_av_ring.mp3 and stops at
 * hangup. Then checks which custom ring paths are accepted.
 */
package com.calvodor.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	@Test
	public void ringsTheBundledRingAndKeepsSupportedRingtones() throws Exception {
		// the app set no ring: the ring back plays the SDK's own asset, which the app links
		AssetFileDescriptor ring = RuntimeEnvironment.getApplication().getAssets().openFd("rkcloud_av_ring.mp3");
		// Names each file-descriptor source by its offset, so the asset's source is matched by its
		// start offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		DataSource asset = DataSource.toDataSource("asset@" + ring.getStartOffset());
		// Gives that source a 1000 ms duration and no preparation delay, so the shadow player can
		// prepare and play it.
		ShadowMediaPlayer.addMediaInfo(asset, new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
		// Collects every MediaPlayer created; the first is taken as the ring back player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Calls calls = new Calls();
		calls.dialBob(false);
		assertEquals(asset, shadowOf(players.get(0)).getDataSource());
		assertTrue(players.get(0).isPlaying());
		calls.av.hangup();
		// Hanging up her unanswered dial ends with 3008.
		calls.ended(3008);
		assertFalse(players.get(0).isPlaying());

		RKCloudAVManager av = calls.av;
		assertTrue(av.setOutCallRing("/sdcard/out.mp3"));
		assertEquals("/sdcard/out.mp3", av.getOutCallRing());
		assertTrue(av.setInCallRing("/sdcard/in.Ogg"));
		// ".Ogg" is accepted, so the extension check ignores case. "in.txt" and the extensionless
		// "ring" are refused and leave the earlier paths unchanged.
		assertFalse(av.setInCallRing("/sdcard/in.txt"));
		assertFalse(av.setOutCallRing("ring"));
		assertEquals("/sdcard/in.Ogg", av.getInCallRing());
		assertEquals("/sdcard/out.mp3", av.getOutCallRing());
	}
}
