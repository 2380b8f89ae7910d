/*
 * Names three split orientations: automatic, vertical and horizontal.
 */
package org.belvotro.app

enum class ConversationSplit { AUTO, VERTICAL, HORIZONTAL }
