/*
 * Stand-in for the device's SIP stack (android.net.sip), which Android 35's framework no longer
 * ships. Only what the app calls; see SipManager.
 */
package android.net.sip;

public class SipException extends Exception {

    public SipException(String message) {
        super(message);
    }
}
