// Stand-in for androidx.appcompat, which no registry here serves: a plain android.app.Activity.
package androidx.appcompat.app;

/**
 * Unlike androidx's AppCompatActivity, which extends FragmentActivity, this adds nothing to
 * Activity.
 */
public class AppCompatActivity extends android.app.Activity {
}
