/*
 * Holds the app's shared palette as fixed `Color` constants, read directly by screens such as the
 * policy page.
 */
package org.belvotro.app

import androidx.compose.ui.graphics.Color

object QuietColors {
    val background = Color.White
    val ink = Color(0xFF20232D)
    val muted = Color(0xFF626B7B)
    val blue = Color(0xFF2C4CFF)
    val soft = Color(0xFFF1F2FF)
    val yellow = Color(0xFFFFF18B)
    val navy = Color(0xFF232A72)
    val line = Color(0xFFECEEF3)
    val preview = Color(0xFF6651C8)
}
