/*
 * Process-wide application object. It keeps a static handle to itself, set in onCreate, and two
 * static flags that other code sets and reads. It also holds a Volley request queue made on first
 * use, plus helpers for the device's country code, the app's version name and whether an su binary
 * exists.
 */
package app.telvibex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.Locale;

public class Application extends android.app.Application {
    public static boolean isOpenConnect = false;
    public static boolean isConnected = false;

    /**
     * Stays null until onCreate has run, so getInstance is only useful after the app has started.
     */
    private static Application mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized Application getInstance() {
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // The queue is built on the first request from the application context, so it outlives any
        // activity that queues requests.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        mRequestQueue.add(request);
    }

    /**
     * Falls back to the locale when there is no telephony service or the network gives no code.
     * For example, a device with no SIM under an en_US locale gives "US", returned as "us".
     */
    public String getDeviceCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = tm != null ? tm.getNetworkCountryIso() : null;
        if (code == null || code.isEmpty()) {
            code = Locale.getDefault().getCountry();
        }
        // Lowercasing with Locale.US keeps the result independent of the device's language rules,
        // such as Turkish dotless i.
        return code.toLowerCase(Locale.US);
    }

    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty version rather than an exception.
            return "";
        }
    }

    /**
     * Gives "1" as soon as any listed su path exists, else "0", as text for callers that send it
     * on.
     */
    public String getRootedState() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return "1";
            }
        }
        return "0";
    }
}
