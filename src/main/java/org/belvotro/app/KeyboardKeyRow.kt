/*
 * Sends each finger in a row of keys to one Button child chosen by horizontal position, rather
 * than leaving it to normal hit testing. On the first down, acquire binds the pointer to the
 * nearest enabled key within a small slop, and if that fails the whole gesture uses normal
 * LinearLayout dispatch. Otherwise every event is consumed here and later pointers are bound the
 * same way. forward rebuilds each bound pointer as a one-pointer event in the key's coordinates,
 * with its own down time, and hands it to the key's dispatchTouchEvent. The row's final up or
 * cancel ends routing.
 */
package org.belvotro.app

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

class KeyboardKeyRow(context: Context) : LinearLayout(context) {
    // Offsets move the forwarded pointer into the key's own coordinate space.
    private data class Contact(
        val key: View,
        val downTime: Long,
        val offsetX: Float,
        val offsetY: Float
    )

    /**
     * Maps pointer id to its bound key; only bound pointers are forwarded.
     */
    private val contacts = mutableMapOf<Int, Contact>()
    /**
     * Decided once per gesture on ACTION_DOWN and kept until the final up or cancel.
     */
    private var routing = false

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            contacts.clear()
            routing = acquire(event, 0)
            if (!routing) return super.dispatchTouchEvent(event)
        } else if (!routing) {
            return super.dispatchTouchEvent(event)
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> forward(event, 0, MotionEvent.ACTION_DOWN)
            // Each bound pointer still present in the event gets its own move, iterating over a
            // copied list of ids.
            MotionEvent.ACTION_MOVE -> contacts.keys.toList().forEach { id ->
                val index = event.findPointerIndex(id)
                if (index >= 0) forward(event, index, MotionEvent.ACTION_MOVE)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                val index = event.actionIndex
                // An extra finger that lands too far from any enabled key is ignored for the rest
                // of the gesture.
                if (acquire(event, index)) forward(event, index, MotionEvent.ACTION_DOWN)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Each key sees a separate single-pointer stream, so a lifted secondary pointer
                // arrives as a plain ACTION_UP.
                forward(event, event.actionIndex, MotionEvent.ACTION_UP)
                contacts.remove(event.getPointerId(event.actionIndex))
            }
            MotionEvent.ACTION_UP -> {
                forward(event, event.actionIndex, MotionEvent.ACTION_UP)
                contacts.remove(event.getPointerId(event.actionIndex))
            }
            MotionEvent.ACTION_CANCEL -> {
                contacts.values.forEach { contact ->
                    val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
                    contact.key.dispatchTouchEvent(cancel)
                    cancel.recycle()
                }
                contacts.clear()
            }
        }

        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            contacts.clear()
            routing = false
        }
        return true
    }

    // Binds the pointer to the horizontally nearest enabled key within a small slop.
    private fun acquire(event: MotionEvent, pointerIndex: Int): Boolean {
        val x = event.getX(pointerIndex)
        val y = event.getY(pointerIndex)
        val key = (0 until childCount)
            .mapNotNull(::getChildAt)
            .filterIsInstance<Button>()
            .minByOrNull { button -> maxOf(button.left - x, x - button.right, 0f) }
            ?: return false
        // 4 dp in pixels, so 8 pixels at density 2.
        val slop = 4 * resources.displayMetrics.density
        // At density 2 with a key spanning 100 to 180, x = 94 is within 8 pixels and binds, while
        // x = 90 does not.
        if (!key.isEnabled || x < key.left - slop || x > key.right + slop) return false
        // Clamping keeps the bound point at least one pixel inside the key: at x = 96 the local x
        // of -4 becomes 1, so the offset is 1 - 96 = -95, and a later move to x = 150 arrives at
        // 55.
        contacts[event.getPointerId(pointerIndex)] = Contact(
            key,
            event.eventTime,
            (x - key.left).coerceIn(1f, key.width - 1f) - x,
            (y - key.top).coerceIn(1f, key.height - 1f) - y
        )
        return true
    }

    private fun forward(event: MotionEvent, pointerIndex: Int, action: Int) {
        val contact = contacts[event.getPointerId(pointerIndex)] ?: return
        val properties = MotionEvent.PointerProperties().also { event.getPointerProperties(pointerIndex, it) }
        val coordinates = MotionEvent.PointerCoords().also { event.getPointerCoords(pointerIndex, it) }
        // A one-pointer event that starts at the bound pointer's own down time, so each key sees
        // an independent gesture.
        val copy = MotionEvent.obtain(
            contact.downTime,
            event.eventTime,
            action,
            1,
            arrayOf(properties),
            arrayOf(coordinates),
            event.metaState,
            event.buttonState,
            event.xPrecision,
            event.yPrecision,
            event.deviceId,
            event.edgeFlags,
            event.source,
            event.flags
        )
        copy.offsetLocation(contact.offsetX, contact.offsetY)
        contact.key.dispatchTouchEvent(copy)
        copy.recycle()
    }
}
