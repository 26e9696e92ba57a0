/*
 * A plain value for one master menu card: its texts, icon, badges, color and access flag.
 */
package snr.keikopos.feature.sections

import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.DrawableResource

data class MasterMenuItem(
    val title: String,
    val description: String,
    val icon: DrawableResource,
    val badges: List<String>,
    val color: Color,
    val hasAccess: Boolean
)
