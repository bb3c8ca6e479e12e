// Stand-in for the Jitsi Meet SDK's org.jitsi.meet.sdk.JitsiMeetConferenceOptions (SDK not served here).
package org.jitsi.meet.sdk;

/**
 * Keeps only the room and the welcome-page flag; the SDK's options also take a server URL, a token
 * and muting settings.
 */
public class JitsiMeetConferenceOptions {
    final String room;
    final boolean welcomePageEnabled;

    private JitsiMeetConferenceOptions(Builder builder) {
        room = builder.room;
        welcomePageEnabled = builder.welcomePageEnabled;
    }

    public static class Builder {
        private String room;
        private boolean welcomePageEnabled;

        public Builder setRoom(String room) {
            this.room = room;
            return this;
        }

        public Builder setWelcomePageEnabled(boolean enabled) {
            this.welcomePageEnabled = enabled;
            return this;
        }

        public JitsiMeetConferenceOptions build() {
            return new JitsiMeetConferenceOptions(this);
        }
    }
}
