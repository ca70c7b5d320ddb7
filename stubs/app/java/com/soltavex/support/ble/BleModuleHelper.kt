/*
 * Stand-in for the maker's BLE SDK (com.soltavex.support.ble), which is not served: its entry
 * point, as the app starts it.
 */
package com.soltavex.support.ble

import android.content.Context

object BleModuleHelper {
    var context: Context? = null
        private set
    var debug = false
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun isDebug(debug: Boolean) {
        this.debug = debug
    }
}
