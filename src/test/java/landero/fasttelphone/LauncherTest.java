/*
 * Tests start-up: the launcher starts the SIP service, then finishes and opens the door selector.
 * The service posts an ongoing notification whose tap opens the same screen.
 */
package landero.fasttelphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	@Test
	public void startsTheServiceThenOpensTheDoorSelector() throws Exception {
		// The SIP features are reported as present before the launcher is built.
		Host.sipSupported();
		ActivityController<FT2100ClientLauncher> launcher = Robolectric.buildActivity(FT2100ClientLauncher.class).setup();

		Intent started = shadowOf(Host.app()).getNextStartedService();
		assertEquals(ft2100SipService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records startService, so the test creates the service itself from the
		// recorded intent.
		Robolectric.buildService(ft2100SipService.class, started).create();

		// The launcher finishes only after the service starts; waitFor keeps running the main
		// looper until it does.
		assertTrue(Host.waitFor(() -> launcher.get().isFinishing()));
		Intent opened = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(FT2100Client_Configurator.class.getName(), opened.getComponent().getClassName());

		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification ongoing = shadowOf(notifications).getNotification(1);
		// Notification id 1 must carry the ongoing flag, which keeps it from being swiped away.
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Tapping the notification opens the door selector.
		assertEquals(FT2100Client_Configurator.class.getName(),
				shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
