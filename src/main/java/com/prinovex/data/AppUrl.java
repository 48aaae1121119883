/*
 * Groups a short and a long URL with a qrcode string and a click count.
 */
package com.prinovex.data;

public class AppUrl {
    public String shorturl;
    public String longurl;
    public String qrcode;
    public int clicks;
}
