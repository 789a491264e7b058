// Stand-in for Firebase Remote Config: answers the defaults read from the XML resource, or a value a test set as fetched.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private static final Map<String, String> fetched = new HashMap<>();

    /** Test hook: the value fetchAndActivate brings for this key (null: back to the default). */
    public static void fetchForTest(String key, String value) {
        fetched.put(key, value);
    }

    public static FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    }

    // <entry><key>k</key><value>v</value></entry>
    public void setDefaultsAsync(int resourceId) {
        // Parses the defaults at once on the calling thread, replacing the earlier ones, and
        // returns nothing; Firebase loads them asynchronously and returns a Task.
        defaults.clear();
        try (XmlResourceParser p = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    tag = p.getName();
                } else if (e == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (e == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = p.getText().trim();
                } else if (e == XmlPullParser.TEXT && "value".equals(tag)) {
                    defaults.put(key, p.getText());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Task<Boolean> fetchAndActivate() {
        return new Task<>();
    }

    public String getString(String key) {
        // A test-set value wins at once, even before fetchAndActivate runs, whereas Firebase uses
        // fetched values only once they are activated.
        String value = fetched.get(key) != null ? fetched.get(key) : defaults.get(key);
        return value == null ? "" : value;
    }
}
