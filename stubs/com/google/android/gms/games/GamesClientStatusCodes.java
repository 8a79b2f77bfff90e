// Stand-in for Google Play Games services (not rebuilt): names for status codes.
package com.google.android.gms.games;

public final class GamesClientStatusCodes {
    private GamesClientStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case 4: return "SIGN_IN_REQUIRED";
            case 7: return "NETWORK_ERROR";
            case 8: return "INTERNAL_ERROR";
            case 13: return "ERROR";
            case 26502: return "CLIENT_RECONNECT_REQUIRED";
            case 26506: return "APP_MISCONFIGURED";
            // The library's class names many more codes than these six; this stub reports the rest
            // as unknown.
            default: return "unknown status code: " + statusCode;
        }
    }
}
