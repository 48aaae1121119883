/*
 * Holds one user's id, names, contact details and securitykey; avatar starts empty, not null.
 */
package com.prinovex.data;

public class UserInfo {
    public int userid;
    public String username;
    public String fullname;
    public String email;
    public String phone;
    public String securitykey;
    public String avatar="";
}
