/*
 * Holds only a status and msg string pair, with no other payload.
 */
package com.prinovex.data;

public class FavoriteResult {
    public String status;
    public String msg;
}
