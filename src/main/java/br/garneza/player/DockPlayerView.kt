package br.garneza.player

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewConfiguration
import androidx.media3.ui.PlayerView
import kotlin.math.abs

/**
 * The player's view, full size or docked. A vertical drag reports its distance (down is positive)
 * and whether it ended, a pinch its total scale, and keys reach the screen's handler first.
 */
class DockPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PlayerView(context, attrs) {
    enum class Role { FULL, DOCK }

    var role = Role.FULL
    /** 0 at full size, 1 docked. */
    var dockFraction = 0f
    var onDockDrag: (Float) -> Unit = {}
    var dockDrag: (Float, Boolean) -> Unit = { distance, _ -> onDockDrag(distance) }
    var pinch: (Float) -> Unit = {}
    var remoteKey: (KeyEvent) -> Boolean = { false }
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var startY = 0f
    private var dragging = false
    private var scale = 1f
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean { scale = 1f; return true }
        override fun onScale(detector: ScaleGestureDetector): Boolean { scale *= detector.scaleFactor; return true }
        override fun onScaleEnd(detector: ScaleGestureDetector) = pinch(scale)
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        if (scaler.isInProgress || event.pointerCount > 1) { dragging = false; return true }
        val distance = event.rawY - startY
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { startY = event.rawY; dragging = false; super.onTouchEvent(event); return true }
            // Full size follows a downward drag (toward the dock), the dock one either way.
            MotionEvent.ACTION_MOVE -> if (dragging || abs(distance) > slop && (role == Role.DOCK || distance > 0 || dockFraction > 0f)) {
                dragging = true; dockDrag(distance, false); return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) { dragging = false; dockDrag(distance, true); return true }
        }
        return super.onTouchEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean = remoteKey(event) || super.dispatchKeyEvent(event)
}
