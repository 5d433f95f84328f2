package app.player

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.obsatec.mobile.tv.viginet.R
import kotlin.math.abs

/**
 * Gestures on the player: a horizontal swipe changes the channel, a pinch zooms in or out, and the
 * resize button switches fit and zoom. Locked controls ignore swipes.
 */
class PlayerControls(private val root: View, private val listener: ControlsListener) : View.OnTouchListener {

    interface ControlsListener {
        fun onResizeClick(resizeButton: View)
        fun onSwipe(view: View, isForward: Boolean)
        fun onPinch(view: View, zoomIn: Boolean)
    }

    private var enabled = true
    private var touched: View = root
    private val resizeButton: View? = root.findViewById(R.id.mResizeBtn)

    private val gestures = GestureDetector(root.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (!enabled || abs(velocityX) <= abs(velocityY)) return false
            // A swipe to the left moves forward.
            listener.onSwipe(touched, velocityX < 0)
            return true
        }
    })

    private val scaleGestures = ScaleGestureDetector(root.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleEnd(detector: ScaleGestureDetector) {
            listener.onPinch(touched, detector.scaleFactor > 1f)
        }
    })

    init {
        resizeButton?.setOnClickListener { listener.onResizeClick(it) }
    }

    fun setControlsEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /** Shows the mode on the resize button: activated while zoomed. */
    fun updateResizeMode(mode: Int) {
        resizeButton?.isActivated = mode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        touched = view
        scaleGestures.onTouchEvent(event)
        // Taps are left to the view's click listener.
        return gestures.onTouchEvent(event) && event.actionMasked != MotionEvent.ACTION_DOWN
    }
}
