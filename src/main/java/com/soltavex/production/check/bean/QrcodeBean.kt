package com.soltavex.production.check.bean

/**
 * Mutable holder of five String fields, each starting empty, including qrcodeLength.
 */
class QrcodeBean {
    var result: String = ""
    var qrcodeEnd: String = ""
    var code: String = ""
    var qrcodeStart: String = ""
    var qrcodeLength: String = ""
}
