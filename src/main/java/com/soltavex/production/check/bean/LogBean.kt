package com.soltavex.production.check.bean

/**
 * Pairs a timestamp, which LogAdapter formats, with the log text.
 */
class LogBean(
    var timestamp: Long,
    var logString: String
)
