package com.obsatec.streaming.ui.customViews

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * The program row of a guide channel; its scrolling is driven by the guide's ScrollSyncListener.
 */
class TouchControlRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle)
