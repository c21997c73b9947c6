/*
 * Holds the plan part of the balance response; Gson fills waitPayment from JSON.
 */
package com.meltaza.app.balance;

public class RatePlan {
    public boolean waitPayment;
}
