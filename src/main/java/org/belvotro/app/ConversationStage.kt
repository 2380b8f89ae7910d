/*
 * Enumerates conversation phases, from idle through recording and processing to playback or error.
 */
package org.belvotro.app

enum class ConversationStage {
    IDLE,
    LISTENING,
    WAITING,
    RECORDING,
    FINISHING,
    PROCESSING,
    NEEDS_DIRECTION,
    PAUSED,
    PLAYBACK,
    ERROR,
}
