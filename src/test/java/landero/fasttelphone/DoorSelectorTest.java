/*
 * Tests the door selection screen: one button per door from config.ini, the version text, the "No
 * Connection" toast, and downloading config.ini from the server in the settings, including the
 * toasts when that fails. Each test gets a fresh local door station on a free port, started before
 * the test and stopped after it.
 */
package landero.fasttelphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import doorstation.DoorStation;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DoorSelectorTest {

	/**
	 * The station checks camera credentials and serves config.ini once setConfigIni gives it text.
	 */
	private final DoorStation station = new DoorStation(Host.CAMERA_USER, Host.CAMERA_PASSWORD);
	private int port;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		// Port 0 asks for any free port, and the bound one is returned for the config and the
		// account.
		port = station.start(0);
	}

	@After
	public void tearDown() {
		station.stop();
	}

	/**
	 * Joins the button labels in child order with spaces, so two doors read "Front Back".
	 */
	private static String doors(FT2100Client_Configurator main) {
		LinearLayout doors = (LinearLayout) main.findViewById(R.id.DoorsVLayout);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < doors.getChildCount(); i++) {
			texts.append(((Button) doors.getChildAt(i)).getText()).append(' ');
		}
		return texts.toString().trim();
	}

	@Test
	public void showsOneButtonPerDoorTheVersionAndConnectivity() throws Exception {
		// Here the config is written to the file directly and the account server names no port.
		Host.account("127.0.0.1");
		Host.writeConfig(Host.config(port));
		FT2100Client_Configurator main = Robolectric.setupActivity(FT2100Client_Configurator.class);
		assertEquals("Front Back", doors(main));
		assertEquals("1.0", ((TextView) main.findViewById(R.id.textViewVersion)).getText().toString());

		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// Running the main looper delivers the connectivity broadcast before the toast is checked.
		Host.idle();
		assertEquals("No Connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsConfigIniAtStartAndAgainFromTheMenu() throws Exception {
		station.setConfigIni(Host.config(port));
		// The server includes the station's port, so config.ini is fetched from it at start and
		// saved to external storage.
		Host.account("127.0.0.1:" + port);
		FT2100Client_Configurator main = Robolectric.setupActivity(FT2100Client_Configurator.class);
		assertTrue(Host.configFile().exists());
		assertEquals("Front Back", doors(main));

		// Changing what the station serves and then using the menu item shows that the screen
		// downloads again and rebuilds its buttons.
		station.setConfigIni("[cameras]\ncount=0\n[doors]\ncount=1\n[door_1]\nname=Side\ntel=103\n");
		shadowOf(main).clickMenuItem(R.id.menu_loadconfigfile);
		assertEquals("Side", doors(main));
	}

	@Test
	public void saysCannotGetFileWhenTheServerCannotBeReached() throws Exception {
		// Binding a socket and then closing it yields a port with no listener, so the connection
		// is refused.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		Host.account("127.0.0.1:" + closedPort);
		FT2100Client_Configurator main = Robolectric.setupActivity(FT2100Client_Configurator.class);
		Host.idle();
		assertTrue(ShadowToast.showedToast("Cannot Get File"));
		// A failed download leaves no file behind and no buttons on the screen.
		assertFalse(Host.configFile().exists());
		assertEquals("", doors(main));
	}

	@Test
	public void goesOnWhenTheServerHasNoConfigIni() throws Exception {
		// No config.ini is set on the station in this test, yet the screen only toasts "Error : "
		// and stays open.
		Host.account("127.0.0.1:" + port);
		FT2100Client_Configurator main = Robolectric.setupActivity(FT2100Client_Configurator.class);
		Host.idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error : "));
		assertFalse(main.isFinishing());
	}
}
