/*
 * Stand-in for the device's SIP stack (android.net.sip), which Android 35's framework no longer
 * ships. Only what the app calls; see SipManager.
 */
package android.net.sip;

public interface SipRegistrationListener {

    void onRegistering(String localProfileUri);

    void onRegistrationDone(String localProfileUri, long expiryTime);

    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
