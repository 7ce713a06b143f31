/*
 * Tests the door selector's options menu: the item titles, that Settings opens PrefsActivity, and
 * that Quit stops the service and closes the screen.
 */
package landero.fasttelphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	@Test
	public void settingsOpensThemAndQuitStopsTheServiceAndCloses() throws Exception {
		// The service is registered first so Quit has a running service to stop.
		ft2100SipService service = Host.registeredService("127.0.0.1");
		Host.writeConfig(Host.config(8081));
		FT2100Client_Configurator main = Robolectric.setupActivity(FT2100Client_Configurator.class);
		// The menu is built by hand because onCreateOptionsMenu is called directly to read the
		// titles.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle());
		assertEquals("Load config file", menu.findItem(R.id.menu_loadconfigfile).getTitle());
		assertEquals("Quit", menu.findItem(R.id.menu_quit).getTitle());

		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertEquals(PrefsActivity.class.getName(),
				shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

		shadowOf(main).clickMenuItem(R.id.menu_quit);
		// isStoppedBySelf shows that Quit made the service stop itself rather than being stopped
		// from outside.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(main.isFinishing());
	}
}
