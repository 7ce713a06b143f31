/*
 * Stand-in for the device's SIP stack (android.net.sip), which Android 35's framework no longer
 * ships. Only what the app calls; see SipManager.
 */
package android.net.sip;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * One end of a call between two profiles opened through SipManager. No sound is made: the audio
 * settings only keep their state, and a DTMF code is written to the log under the tag
 * "SipAudioCall". Listener callbacks are posted to the main looper.
 */
public class SipAudioCall {

    private static final String TAG = "SipAudioCall";

    /** Every callback does nothing unless overridden. */
    public static class Listener {
        /**
         * Every default here is empty. In the platform's SipAudioCall.Listener, most callbacks
         * call onChanged by default, so an app that relies on onChanged gets nothing from this
         * stub.
         */
        public void onCalling(SipAudioCall call) {
        }

        public void onRinging(SipAudioCall call, SipProfile caller) {
        }

        public void onRingingBack(SipAudioCall call) {
        }

        public void onReadyToCall(SipAudioCall call) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onCallBusy(SipAudioCall call) {
        }

        public void onChanged(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }
    }

    private interface Event {
        void deliver(Listener listener, SipAudioCall call);
    }

    private final SipProfile localProfile;
    private final SipProfile peerProfile;
    private final boolean caller;
    private SipAudioCall otherEnd;
    private Listener listener;
    private boolean established;
    private boolean ended;
    private boolean muted;
    private boolean speakerMode;
    private boolean audioStarted;

    SipAudioCall(SipProfile localProfile, SipProfile peerProfile, boolean caller, Listener listener) {
        this.localProfile = localProfile;
        this.peerProfile = peerProfile;
        this.caller = caller;
        this.listener = listener;
    }

    /** Joins a caller's end and a callee's end into one call. */
    static void connect(SipAudioCall callerEnd, SipAudioCall calleeEnd) {
        callerEnd.otherEnd = calleeEnd;
        calleeEnd.otherEnd = callerEnd;
    }

    /** Posts an event to this end's listener, as it stands when the event is delivered. */
    void post(final Event event) {
        // This stub delivers callbacks on the main looper, while the platform's stack calls
        // listeners on a thread of its own.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    event.deliver(listener, SipAudioCall.this);
                }
            }
        });
    }

    void postCalling() {
        post(new Event() {
            public void deliver(Listener l, SipAudioCall call) { l.onCalling(call); }
        });
        post(new Event() {
            public void deliver(Listener l, SipAudioCall call) { l.onRingingBack(call); }
        });
    }

    void postError(final int errorCode, final String errorMessage) {
        ended = true;
        post(new Event() {
            public void deliver(Listener l, SipAudioCall call) { l.onError(call, errorCode, errorMessage); }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public SipProfile getPeerProfile() {
        return peerProfile;
    }

    public boolean isInCall() {
        return established && !ended;
    }

    public void answerCall(int timeout) throws SipException {
        // The timeout is ignored here. The platform uses it as the number of seconds to wait, with
        // the SIP default when it is zero or negative.
        if (caller || ended || otherEnd == null) {
            throw new SipException("no incoming call to answer");
        }
        Event establishedEvent = new Event() {
            public void deliver(Listener l, SipAudioCall call) { l.onCallEstablished(call); }
        };
        established = true;
        otherEnd.established = true;
        post(establishedEvent);
        otherEnd.post(establishedEvent);
    }

    public void endCall() throws SipException {
        hangUp();
    }

    /** Leaves the call, as endCall does. */
    public void close() {
        hangUp();
    }

    /**
     * Before the answer, a callee that hangs up declines: the caller hears busy; a caller that hangs
     * up cancels: the callee's call ends. After the answer both ends get onCallEnded.
     */
    private void hangUp() {
        if (ended) {
            return;
        }
        ended = true;
        Event endedEvent = new Event() {
            public void deliver(Listener l, SipAudioCall call) { l.onCallEnded(call); }
        };
        if (otherEnd == null) {
            post(endedEvent);
            return;
        }
        otherEnd.ended = true;
        if (established) {
            post(endedEvent);
            otherEnd.post(endedEvent);
        } else if (caller) {
            otherEnd.post(endedEvent);
        } else {
            otherEnd.post(new Event() {
                public void deliver(Listener l, SipAudioCall call) { l.onCallBusy(call); }
            });
        }
    }

    public void sendDtmf(int code) {
        if (isInCall()) {
            Log.i(TAG, "DTMF " + code + " from " + localProfile.getUriString() + " to "
                    + peerProfile.getUriString());
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public void toggleMute() {
        muted = !muted;
    }

    public void setSpeakerMode(boolean speakerMode) {
        this.speakerMode = speakerMode;
    }

    public void startAudio() {
        audioStarted = true;
    }
}
