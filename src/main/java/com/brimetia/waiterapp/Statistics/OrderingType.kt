/*
 * Orderings available to statistics lists: none, by type, by date.
 */
package com.brimetia.waiterapp.Statistics

enum class OrderingType {
    NONE, TYPES, DATE
}
