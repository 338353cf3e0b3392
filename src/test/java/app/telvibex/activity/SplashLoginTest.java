package app.telvibex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import app.telvibex.Application;
import app.telvibex.service.OpenVpnService;
import app.telvibex.vpn.R;
import app.utils.UserDefaults;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Launcher;
import stubs.StandInServer;

/** The splash and login screens, through the activities as the app joins them, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class SplashLoginTest {
    /**
     * An upper bound only: the waits return as soon as the next screen or toast appears.
     */
    static final long WAIT = 10000;
    static final String LOGIN_URL = "http://127.0.0.1:" + StandInServer.PORT + "/login";
    /**
     * Shared by the whole class: started before the first test and stopped after the last.
     */
    static HttpServer server;
    OpenVpnService service;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        // These static flags outlive a test in the same JVM, so each test starts from false.
        Application.isOpenConnect = false;
        Application.isConnected = false;
        // The bind must be registered before any activity builds a VPNConnector, or no service is
        // handed to it.
        service = Launcher.bindVpnService();
    }

    /**
     * Mode 0 is MODE_PRIVATE; the name matches the file UserDefaults uses, so tests read exactly
     * what the app saved.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserDefaults", 0);
    }

    /**
     * Seeds the preferences as an earlier run would have left them; the later-start tests seed
     * them this way, with a login URL and an empty server list.
     */
    static UserDefaults saved(String loginUrl, String serverList) {
        UserDefaults defaults = new UserDefaults(RuntimeEnvironment.getApplication());
        defaults.setLoginURL(loginUrl);
        defaults.setServerList(serverList);
        defaults.save();
        return defaults;
    }

    /**
     * Opens the login screen directly, skipping the splash, so it works from whatever was seeded.
     */
    static ActivityController<? extends Activity> loginScreen() throws Exception {
        return Launcher.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartSavesConfigAndOpensLogin() throws Exception {
        ActivityController<? extends Activity> splash = Launcher.launch();
        assertEquals("Version: 1.0", text(splash.get(), R.id.tv_version));
        assertTrue(Launcher.follow(splash, WAIT).get() instanceof LoginActivity);
        String[][] urls = {{"loginUrl", LOGIN_URL}, {"privacyUrl", "https://example.com/privacy"},
                {"aboutUrl", "https://example.com/about"}, {"termUrl", "https://example.com/terms"},
                {"faqUrl", "https://example.com/faq"}, {"disclaimerUrl", "https://example.com/disclaimer"}};
        for (String[] url : urls) {
            assertEquals(url[1], prefs().getString(url[0], null));
        }
    }

    @Test
    public void firstStartWithoutConfigDocumentStaysOnSplashSavesNothingAndSaysSo() throws Exception {
        System.setProperty("standin.data", Files.createTempDirectory("empty").toString());
        try {
            // A short wait suffices because no next screen is expected; follow then gives null.
            assertNull(Launcher.follow(Launcher.launch(), 1500));
            assertTrue(prefs().getAll().isEmpty());
            assertEquals("Cant Establish connection", ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("standin.data");
        }
    }

    @Test
    public void laterStartWhileDisconnectedOpensLoginAndUnbinds() throws Exception {
        saved(LOGIN_URL, "");
        assertTrue(Launcher.follow(Launcher.launch(), WAIT).get() instanceof LoginActivity);
        // Exactly one unbound connection shows that the splash released its connector after
        // reading the state.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertFalse(Application.isConnected);
    }

    @Test
    public void laterStartWhileConnectedOpensDashboard() throws Exception {
        // Sets the private state through reflection to 5, the connected value, on the same service
        // instance bound in setUp.
        Field state = OpenVpnService.class.getDeclaredField("mConnectionState");
        state.setAccessible(true);
        state.setInt(service, 5);
        saved(LOGIN_URL, "");
        assertTrue(Launcher.follow(Launcher.launch(), WAIT).get() instanceof DemoActivity);
        assertTrue(Application.isOpenConnect && Application.isConnected);
    }

    @Test
    public void loginSavesAccountAndOpensDashboard() throws Exception {
        // From empty preferences the splash reaches the login screen, so the login uses the URL
        // saved from the config document.
        ActivityController<? extends Activity> login = Launcher.follow(Launcher.launch(), WAIT);
        Launcher.typeAndTapLogin(login.get(), "alice", "alice-pass");
        assertTrue(Launcher.follow(login, WAIT).get() instanceof DemoActivity);
        SharedPreferences prefs = prefs();
        assertEquals("alice", prefs.getString("userName", null));
        assertEquals("alice-pass", prefs.getString("password", null));
        // The whole ip_bundle from the accounts data is stored as JSON text; index 1 is its second
        // entry.
        assertEquals("fr1.example.net", new JSONArray(prefs.getString("serverList", "")).getJSONObject(1).getString("ip"));
        assertEquals("de1.example.net", prefs.getString("server", null));
        assertEquals("de1-du.example.net", prefs.getString("duServer", null));
        assertEquals("30", prefs.getString("remainingDays", null));
    }

    @Test
    public void loginWithWrongPasswordShowsServiceMessage() throws Exception {
        saved(LOGIN_URL, "");
        Activity login = loginScreen().get();
        Launcher.typeAndTapLogin(login, "bob", "wrong");
        // Polls until a toast appears, then compares the message taken from the login service's
        // reply.
        assertEquals("Invalid user name or password", Launcher.await(ShadowToast::getTextOfLatestToast, WAIT));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(prefs().getString("userName", "").isEmpty());
    }

    @Test
    public void loginWithEmptyPasswordSendsNothing() throws Exception {
        saved(LOGIN_URL, "");
        Launcher.typeAndTapLogin(loginScreen().get(), "alice", "  ");
        // A password of only spaces shows no dialog at all, so no request was started.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginScreenPrefillsSavedCredentialsAndShowsVersion() throws Exception {
        UserDefaults defaults = saved(LOGIN_URL, "");
        defaults.setUserName("bob");
        defaults.setPassword("bob-pass");
        defaults.save();
        Activity login = loginScreen().get();
        assertEquals("bob", text(login, R.id.et_username));
        assertEquals("bob-pass", text(login, R.id.et_password));
        assertEquals("Version: 1.0", text(login, R.id.tv_version));
    }

    @Test
    public void loginServiceDownWithSavedServerListOpensDashboard() throws Exception {
        // Nothing listens on port 1 locally, so the request fails at once and the app takes its
        // failure path; the saved server list must come through unchanged.
        saved("http://127.0.0.1:1/login", "[{\"ip\":\"saved.example.net\"}]");
        ActivityController<? extends Activity> login = loginScreen();
        Launcher.typeAndTapLogin(login.get(), "alice", "alice-pass");
        assertTrue(Launcher.follow(login, WAIT).get() instanceof DemoActivity);
        assertEquals("[{\"ip\":\"saved.example.net\"}]", prefs().getString("serverList", null));
    }

    @Test
    public void loginServiceDownWithoutServerListSavesBackupAndOpensDashboard() throws Exception {
        // With no saved list, the failure path saves a backup list and the credentials, and saves
        // remainingDays as an empty string rather than leaving it unset.
        saved("http://127.0.0.1:1/login", "");
        ActivityController<? extends Activity> login = loginScreen();
        Launcher.typeAndTapLogin(login.get(), "carol", "carol-pass");
        assertTrue(Launcher.follow(login, WAIT).get() instanceof DemoActivity);
        SharedPreferences prefs = prefs();
        assertEquals("carol", prefs.getString("userName", null));
        assertEquals("carol-pass", prefs.getString("password", null));
        assertEquals("backup-b.example.net", new JSONArray(prefs.getString("serverList", "")).getJSONObject(1).getString("ip"));
        assertEquals("", prefs.getString("remainingDays", null));
    }
}
