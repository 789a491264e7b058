// Stand-in for the Facebook SDK's Session: nobody signs in unless a test calls openForTest. (The served SDK,
// facebook-android-sdk 3.23.1, makes no session without a Facebook application id, which the app does not have.)
package com.facebook;

import android.app.Activity;

import java.util.List;

public class Session {
    static StatusCallback lifecycleCallback;
    /**
     * Starts as a created session rather than null, so getActiveSession never gives null here,
     * unlike the Facebook SDK, which gives null when no session is active.
     */
    private static Session active = new Session(null);
    private final String token;
    private SessionState state;

    private Session(String token) {
        this.token = token;
        this.state = token == null ? SessionState.CREATED : SessionState.OPENED;
    }

    /** Test hook: the active session becomes a signed-in one with this token. */
    public static void openForTest(String token) {
        active = new Session(token);
    }

    public static Session getActiveSession() {
        return active;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        if (!active.isOpened()) {
            active = new Session(null);
        }
        active.open(callback);
        return active;
    }

    public void openForRead(OpenRequest request) {
        open(request.callback);
    }

    private void open(StatusCallback callback) {
        if (state == SessionState.CREATED) {
            state = SessionState.CLOSED;
        }
        callback.call(this, state, null);
    }

    /**
     * Grants nothing here and only reports the unchanged state to the lifecycle callback, where
     * the SDK starts a request asking the user for the permissions.
     */
    public void requestNewReadPermissions(NewPermissionsRequest request) {
        changed();
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        changed();
    }

    private void changed() {
        if (lifecycleCallback != null) {
            lifecycleCallback.call(this, state, null);
        }
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return token;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
        }
    }
}
