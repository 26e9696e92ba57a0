/*
 * Draws two Material icons, an edit pencil tinted with the theme's primary color and a delete icon
 * tinted with its error color.
 */
package snr.keikopos.feature.master

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The tint is read from MaterialTheme during composition, so it follows whichever theme wraps the
 * caller.
 */
@Composable
internal fun editIcon() = Icon(
    Icons.Default.Edit,
    contentDescription = "Edit",
    tint = MaterialTheme.colorScheme.primary
)

/**
 * Screen readers announce this icon by its content description.
 */
@Composable
internal fun deleteIcon() = Icon(
    Icons.Default.Delete,
    contentDescription = "Hapus",
    tint = MaterialTheme.colorScheme.error
)
