/*
 * Hosts the plugin as a Cordova app would, inside a Robolectric activity, against a Drive server
 * on the loopback address that start opens and stop closes. start reads plugin.xml for the plugin
 * entries and preferences, adds the server's root URL, and builds a web view whose
 * sendPluginResult puts every answer into one queue. call runs an action through the plugin
 * manager and waits on that queue. While it waits, it answers any sign-in screen with the account
 * field, so account must be set before a call that signs in, and start must come before any call.
 */
package cordova.plugin.googledrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import googleapis.DriveServer;

/**
 * The plugin's start: plays Cordova's host and a page's JavaScript, under Robolectric, with the Drive stand-in.
 * mvn test -Dtest=Example -Dcalls='signIn []; signOut []' -Demail=ada@example.com -Dname='Ada Lovelace' -Did=1815
 * Each call is an action and its JSON args; the sign-in screen is answered with the account that email, name
 * and id give (no email: no account picked). The tests use this host too.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Shared by every callback id: call takes whichever answer comes first, so only one call may
     * be waiting at a time.
     */
    private final BlockingQueue<PluginResult> answers = new LinkedBlockingQueue<>();
    private DriveServer drive;
    private CordovaInterfaceImpl cordova;
    private AppCompatActivity activity;
    CordovaWebViewImpl webView;
    Intent account;            // the sign-in screen's answer; null: the user picks no account
    int signInScreens;         // sign-in screens the plugin opened
    private static final long WAIT_MILLIS = 30000; // how long a call waits for its answer
    private int callbackId;

    @Before
    public void start() throws Exception {
        drive = new DriveServer();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        XmlPullParser xml = Xml.newPullParser();
        // A relative path, so the tests must run with the folder holding plugin.xml as their
        // working directory.
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        CordovaPreferences preferences = parser.getPreferences();
        preferences.set("ResolveServiceWorkerRequests", false);
        preferences.set("GoogleDriveRootUrl", drive.getRootUrl());
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                answers.add(result);
            }
        };
        webView.init(cordova, parser.getPluginEntries(), preferences);
        cordova.onCordovaInit(webView.getPluginManager());
    }

    @After
    public void stop() {
        drive.stop();
    }

    // Runs one action as the JavaScript bridge does; answers a sign-in screen that it opens. Null: no answer in time.
    PluginResult call(String action, String rawArgs) throws InterruptedException {
        // Each exec gets a fresh id (GoogleDrive1, GoogleDrive2 and so on), though the overridden
        // sendPluginResult never reads it.
        webView.getPluginManager().exec("GoogleDrive", action, "GoogleDrive" + (++callbackId), rawArgs);
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        PluginResult result = null;
        // Polls in 50 ms steps until an answer comes or 30 s pass, about 600 turns at most. Each
        // turn first answers any screen the plugin opened, so a sign-in started by this call can
        // finish within the same wait.
        while (result == null && System.currentTimeMillis() < end) {
            // Taking the intent removes it from the shadow's list, so each screen is answered and
            // counted once.
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            if (screen != null) {
                signInScreens++;
                // Echoes the plugin's own request code; with no account the result is a cancel
                // carrying null data.
                cordova.onActivityResult(screen.requestCode, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, account);
            }
            result = answers.poll(50, TimeUnit.MILLISECONDS);
        }
        return result;
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty("email") != null) {
            account = new Intent().putExtra("email", System.getProperty("email"))
                    .putExtra("name", System.getProperty("name")).putExtra("id", System.getProperty("id"));
        }
        // Calls are split at every semicolon, whatever JSON surrounds it, so arguments can't hold
        // one. An empty property gives one empty entry, which is skipped below.
        for (String call : System.getProperty("calls", "").split(";")) {
            // Splits at the first space only: "signIn []" gives signIn and [], and a bare
            // "signOut" gets [] below.
            String[] parts = call.trim().split(" ", 2);
            if (parts[0].isEmpty()) { continue; }
            PluginResult result = call(parts[0], parts.length > 1 ? parts[1] : "[]");
            // getStatus gives the Status ordinal, mapped back to its name here, so status 1 prints
            // OK.
            System.out.println(call.trim() + " -> " + (result == null ? "no answer in " + WAIT_MILLIS / 1000 + " s"
                    : PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage()));
        }
    }
}
