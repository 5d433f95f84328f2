/*
 * Holds only the id of a record, null until it is set.
 */
package com.obsatec.streaming.model

class RecordData {
    var id: String? = null
}
