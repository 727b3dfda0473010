package com.brimevio.dungeons;

/**
 * Billing constants of the gold store. PurchaseState ordinals are what PurchaseDatabase stores in
 * its "state" column, so their order must not change.
 */
public class Consts {
    /** The store's answer to a billing request. */
    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED
    }

    /** The state of one order. */
    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED
    }
}
