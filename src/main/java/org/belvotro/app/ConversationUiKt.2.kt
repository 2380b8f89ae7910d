/*
 * Turns the conversation flag and endpoint string into a toolbar mode label, reading localized
 * text through appText except for the fixed Whisper label.
 */
package org.belvotro.app

/**
 * 把"是否对话模式 + endpoint"映射成工具栏里要展示的模式文案。
 *
 * 对话模式下 realtime 显示 GPT 实时,其余显示 "Whisper";
 * 非对话模式用 R.string.dictation_* 的"标准/实时"。
 */
private fun modeLabel(isConversation: Boolean, endpoint: String): String {
    return if (isConversation) {
        when (endpoint) {
            "realtime" -> appText(R.string.conversation_gpt_realtime)
            else -> "Whisper"
        }
    } else {
        // Endpoint matching is exact and case-sensitive, so "Realtime" gets the standard label.
        when (endpoint) {
            "realtime" -> appText(R.string.dictation_realtime)
            else -> appText(R.string.dictation_standard)
        }
    }
}
