/*
 * Holds the app's dark colour palette: a near-black background, two surface tones for cards and
 * inputs, an outline, light text with a muted variant, the blue brand colour, and green and red
 * for good and bad states.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.theme

import androidx.compose.ui.graphics.Color

object Izz {
    val bg = Color(0xFF0B0F14)
    val brand = Color(0xFF0A9CFF)
    val surface = Color(0xFF151B22)
    val surface2 = Color(0xFF1E2630)
    val muted = Color(0xFF9AA4AE)
    val outline = Color(0xFF2A3440)
    val text = Color(0xFFF5F2EA)
    val green = Color(0xFF3DD68C)
    val red = Color(0xFFFF5A5F)
}
