// Stand-in for androidx.appcompat's AppCompatActivity, the type Cordova 14 gives its activity: a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {}
