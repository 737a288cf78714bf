// Stand-in for Google Sign-In's account (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

public class GoogleSignInAccount {

    private final String email;
    private final String displayName;
    private final String id;
    private final String photoUrl;

    GoogleSignInAccount(String email, String displayName, String id, String photoUrl) {
        this.email = email;
        this.displayName = displayName;
        this.id = id;
        this.photoUrl = photoUrl;
    }

    public String getEmail() { return email; }

    public String getDisplayName() { return displayName; }

    public String getId() { return id; }

    public Uri getPhotoUrl() { return photoUrl == null ? null : Uri.parse(photoUrl); }

    /**
     * Play services gives null here when the account has no email, but this stub builds an Account
     * regardless.
     */
    public Account getAccount() { return new Account(email, "com.google"); }
}
