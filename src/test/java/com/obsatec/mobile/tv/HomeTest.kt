package com.obsatec.mobile.tv

import androidx.recyclerview.widget.RecyclerView
import app.resources.ResourceIds
import com.google.android.exoplayer2.Player
import com.obsatec.streaming.player.StreamingSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testing.AppTest

class HomeTest : AppTest() {
    @Test
    fun homeListsChannelsAndATapPlaysTheChannel() {
        val main = startLoggedIn()
        val list = main.findViewById<RecyclerView>(ResourceIds.homeRecyclerView)
        waitFor("the programs on now") { (list.adapter?.itemCount ?: 0) >= 6 }
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        waitFor("the player to be READY") { StreamingSdk.getPlayerState()?.playbackState == Player.STATE_READY }
        assertTrue(server.playStarts().any { it.channelId == 103L })
    }
}
