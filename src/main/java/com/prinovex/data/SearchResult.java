/*
 * Has the same fields as PropertiesResult, but the constructor starts rets as an empty list
 * instead of null.
 */
package com.prinovex.data;

import java.util.ArrayList;

public class SearchResult {
    public String status;
    public String msg;
    public ArrayList<Property> rets;

    public SearchResult() {
        rets = new ArrayList<Property>();
    }
}
