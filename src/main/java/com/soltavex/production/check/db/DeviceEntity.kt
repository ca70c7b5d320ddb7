package com.soltavex.production.check.db

import org.litepal.crud.LitePalSupport

/**
 * LitePal-backed row whose data-class equality compares only qrCode, imei and mac.
 */
data class DeviceEntity(
    var qrCode: String,
    var imei: String,
    var mac: String
) : LitePalSupport()
