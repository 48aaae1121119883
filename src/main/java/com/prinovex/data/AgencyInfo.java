/*
 * Holds one agency's settings as public mutable fields with no behaviour. AgencyFragment reads the
 * logo, app name, subtitle, email, phone and social fields from the instance that the application
 * singleton keeps.
 */
package com.prinovex.data;

public class AgencyInfo {
    public int id;
    public String apiurl;
    public String appname;
    public String appcode;
    public String email;
    public String phone;
    public String android_url;
    public String ios_url;
    public String logo;
    public String subtitle;
    public String about;
    public String facebook;
    public String twitter;
    public String linkedin;
    public String youtube;
    public String terms;
    public String privacy;
    public String office_address;
    public String apple_id;
    public String apple_password;
    public String apple_first_name;
    public String apple_last_name;
    public String apple_company;
    public String status;
    public String btntitle;
    /**
     * This flag is an int, not a boolean, so it keeps whatever number the record carries.
     */
    public int show_skiplogin;

    /**
     * These fields form a second set of title, contact, link and logo fields, kept apart from the
     * set above by the ma_ prefix.
     */
    public String ma_title;
    public String ma_subtitle;
    public String ma_btntitle;
    public String ma_email;
    public String ma_phone;
    public String ma_website;
    public String ma_logo;
    public String ma_about;
    public String ma_twitter;
    public String ma_facebook;
    public String ma_youtube;
    public String ma_directions;
    public String ma_linkedin;
    public int ma_check;

    /**
     * Unlike android_url and ios_url, the short links are nested AppUrl records rather than
     * strings.
     */
    public AppUrl android_short_url;
    public AppUrl ios_short_url;
    public String website;
}
