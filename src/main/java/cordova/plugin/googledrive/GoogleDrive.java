/*
 * Connects a Cordova web app to a Google account and to the app's hidden Drive app-data space.
 * Every JavaScript call enters through execute, which runs the matching method on the Cordova
 * thread pool, and each method answers through its CallbackContext. Sign-in may leave the app and
 * come back through onActivityResult, so its callback is kept in a field until then. All Drive
 * methods share one googleDriveService, built lazily by driveSetUp from the last signed-in
 * account. Files are stored in appDataFolder, and uploads remove older entries so that at most
 * listLimit files remain.
 */
package cordova.plugin.googledrive;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDrive extends CordovaPlugin {

    private static final String TAG = "GoogleDrive";
    /**
     * Shares the value 0 with RC_SIGN_IN, so onActivityResult sends a result for either request
     * code down its sign-in branch.
     */
    private static final int RC_AUTHORIZE_DRIVE = 0;
    /**
     * Holds the directory for readAsText's temporary files; initialize sets it, so it must run
     * before any read.
     */
    String appFilesDir;
    int RC_SIGN_IN = 0;
    /**
     * Caps both the number of files clearOldDriveFiles keeps and the number getFiles returns.
     */
    int listLimit   = 7;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Stays null until driveSetUp runs, and every Drive method checks it first; it is read and
     * written from thread-pool threads.
     */
    Drive googleDriveService;
    /**
     * Holds the signIn caller's callback, because the result may arrive later in onActivityResult
     * or handleSignInResult rather than in signIn itself.
     */
    private CallbackContext pluginCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        final Context context = cordova.getActivity();

        // Uses the app's external files directory when external storage is mounted and falls back
        // to internal storage otherwise.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){ appFilesDir = context.getExternalFilesDir(null).getAbsolutePath(); }
        else { appFilesDir = context.getFilesDir().getAbsolutePath(); }

        // Requests only profile and email at sign-in; checkForGooglePermissions asks for the Drive
        // scopes afterwards.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestProfile().requestEmail().build();
        mGoogleSignInClient = GoogleSignIn.getClient(cordova.getActivity(), gso);
        // If an account is already signed in from an earlier session, the Drive service is built
        // here so later calls need no sign-in first.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(cordova.getActivity());
        if(account != null){
            try{
                JSONObject accountInfo = getAccountInfo(account);
                Log.i(TAG, "Plugin initialized");
                Log.i(TAG,accountInfo.optString("name"));

                if(googleDriveService==null){ driveSetUp(); }

            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Each action is queued on the thread pool and true is returned at once, so the Drive
        // network calls never run on the calling thread. The result reaches JavaScript later
        // through callbackContext.
        if (action.equals("signIn")) {
            pluginCallback = callbackContext;
            cordova.getThreadPool().execute(new Runnable() {
                @Override public void run() {
                    signIn();
                }
            });
            return true;
        }
        else if(action.equals("signOut")){
            cordova.getThreadPool().execute(new Runnable() {
                @Override public void run() {
                    signOut(callbackContext);
                }
            });
            return true;
        }
        else if(action.equals("upload")){
            cordova.getThreadPool().execute(new Runnable() {
                @Override public void run() {
                    try{
                        // Arguments are read by position: file name, content, and whether the
                        // content is Base64. A parse error here is only logged.
                        String fileName     = args.getString(0);
                        String data         = args.getString(1);
                        boolean isBinary    = args.getBoolean(2);
                        upload(fileName,data,isBinary,callbackContext);
                    }
                    catch (Exception e){
                        Log.i(TAG, e.getMessage());
                    }
                }
            });
            return true;
        }
        else if(action.equals("update")){
            cordova.getThreadPool().execute(new Runnable() {
                @Override public void run() {
                    try{
                        // Takes a Drive file id instead of a name; the argument order otherwise
                        // matches upload.
                        String fileId       = args.getString(0);
                        String data         = args.getString(1);
                        boolean isBinary    = args.getBoolean(2);
                        update(fileId, data,isBinary,callbackContext);
                    }
                    catch (Exception e){
                        Log.i(TAG, e.getMessage());
                    }
                }
            });
            return true;
        }
        else if(action.equals("findByName")){
            cordova.getThreadPool().execute(new Runnable() {
                @Override public void run() {
                    try {
                        String fileName = args.getString(0);
                        findByName(fileName,callbackContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }
        else if(action.equals("getFiles")){
            cordova.getThreadPool().execute(new Runnable() {
                @Override public void run() {
                    getFiles(callbackContext);
                }
            });
            return true;
        }
        else if(action.equals("readAsText")){
            cordova.getThreadPool().execute(new Runnable() {
                @Override public void run() {
                    try{
                        String fileId = args.getString(0);
                        readAsText(fileId,callbackContext);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }
        else if(action.equals("download")){
            cordova.getThreadPool().execute(new Runnable() {
                @Override public void run() {
                    try{
                        String fileId = args.getString(0);
                        // The second argument is a local path, and download writes the file there.
                        String destination = args.getString(1);
                        download(fileId,destination,callbackContext);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }
        else if(action.equals("deleteFile")){
            cordova.getThreadPool().execute(new Runnable() {
                @Override public void run() {
                    try {
                        String fileId = args.getString(0);
                        deleteFile(fileId,callbackContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }
        // Returning false for an unknown action lets Cordova report it as invalid.
        return false;
    }

    /**
     * Builds the plain JSON object sent to JavaScript for both a remembered sign-in and a fresh
     * one; photo_url holds the Uri returned by the account.
     */
    private JSONObject getAccountInfo(GoogleSignInAccount account) throws JSONException {
        JSONObject userInfo = new JSONObject();
        userInfo.put("name",    account.getDisplayName());
        userInfo.put("email",   account.getEmail());
        userInfo.put("id",      account.getId());
        userInfo.put("photo_url", account.getPhotoUrl());

        return userInfo;
    }

    /**
     * Reports success when the sign-out task completes without checking the task's result. Passing
     * the activity ties the listener to that activity's lifecycle.
     */
    public void signOut(final CallbackContext callbackContext){
        Log.i(TAG, "Sign out hit");
        mGoogleSignInClient.signOut().addOnCompleteListener(cordova.getActivity(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                callbackContext.success("Sign out success");
            }
        });
    }

    /**
     * With a remembered account it answers at once. Otherwise it registers this plugin for
     * activity results and launches the account picker, and the answer comes back through
     * onActivityResult.
     */
    public void signIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(cordova.getActivity());
        if(account != null){
            try{
                JSONObject accountInfo = getAccountInfo(account);
                Log.i(TAG,accountInfo.optString("name"));

                pluginCallback.success(accountInfo);
            }catch (JSONException e){
                e.printStackTrace();
            }

        } else{
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // Must be set before the intent starts, or Cordova would not route the result back to
            // this plugin.
            cordova.setActivityResultCallback (this);
            cordova.getActivity().startActivityForResult(signInIntent,RC_SIGN_IN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { //on activity result
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            Log.i(TAG, "Success Request Code: " + requestCode);
            // Turns the returned intent into a task that either holds the account or throws
            // ApiException when read.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);

        }
        else{
            Log.i(TAG, "Error Request Code: " + requestCode);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // Reading the result throws ApiException when sign-in failed or was cancelled, which
            // sends the failure code to JavaScript.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            JSONObject accountInfo = getAccountInfo(account);
            Log.i(TAG,accountInfo.optString("name"));

            // Runs before the success callback, but success is reported even when Drive
            // permissions still have to be requested.
            checkForGooglePermissions();
            pluginCallback.success(accountInfo);

        } catch (ApiException e) {
            Log.i(TAG, "signInResult:failed code=" + e.getStatusCode());
            pluginCallback.error("signInResult:failed code=" + e.getStatusCode());
        } catch (JSONException e) {
            Log.i(TAG,e.getMessage());
        }
    }

    /**
     * Checks that the last signed-in account holds drive.file, drive.appdata and email. If it
     * does, the Drive service is built at once. If not, a consent request is started and the
     * service is not built here.
     */
    private void checkForGooglePermissions() {
        Scope emailScope        = new Scope("email");
        Scope driveFileScope    = new Scope("https://www.googleapis.com/auth/drive.file");
        Scope driveAppDataFolderScope = new Scope("https://www.googleapis.com/auth/drive.appdata");
        if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(cordova.getActivity().getApplicationContext()), driveFileScope,driveAppDataFolderScope,emailScope)) {
            GoogleSignIn.requestPermissions(cordova.getActivity(), RC_AUTHORIZE_DRIVE, GoogleSignIn.getLastSignedInAccount(cordova.getActivity().getApplicationContext()), driveFileScope,driveAppDataFolderScope,emailScope);
        } else {
            Log.i(TAG, "Permission to access has been granted");
            driveSetUp();
        }
    }

    /**
     * Requires a signed-in account, because account.getAccount() is read with no null check. The
     * credential asks for the same two Drive scopes that checkForGooglePermissions requests.
     */
    private void driveSetUp() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(cordova.getActivity());
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(cordova.getActivity().getApplicationContext(), Arrays.asList("https://www.googleapis.com/auth/drive.file", "https://www.googleapis.com/auth/drive.appdata"));
        credential.setSelectedAccount(account.getAccount());
        // The root URL comes from the GoogleDriveRootUrl Cordova preference and defaults to
        // Drive.DEFAULT_ROOT_URL. The application name comes from the activity's application info.
        googleDriveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(preferences.getString("GoogleDriveRootUrl", Drive.DEFAULT_ROOT_URL)).setApplicationName(cordova.getActivity().getApplicationInfo().name).build();
    }

    /**
     * Returns the file's text with line endings made uniform, or whatever was read before an
     * IOException, which is only logged.
     */
    public String readFile(String path){
        File sourceFile = new File(path);
        StringBuilder text = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(sourceFile))) {
            String line;

            // readLine drops both LF and CRLF, so every line is rejoined with a single newline.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        }
        catch (IOException e) {Log.i(TAG,e.getMessage());}

        // Removes only the one line break added after the last line; for example, a file holding
        // "a\r\nb" becomes "a\nb\n" and then "a\nb".
        return text.toString().replaceAll("[\n\r]$","");
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     */
    private boolean isInsideFolder(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The separator is appended so a sibling folder with a longer name does not match. With
        // base /files, /files2/x fails and /files/x passes.
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Returns false both when the file is missing and when deletion fails.
     */
    public boolean deleteLocalFile(String filePath){
        File file = new File(filePath);
        if(file.exists()){
            return file.delete();
        }
        return false;
    }

    // Keeps only the newest listLimit files in the app data folder.
    private void clearOldDriveFiles() {

        if(googleDriveService==null){ driveSetUp(); }

        FileList result = null;
        try {
            // Lists newest first, so the first listLimit entries are the ones kept. Only the files
            // in this first response page are counted or deleted.
            result = googleDriveService.files().list()
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name)")
                    .setOrderBy("createdTime desc")
                    .execute();
        } catch (IOException e) {  Log.i(TAG, e.getMessage()); return; }

        int fileQty = result.getFiles().size();
        if(fileQty > listLimit){
            int i = 0;
            for (com.google.api.services.drive.model.File file : result.getFiles()) {
                // The index is zero-based, so with ten files and a limit of 7, indexes 7 to 9 are
                // deleted and the log reports 3 cleared. A failed delete is logged and the loop
                // continues.
                if(i > listLimit-1){
                    String id = file.getId();
                    try {
                        googleDriveService.files().delete(id).execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                i++;
            }
            Log.i(TAG,"total: "+fileQty + " limit: "+listLimit+" cleared old item: "+(fileQty-listLimit));
        }
        else{
            Log.i(TAG, "No old file found for clear");
        }

    }

    /**
     * Creates a new Drive file each time, even when one with the same name exists, then trims old
     * files and returns the new id.
     */
    public void upload(final String fileName, String data, boolean isBinary, CallbackContext callbackContext) {

        if(googleDriveService==null){ driveSetUp(); }

        Log.i(TAG,"IsBinary: "+isBinary);

        try {
            com.google.api.services.drive.model.File gFile = null;
            byte[] dataBinary;
            // Binary content arrives as Base64 text and is decoded; plain text is encoded with the
            // platform default charset.
            if(isBinary){
                dataBinary  = Base64.decode(data,Base64.DEFAULT);
            }
            else{
                dataBinary =  data.getBytes(Charset.defaultCharset());
            }

            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName(fileName);
            // Placing the file in appDataFolder keeps it in the app's hidden Drive space, which
            // every list call here searches.
            fileMetadata.setParents(Collections.singletonList("appDataFolder"));

            // Passes an empty content type and asks only for the id field, which is all the
            // callback needs.
            gFile = googleDriveService.files().create(fileMetadata, new ByteArrayContent("",dataBinary))
                    .setFields("id")
                    .execute();

            Log.i(TAG, "file ID: " + gFile.getId());
            // Runs after create, so the new file is counted among the newest and kept, while the
            // oldest beyond listLimit are removed.
            clearOldDriveFiles();
            callbackContext.success(gFile.getId());

        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Replaces only the content of an existing file. The empty metadata leaves its name and parent
     * unchanged. Content is converted exactly as in upload.
     */
    public void update(final String fileId, String data, boolean isBinary, CallbackContext callbackContext) {

        if(googleDriveService==null){ driveSetUp(); }

        Log.i(TAG,"IsBinary: "+isBinary);

        try {
            com.google.api.services.drive.model.File gFile = null;
            byte[] dataBinary;
            if(isBinary){
                dataBinary  = Base64.decode(data,Base64.DEFAULT);
            }
            else{
                dataBinary =  data.getBytes(Charset.defaultCharset());
            }

            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            gFile = googleDriveService.files().update(fileId, fileMetadata, new ByteArrayContent("",dataBinary)).execute();

            Log.i(TAG, "file ID: " + gFile.getId());
            callbackContext.success(gFile.getId());

        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
            callbackContext.error(e.getMessage());
        }
    }

    public void findByName(String fileName, CallbackContext callbackContext) {
        if(googleDriveService==null){ driveSetUp(); }

        String pageToken = null;
        FileList result = null;
        // Escape backslashes and quotes so the name stays a single query literal
        String escapedName = fileName == null ? null : fileName.replace("\\", "\\\\").replace("'", "\\'");

        // Pages through matches one file per page until no next-page token remains. Only the last
        // response is kept, so the reported file is the one on the final page.
        do {
            try {
                result = googleDriveService.files().list()
                        .setSpaces("appDataFolder")
                        .setFields("nextPageToken, files(id, name)")
                        .setQ("name = '"+escapedName+"'")
                        .setPageSize(1)
                        .setPageToken(pageToken)
                        .execute();
            } catch (IOException e) {
                Log.i(TAG,e.getMessage());
                callbackContext.error(e.getMessage());
                return;
            }

            pageToken = result.getNextPageToken();
        } while (pageToken != null);

        List<com.google.api.services.drive.model.File> list = result.getFiles();
        int totalFile = list.size();
        Log.i(TAG,"Found Total File: "+ totalFile);
        if(totalFile == 0){
            // Sends the number 0 instead of an object when nothing matches, so callers must check
            // the result's type.
            callbackContext.success(0);
        }
        else{
            try {
                JSONObject files = new JSONObject();
                files.put("id",list.get(0).getId());
                files.put("name",list.get(0).getName());

                Log.i(TAG, files.toString());
                callbackContext.success(files);

            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns up to listLimit of the newest app-data files with their metadata as a JSON array.
     */
    public void getFiles(CallbackContext callbackContext) {
        if(googleDriveService==null){ driveSetUp(); }

        JSONArray arr = new JSONArray();
        FileList result = null;

        try {
            // This first listing is used only to count files for the log, and it counts only its
            // first response page.
            result = googleDriveService.files().list()
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name, size, createdTime, fileExtension)")
                    .setOrderBy("createdTime desc")
                    .execute();
        } catch (IOException e) {
            Log.i(TAG,e.getMessage());
            callbackContext.error(e.getMessage());
            return;
        }

        int totalFile   = result.getFiles().size();
        try {
            // The second listing fetches the newest listLimit files; with 12 files and a limit of
            // 7, seven are returned and the log shows "Showing last 7 of 12 files".
            result = googleDriveService.files().list()
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name, size, createdTime, fileExtension)")
                    .setOrderBy("createdTime desc")
                    .setPageSize(listLimit)
                    .execute();
        } catch (IOException e) {
            Log.i(TAG,e.getMessage());
            callbackContext.error(e.getMessage());
            return;
        }

        for (com.google.api.services.drive.model.File file : result.getFiles()) {
            try {
                JSONObject files = new JSONObject();
                files.put("id",file.getId());
                files.put("name",file.getName());
                files.put("size",file.getSize());
                files.put("fileExtension",file.getFileExtension());
                files.put("createdTime",file.getCreatedTime());

                arr.put(files);
            }catch (JSONException e){ Log.i(TAG,e.getMessage());}
        }

        Log.i(TAG,"Showing last "+arr.length()+ " of "+ totalFile + " files");
        callbackContext.success(arr);
    }

    /**
     * Downloads the file into a temporary copy named after the id, returns its text, and then
     * deletes the copy.
     */
    public void readAsText(String fileId, CallbackContext callbackContext) {

        if(googleDriveService==null){ driveSetUp(); }

        String path = appFilesDir+"/"+fileId+".txt";
        Log.i(TAG,path);
        try {
            // The id becomes part of a local path, so any id that resolves outside appFilesDir,
            // such as one containing "../", is rejected before anything is written.
            if(!isInsideFolder(appFilesDir, path)){
                Log.i(TAG,"Invalid file id: "+fileId);
                callbackContext.error("Invalid file id");
                return;
            }
            FileOutputStream outputStream = new FileOutputStream(path);
            // The stream is closed before readFile, so all downloaded bytes are written to disk
            // before the file is read back.
            googleDriveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
            outputStream.close();

            callbackContext.success(readFile(path));
            // Deletion happens after the callback, so the text is already sent even when the
            // temporary file cannot be removed.
            Log.i(TAG,"Temp File Delete: "+deleteLocalFile(path));
        } catch (IOException e) {
            Log.i(TAG,e.getMessage());
            callbackContext.error(e.getMessage());
        }
    }

    public void download(String fileId,String path, CallbackContext callbackContext) {

        if(googleDriveService==null){ driveSetUp(); }

        try {
            // Writes to the path given by the caller and replaces any existing file there.
            FileOutputStream outputStream = new FileOutputStream(path);
            googleDriveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
            outputStream.close();
            callbackContext.success("downloaded");
        } catch (IOException e) {
            Log.i(TAG,e.getMessage());
            callbackContext.error(e.getMessage());
        }
    }

    public void deleteFile(String fileId, CallbackContext callbackContext) {

        if(googleDriveService==null){ driveSetUp(); }

        try {
            // Removes the Drive file by id and reports "deleted"; any failure from Drive comes
            // back as an IOException, whose message is passed to the error callback.
            googleDriveService.files().delete(fileId).execute();
            callbackContext.success("deleted");
        }catch (IOException e){
            Log.i(TAG,e.getMessage());
            callbackContext.error(e.getMessage());
        }
    }
}
