package org.belvotro.app

/** Maps a provider id to its display name through [providerName]. */
private object ProviderLabelFunction : (String) -> String {
    /**
     * Lets a provider id be mapped to its name wherever a (String) -> String is expected.
     */
    override fun invoke(provider: String): String = providerName(provider)
}
