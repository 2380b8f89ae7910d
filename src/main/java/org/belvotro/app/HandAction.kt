package org.belvotro.app

/**
 * Actions offered by the hand control; PRIMARY and AUXILIARY are mapped elsewhere.
 */
enum class HandAction { CLOSE, COPY, PRIMARY, AUXILIARY }
