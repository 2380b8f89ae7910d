/*
 * Lists three owner values, APP, OVERLAY and KEYBOARD, with no other members.
 */
package org.belvotro.app

enum class RecordingOwner {
  APP,
  OVERLAY,
  KEYBOARD,
}
