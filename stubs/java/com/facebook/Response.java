// Stand-in for the Facebook SDK 3 Response: an empty answer handed to request callbacks.
package com.facebook;

public class Response {
    Response() {
    }
}
