/*
 * Builds its screen from the preferences XML resource. PreferenceActivity then loads and saves
 * every entry itself, so no code here touches the values.
 */
package landero.fasttelphone;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: the SIP account, the developer options and the preferred Wi-Fi network, stored
 * in the default shared preferences that the other classes read.
 */
public class PrefsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
