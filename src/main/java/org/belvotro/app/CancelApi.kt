/*
 * Forwards cancellation to the given API client and does nothing else.
 */
package org.belvotro.app

internal fun cancelApi(api: ApiClient) {
    api.cancel()
}
