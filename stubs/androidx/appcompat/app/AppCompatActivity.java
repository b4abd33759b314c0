// Stand-in for androidx.appcompat's AppCompatActivity, whose AAR can't be linked by Debian's aapt
// here (see README): a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
