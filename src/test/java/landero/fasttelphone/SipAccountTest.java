package landero.fasttelphone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

		Host.wifi(NetworkInfo.DetailedState.DISCONNECTED);
		assertFalse(service.isRegistrationDone());
	}

	@Test
	public void anEmptyAccountSettingLeavesItUnregistered() {
		Host.sipSupported();
		Host.account("");
		ft2100SipService service = Host.createService();
		Host.wifi(NetworkInfo.DetailedState.CONNECTED);
		assertFalse(service.isRegistrationDone());
		assertNull(Host.incomingCallReceiver());
	}

	@Test
	public void aNetworkOtherThanThePreferredOneLeavesItUnregistered() {
		Host.setting("prefered_network", "Office");
		assertFalse(Host.registeredService("127.0.0.1").isRegistrationDone());
	}
}
