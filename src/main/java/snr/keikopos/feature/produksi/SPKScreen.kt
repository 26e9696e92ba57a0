package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Decorative icon: the null description leaves the surrounding field or button to supply the
 * spoken label.
 */
@Composable private fun searchIconSize18() {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
}

@Composable private fun deleteIconHapusBahan() {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "Hapus bahan",
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

@Composable private fun searchIconCari18() {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "Cari",
        modifier = Modifier.size(18.dp)
    )
}

/**
 * With no size modifier, Icon falls back to its 24.dp default.
 */
@Composable private fun addIconTambah() {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "Tambah",
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * With a null contentDescription, accessibility services skip this icon, so whatever element
 * contains it must carry its own label.
 */
@Composable private fun closeIconSize16() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

@Composable private fun closeIconHapus18() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Hapus",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

@Composable private fun addIconTambahRekanan() {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "Tambah Rekanan",
        tint = MaterialTheme.colorScheme.primary
    )
}

@Composable private fun closeIconSize16Rekanan() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

/**
 * With no tint, the icon takes the current LocalContentColor, so it follows the color of the
 * enclosing button.
 */
@Composable private fun addIconBuatSpk() {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "Buat SPK"
    )
}

@Composable private fun searchIconCari20() {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "Cari",
        modifier = Modifier.size(20.dp)
    )
}

/**
 * Same glyph and label as closeIconHapus18 but at the 24.dp default size.
 */
@Composable private fun closeIconHapusError() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Hapus",
        tint = MaterialTheme.colorScheme.error
    )
}
