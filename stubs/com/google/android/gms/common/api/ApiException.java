// Stand-in for Play services' ApiException: a failed call's status code (12501: the user cancelled sign-in).
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode) {
        super("status " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() { return statusCode; }
}
