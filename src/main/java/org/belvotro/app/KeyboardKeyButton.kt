/*
 * Turns touches into clicks and long clicks for one key and tracks each finger separately, so
 * several pointers can press it at once. A down creates a Contact keyed by pointer id and may
 * schedule a long-press runnable. A move beyond the touch slop cancels that runnable, and an up
 * removes the contact and clicks unless the long press already fired. A cancel, disabling the key
 * or detaching it drops all contacts, and the key stays pressed while any contact remains.
 * dispatchTouchEvent runs the feedback callback on each enabled down and counts nested dispatches,
 * which performClick reads so that touch clicks do not repeat the feedback.
 */
package org.belvotro.app

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.Button

class KeyboardKeyButton(
    context: Context,
    private val feedback: (Button) -> Unit
) : Button(context) {
    var retainOnSlip: Boolean = false
    /**
     * Above zero while super.dispatchTouchEvent runs, so a performClick reached from onTouchEvent
     * can be told apart from a click started outside touch handling.
     */
    private var touchDispatchDepth = 0
    private val contacts = mutableMapOf<Int, Contact>()

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled key returns false so it does not consume the event, and it drops any pending
        // long presses.
        if (!isEnabled) {
            clearContacts()
            return false
        }
        val pointerId = event.getPointerId(event.actionIndex)
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN -> {
                val contact = Contact()
                // A repeated down for the same pointer id replaces its contact, and the old hold
                // runnable is cancelled first.
                contacts.remove(pointerId)?.hold?.let(::removeCallbacks)
                contacts[pointerId] = contact
                isPressed = true
                if (isLongClickable) {
                    val hold = Runnable {
                        // The identity check stops a stale runnable from long-clicking after its
                        // contact was lifted, slipped off or replaced.
                        if (isEnabled && contacts[pointerId] === contact) {
                            contact.longClicked = performLongClick()
                        }
                    }
                    contact.hold = hold
                    postDelayed(
                        hold,
                        ViewConfiguration.getLongPressTimeout().toLong()
                    )
                }
                true
            }

            MotionEvent.ACTION_MOVE -> {
                val slop = ViewConfiguration.get(context).scaledTouchSlop
                for (index in 0 until event.pointerCount) {
                    val id = event.getPointerId(index)
                    val outside = event.getX(index) < -slop ||
                        event.getX(index) > width + slop ||
                        event.getY(index) < -slop ||
                        event.getY(index) > height + slop
                    if (outside) {
                        contacts[id]?.hold?.let(::removeCallbacks)
                        // With retainOnSlip the contact survives leaving the key, so lifting
                        // outside still clicks and only the long press is lost.
                        if (!retainOnSlip) contacts.remove(id)
                    }
                }
                isPressed = contacts.isNotEmpty()
                true
            }

            MotionEvent.ACTION_CANCEL -> {
                clearContacts()
                true
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP -> {
                val contact = contacts.remove(pointerId)
                contact?.hold?.let(::removeCallbacks)
                isPressed = contacts.isNotEmpty()
                // A pointer whose contact was dropped on a slip, or whose long click already ran,
                // lifts without a click.
                if (contact != null && !contact.longClicked) performClick()
                true
            }

            else -> true
        }
    }

    private fun clearContacts() {
        contacts.values.forEach { contact -> contact.hold?.let(::removeCallbacks) }
        contacts.clear()
        isPressed = false
    }

    override fun onDetachedFromWindow() {
        clearContacts()
        super.onDetachedFromWindow()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN) &&
            isEnabled
        ) {
            feedback(this)
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        touchDispatchDepth += 1
        // The finally block keeps the depth balanced even if dispatch throws.
        return try {
            super.dispatchTouchEvent(event)
        } finally {
            touchDispatchDepth -= 1
        }
    }

    override fun performClick(): Boolean {
        // Touch-driven clicks already gave feedback on the down event.
        if (isEnabled && touchDispatchDepth == 0) {
            feedback(this)
        }
        return super.performClick()
    }

    private class Contact(
        var longClicked: Boolean = false,
        var hold: Runnable? = null
    )

}
