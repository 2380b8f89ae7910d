// Stands in for the system's accessibility connection under Robolectric: besides what Robolectric's
// ShadowAccessibilityService gives (the active window's root, windows, global actions), findFocus
// answers the node of the active window's tree that has focus, as the system does for another app's
// focused field. Use with @Config(shadows = [AccessibilityStub::class]) and set the root through
// shadowOf(service).setRootInActiveWindow(node).
package org.belvotro.app.stubs

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAccessibilityService

@Implements(AccessibilityService::class)
class AccessibilityStub : ShadowAccessibilityService() {
    @RealObject private lateinit var service: AccessibilityService

    @Implementation
    protected fun findFocus(focus: Int): AccessibilityNodeInfo? {
        fun find(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
            val focused = if (focus == AccessibilityNodeInfo.FOCUS_INPUT) node.isFocused else node.isAccessibilityFocused
            if (focused) return node
            return (0 until node.childCount).firstNotNullOfOrNull { i -> node.getChild(i)?.let(::find) }
        }
        return service.rootInActiveWindow?.let(::find)
    }
}
