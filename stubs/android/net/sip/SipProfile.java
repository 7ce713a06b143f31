/*
 * Stand-in for the device's SIP stack (android.net.sip), which Android 35's framework no longer
 * ships. Only what the app calls; see SipManager.
 */
package android.net.sip;

import java.text.ParseException;

/** A SIP account: user name and domain, reachable at sip:user@domain. */
public class SipProfile {

    private final String userName;
    private final String domain;

    private SipProfile(String userName, String domain) {
        this.userName = userName;
        this.domain = domain;
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain;
    }

    public String getUserName() {
        return userName;
    }

    public String getSipDomain() {
        return domain;
    }

    /** Nothing sets a display name, so there is none. */
    public String getDisplayName() {
        return null;
    }

    public static class Builder {

        private final String userName;
        private final String domain;
        /** Kept for the account; this stand-in's server accepts any password. */
        private String password = "";

        public Builder(String userName, String domain) throws ParseException {
            if (userName == null || userName.isEmpty()) {
                throw new ParseException("empty user name", 0);
            }
            if (domain == null || domain.isEmpty()) {
                throw new ParseException("empty domain", 0);
            }
            this.userName = userName;
            this.domain = domain;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public SipProfile build() {
            // The builder's password is dropped here, so the profile has none. The platform's
            // SipProfile keeps it and gives it back from getPassword.
            return new SipProfile(userName, domain);
        }
    }
}
