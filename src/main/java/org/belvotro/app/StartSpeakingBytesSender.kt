/*
 * Forwards bytes to whichever client the shared reference holds at the moment send is called, so
 * swapping the client redirects later sends.
 */
package org.belvotro.app

import kotlin.jvm.internal.Ref

internal class StartSpeakingBytesSender(private val live: Ref.ObjectRef<LiveConversationClient>) {
  suspend fun send(bytes: ByteArray) {
    live.element.send(bytes)
  }
}
