package org.belvotro.app

/** Maps a provider id to its display name through [providerName]. */
/** Display name of a provider id: its first letter upper-cased, as the model picker shows it. */
internal fun providerName(provider: String): String = provider.replaceFirstChar { it.uppercaseChar() }

private object ProviderLabelFunction : (String) -> String {
    /**
     * Lets a provider id be mapped to its name wherever a (String) -> String is expected.
     */
    override fun invoke(provider: String): String = providerName(provider)
}
