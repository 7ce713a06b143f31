/*
 * Static helpers shared by the tests. Most of them act through Robolectric shadows of the single
 * Application, covering preferences, sent broadcasts, started services and the main looper. The
 * service's static fields outlive a test, so tests call reset first. registeredService chains
 * sipSupported, account, createService and a connected Wi-Fi broadcast to reach a registered
 * service.
 */
package landero.fasttelphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays the host's part for the tests and the start: the device's SIP feature, the account
 * settings, config.ini on external storage, creating the service and the Wi-Fi broadcasts.
 */
final class Host {

	static final String USER = "tablet";
	static final String PASSWORD = "secret";
	static final String CAMERA_USER = "cam";
	static final String CAMERA_PASSWORD = "secret";

	private Host() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Clears the process-wide state that an earlier test left in the app's static fields. */
	static void reset() throws Exception {
		// Reflection is used because these are private statics. Field.set throws on a static final
		// field, so this only works while they stay non-final.
		for (String name : new String[] { "instance", "servicereceiver", "manager", "me", "mysipprofile" }) {
			Field field = ft2100SipService.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		// The current call is cleared through its static setter rather than by field name.
		ft2100SipService.SetSipCall(null);
	}

	static void sipSupported() {
		// Both the SIP and SIP VoIP features are reported as present on the shadow package
		// manager.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP, true);
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, true);
	}

	static void setting(String key, String value) {
		// commit returns only after the write, so the value is stored before the next step runs.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
	}

	static void account(String server) {
		setting("user_identity", USER);
		setting("user_password", PASSWORD);
		setting("server_identity", server);
	}

	static String accountUri(String server) {
		return "sip:" + USER + "@" + server;
	}

	/** Two cameras of the door station at port, and two doors: Front with its own codes, Back with none. */
	static String config(int port) {
		// Camera 2 has dtmf=3, door 1 has dtmf=5 and endCallDtmf=7, and door 2 has no codes.
		// IncomingCallTest expects 5 on open, 3 on switching to Garden and 7 on hang-up. Both
		// cameras use the given port.
		return "[cameras]\ncount=2\n"
				+ "[camera_1]\nname=Porch\naddress=127.0.0.1\nport=" + port + "\npath=video.mjpg\n"
				+ "username=" + CAMERA_USER + "\npassword=" + CAMERA_PASSWORD + "\n"
				+ "[camera_2]\nname=Garden\naddress=127.0.0.1\nport=" + port + "\npath=garden/stream.mjpg\n"
				+ "username=" + CAMERA_USER + "\npassword=" + CAMERA_PASSWORD + "\ndtmf=3\n"
				+ "[doors]\ncount=2\n"
				+ "[door_1]\nname=Front\ntel=101\ncamera=1\ndtmf=5\nendCallDtmf=7\n"
				+ "[door_2]\nname=Back\ntel=102\ncamera=2\n";
	}

	static File configFile() {
		// writeConfig and the app's reader both use this one fixed name on external storage.
		return new File(Environment.getExternalStorageDirectory(), "config.ini");
	}

	static void writeConfig(String text) throws IOException {
		// FileWriter replaces any earlier file's content.
		FileWriter writer = new FileWriter(configFile());
		writer.write(text);
		writer.close();
	}

	/** Creates the service, as Android does for the launcher's startService. */
	static ft2100SipService createService() {
		// create runs only onCreate, not onStartCommand.
		return Robolectric.buildService(ft2100SipService.class, new Intent(Intent.ACTION_MAIN)).create().get();
	}

	static void wifi(NetworkInfo.DetailedState state) {
		// The connected flag is true only for CONNECTED, so any other state reports Wi-Fi as not
		// connected.
		NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
				state == NetworkInfo.DetailedState.CONNECTED);
		app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
		// Idling makes the receivers handle the broadcast before wifi returns.
		idle();
	}

	/** A registered service, as after start-up on Wi-Fi. */
	static ft2100SipService registeredService(String server) {
		sipSupported();
		account(server);
		ft2100SipService service = createService();
		// Sending the broadcast after create lets a receiver registered during create receive it.
		wifi(NetworkInfo.DetailedState.CONNECTED);
		return service;
	}

	/** The receiver that the service registered for incoming calls, or null. */
	static IncomingCallReceiver incomingCallReceiver() {
		for (ShadowApplication.Wrapper registered : shadowOf(app()).getRegisteredReceivers()) {
			// Both the class and the INCOMING_CALL action must match; the first such registration
			// wins.
			if (registered.broadcastReceiver instanceof IncomingCallReceiver
					&& registered.intentFilter.hasAction("landero.fasttelphone.INCOMING_CALL")) {
				return (IncomingCallReceiver) registered.broadcastReceiver;
			}
		}
		return null;
	}

	/** The last broadcast sent with that action. */
	static Intent lastBroadcast(String action) {
		Intent last = null;
		// Scanning in send order and overwriting keeps the last match; the result is null when
		// there is none.
		for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
			if (action.equals(sent.getAction())) {
				last = sent;
			}
		}
		return last;
	}

	/** The class names of the services started since the last call. */
	static List<String> startedServices() {
		List<String> names = new ArrayList<String>();
		// Each getNextStartedService call removes an entry, so a later call to this method lists
		// only newer starts.
		for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null;) {
			names.add(started.getComponent().getClassName());
		}
		return names;
	}

	static void idle() {
		// Runs whatever is queued on the main looper, such as posted tasks and broadcast
		// deliveries.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until condition holds; false after 10 s. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 10 s. The looper is idled before each check, so work posted
		// by background threads gets run.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** The DTMF codes that the SIP stack sent, in order. */
	static List<Integer> dtmfSent() {
		List<Integer> codes = new ArrayList<Integer>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SipAudioCall")) {
			// Takes the second space-separated word of each log line as the code; a message whose
			// second word is 5 gives 5.
			codes.add(Integer.valueOf(item.msg.split(" ")[1]));
		}
		return codes;
	}
}
