/*
 * Arranges action buttons into stacked rows during measurement, keeping primary actions on the
 * bottom row when they fit. Callers register views with action, which invalidates the cached
 * layout; each onMeasure then recomputes the rows from child widths and the hand setting and
 * rebuilds child groups only when that arrangement changed.
 */
package org.belvotro.app

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/** Lays out the registered actions in horizontal rows: primary actions share the
 * bottom row, while auxiliary actions and primaries that do not fit move to rows
 * above. Rows are aligned to the hand chosen in the settings.
 */
class OneHandActionRow(context: Context) : LinearLayout(context) {
    private val actions = mutableListOf<Pair<View, HandAction>>()
    /**
     * Signature of the last built row layout; an empty value forces a rebuild on the next measure.
     */
    private var arrangement = ""

    init {
        orientation = VERTICAL
        isFocusable = false
    }

    fun action(view: View, role: HandAction) {
        actions += view to role
        arrangement = ""
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Clamping to at least 1 keeps the fit checks meaningful when the parent offers zero
        // width.
        val width = MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(1)
        val leftHand = AppSettings(context).actionHand == "left"
        val active = actions.filter { it.first.visibility != GONE }
        active.forEach {
            it.first.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            )
        }
        val primaryItems = active.filter { it.second != HandAction.AUXILIARY }
            .sortedBy { it.second.ordinal }.toMutableList()
        val promoted = active.filter { it.second == HandAction.AUXILIARY }
            .map { it.first }.toMutableList()
        // Demotes COPY first, then CLOSE, then the lowest-ordinal primary, until the rest fit or
        // one remains. Example: width 300 with primaries 120, 120 and 120 drops one and keeps 240
        // below.
        while (primaryItems.sumOf { it.first.measuredWidth } > width && primaryItems.size > 1) {
            val demoted = primaryItems.firstOrNull { it.second == HandAction.COPY }
                ?: primaryItems.firstOrNull { it.second == HandAction.CLOSE }
                ?: primaryItems.first()
            primaryItems -= demoted
            promoted += demoted.first
        }

        val promotedRows = mutableListOf<MutableList<View>>()
        // Greedy packing: a view starts a new row when adding it would exceed the width, so widths
        // 120, 120, 120 in 300 give rows of two and one.
        promoted.forEach { view ->
            if (promotedRows.isEmpty() ||
                promotedRows.last().sumOf { it.measuredWidth } + view.measuredWidth > width)
                promotedRows += mutableListOf<View>()
            promotedRows.last() += view
        }
        val rows = promotedRows
        if (primaryItems.isNotEmpty()) rows += primaryItems.map { it.first }.toMutableList()
        // Encodes width, hand and each row's registration indices, so identical measures skip the
        // view rebuild.
        val sig = "$width:$leftHand:" + rows.joinToString(";") { row ->
            row.joinToString(",") { view ->
                actions.indexOfFirst { it.first === view }.toString()
            }
        }
        if (arrangement != sig) {
            // Views sit inside the inner row groups, not this layout, so each must be detached
            // from its old parent before it can be added to a new group.
            actions.forEach {
                val view = it.first
                (view.parent as? ViewGroup)?.removeView(view)
            }
            removeAllViews()
            rows.forEach { row ->
                val group = LinearLayout(context).apply {
                    orientation = HORIZONTAL
                    isBaselineAligned = false
                    gravity = Gravity.CENTER_VERTICAL or if (leftHand) Gravity.LEFT else Gravity.RIGHT
                    isFocusable = false
                }
                // Left-hand mode reverses each row so the first items end up nearest the left
                // edge.
                val ordered = if (leftHand) row.reversed() else row
                ordered.forEach {
                    group.addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
                }
                addView(group, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
            arrangement = sig
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
