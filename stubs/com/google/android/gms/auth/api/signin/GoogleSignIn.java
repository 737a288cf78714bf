// Stand-in for Google Sign-In (Play services is not served here): the signed-in account and the scopes it
// granted are kept in the app's SharedPreferences; the sign-in screen is an Intent that the host answers.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignIn {

    /**
     * getSignedInAccountFromIntent and hasPermissions read this, so here getClient must be called
     * first; Google Sign-In needs no such order.
     */
    private static Context appContext;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient(appContext);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String email = prefs.getString("email", null);
        if (email == null) { return null; }
        return new GoogleSignInAccount(email, prefs.getString("name", null), prefs.getString("id", null), prefs.getString("photo", null));
    }

    // The sign-in screen answers with the picked account's email, name, id and photo as extras; no account is a cancel.
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("email") == null) {
            return new Task<>(null, new ApiException(12501));
        }
        SharedPreferences.Editor editor = prefs(appContext).edit().clear();
        for (String key : new String[]{"email", "name", "id", "photo"}) {
            editor.putString(key, data.getStringExtra(key));
        }
        editor.commit();
        return new Task<>(getLastSignedInAccount(appContext), null);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        Set<String> granted = prefs(appContext).getStringSet("scopes", Collections.<String>emptySet());
        for (Scope scope : scopes) {
            if (!granted.contains(scope.toString())) { return false; }
        }
        return account != null;
    }

    // The user grants the scopes asked for.
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        // Unlike Google Sign-In, which opens a consent screen and answers through onActivityResult
        // with requestCode, this grants at once, opens nothing and ignores requestCode.
        Set<String> granted = new HashSet<>(prefs(activity).getStringSet("scopes", Collections.<String>emptySet()));
        for (Scope scope : scopes) {
            granted.add(scope.toString());
        }
        prefs(activity).edit().putStringSet("scopes", granted).commit();
    }
}
