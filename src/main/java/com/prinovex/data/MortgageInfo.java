/*
 * Holds the down payment and years as ints and the rate as a float.
 */
package com.prinovex.data;

public class MortgageInfo {
    public int nDownPayment;
    public float nRate;
    public int nYears;
}
