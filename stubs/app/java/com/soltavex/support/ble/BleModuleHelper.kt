/*
 * Stand-in for the maker's BLE SDK (com.soltavex.support.ble), which is not served: its entry
 * point, as the app starts it, and whether sessions log their traffic.
 */
package com.soltavex.support.ble

import android.content.Context

object BleModuleHelper {
    private var context: Context? = null
    var debug = false
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /** Sessions log each command, frame and link change (tag BleSession) when on. */
    fun isDebug(debug: Boolean) {
        this.debug = debug
    }
}
