/*
 * Lists the audio lab stages, from idle through recording to processing.
 */
package org.belvotro.app

enum class AudioLabStage { IDLE, STARTING, RECORDING, PROCESSING }
