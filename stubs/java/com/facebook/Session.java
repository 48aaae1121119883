// Stand-in for the Facebook SDK 3 Session: signs in the account the run gives it; no network.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class Session {
    /** JVM system property naming the JSON file of the account a login signs in. */
    static final String ACCOUNT_PROPERTY = "facebook.account";

    private static Session active;

    private SessionState state = SessionState.CREATED;
    JSONObject account;

    private Session() {
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        active = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    /** Reads the run's account now: opens at once, or fails as a cancelled login; tells the callback synchronously. */
    public void openForRead(OpenRequest request) {
        Exception error = null;
        String path = System.getProperty(ACCOUNT_PROPERTY);
        try {
            if (path == null || path.isEmpty()) throw new Exception("Login cancelled: no " + ACCOUNT_PROPERTY);
            account = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            state = SessionState.OPENED;
        } catch (Exception e) {
            account = null;
            state = SessionState.CLOSED_LOGIN_FAILED;
            error = e;
        }
        if (request != null && request.callback != null) request.callback.call(this, state, error);
    }

    /** There is no login UI to return from, so no result is ever handled. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Builder {
        /**
         * The context is ignored; the SDK's Builder reads the application id from it.
         */
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private List<String> permissions;
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            // The permissions are kept but never read; opening always loads the whole account
            // file.
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }
}
