package org.belvotro.app

import java.io.File

/**
 * Always fails with "unsupported_model", whatever models or audio are passed.
 */
suspend fun ApiClient.compareAudio(
    requestId: String,
    models: List<String>,
    rewriteModelId: String,
    audio: File,
): AudioComparisonResult = throw ApiFailure("unsupported_model")
