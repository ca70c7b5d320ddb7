package com.soltavex.production.check.bean

/**
 * Pairs a title with a check flag that starts false.
 */
class DropDownBean(
    var title: String,
    var isCheck: Boolean = false
)
