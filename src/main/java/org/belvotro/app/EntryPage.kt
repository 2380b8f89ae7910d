/*
 * Enumerates the pages the app's entry flow can be showing.
 */
package org.belvotro.app

enum class EntryPage { CHECKING, LOGIN, CONSENT, INTRO, HOME, RETRY, GLOBAL_IME }
