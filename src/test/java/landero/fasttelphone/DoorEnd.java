/*
 * A test-side SIP endpoint that stands in for a door station. It opens a profile with the
 * SipManager, places or takes audio calls, and records the established and ended callbacks in
 * events, so tests can check call progress in order.
 */
package landero.fasttelphone;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;

import java.util.ArrayList;
import java.util.List;

/** A door station's end of calls, through the same SIP stack as the app; it keeps its events. */
class DoorEnd extends SipAudioCall.Listener {

	static final String RING = "door.RING";

	final List<String> events = new ArrayList<String>();
	final SipManager manager = SipManager.newInstance(Host.app());
	final String uri;
	SipAudioCall call;

	DoorEnd(String user, String server) throws Exception {
		SipProfile profile = new SipProfile.Builder(user, server).build();
		uri = profile.getUriString();
		// Calls to this profile arrive as a broadcast with action RING, which take later looks up.
		manager.open(profile, PendingIntent.getBroadcast(Host.app(), 0, new Intent(RING), 0), null);
	}

	/** Takes the call that last rang this door. */
	SipAudioCall take() throws Exception {
		// lastBroadcast returns null when nothing has rung yet, so take must come after a ring.
		call = manager.takeAudioCall(Host.lastBroadcast(RING), this);
		return call;
	}

	SipAudioCall call(String peerUri) throws Exception {
		// The 30 passed to makeAudioCall is the timeout in seconds. The call is kept so a test can
		// hang up from the door side.
		call = manager.makeAudioCall(uri, peerUri, this, 30);
		return call;
	}

	@Override
	public void onCallEstablished(SipAudioCall call) {
		events.add("established");
	}

	@Override
	public void onCallEnded(SipAudioCall call) {
		events.add("ended");
	}
}
