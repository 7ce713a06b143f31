/*
 * Starts a DoorStation on the port that start(0) returns, gives it a config, and brings the app up
 * the way a device would. The service intent started by the launcher builds ft2100SipService, a
 * Wi-Fi connection lets the service register, and the main screen is built from the next activity
 * intent the app started. The run then prints the door buttons, the version text and whether the
 * account registered, and stops the station.
 */
package landero.fasttelphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import doorstation.DoorStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app on its host, Robolectric, against the door-station stand-in on 127.0.0.1, and
 * prints what the main screen shows. Run by the README's start command; not a test (its name
 * matches none of the test run's patterns).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		DoorStation station = new DoorStation(Host.CAMERA_USER, Host.CAMERA_PASSWORD);
		int port = station.start(0);
		station.setConfigIni(Host.config(port));
		String server = "127.0.0.1:" + port;
		System.out.println("Door station stand-in on " + server);

		Host.sipSupported();
		Host.account(server);
		ActivityController<FT2100ClientLauncher> launcher = Robolectric.buildActivity(FT2100ClientLauncher.class).setup();
		// Robolectric records a started service without running it, so the service is built here
		// from the intent the launcher sent.
		Intent serviceIntent = shadowOf(Host.app()).getNextStartedService();
		ft2100SipService service = Robolectric.buildService(ft2100SipService.class, serviceIntent).create().get();
		Host.wifi(NetworkInfo.DetailedState.CONNECTED);
		// The result of waitFor is not checked, so the printing goes on after the wait either way.
		Host.waitFor(() -> launcher.get().isFinishing());

		Intent mainIntent = shadowOf(Host.app()).getNextStartedActivity();
		FT2100Client_Configurator main = Robolectric.buildActivity(FT2100Client_Configurator.class, mainIntent).setup().get();
		LinearLayout doors = (LinearLayout) main.findViewById(R.id.DoorsVLayout);
		for (int i = 0; i < doors.getChildCount(); i++) {
			System.out.println("Door button: " + ((Button) doors.getChildAt(i)).getText());
		}
		System.out.println("Version: " + ((TextView) main.findViewById(R.id.textViewVersion)).getText());
		System.out.println("SIP account " + Host.accountUri(server) + " registered: " + service.isRegistrationDone());
		station.stop();
	}
}
