/*
 * Wraps a single UserInfo record together with status and msg strings.
 */
package com.prinovex.data;

public class SignupResult {
    public String status;
    public String msg;
    public UserInfo userinfo;
}
