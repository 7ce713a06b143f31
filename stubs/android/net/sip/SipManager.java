/*
 * Stand-in for the device's SIP stack (android.net.sip), which Android 35's framework no longer
 * ships, and for the SIP server it registers with. It is a process-wide, in-memory exchange: a
 * profile opened here is registered at once and can be called by any other profile opened here.
 * Nothing calls a network address. Only the members the app calls.
 */
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SipManager {

    /** The fill-in extra of an incoming call's PendingIntent: the id takeAudioCall looks up. */
    public static final String EXTRA_CALL_ID = "android:sipCallID";

    private static final long REGISTRATION_EXPIRY_SECONDS = 3600;
    private static final int PEER_NOT_FOUND = -1;

    /** An opened profile and where its incoming calls are announced. */
    private static class Account {
        final SipProfile profile;
        final PendingIntent incomingCallIntent;
        final Context context;

        Account(SipProfile profile, PendingIntent incomingCallIntent, Context context) {
            this.profile = profile;
            this.incomingCallIntent = incomingCallIntent;
            this.context = context;
        }
    }

    private static final Map<String, Account> OPENED = new HashMap<String, Account>();
    private static final Map<Integer, SipAudioCall> RINGING = new HashMap<Integer, SipAudioCall>();
    private static int lastCallId = 0;

    private final Context context;

    private SipManager(Context context) {
        this.context = context;
    }

    public static boolean isApiSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP);
    }

    public static boolean isVoipSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP_VOIP);
    }

    /** Null where the device does not support SIP. */
    public static SipManager newInstance(Context context) {
        return isApiSupported(context) ? new SipManager(context) : null;
    }

    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
            SipRegistrationListener listener) throws SipException {
        OPENED.put(localProfile.getUriString(),
                new Account(localProfile, incomingCallPendingIntent, context));
        notifyRegistered(localProfile.getUriString(), listener);
    }

    public void setRegistrationListener(String localProfileUri, SipRegistrationListener listener)
            throws SipException {
        if (!isOpened(localProfileUri)) {
            throw new SipException(localProfileUri + " is not open");
        }
        notifyRegistered(localProfileUri, listener);
    }

    private static void notifyRegistered(final String uri, final SipRegistrationListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onRegistering(uri);
                // The expiry is always 3600 here, while the platform passes the duration the
                // server granted.
                listener.onRegistrationDone(uri, REGISTRATION_EXPIRY_SECONDS);
            }
        });
    }

    public boolean isOpened(String localProfileUri) throws SipException {
        return OPENED.containsKey(localProfileUri);
    }

    public boolean isRegistered(String localProfileUri) throws SipException {
        // This returns true for any opened profile, while the platform reports whether
        // registration with the server has succeeded.
        return OPENED.containsKey(localProfileUri);
    }

    public void close(String localProfileUri) throws SipException {
        OPENED.remove(localProfileUri);
    }

    /**
     * Rings peerProfileUri: its incoming-call PendingIntent is sent with the call's id, and the
     * caller hears it ring back. A peer that is not open gives the caller onError.
     */
    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri,
            SipAudioCall.Listener listener, int timeout) throws SipException {
        Account local = OPENED.get(localProfileUri);
        // The timeout is ignored here. The platform uses it as the number of seconds to wait for
        // the call to be set up, with the SIP default when it is zero or negative.
        if (local == null) {
            throw new SipException(localProfileUri + " is not open");
        }
        Account peer = OPENED.get(peerProfileUri);
        if (peer == null) {
            SipAudioCall call = new SipAudioCall(local.profile, null, true, listener);
            call.postError(PEER_NOT_FOUND, peerProfileUri + " is not reachable");
            return call;
        }
        SipAudioCall call = new SipAudioCall(local.profile, peer.profile, true, listener);
        SipAudioCall calleeEnd = new SipAudioCall(peer.profile, local.profile, false, null);
        SipAudioCall.connect(call, calleeEnd);
        int callId = ++lastCallId;
        RINGING.put(callId, calleeEnd);
        call.postCalling();
        try {
            peer.incomingCallIntent.send(peer.context, 0, new Intent().putExtra(EXTRA_CALL_ID, callId));
        } catch (PendingIntent.CanceledException e) {
            RINGING.remove(callId);
            throw new SipException(peerProfileUri + " cannot take calls");
        }
        return call;
    }

    /** The callee's end of the call that the incoming-call intent announces. */
    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener)
            throws SipException {
        SipAudioCall call = RINGING.remove(incomingCallIntent.getIntExtra(EXTRA_CALL_ID, -1));
        if (call == null) {
            throw new SipException("no incoming call in this intent");
        }
        call.setListener(listener);
        return call;
    }
}
