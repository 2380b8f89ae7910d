/*
 * Adapts the service's verifiedEditEnd to a function taking a request id and editor state.
 */
package org.belvotro.app

class VerifyEditEndFunction(
    private val service: VoiceAccessibilityService,
) : (String, EditEditorState) -> Int? {
    override fun invoke(requestId: String, editorState: EditEditorState): Int? =
        service.verifiedEditEnd(requestId, editorState)
}
