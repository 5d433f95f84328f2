package com.obsatec.streaming.model.converter

import com.google.gson.GsonBuilder
import com.obsatec.streaming.model.RecordData
import com.obsatec.streaming.model.RecordResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RecordResponseParserTest {
    private val gson = GsonBuilder()
        .registerTypeAdapter(RecordResponse::class.java, RecordResponseParser())
        .registerTypeAdapter(RecordData::class.java, RecordDataParser())
        .create()

    @Test
    fun aSuccessReadsTheRecordingIdFromItsDataAndTheStorage() {
        val response = gson.fromJson("""{"success":true,"error_code":0,"msg":"","data":{"id":"rec-9"},
            "storage":{"quota":36000000,"used":9000000}}""", RecordResponse::class.java)
        assertTrue(response.success)
        assertEquals("rec-9", response.recordData!!.id)
        assertEquals(listOf(36000000L, 9000000L), listOf(response.storage.quota, response.storage.used))
    }

    @Test
    fun aFailureKeepsTheDefaultsOfMissingOrNullKeys() {
        val response = gson.fromJson("""{"success":false,"error_code":1003,"msg":"Unknown recording rec-9","data":null}""",
            RecordResponse::class.java)
        assertFalse(response.success)
        assertEquals(1003, response.errorCode)
        assertEquals("Unknown recording rec-9", response.msg)
        assertNull(response.recordData)
        assertEquals(listOf(0L, 0L), listOf(response.storage.quota, response.storage.used))
    }
}
