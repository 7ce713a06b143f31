/*
 * Checks the three tone services against Robolectric's ShadowMediaPlayer. Ring tone and ring-back
 * loop until their service is destroyed, and a second start replaces the player. The busy tone
 * plays once and stops its own service. Each service keeps its player in a static field named
 * player, which is read here by reflection.
 */
package landero.fasttelphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ToneServicesTest {

	private static void addMedia(DataSource source) {
		// ShadowMediaPlayer needs a MediaInfo registered for each source it is given. This one
		// lasts 500 ms and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	private static DataSource raw(int id) {
		return DataSource.toDataSource("android.resource://" + Host.app().getPackageName() + "/" + id);
	}

	private static <T extends Service> MediaPlayer loopsUntilStopped(Class<T> tone) {
		ServiceController<T> service = Robolectric.buildService(tone).create().startCommand(0, 1);
		MediaPlayer first = ReflectionHelpers.getStaticField(tone, "player");
		service.startCommand(0, 2);
		// The second start releases the first player, which leaves it in END, and creates a new
		// one.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		MediaPlayer player = ReflectionHelpers.getStaticField(tone, "player");
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		service.destroy();
		// Destroying the service clears the field. The caller checks that the returned player
		// ended.
		assertNull(ReflectionHelpers.getStaticField(tone, "player"));
		return player;
	}

	@Test
	public void ringToneAndRingBackLoopUntilStopped() {
		addMedia(DataSource.toDataSource(Host.app(), Settings.System.DEFAULT_RINGTONE_URI));
		addMedia(raw(R.raw.standardringbacktone));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(loopsUntilStopped(RingToneService.class)).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(loopsUntilStopped(RingBackToneService.class)).getState());
	}

	@Test
	public void withNoDefaultRingtoneTheRingToneStartsSilently() {
		// No MediaInfo is registered for the default ringtone here, so the test only requires that
		// start and destroy do not throw.
		Robolectric.buildService(RingToneService.class).create().startCommand(0, 1).destroy();
	}

	@Test
	public void busyTonePlaysOnceAndStopsItself() {
		addMedia(raw(R.raw.busysignal));
		ServiceController<busyToneService> service = Robolectric.buildService(busyToneService.class).create()
				.startCommand(0, 1);
		MediaPlayer player = ReflectionHelpers.getStaticField(busyToneService.class, "player");
		// 600 ms runs past the 500 ms track, so its completion fires and the service stops itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
