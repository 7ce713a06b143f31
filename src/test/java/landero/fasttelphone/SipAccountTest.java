package landero.fasttelphone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SipAccountTest {

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	@Test
	public void registersOnWifiAndClosesTheProfileWhenWifiGoes() {
		ft2100SipService service = Host.registeredService("127.0.0.1");
		assertTrue(service.isRegistrationDone());
		assertNotNull(Host.incomingCallReceiver());

		// Losing Wi-Fi must close the profile, and that clears the registration flag.
		Host.wifi(NetworkInfo.DetailedState.DISCONNECTED);
		assertFalse(service.isRegistrationDone());
	}

	@Test
	public void anEmptyAccountSettingLeavesItUnregistered() {
		Host.sipSupported();
		Host.account("");
		ft2100SipService service = Host.createService();
		Host.wifi(NetworkInfo.DetailedState.CONNECTED);
		// There is no receiver either, even though Wi-Fi is connected.
		assertFalse(service.isRegistrationDone());
		assertNull(Host.incomingCallReceiver());
	}

	@Test
	public void aServiceCreatedAgainRegistersForIncomingCallsAgain() {
		ft2100SipService first = Host.registeredService("127.0.0.1");
		IncomingCallReceiver firstReceiver = Host.incomingCallReceiver();
		first.onDestroy();
		Host.createService();
		Host.wifi(NetworkInfo.DetailedState.CONNECTED);
		IncomingCallReceiver receiver = Host.incomingCallReceiver();
		assertNotNull(receiver);
		// This is a new receiver instance, so the destroyed service's receiver is not the one left
		// in place.
		assertNotSame(firstReceiver, receiver);
	}

	@Test
	public void onlyThePreferredNetworkRegistersAndLosingItClosesTheProfile() {
		Host.setting("prefered_network", "Office");
		ft2100SipService service = Host.registeredService("127.0.0.1");
		// The service stays unregistered until the connection reports the name Office.
		assertFalse(service.isRegistrationDone());

		WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
		WifiInfo office = ShadowWifiInfo.newInstance();
		shadowOf(office).setSSID("Office");
		// Reporting Office as the current network name lets the next connection register.
		shadowOf(wifi).setConnectionInfo(office);
		Host.wifi(NetworkInfo.DetailedState.CONNECTED);
		assertTrue(service.isRegistrationDone());

		// Once disconnected, no network name is reported.
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		Host.wifi(NetworkInfo.DetailedState.DISCONNECTED);
		assertFalse(service.isRegistrationDone());
	}
}
