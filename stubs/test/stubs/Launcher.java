// Stand-in for the Android host: starts the stand-in servers, then the app as Android does, under Robolectric.
// The Application comes from the manifest, the launcher activity starts, and each activity that a screen
// starts is started in turn. Prints each screen (its activity and texts) and each toast. Given login.user
// and login.pass, it types them into the login screen and taps Login. With launches=N it opens the app N
// times, keeping what the app saved, as a user reopening it would. Run: see README.md.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.telvibex.activity.LoginActivity;
import app.telvibex.service.OpenVpnService;
import app.telvibex.vpn.R;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /** Does the host's part for the bound VPN service: hands in the binder of a real OpenVpnService. */
    public static OpenVpnService bindVpnService() {
        Application app = RuntimeEnvironment.getApplication();
        OpenVpnService service = Robolectric.setupService(OpenVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class), service.onBind(new Intent()));
        return service;
    }

    /** Starts the manifest's launcher activity. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper, with short sleeps for the app's own threads, until what is not null or ms pass. */
    public static <T> T await(Supplier<T> what, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // On Android the main looper runs by itself; here queued work, including results that
            // the app's threads post, runs only when idle() is called inside await.
            shadowOf(Looper.getMainLooper()).idle();
            T value = what.get();
            if (value != null || System.currentTimeMillis() > end) {
                return value;
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the screen to start another; then pauses and ends it and starts that one, as Android does. */
    public static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> screen, long ms) throws Exception {
        Intent next = await(() -> shadowOf(screen.get()).getNextStartedActivity(), ms);
        if (next == null) {
            return null;
        }
        // Android pauses this screen, then creates and resumes the next one, and stops this screen
        // only after that; it destroys it only if it finished. Here it is paused, stopped and
        // destroyed before the next screen is created, whether or not it called finish().
        screen.pause().stop().destroy();
        return start(next);
    }

    /** Types the user name and password into the login screen and taps Login, as a user would. */
    public static void typeAndTapLogin(Activity login, String user, String pass) {
        ((TextView) login.findViewById(R.id.et_username)).setText(user);
        ((TextView) login.findViewById(R.id.et_password)).setText(pass);
        login.findViewById(R.id.btn_login).performClick();
    }

    static void texts(View view, List<CharSequence> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            // as the screen shows it: a password as dots
            out.add(text.getTransformationMethod() == null ? text.getText() : text.getTransformationMethod().getTransformation(text.getText(), text));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void run() throws Exception {
        HttpServer server = StandInServer.start();
        String user = System.getProperty("login.user");
        String pass = System.getProperty("login.pass", "");
        try {
            bindVpnService();
            int toasts = 0;
            for (int launches = Integer.getInteger("launches", 1); launches > 0; launches--) {
                boolean typed = false;
                for (ActivityController<? extends Activity> screen = launch(); screen != null; ) {
                    Activity activity = screen.get();
                    List<CharSequence> shown = new ArrayList<>();
                    texts(activity.getWindow().getDecorView(), shown);
                    System.out.println("screen: " + activity.getClass().getSimpleName() + " " + shown);
                    if (activity instanceof LoginActivity && user != null && !typed) {
                        System.out.println("typing user name " + user + " and a password, tapping Login");
                        typeAndTapLogin(activity, user, pass);
                        typed = true;
                    }
                    ActivityController<? extends Activity> next = follow(screen, 5000);
                    if (ShadowToast.shownToastCount() > toasts) {
                        toasts = ShadowToast.shownToastCount();
                        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                    }
                    if (next == null) {
                        System.out.println("ended on: " + activity.getClass().getSimpleName());
                    }
                    screen = next;
                }
            }
        } finally {
            server.stop(0);
        }
    }
}
