// Stand-in for Play services' token service, called by google-api-client-android's GoogleAccountCredential:
// a token names the account and the scopes asked for, which the Drive stand-in (googleapis.DriveServer) reads.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

    // scope is "oauth2:" and the scopes' URIs, space-separated
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        // Never reaches a network or throws, unlike Play services.
        return accountName + " " + scope.substring("oauth2:".length());
    }

    // Tokens are made anew on each call: there is none to clear.
    public static void clearToken(Context context, String token) {}
}
