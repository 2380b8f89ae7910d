/*
 * Tracks which owners are busy and exposes whether any are as Compose state; locked also counts an
 * active session.
 */
package org.belvotro.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.WeakHashMap

object ActionHandLock {
  /**
   * Weak keys let collected owners drop out.
   */
  private val owners = WeakHashMap<Any, Boolean>()
  var busy by mutableStateOf(false)
    private set

  fun update(owner: Any, value: Boolean) {
    if (value) owners[owner] = true else owners.remove(owner)
    busy = owners.isNotEmpty()
  }

  val locked: Boolean
    get() = busy || Session.activeId != null
}
