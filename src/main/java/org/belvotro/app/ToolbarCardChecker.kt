/*
 * Binds a root epoch and target identity into a no-argument check that calls
 * showToolbarOptionsCanChange on each invocation.
 */
package org.belvotro.app

class ToolbarCardChecker(
    private val service: VoiceAccessibilityService,
    private val rootEpoch: Long,
    private val targetIdentity: List<String>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return VoiceAccessibilityService.showToolbarOptionsCanChange(
            service,
            rootEpoch,
            targetIdentity
        )
    }
}
