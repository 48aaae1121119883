// Stand-in for the Facebook SDK 3 HttpMethod: the verb of a stand-in Graph request.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
