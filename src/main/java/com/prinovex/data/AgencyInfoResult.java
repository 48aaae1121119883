/*
 * Wraps a single AgencyInfo record together with a status string.
 */
package com.prinovex.data;

public class AgencyInfoResult {
    public AgencyInfo agency;
    public String status;
}
