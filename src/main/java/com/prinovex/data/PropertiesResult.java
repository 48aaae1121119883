/*
 * Like SearchResult, but rets stays null until it is assigned, because no constructor creates it.
 */
package com.prinovex.data;

import java.util.ArrayList;

public class PropertiesResult {
    public String status;
    public String msg;
    public ArrayList<Property> rets;
}
