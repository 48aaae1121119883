// Stand-in GraphUser over one JSON object of the run's account file (the account or a friend).
package com.facebook;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

class JsonGraphUser implements GraphUser {
    private final JSONObject json;

    JsonGraphUser(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return text("id");
    }

    public String getName() {
        return text("name");
    }

    public String getFirstName() {
        return text("first_name");
    }

    public String getLastName() {
        return text("last_name");
    }

    /** The JSON value of that name, or null when absent. */
    public Object getProperty(String name) {
        Object value = json.opt(name);
        return value == JSONObject.NULL ? null : value;
    }

    private String text(String name) {
        Object value = getProperty(name);
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
