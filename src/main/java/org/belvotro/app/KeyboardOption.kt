/*
 * Enumerates five keyboard option keys: height, width, mic size, language and Korean.
 */
package org.belvotro.app

enum class KeyboardOption { HEIGHT, WIDTH, MIC_SIZE, LANGUAGE, KOREAN }
