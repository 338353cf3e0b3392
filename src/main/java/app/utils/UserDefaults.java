/*
 * Wraps one private SharedPreferences file named "UserDefaults". Setters only stage strings on a
 * single shared editor, and getters read what is already stored. A value set but not yet saved
 * therefore reads as before, until save() commits the batch.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings; setters stage a value and save() writes them. A value never set reads as "". */
public class UserDefaults {
    private final SharedPreferences mPrefs;
    /**
     * One editor serves the whole object, so several setters followed by one save land in a single
     * commit; staged values that are never saved are lost.
     */
    private final SharedPreferences.Editor mEditor;

    public UserDefaults(Context context) {
        // The file name and the key strings below are what other code, such as the tests, reads
        // back directly.
        mPrefs = context.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();
    }

    private String get(String key) {
        return mPrefs.getString(key, "");
    }

    public void save() {
        // commit writes synchronously on the calling thread before it returns.
        mEditor.commit();
    }

    public String getLoginURL() {
        return get("loginUrl");
    }

    public void setLoginURL(String value) {
        mEditor.putString("loginUrl", value);
    }

    public void setPrivacyUrl(String value) {
        mEditor.putString("privacyUrl", value);
    }

    public void setAboutUrl(String value) {
        mEditor.putString("aboutUrl", value);
    }

    public void setTermUrl(String value) {
        mEditor.putString("termUrl", value);
    }

    public void setFaqUrl(String value) {
        mEditor.putString("faqUrl", value);
    }

    public void setDisclaimerUrl(String value) {
        mEditor.putString("disclaimerUrl", value);
    }

    public String getUserName() {
        return get("userName");
    }

    public void setUserName(String value) {
        mEditor.putString("userName", value);
    }

    public String getPassword() {
        return get("password");
    }

    public void setPassword(String value) {
        mEditor.putString("password", value);
    }

    public String getServerList() {
        return get("serverList");
    }

    public void setServerList(String value) {
        mEditor.putString("serverList", value);
    }

    public void setServer(String value) {
        mEditor.putString("server", value);
    }

    public void setDuServer(String value) {
        mEditor.putString("duServer", value);
    }

    public void setRemainingDays(String value) {
        mEditor.putString("remainingDays", value);
    }

    public String getPushToken() {
        return get("pushToken");
    }
}
