// Stand-in for Google Sign-In's options: the stand-in always gives the profile and the email.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {

        public Builder(GoogleSignInOptions options) {}

        public Builder requestProfile() { return this; }

        public Builder requestEmail() { return this; }

        /**
         * Keeps none of the requests, unlike Google's builder.
         */
        public GoogleSignInOptions build() { return new GoogleSignInOptions(); }
    }
}
