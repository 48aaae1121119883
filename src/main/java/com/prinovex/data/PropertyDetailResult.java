/*
 * Wraps a single PropertyDetail together with status and msg strings.
 */
package com.prinovex.data;

public class PropertyDetailResult {
    public String status;
    public String msg;
    public PropertyDetail property;
}
