package org.belvotro.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

// Corner shapes shared by floating surfaces: a full pill and a large card corner.
object QuietRadius {
    val Pill = RoundedCornerShape(percent = 50)
    val L = RoundedCornerShape(16.dp)
}
