/*
 * Checks the plugin's actions end to end, with Example as the host. Each test starts a fresh host
 * whose sign-in screen picks a fixed account, calls actions with JSON-encoded arguments, and
 * checks both the answer's status and its parsed message. Tests that reach Drive sign in first,
 * and some read the plugin's appFilesDir and googleDriveService fields straight from the instance
 * the plugin manager holds. Stopping and starting the host mid-test brings a new Drive server and
 * a new activity while the app's stored sign-in stays, which the setup test relies on.
 */
package cordova.plugin.googledrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {

    private final Example host = new Example();

    @Before
    public void setUp() throws Exception {
        // Every test's default account, replaced by the tests that need a cancel or a missing
        // name.
        host.account = new Intent().putExtra("email", "ada@example.com").putExtra("name", "Ada Lovelace").putExtra("id", "1815");
        host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Parses the message as one JSON value. A string answer such as "1" becomes the String 1;
     * others become a JSONObject, a JSONArray or a number. A call with no answer within 30 s fails
     * here with a NullPointerException at getMessage.
     */
    private Object answer(PluginResult.Status status, String action, Object... args) throws Exception {
        PluginResult result = host.call(action, new JSONArray(args).toString());
        assertEquals(action + " " + result.getMessage(), status.ordinal(), result.getStatus());
        return new JSONTokener(result.getMessage()).nextValue();
    }

    private Object ok(String action, Object... args) throws Exception {
        return answer(PluginResult.Status.OK, action, args);
    }

    private GoogleDrive plugin() {
        return (GoogleDrive) host.webView.getPluginManager().getPlugin("GoogleDrive");
    }

    @Test
    public void loadsFromPluginXmlAndSetsUpDriveForASignedInAccount() throws Exception {
        assertNotNull(plugin().appFilesDir);
        // There is no Drive service before anyone signs in; the restart below shows that a stored
        // account is enough to set one up at load.
        assertNull(plugin().googleDriveService);
        ok("signIn");
        host.stop();
        host.start();
        assertNotNull(plugin().googleDriveService);
    }

    @Test
    public void signInOpensTheScreenOnceThenAnswersTheSignedInAccount() throws Exception {
        JSONObject account = (JSONObject) ok("signIn");
        assertEquals("{\"name\":\"Ada Lovelace\",\"email\":\"ada@example.com\",\"id\":\"1815\"}", account.toString());
        assertEquals(1, host.signInScreens);
        // The second signIn gives the same account without opening a new screen, so the count
        // stays 1.
        assertEquals(account.toString(), ok("signIn").toString());
        assertEquals(1, host.signInScreens);
    }

    @Test
    public void signInAnswersACancelledScreenAndAnAccountWithoutAName() throws Exception {
        host.account = null;
        // A null account makes the host cancel the screen, which reaches the plugin as an error
        // carrying the status code.
        assertEquals("signInResult:failed code=12501", answer(PluginResult.Status.ERROR, "signIn"));
        host.account = new Intent().putExtra("email", "ada@example.com");
        // The name and id extras are absent, so only email appears in the JSON.
        assertEquals("{\"email\":\"ada@example.com\"}", ok("signIn").toString());
    }

    @Test
    public void signOutForgetsTheAccount() throws Exception {
        ok("signIn");
        assertEquals("Sign out success", ok("signOut"));
        ok("signIn");
        // Sign-out cleared the stored account, so this signIn opened a second screen.
        assertEquals(2, host.signInScreens);
    }

    @Test
    public void overlappingCallsEachGetTheirOwnAnswer() throws Exception {
        ok("signIn");
        BlockingQueue<String> uploaded = new LinkedBlockingQueue<>();
        // Runs upload straight on the plugin with its own CallbackContext, so its answer skips the
        // host's shared queue that getFiles is waiting on. The upload's message is the new id:
        // "1", as it is the server's first file.
        plugin().execute("upload", new JSONArray("[\"a.txt\",\"x\",false]"), new CallbackContext("upload", host.webView) {
            @Override
            public void sendPluginResult(PluginResult result) { uploaded.add(result.getMessage()); }
        });
        assertTrue(ok("getFiles") instanceof JSONArray);
        assertEquals("\"1\"", uploaded.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // An action the plugin lacks gets INVALID_ACTION from Cordova's bridge rather than ERROR.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.call("rename", "[]").getStatus());
    }

    @Test
    public void uploadsTextAndBase64AndReadsThemBack() throws Exception {
        ok("signIn");
        Object text = ok("upload", "notes.txt", "hello\nworld", false);
        Object binary = ok("upload", "pic.bin", "AAEC/w==", true);
        assertEquals("hello\nworld", ok("readAsText", text));
        // Reading leaves no copy named after the id in appFilesDir.
        assertFalse(new File(plugin().appFilesDir, text + ".txt").exists());
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.bin");
        assertEquals("downloaded", ok("download", binary, out.getPath()));
        // The download must give back exactly the bytes the base64 upload carried.
        assertArrayEquals(new byte[]{0, 1, 2, (byte) 0xff}, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void keepsTheNewestSevenFilesNewestFirst() throws Exception {
        ok("signIn");
        // Eight uploads but only seven files kept: f1, the oldest, is dropped, so findByName
        // answers 0 for it below.
        for (int i = 1; i <= 8; i++) {
            ok("upload", "f" + i + ".txt", "file " + i, false);
        }
        JSONArray files = (JSONArray) ok("getFiles");
        assertEquals(7, files.length());
        for (int i = 0; i < 7; i++) {
            JSONObject file = files.getJSONObject(i);
            assertEquals("f" + (8 - i) + ".txt", file.getString("name"));
            assertEquals("txt", file.getString("fileExtension"));
            // Each content "file N" is 6 bytes for a one-digit N.
            assertEquals(6, file.getInt("size"));
            assertTrue(i == 0 || file.getString("createdTime").compareTo(files.getJSONObject(i - 1).getString("createdTime")) < 0);
        }
        assertEquals(0, ok("findByName", "f1.txt"));
    }

    @Test
    public void updateReplacesTheContent() throws Exception {
        ok("signIn");
        Object id = ok("upload", "a.txt", "old", false);
        // update answers the same id it was given, and the base64 content replaces the old text.
        assertEquals(id, ok("update", id, "bmV3", true));
        assertEquals("new", ok("readAsText", id));
    }

    @Test
    public void findByNameMatchesQuotesAndBackslashes() throws Exception {
        ok("signIn");
        ok("upload", "other.txt", "x", false);
        // A name with a quote and a backslash matches only if both are escaped in the query;
        // other.txt shows the match isn't simply the only file.
        Object id = ok("upload", "it's a \\ name.txt", "x", false);
        JSONObject found = (JSONObject) ok("findByName", "it's a \\ name.txt");
        assertEquals(id, found.getString("id"));
        assertEquals("it's a \\ name.txt", found.getString("name"));
    }

    @Test
    public void listingsAnswerAnErrorWhenDriveCannotBeReached() throws Exception {
        ok("signIn");
        // Stops only the server; the plugin keeps its root URL, so both listings fail to connect
        // and answer ERROR.
        host.stop();
        answer(PluginResult.Status.ERROR, "findByName", "a.txt");
        answer(PluginResult.Status.ERROR, "getFiles");
    }

    @Test
    public void readAsTextRefusesAnIdLeadingOutOfTheFilesFolder() throws Exception {
        ok("signIn");
        // An id with path segments is refused with this message.
        assertEquals("Invalid file id", answer(PluginResult.Status.ERROR, "readAsText", "../escape"));
    }

    @Test
    public void deleteFileRemovesTheFile() throws Exception {
        ok("signIn");
        Object id = ok("upload", "a.txt", "x", false);
        assertEquals("deleted", ok("deleteFile", id));
        // The file is gone, so a second delete gets the server's 404 and answers ERROR.
        answer(PluginResult.Status.ERROR, "deleteFile", id);
    }
}
