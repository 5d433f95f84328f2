package com.obsatec.streaming.model

/**
 * Built by RecordResponseParser from the keys error_code, msg, success, data and storage.
 */
class RecordResponse {
    var errorCode: Int = -1
    var msg: String? = null
    var success: Boolean = false
    var recordData: RecordData? = null
    var storage: DvrStorage = DvrStorage()
}
