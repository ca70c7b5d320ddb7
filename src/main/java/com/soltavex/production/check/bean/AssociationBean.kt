/*
 * Mutable holder of an Int code and three Strings, all starting at zero or empty.
 */
package com.soltavex.production.check.bean

class AssociationBean {
    var code = 0
    var msg: String = ""
    var result: String = ""
    var responseTime: String = ""
}
