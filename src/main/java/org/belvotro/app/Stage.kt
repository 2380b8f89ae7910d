/*
 * Stages a voice session reports; Session sets STARTING, IDLE and ERROR.
 */
package org.belvotro.app

enum class Stage {
  IDLE,
  STARTING,
  RECORDING,
  PROCESSING,
  PREVIEW,
  INSERTING,
  ERROR
}
