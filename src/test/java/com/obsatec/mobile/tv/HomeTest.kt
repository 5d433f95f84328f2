/*
 * Checks the home list of programs on now and what a tap on a row does. The row's title, number
 * and time range are bound from the repository. The tap makes the player READY on that channel,
 * marks only that card as selected, and makes the server record a play start. After 30 s of idle
 * time, the test expects a play continue for the same channel view that carries the player's
 * analytics as JSON.
 */
package com.obsatec.mobile.tv

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.ResourceIds
import com.google.android.exoplayer2.Player
import com.google.gson.JsonParser
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.player.StreamingSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import repository.ServiceLocator
import testing.AppTest

class HomeTest : AppTest() {
    @Test
    fun homeListsTheProgramsOnNowAndATapPlaysTheChannelWithAPlaySession() {
        val main = startLoggedIn()
        val list = main.findViewById<RecyclerView>(ResourceIds.homeRecyclerView)
        waitFor("the programs on now") { (list.adapter?.itemCount ?: 0) == 6 }
        idle(100)
        val row = list.findViewHolderForAdapterPosition(2)!!.itemView
        val program = ServiceLocator.getInstance().programs.value!![103L]!!
        assertEquals(program.title, row.findViewById<TextView>(R.id.mProgramTitle).text)
        assertEquals("3", row.findViewById<TextView>(R.id.mProgramNumber).text)
        // Only the " - " separator between start and end is checked.
        assertTrue(row.findViewById<TextView>(R.id.mProgramTime).text.contains(" - "))

        row.performClick()
        waitFor("the player to be READY") { StreamingSdk.getExoPlayer()?.playbackState == Player.STATE_READY }
        assertEquals(103L, ServiceLocator.getInstance().selectedChannel.value!!.id)
        assertTrue(list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<android.view.View>(R.id.mChannelCardView).isSelected)
        assertFalse(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.mChannelCardView).isSelected)
        // The last play start for channel 103 supplies the view id that later play continues must
        // carry.
        val start = server.playStarts().last { it.channelId == 103L }

        // Play continue reports the player's analytics for that view every 30 s.
        idle(30_000)
        waitFor("a play continue") { server.playContinues().any { it.channelViewId == start.channelViewId } }
        // analyticsJson is a string, parsed with Gson to read stream_id and player_buffering.
        val analytics = JsonParser.parseString(server.playContinues().last().analyticsJson).asJsonObject
        assertEquals(5103, analytics["stream_id"].asInt)
        assertTrue(analytics["player_buffering"].asInt > 0)
    }
}
