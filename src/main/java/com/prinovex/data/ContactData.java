/*
 * Holds one contact's name, email, phone and image; the text fields start empty, not null.
 */
package com.prinovex.data;

import android.net.Uri;

public class ContactData {
    public String name="";
    public String email="";
    public String phone="";
    public Uri image;
    public boolean bDownloading;
}
