package com.obsatec.streaming.model.converter

import app.lantevan.GuideUtils
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VmxProgramEventParserTest {
    @Test
    fun derivedFieldsComeFromTheTimesAndTheChannel() {
        val json = JsonParser.parseString(
            """{"id": 42, "start_time": 1000000, "end_time": 6459999, "season_number": null,
               "quality_rating": [{"rating": "4.5"}], "content_rating_json": [{"rating": "TV-G"}]}"""
        )
        val event = VmxProgramEventParser().deserialize(json, null, null)
        // 90 minutes and 59.999 s: the part minute is dropped.
        assertEquals(GuideUtils.minutesToPx(90), event.length)
        assertEquals(1000000L, event.originalStartTime)
        assertEquals(6459999L, event.originalEndTime)
        assertEquals(1000042L, event.pk)
        assertEquals("""[{"rating":"4.5"}]""", event.qualityRating)
        assertEquals("TV-G", event.contentRatingJson)
        assertNull(event.seasonNumber)
    }
}
