/*
 * Checks the settings screen's preferences and that the main screen sends the user there when an
 * account setting is empty.
 */
package landero.fasttelphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.text.InputType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	@Test
	public void holdsTheSixSettings() {
		PrefsActivity settings = Robolectric.setupActivity(PrefsActivity.class);
		for (String key : new String[] { "user_identity", "user_password", "server_identity", "dev_mode_password" }) {
			assertNotNull(key, (EditTextPreference) settings.findPreference(key));
		}
		assertNotNull((CheckBoxPreference) settings.findPreference("developper_mode"));
		EditTextPreference password = (EditTextPreference) settings.findPreference("user_password");
		// The password field must carry the password variation bit, which masks its text as it is
		// typed.
		assertTrue((password.getEditText().getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
		// This test never sets the network setting, yet it is expected to read myWifi.
		assertEquals("myWifi", ((EditTextPreference) settings.findPreference("prefered_network")).getText());
	}

	@Test
	public void theMainScreenOpensThemWhenAnAccountSettingIsEmpty() {
		Host.account("");
		// With an empty account, setting up the main screen must start PrefsActivity as the next
		// activity.
		Robolectric.setupActivity(FT2100Client_Configurator.class);
		assertEquals(PrefsActivity.class.getName(),
				shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}
}
