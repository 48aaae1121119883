// Stand-in for the Facebook SDK 3 Request: answers from the signed-in account and records feed posts; no network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Request {
    /** Every POST executed with an open session, in order (graph path + parameters). */
    public static final List<Request> posted = new ArrayList<Request>();

    private final Session session;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;
    private GraphUserCallback userCallback;
    private GraphUserListCallback listCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
        Request request = new Request(session, "me", null, HttpMethod.GET, null);
        request.userCallback = callback;
        // Returns nothing here; the SDK returns the RequestAsyncTask it starts.
        request.executeAsync();
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        Request request = new Request(session, "me/friends", null, HttpMethod.GET, null);
        request.listCallback = callback;
        return request;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public String getGraphPath() {
        return graphPath;
    }

    /** Answers now from the session's account (nothing when it is not open) and delivers the callbacks on the main looper. */
    public void executeAsync() {
        final JSONObject account = session != null && session.isOpened() ? session.account : null;
        if (account != null && httpMethod == HttpMethod.POST) posted.add(this);
        final GraphUser user = account == null ? null : new JsonGraphUser(account);
        final List<GraphUser> friends = account == null ? null : friendsOf(account);
        // Every response here is empty, with no graph object or error, even when the session is
        // not open; the SDK's Response carries the result or a FacebookRequestError.
        final Response response = new Response();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (userCallback != null) userCallback.onCompleted(user, response);
                if (listCallback != null) listCallback.onCompleted(friends, response);
                if (callback != null) callback.onCompleted(response);
            }
        });
    }

    private static List<GraphUser> friendsOf(JSONObject account) {
        List<GraphUser> friends = new ArrayList<GraphUser>();
        JSONArray array = account.optJSONArray("friends");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject friend = array.optJSONObject(i);
            if (friend != null) friends.add(new JsonGraphUser(friend));
        }
        return friends;
    }

    @Override
    public String toString() {
        return httpMethod + " " + graphPath + " " + parameters;
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    public interface Callback {
        void onCompleted(Response response);
    }
}
