/*
 * Writes the export into the picked Uri; a null stream becomes export_failed, and use closes the
 * stream even if the export throws.
 */
package org.belvotro.app

import android.app.Application
import android.net.Uri

/** Streams the export to the provider-picked Uri. */
internal suspend fun AccountViewModel.exportTo(uri: Uri, client: ApiClient) {
    val resolver = getApplication<Application>().contentResolver
    val stream = resolver.openOutputStream(uri)
        ?: throw ApiFailure("export_failed")
    stream.use { client.exportAccountTo(it) }
}
