/*
 * Callback through which the menu types adapter asks for a title to be removed.
 */
package com.brimetia.waiterapp.Settings.Menu

interface MenuAbstract {
    fun remove(text: String)
}
