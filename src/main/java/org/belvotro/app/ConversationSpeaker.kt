package org.belvotro.app

/**
 * The two sides of a conversation: LEFT_A speaks conversation language A, RIGHT_B language B.
 */
enum class ConversationSpeaker { LEFT_A, RIGHT_B }
