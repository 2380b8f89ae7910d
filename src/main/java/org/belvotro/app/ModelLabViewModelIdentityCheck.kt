/*
 * Resets for an account change when the catalog identity differs or models are loading; otherwise
 * cancels stale audio.
 */
package org.belvotro.app

private suspend fun ModelLabViewModel.checkIdentity() {
  if ((mutable.value.catalogIdentity != null && mutable.value.catalogIdentity != connection()) || mutable.value.loadingModels) resetForAccountChange()
  else if (audioIdentity != null && audioIdentity != connection()) cancelAudio()
}
