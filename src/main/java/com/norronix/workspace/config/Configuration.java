package com.norronix.workspace.config;

import com.norronix.workspace.R;

/**
 * App constants: the keys of the "DB_KEYS" preferences, the hub protocol, colours, links and
 * server error codes. Pref keys must not collide with the literal keys "KEY_001" (name),
 * "KEY_002" (last URL) and "KEY_004" (email) stored in the same file.
 */
public class Configuration {

    // MeetingHub protocol (1 = ServerHub)
    public static final int PROTOCOL_VERSION = 2;

    // Preference keys
    public static final String TOKEN = "TOKEN";
    public static final String TOKEN_TYPE = "TOKEN_TYPE";
    public static final String USERNAME = "USERNAME";
    public static final String NICKNAME = "NICKNAME";
    public static final String PASS_REFRESH = "PASS_REFRESH";
    public static final String USERNAME_ROLE = "USERNAME_ROLE";
    public static final String MEETING_SERVER_URL = "MEETING_SERVER_URL";
    public static final String ISSUED = "ISSUED";
    public static final String EXPIRED = "EXPIRED";
    public static final String SUBSCRIPTION = "SUBSCRIPTION";
    public static final String NAME_FRAGMENT_SHOW = "NAME_FRAGMENT_SHOW";
    public static final String LOGIN_STATUS = "LOGIN_STATUS";
    public static final String BASE_URL = "BASE_URL";
    public static final String SHOW_SHARE_LINK = "SHOW_SHARE_LINK";
    public static final String SOURCEID = "SOURCEID";
    // "moderator PIN enabled" switch of the host dialog
    public static final String UNIQUEPIN = "UNIQUEPIN";
    public static final String ULTRASONIC_PAIRING_STATUS = "ULTRASONIC_PAIRING_STATUS";

    // When true, files are downloaded to the cache as well (set by the recap export)
    public static boolean CACHE_FILE = false;

    // Minimum time in ms between two rendered move steps
    public static final long SKIP_TIME_FPS = 33;

    // Pencil colours: resource ids, in the order of their names
    public static final int[] PENCIL_COLORS = {R.color.pencil_black, R.color.pencil_blue, R.color.pencil_red, R.color.pencil_green, R.color.pencil_yellow};
    public static final String[] PENCIL_NAME_COLORS = {"Black", "Blue", "Red", "Green", "Yellow"};

    // Page backgrounds: hex colours sent to the hub, in the order of their names
    public static final String[] BACKGROUND_COLORS = {"#FFFFFF", "#EEEEEE", "#FFF9C4", "#E3F2FD"};
    public static final String[] BACKGROUND_NAME_COLORS = {"White", "Grey", "Yellow", "Blue"};

    // Server error codes
    public static final String CLOSED_MEETING_ERROR = "ClosedMeeting";
    public static final String INVALID_LICENSE_ERROR = "InvalidLicense";
    public static final String INVALID_MEETING_ERROR = "InvalidMeeting";

    // Client download links shown in the share text
    public static final String WINDOWS_LINK = "https://portal.example/download/windows";
    public static final String IOS_LINK = "https://portal.example/download/ios";
    public static final String ANDROID_LINK = "https://portal.example/download/android";

    // Ultrasonic pairing: the SDK licence (key, secret, config) is not part of this project
    public static final String ULTRASONIC_PAIRING_KEY = "";
    public static final String ULTRASONIC_PAIRING_SECRET = "";
    public static final String ULTRASONIC_PAIRING_CONFIG = "";
    // Prefixes restoring the server URL sent as "s..." (https) or "h..." (http)
    public static final String ULTRASONIC_PAIRING_HTTPS = "https://";
    public static final String ULTRASONIC_PAIRING_HTTP = "http://";
}
