/*
 * Chooses the first screen at launch. If no login URL has been stored yet, CallAPI fetches a
 * Firestore config document, saves the login URL and five page URLs, and opens LoginActivity.
 * Otherwise a VPNConnector binds to the VPN service. Its onUpdate opens DemoActivity when the
 * tunnel is connected and LoginActivity when it is not. onPause stops and unbinds the connector.
 */
package app.telvibex.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.telvibex.Application;
import app.telvibex.service.OpenVpnService;
import app.telvibex.vpn.R;
import app.openconnect.core.VPNConnector;
import app.utils.UserDefaults;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    /**
     * Set only on the stored-login-URL path and null while the config is being fetched, which is
     * why onPause checks it.
     */
    private VPNConnector mConn;

    void openDemo() {
        // Both navigation helpers finish the splash so back does not return to it.
        Intent intent = new Intent(SplashActivity.this, DemoActivity.class);
        startActivity(intent);
        finish();
    }

    void openLogin() {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        TextView tv_version = findViewById(R.id.tv_version);
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            tv_version.setText("Version: " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // An empty login URL means the config has never been fetched. Once parseConfig saves one,
        // later launches skip this network call.
        if (defaults.getLoginURL().isEmpty()) {
            new CallAPI(System.getProperty("firestore.url", "https://firestore.googleapis.com") + "/v1/projects/YOUR_CONFIG_PROJECT_ID/databases/(default)/documents/telvibex_v2/YOUR_CONFIG_DOCUMENT_ID").execute(new String[0]);
        } else {
            // The choice of screen is made in onUpdate, so the splash stays up until the connector
            // reports the service state.
            mConn = new VPNConnector(SplashActivity.this, true){
                @Override
                public void onUpdate(OpenVpnService service)
                {
                    // 5 is the connected state
                    if(service.getConnectionState() == 5)
                    {
                        // Both flags are set before DemoActivity starts, marking the connection as
                        // already up.
                        Application.isOpenConnect = true;
                        Application.isConnected = true;
                        openDemo();
                    } else {
                        openLogin();
                    }
                }
            };
        }
    }


    @Override
    protected void onPause() {

        if (mConn != null) {
            // Closes the connector's dialog and unbinds before pausing. Nothing here recreates the
            // connector on resume.
            mConn.stopActiveDialog();
            mConn.unbind();
        }
        super.onPause();
    }

    /**
     * The same raw AsyncTask pattern as LoginActivity's backup task. The URL comes from the
     * constructor, and the result is handed to parseConfig on the main thread.
     */
    class CallAPI extends AsyncTask {
        String url;

        public CallAPI(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * A byte-by-byte GET that returns the body on HTTP 200 and null on any other status or
         * exception.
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
                    connection.disconnect();
                }
            }
            return result;
        }

        /**
         * Reads each URL from fields.<name>.stringValue. Only loginUrl is checked with has. If any
         * of the other five is missing, getJSONObject throws, nothing is saved, and a toast shows
         * the exception text.
         */
        protected void parseConfig(String result) {
            super.onPostExecute(result);
            if (result != null && !result.equalsIgnoreCase("")) {
                try {
                    UserDefaults defaults = new UserDefaults(getApplicationContext());

                    JSONObject object = new JSONObject(result);

                    // If fields or loginUrl is absent, nothing is saved and no screen opens, so
                    // the splash stays on screen without a message.
                    if (object.has("fields")) {

                        JSONObject field = object.getJSONObject("fields");

                        if (field.has("loginUrl")) {

                            JSONObject loginUrlObject = field.getJSONObject("loginUrl");
                            JSONObject privacyUrlObject = field.getJSONObject("privacyUrl");
                            JSONObject aboutUrlObject = field.getJSONObject("aboutUrl");
                            JSONObject termUrlObject = field.getJSONObject("termUrl");
                            JSONObject faqUrlObject = field.getJSONObject("faqUrl");
                            JSONObject disclaimerUrlObject = field.getJSONObject("disclaimerUrl");

                            String loginUrl = loginUrlObject.getString("stringValue");
                            String privacyUrl = privacyUrlObject.getString("stringValue");
                            String aboutUrl = aboutUrlObject.getString("stringValue");
                            String termUrl = termUrlObject.getString("stringValue");
                            String faqUrl = faqUrlObject.getString("stringValue");
                            String disclaimerUrl = disclaimerUrlObject.getString("stringValue");

                            defaults.setLoginURL(loginUrl);
                            defaults.setPrivacyUrl(privacyUrl);
                            defaults.setAboutUrl(aboutUrl);
                            defaults.setTermUrl(termUrl);
                            defaults.setFaqUrl(faqUrl);
                            defaults.setDisclaimerUrl(disclaimerUrl);
                            // Saved before openLogin, because LoginActivity posts to
                            // defaults.getLoginURL().
                            defaults.save();

                            openLogin();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                // A null result covers both non-200 statuses and exceptions caught in download.
                Toast.makeText(getApplicationContext(), "Cant Establish connection", Toast.LENGTH_SHORT).show();
            }
        }


        @Override
        protected Object doInBackground(Object[] objects) {
            return this.download((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            this.parseConfig((String) o);
        }
    }


}
