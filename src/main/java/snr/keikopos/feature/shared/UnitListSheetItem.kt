/*
 * Draws one unit row of a lazy list as a clickable card that calls onSelect with that unit. The
 * row whose position equals the shared selectedIndex state gets a tint, but only in keyboard mode.
 * Reading selectedIndex.value here makes the row recompose when the selection moves. Drawing the
 * row's contents is left to UnitListSheetItemBody.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import snr.keikopos.db.entities.BarangUnitEntity

/**
 * Row content of the UnitListSheet list: a clickable card for one unit,
 * highlighted when it is the keyboard-selected row.
 */
internal class UnitListSheetItem(
    private val items: List<BarangUnitEntity>,
    private val isKeyboard: Boolean,
    private val onSelect: (BarangUnitEntity) -> Unit,
    private val selectedIndex: MutableState<Int>,
    private val barangHarga: Double,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, position: Int) {
        // A position outside items throws IndexOutOfBoundsException.
        val unit = items[position]
        // For example, selectedIndex 2 and position 2 with isKeyboard false gives false, so touch
        // mode never highlights a row.
        val isSelected = position == selectedIndex.value && isKeyboard
        // The tint is the primary color at 12% alpha, drawn as a rounded background behind a card
        // that keeps its surfaceVariant container.
        val containerColor = if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent
        // The click lambda is remembered with onSelect and unit as keys, so a new lambda is made
        // only when either one changes.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onSelect, unit) { { onSelect(unit) } })
                .background(containerColor, RoundedCornerShape(8.dp)),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        )
        {
            UnitListSheetItemBody(isKeyboard,isSelected,unit,barangHarga)
        }
    }
}
