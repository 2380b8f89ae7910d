/*
 * Names the three settings sheets: input, writing and dictionary.
 */
package org.belvotro.app

internal enum class SettingsSheet { INPUT, WRITING, DICTIONARY }
