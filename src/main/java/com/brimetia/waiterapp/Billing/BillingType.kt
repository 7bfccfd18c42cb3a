package com.brimetia.waiterapp.Billing

/**
 * Billing types a stored bill can have; NO_BILL is the default.
 */
enum class BillingType {
    NO_BILL,
    SINGLE_BILL,
    SPLIT_BILL,
    BILL

}
