package com.brimetia.waiterapp.Order

import com.annimon.stream.function.Predicate

/**
 * Class to test if a boolean value is true
 */
internal object TruePredicate : Predicate<Boolean> {
    /**
     * Returns if the value is true
     * @param b the value to be tested
     * @return True if value is true, false otherwise
     */
    override fun test(b: Boolean?): Boolean {
        // A null input yields false, since only a boxed true equals true.
        return b == true
    }
}
