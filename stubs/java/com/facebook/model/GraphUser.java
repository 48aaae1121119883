// Stand-in for the Facebook SDK 3 GraphUser: the profile fields the app reads.
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();

    String getFirstName();

    String getLastName();

    Object getProperty(String name);
}
