/*
 * Runs screen-navigation commands given as JSON through an accessibility service. It collects
 * visible, enabled, clickable nodes whose label passes safeNavigationLabel, numbers them when
 * asked, and clicks one by number or by exact name after checking it again. A generation counter
 * and a digest of the candidates plus the node tree tie each numbering to the screen it was made
 * on. changed() bumps the generation and clears the numbering, and observe() calls it when the
 * digest differs. Every click, back, home and scroll command calls changed() first, so a numbering
 * never outlives the action it led to.
 */
package org.belvotro.app

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import org.json.JSONException
import org.json.JSONObject

class ScreenCommands(
    private val service: AccessibilityService,
    private val root: () -> AccessibilityNodeInfo?,
) {
    /**
     * Keeps the trimmed label and flattened screen bounds as they were at collection, so click can
     * refuse a node that has since moved or been relabelled.
     */
    data class Candidate(val node: AccessibilityNodeInfo, val name: String, val bounds: String)

    /**
     * Raised by every changed(); numberedGeneration stores its value when numbered was last set,
     * so click_number refuses a numbering made before a later changed().
     */
    private var generation = 0L
    private var numbered: List<Candidate> = emptyList()
    private var numberedGeneration = -1L
    private var numberedSignature = ""

    fun changed() {
        generation++
        numbered = emptyList()
    }

    private fun candidates(): List<Candidate> {
        val source = root() ?: return emptyList()
        val result = mutableListOf<Candidate>()
        var visited = 0
        fun visit(node: AccessibilityNodeInfo, depth: Int) {
            // The walk stops after 500 nodes or below depth 30, and reads at most 100 children per
            // node. Large trees are only partly scanned, and at most 50 candidates are kept.
            if (++visited > 500 || depth > 30) return
            // Text wins over contentDescription. A node with neither gets an empty label, which
            // safeNavigationLabel rejects.
            val label = (node.text ?: node.contentDescription)?.toString()?.trim().orEmpty()
            val rect = Rect()
            node.getBoundsInScreen(rect)
            if (
                node.isVisibleToUser &&
                    node.isEnabled && node.isClickable &&
                    !node.isPassword && !node.isEditable &&
                    node.actionList.any { it.id == AccessibilityNodeInfo.ACTION_CLICK } &&
                    safeNavigationLabel(label)
            ) {
                result += Candidate(node, label, rect.flattenToString())
            }
            for (index in 0 until node.childCount.coerceAtMost(100)) {
                node.getChild(index)?.let { visit(it, depth + 1) }
            }
        }
        visit(source, 0)
        return result.take(50)
    }

    // Digest of the candidates plus the visible node tree, used to detect that a numbering went stale.
    private fun signature(values: List<Candidate>): String {
        // The candidate part comes first, then every visited node. A change to any node's text,
        // class, enabled state or bounds changes the digest.
        val builder = StringBuilder(values.joinToString("|") { "${it.node.windowId}:${it.node.viewIdResourceName}:${it.name}:${it.bounds}" })
        var visited = 0
        fun visit(node: AccessibilityNodeInfo, depth: Int) {
            if (++visited > 500 || depth > 30) return
            val rect = Rect()
            node.getBoundsInScreen(rect)
            builder.append("|${node.windowId}:${node.viewIdResourceName}:${node.text}:${node.contentDescription}:${node.className}:${node.isEnabled}:${rect.flattenToString()}")
            for (index in 0 until node.childCount.coerceAtMost(100)) node.getChild(index)?.let { visit(it, depth + 1) }
        }
        root()?.let { visit(it, 0) }
        return commandDigest(builder.toString())
    }

    fun observe() {
        // Runs only while a numbering exists, since otherwise there is nothing to expire.
        if (numbered.isNotEmpty() && signature(candidates()) != numberedSignature) changed()
    }

    private fun click(candidate: Candidate): Boolean {
        val node = candidate.node
        // refresh() reloads the node's state and returns false when the node can no longer be
        // read, so the click is refused.
        if (
            !node.refresh() ||
                !node.isVisibleToUser ||
                !node.isEnabled || !node.isClickable || node.isPassword || node.isEditable
        ) return false
        val label = (node.text ?: node.contentDescription)?.toString()?.trim().orEmpty()
        val rect = Rect()
        node.getBoundsInScreen(rect)
        // The label and bounds must equal the snapshot exactly. For example, a button that shifts
        // by one pixel is not clicked.
        if (
            label != candidate.name ||
                !safeNavigationLabel(label) ||
                rect.flattenToString() != candidate.bounds ||
                node.actionList.none { it.id == AccessibilityNodeInfo.ACTION_CLICK }
        ) return false
        return node.performAction(AccessibilityNodeInfo.ACTION_CLICK)
    }

    private fun findScrollable(action: Int): AccessibilityNodeInfo? {
        var found: AccessibilityNodeInfo? = null
        var visited = 0
        fun find(node: AccessibilityNodeInfo, depth: Int) {
            if (++visited > 500 || depth > 30) return
            // Once a node is found, the remaining siblings return at once, so the first match in
            // depth-first order wins.
            if (found != null) return
            if (
                node.isVisibleToUser &&
                    node.isEnabled && node.isScrollable && node.actionList.any { it.id == action }
            ) {
                found = node
                return
            }
            for (index in 0 until node.childCount.coerceAtMost(100)) {
                node.getChild(index)?.let { find(it, depth + 1) }
            }
        }
        root()?.let { find(it, 0) }
        return found
    }

    @Throws(JSONException::class)
    fun execute(data: JSONObject): String = when (data.optString("action")) {
        "numbers" -> {
            numbered = candidates()
            numberedGeneration = generation
            numberedSignature = signature(numbered)
            // Entries are numbered from 1, so the first candidate is read as "1번".
            if (numbered.isEmpty()) "선택 가능한 이동 버튼이 없습니다." else
            numbered.mapIndexed { index, candidate -> "${index + 1}번 ${candidate.name}" }.joinToString("\n")
        }
        "click_name" -> {
            val name = data.optString("name")
            if (!safeNavigationLabel(name)) {
                "전송·결제·삭제·권한 변경이나 역할이 불명확한 버튼은 지원하지 않습니다."
            } else {
                val matches = candidates().filter { it.name == name }
                // When a name is not unique, the nested numbers call rebuilds numbered from all
                // candidates and returns the whole list, so the user picks by number instead.
                if (matches.size > 1) {
                    numbered = matches
                    numberedGeneration = generation
                    execute(JSONObject().put("action", "numbers"))
                } else {
                    val candidate = matches.singleOrNull() ?: return "선택할 수 있는 버튼을 찾지 못했습니다."
                    // Clears the numbering before clicking, so it expires whether or not the click
                    // succeeds.
                    changed()
                    if (click(candidate)) "$name 선택 명령을 실행했습니다." else "선택할 수 없습니다. 다시 터치하지 않았습니다."
                }
            }
        }
        "click_number" -> {
            val current = candidates()
            // The numbering must be unexpired, the screen digest unchanged and the list non-empty.
            // Otherwise it is cleared and the user must ask again.
            if (numberedGeneration != generation || signature(current) != numberedSignature || numbered.isEmpty()) {
                changed()
                "화면이 바뀌어 번호가 만료됐습니다. 버튼 번호를 다시 요청해 주세요."
            } else {
                // Numbers are 1-based. "number": 3 selects index 2, and a missing number gives
                // optInt 0, so index -1 is null.
                val candidate = current.getOrNull(data.optInt("number") - 1) ?: return "해당 번호를 선택할 수 없습니다."
                changed()
                if (click(candidate)) "${candidate.name} 선택 명령을 실행했습니다." else "선택할 수 없습니다. 다시 터치하지 않았습니다."
            }
        }
        "back", "home" -> {
            changed()
            if (service.performGlobalAction(if (data.getString("action") == "back") AccessibilityService.GLOBAL_ACTION_BACK else AccessibilityService.GLOBAL_ACTION_HOME)) "이동 명령을 실행했습니다." else "이동할 수 없습니다."
        }
        "scroll_up", "scroll_down" -> {
            // scroll_up maps to the backward scroll action and scroll_down to the forward one.
            val action = if (data.getString("action") == "scroll_up") AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD else AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
            val target = findScrollable(action)
            // Expires the numbering even when no scrollable node was found.
            changed()
            if (target?.performAction(action) == true) "스크롤했습니다." else "스크롤할 수 있는 화면 요소가 없습니다."
        }
        else -> "지원하지 않는 화면 명령입니다."
    }
}
