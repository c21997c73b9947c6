/*
 * Holds the billing balance response that Gson fills from JSON.
 */
package com.meltaza.app.balance;

import java.util.List;

public class Balance {
    public float balance;
    public float virtBalance;
    public RatePlan ratePlan;
    public List<Volume> volumes;
}
