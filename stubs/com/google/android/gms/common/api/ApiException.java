// Stand-in for Google Play services' ApiException (not served as a jar): a status code and the
// message "<code>: <text>".
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String text) {
        super(statusCode + ": " + (text == null ? "" : text));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
