/*
 * Signs the user in against a login URL held in UserDefaults, stores the returned server list and
 * credentials, and then moves on to DemoActivity. onCreate wires the login button to attemptLogin.
 * attemptLogin posts form fields through the Application's Volley queue and keeps a progress
 * dialog up until the reply arrives. If the network fails and no server list is stored, control
 * falls to fetchBackup, which runs CallBackUpAPI off the main thread to read an ip_bundle from a
 * Firestore document. Every success path ends in openDashboard, which finishes this activity so
 * back cannot return to it.
 */
package app.telvibex.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.telvibex.Application;
import app.telvibex.vpn.R;
import app.utils.UserDefaults;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText usernameInput, passwordInput;
    Button loginButton;
    /**
     * Created on the first login attempt by initProgressDialog and reused after that; null until
     * then.
     */
    private ProgressDialog pDialog;

    /**
     * Joins nine Build fields and the salt with hyphens, lowercases the result, then strips
     * underscores and spaces. For example, a BRAND of "My Brand" appears as "mybrand" in the
     * output. Hyphens are kept, so the boundaries between fields stay visible. The value depends
     * only on build properties and the salt, so it is the same on every call on one device build.
     */
    public static String uniqueDeviceId(String salt) {
        String deviceId = (android.os.Build.BOARD +
                "-" + android.os.Build.BRAND +
                "-" + android.os.Build.MODEL +
                "-" + android.os.Build.MANUFACTURER +
                "-" + android.os.Build.PRODUCT +
                "-" + android.os.Build.BOOTLOADER +
                "-" + android.os.Build.DISPLAY +
                "-" + android.os.Build.HOST +
                "-" + android.os.Build.ID + "-" + salt).toLowerCase();
        try {
            // replaceAll takes a regex, but "_" and " " have no special meaning in one, so each
            // call removes only that literal character.
            deviceId = deviceId.replaceAll("_", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            deviceId = deviceId.replaceAll(" ", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    /**
     * Only the first call creates the dialog, so show and dismiss always act on the same instance.
     * Because it is cancelable, the user can dismiss it with back; no cancel listener is set, so
     * that does not stop the request.
     */
    public void initProgressDialog() {
        if (pDialog == null) {
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Trying to register...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
        }
    }

    /**
     * Runs only from the Volley error path when no server list is stored. The Firestore host can
     * be overridden with the firestore.url system property. The credentials are not sent in this
     * request; they are handed to CallBackUpAPI so it can save them if the backup returns servers.
     */
    void fetchBackup(final String userName, final String password) {
        Log.e("Login : ", "Get Data From Backup");
        new CallBackUpAPI(System.getProperty("firestore.url", "https://firestore.googleapis.com") + "/v1/projects/YOUR_BACKUP_PROJECT_ID/databases/(default)/documents/getb/YOUR_BACKUP_DOCUMENT_ID", userName, password).execute(new String[0]);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump has to wrap the context here, before any layout is inflated, so that inflation
        // goes through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Reads the trimmed fields again (the click listener has already checked that both are
     * non-empty), shows the dialog and queues a form POST to the stored login URL. Volley delivers
     * the reply on the main thread. A response_code of "1" with a non-empty ip_bundle stores
     * everything and opens the dashboard; any other code toasts the server's message. Parse
     * failures, empty bodies and network errors all reach the dashboard if an earlier login left a
     * server list.
     */
    void attemptLogin() {
        final String username = usernameInput.getText().toString().trim();
        final String password = passwordInput.getText().toString().trim();
        // The salt is fixed, so a given device build always sends the same udid.
        String udid = uniqueDeviceId("telvibex");
        // Shared by both callbacks and by getParams through the closure.
        final UserDefaults defaults = new UserDefaults(getApplicationContext());
        showProgressBar();
        StringRequest loginRequest = new StringRequest(Request.Method.POST, defaults.getLoginURL(), response -> {
            hideProgressBar();
            // An empty body counts as a failure: the user only gets through if a server list is
            // already stored.
            if (response != null && !response.equalsIgnoreCase("")) {
                try {
                    JSONObject object = new JSONObject(response);
                    String responseCode = object.getString("response_code");
                    // getString converts non-string values, so a numeric 1 in the JSON also
                    // matches "1".
                    if (responseCode.equals("1")) {
                        //success
                        String server_ip = object.getString("server_ip");
                        String server_ip_du = object.getString("server_ip_du");
                        String expire_in_days = object.getString("expire_in_days");
                        // getJSONArray throws when ip_bundle is missing, which leads to the catch
                        // below, so the check after it only matters for an empty array.
                        JSONArray ip_bundle = object.getJSONArray("ip_bundle");
                        // Nothing is saved unless at least one server came back. With an empty
                        // bundle the dialog is already gone, and the user stays on this screen
                        // with no message.
                        if (ip_bundle != null && ip_bundle.length() > 0) {
                            defaults.setUserName(username);
                            defaults.setPassword(password);
                            defaults.setServerList(ip_bundle.toString());
                            defaults.setServer(server_ip);
                            defaults.setDuServer(server_ip_du);
                            defaults.setRemainingDays(expire_in_days);
                            // A single save after all the setters persists the six values
                            // together.
                            defaults.save();
                            openDashboard();
                        } else {
                            Log.e("Login : ", "IP Bundle Empty");
                        }
                    } else {
                        // getString throws if message is absent, which sends the flow to the catch
                        // block.
                        String message = object.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Log.e("Login : ", "Parse Error");
                    hideProgressBar();
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    // getServerList is used without a null check, so it has to return a non-null
                    // string. A non-empty value means an earlier login succeeded.
                    if (!defaults.getServerList().isEmpty()) {
                        openDashboard();
                    }
                }
            } else {
                hideProgressBar();
                if (!defaults.getServerList().isEmpty()) {
                    openDashboard();
                }
            }
        }, (VolleyError error) -> {
            hideProgressBar();
            // With a stored server list, those servers are used and nothing else is contacted.
            // Without one, the backup document is tried.
            if (!defaults.getServerList().isEmpty()) {
                openDashboard();
            } else {
                fetchBackup(username, password);
            }
        }) {


            @Override
            protected Map<String, String> getParams() {
                // Volley calls this to build the form-encoded body. player_id is the stored push
                // token, and bundle2, device_type and app_id are always sent as "1".
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("pass", password);
                params.put("udid", udid);

                Application application = Application.getInstance();

                params.put("countryCode", application.getDeviceCountryCode(LoginActivity.this.getApplicationContext()));
                params.put("vpnAppVersion", application.getVersion());
                params.put("brand", Build.MANUFACTURER);
                params.put("model", Build.MODEL);
                params.put("osName", "Android");
                params.put("osVersion", Build.VERSION.RELEASE);
                params.put("osPlatform", Build.CPU_ABI);
                params.put("isRooted", application.getRootedState());
                params.put("bundle2", "1");
                params.put("device_type", "1");
                params.put("app_id", "1");
                params.put("player_id", defaults.getPushToken());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Declares the same encoding that Volley uses for the getParams body.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // The shared queue in Application runs the request and its callbacks; this method returns
        // at once.
        Application.getInstance().addToRequestQueue(loginRequest);
    }

    /**
     * Sets the shared Application.isOpenConnect flag before DemoActivity starts, then finishes so
     * back does not show the login form again.
     */
    void openDashboard() {
        Log.e("Login : ", "Go To DashBoard");
        Application.isOpenConnect = true;
        Intent intent = new Intent(LoginActivity.this, DemoActivity.class);
        startActivity(intent);
        finish();
    }

    public void hideProgressBar() {
        // pDialog is null before the first attempt. Some paths call this twice, and dismissing a
        // dialog that is not showing does nothing.
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameInput = findViewById(R.id.et_username);
        passwordInput = findViewById(R.id.et_password);
        loginButton = findViewById(R.id.btn_login);
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Prefills the form from a stored login. The password is filled only when a username
        // exists.
        if (!defaults.getUserName().isEmpty()) {
            usernameInput.setText(defaults.getUserName());
            passwordInput.setText(defaults.getPassword());
        }
        loginButton.setOnClickListener((View v) -> {
            final String username = usernameInput.getText().toString().trim();
            final String password = passwordInput.getText().toString().trim();
            // If either field is empty, the tap does nothing and shows no message.
            if (!username.isEmpty() && !password.isEmpty()) {
                attemptLogin();
            }
        });
        TextView tv_version = findViewById(R.id.tv_version);
        try {
            // If the lookup fails, the label keeps the text from its layout.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            tv_version.setText("Version: " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void showProgressBar() {
        // Creates the dialog on demand, so callers do not need to call initProgressDialog first.
        initProgressDialog();
        pDialog.show();
    }

    /**
     * A raw AsyncTask. execute receives a String[], which becomes the varargs array itself, so the
     * cast in doInBackground succeeds. download ignores those arguments and uses the URL passed to
     * the constructor. userName and password are used only by parseBackup.
     */
    class CallBackUpAPI extends AsyncTask {
        String url, userName, password;

        public CallBackUpAPI(String url, String userName, String password) {
            this.url = url;
            this.userName = userName;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns the body only for HTTP 200; any other status or any exception gives null. It
         * reads one byte at a time until -1 and decodes with the platform default charset.
         */
        protected String download(String... arg) {

            HttpURLConnection connection = null;
            String result = null;
            try {
                URL url = new URL(this.url);
                connection = (HttpURLConnection) url.openConnection();
                if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    int i = in.read();
                    while (i != -1) {
                        bo.write(i);
                        i = in.read();
                    }
                    byte[] response = bo.toByteArray();
                    result = new String(response);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    // Runs on every path once openConnection has returned, including after
                    // exceptions.
                    connection.disconnect();
                }
            }
            return result;
        }

        /**
         * Called on the main thread from onPostExecute. It expects a Firestore document whose
         * fields.data.stringValue is itself JSON containing ip_bundle. A missing level, an empty
         * bundle or a null result each shows the same connection toast.
         */
        protected void parseBackup(String result) {
            super.onPostExecute(result);

            if (result != null && !result.equalsIgnoreCase("")) {
                try {
                    JSONObject object = new JSONObject(result);

                    if (object.has("fields")) {

                        JSONObject field = object.getJSONObject("fields");

                        if (field.has("data")) {

                            JSONObject dataObject = field.getJSONObject("data");
                            String data = dataObject.getString("stringValue");
                            // Second parse: the string field holds serialized JSON.
                            JSONObject mainObject = new JSONObject(data);

                            JSONArray ip_bundle = mainObject.getJSONArray("ip_bundle");
                            if (ip_bundle != null && ip_bundle.length() > 0) {
                                UserDefaults defaults = new UserDefaults(getApplicationContext());
                                defaults.setUserName(this.userName);
                                defaults.setPassword(this.password);
                                defaults.setServerList(ip_bundle.toString());
                                // The backup supplies only ip_bundle. So remaining days are
                                // cleared, and the server and DU server fields keep whatever they
                                // held before.
                                defaults.setRemainingDays("");
                                defaults.save();
                                openDashboard();
                            } else {
                                Toast.makeText(getApplicationContext(), "Cant Establish connection", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Cant Establish connection", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), "Cant Establish connection", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Cant Establish connection", Toast.LENGTH_SHORT).show();
            }
        }


        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs on the worker thread; its result reaches onPostExecute on the main thread.
            return this.download((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            this.parseBackup((String) o);
        }
    }
}
