package com.soltavex.production.check.db

import org.litepal.crud.LitePalSupport

/**
 * LitePal-backed row whose data-class equality compares only version and date.
 */
data class QrVersionEntity(
    var version: Int,
    var date: Long
) : LitePalSupport()
